/*
 * Runs a ROM archive extraction through ExtractRomsService from a retained fragment.
 * beginExtraction stores the request and either calls launchExtractService at once or, with no
 * activity attached, defers it to onActivityCreated. launchExtractService shows a progress dialog,
 * starts and binds the service, and on connection makes this fragment the service callback and
 * posts the start message to the service's work handler. resolveEntryPath may block its caller
 * until the password dialog's result arrives through ExtractPasswordObserver, and
 * reportExtractProgress drives the dialog. onDetach dismisses the dialog and onActivityCreated
 * rebuilds it for the new activity.
 */
package app.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.dialog2.PasswordDialog;
import app.dialog2.ProgressDialogWrapper;
import app.dialog2.ProgressUpdateTask;
import app.archive.ArchiveExtractor2;
import app.archive.ExtractViewModel;
import app.playlist.art.CoreInfo;
import app.playlist.art.PlayListStore;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.ExtractRomsService;

import java.io.File;

public class RomExtractFragment2 extends Fragment implements ExtractRomsService.RomsCallback,
        Extractor.ExtractorCallback {
    public String basePath;
    public ServiceConnection serv;
    public ExtractViewModel viewModel;
    /**
     * Monitor shared by resolveEntryPath, which waits on it, and ExtractPasswordObserver, which
     * notifies it after storing password.
     */
    public final Object passwordLock = new Object();
    /**
     * null means not yet known; an empty value after the wait cancels extraction. beginExtraction
     * resets it to null, and a value found for one entry is reused for later entries.
     */
    public String password;
    public ProgressDialogWrapper extractDialog = null;
    /**
     * Request code from beginExtraction, sent to the service under serviceReqCodeKey.
     */
    public int romIndex;
    /**
     * Set to -1 by beginExtraction and changed by setExtractTarget; passed to viewModel.setMax
     * when pendingArgs is handled.
     */
    public int targetIndex;
    public String romPath;
    public String subPath;
    public String sourceFolder;
    public CoreInfo romEntry;
    /**
     * basePath, or basePath + "/" + subPath when subPath is non-empty; sent to the service as the
     * extract target path.
     */
    public String fullPath;
    public String extractTarget;
    /**
     * pendingStart is set when beginExtraction runs while getActivity() is null; onActivityCreated launches the service
     * later and clears it.
     */
    public boolean pendingStart = false;
    /**
     * When true together with extracting, onActivityCreated posts romEntry, fullPath,
     * extractTarget and targetIndex to the view model.
     */
    public boolean pendingArgs = false;
    /**
     * While true, onActivityCreated rebuilds the progress dialog and onDestroy unbinds and stops the service.
     */
    public boolean extracting = false;

    /**
     * Public no-argument constructor so the framework can recreate the fragment.
     */
    public RomExtractFragment2() {
    }

    public final void launchExtractService() {
        // Set first so that onDestroy stops the service and onActivityCreated recreates the dialog, even if the start is
        // interrupted.
        this.extracting = true;
        // Reached only with an activity attached, from beginExtraction or onActivityCreated;
        // activity is needed for the dialog and the application context.
        Activity activity = getActivity();
        String title =
                getString(R.string.fileExtractor_message);
        String message =
                getString(R.string.text_wait);
        File file = new File(this.romPath);
        // The first argument is null here, whereas onActivityCreated passes the previous wrapper
        // when it rebuilds the dialog.
        this.extractDialog = new ProgressDialogWrapper(null, activity, title,
                file.getName(), message, true);
        this.extractDialog.setCompactMode(true);

        this.extractDialog.dialog.show();
        // Binding completes asynchronously; only at that point does this fragment become the
        // service callback and the dialog's cancel button get wired to ArchiveExtractor2.cancel.
        this.serv = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                ExtractRomsService service =
                        ((ExtractRomsService.RomsBinder) binder).getService();
                RomExtractFragment2 fragment = RomExtractFragment2.this;
                service.callback = fragment;
                fragment.extractDialog.cancelListener = new ExtractDoneCallback(service);
                // The work is queued on the service's handler with the service's startId in arg1.
                Message message = service.workHandler.obtainMessage();
                message.arg1 = service.startId;
                service.workHandler.sendMessage(message);
            }
        };
        // Registers this fragment as the static Extractor callback listener before the service is
        // started.
        Extractor.setOnExtractorCallbackListener(this);
        final Context context = activity.getApplicationContext();
        final ServiceConnection serviceConn = this.serv;
        final String romPath = this.romPath;
        final String targetPath = this.fullPath;
        final String entryName = this.sourceFolder;
        final int serviceReqCode = this.romIndex;
        final Class<?> serviceClass = ExtractRomsService.class;
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(ExtraKeys.extractSourcePathKey, romPath);
        intent.putExtra(ExtraKeys.extractTargetPathKey  , targetPath);
        intent.putExtra(ExtraKeys.extractItemKey, entryName);
        intent.putExtra(ExtraKeys.serviceReqCodeKey, serviceReqCode);
        // Binding with flags 0 does not create the service; it connects once the started service
        // is running, and onDestroy both unbinds and stops it.
        context.startService(intent);
        context.bindService(intent, serviceConn, 0);
    }

    /**
     * Records the output path and the value later posted to the view model.
     */
    public void setExtractTarget(String path, int dataRequest) {
        this.extractTarget = path;
        this.targetIndex = dataRequest;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Fetched again for each new activity, so the observer attaches to the current activity's
        // view model.
        this.viewModel = new ViewModelProvider(getActivity()).get(ExtractViewModel.class);
        // Password values from fileName reach resolveEntryPath through this observer.
        this.viewModel.fileName.observe(this, new ExtractPasswordObserver(this));
        if (this.extracting) {
            String title =
                    getString(R.string.fileExtractor_title);
            String message =
                    getString(R.string.fileExtractor_message);
            File file = new File(this.romPath);
            // Rebuilds the dialog for the new activity, handing over the old wrapper, with title
            // and message strings that differ from those in launchExtractService.
            this.extractDialog = new ProgressDialogWrapper(this.extractDialog, getActivity(), title,
                    file.getName(), message, true);

            this.extractDialog.setCompactMode(true);
            this.extractDialog.dialog.show();
        }
        // Cleared only when extracting is also true; otherwise the arguments wait for a later onActivityCreated.
        if (this.pendingArgs) {
            if (this.extracting) {
                this.viewModel.setMax(this.targetIndex);
                this.viewModel.result.postValue(this.romEntry);
                this.viewModel.detail.postValue(this.fullPath);
                this.viewModel.outputPath.postValue(this.extractTarget);
                this.pendingArgs = false;
            }
        }
        // A deferred start from beginExtraction runs here once an activity exists.
        if (this.pendingStart) {
            this.launchExtractService();
            this.pendingStart = false;
        }
    }

    /**
     * Stores a new request and resets password and targetIndex. Example: basePath "/roms" with
     * subPath "gb" gives fullPath "/roms/gb"; a null or empty subPath leaves fullPath as "/roms".
     */
    public void beginExtraction(String romPath, String basePath, String subPath, String folderName,
                                CoreInfo romEntry, int serviceReq) {
        this.romPath = romPath;
        this.romIndex = serviceReq;
        this.targetIndex = -1;
        this.basePath = basePath;
        this.subPath = subPath;
        this.sourceFolder = folderName;
        this.password = null;
        this.romEntry = romEntry;
        this.fullPath = basePath;
        if (!TextUtils.isEmpty(subPath)) {
            this.fullPath = this.basePath + "/" + this.subPath;
        }
        if (getActivity() != null) {
            this.launchExtractService();
        } else {
            this.pendingStart = true;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Retaining the instance keeps serv, the flags and the request fields across activity
        // recreation, which the dialog rebuild in onActivityCreated relies on.
        this.setRetainInstance(true);
        PlayListStore.getInstance();
    }

    @Override
    public void onDestroy() {
        // serv is set only by launchExtractService, so the service is unbound and stopped only
        // after a launch; the application context is used because no activity is needed.
        if (this.serv != null && this.extracting) {
            Context context = EmulatorApp.appContext;
            Intent intent = new Intent(context, ExtractRomsService.class);
            context.unbindService(this.serv);
            context.stopService(intent);
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        if (this.extractDialog != null) {
            // After this, onActivityCreated has to rebuild the dialog if extracting is still true.
            this.extractDialog.dialog.dismiss();
        }
        super.onDetach();
    }

    @Override
    public int extractFile(String filePath, long fileSize, long extractedFiles, String destPath,
                           long totalBytesRead, long reportedUncompressedSize) {
        // Ignores its arguments and returns 0.
        return 0;
    }

    /**
     * Returns the archive password for an entry. A non-empty answer from a host implementing
     * PathResolver is used directly. If no password is known yet, the password dialog is posted to
     * the UI thread and this thread waits on passwordLock until a value is stored. A null or empty
     * result cancels the extractor and returns an empty string. Must not be called on the UI
     * thread, because the wait would stop the dialog from being shown.
     */
    @Override
    public String resolveEntryPath(final String entry) {
        final AppCompatActivity rvEx =
                (AppCompatActivity) getActivity();

        if (rvEx instanceof ArchiveExtractor2.PathResolver) {
            String r = ((ArchiveExtractor2.PathResolver) rvEx).resolve(entry);
            if (!TextUtils.isEmpty(r)) {
                this.password = r;
            }
        }
        if (this.password == null && rvEx != null) {
            rvEx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String name =
                            RomExtractFragment2.this.getString(R.string.fileExtractor_title);
                    // The prompt names the entry's file name, or the archive path when the entry
                    // is empty.
                    String target = !TextUtils.isEmpty(entry) ? new File(entry).getName() :
                            RomExtractFragment2.this.romPath;
                    PasswordDialog.newInstance(36, name,
                            RomExtractFragment2.this.getString(R.string.dialogExtract_encryption, target),
                            false).show(rvEx.getSupportFragmentManager(), "TAG_PASSWORD_FRAGMENT");
                }
            });
            // Block until the password dialog delivers a result
            synchronized (this.passwordLock) {
                while (this.password == null) {
                    try {
                        this.passwordLock.wait();
                    } catch (InterruptedException ex) {
                        // Restores the interrupt flag and stops waiting; password is still null,
                        // so the method cancels below.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        if (TextUtils.isEmpty(this.password)) {
            ArchiveExtractor2.cancel();
            return "";
        }
        return this.password;
    }

    @Override
    public void reportExtractProgress(String entryPath, int currentEntry, int totalEntries,
                                      int totalFiles, int currentFileIndex) {
        ProgressDialogWrapper prog = this.extractDialog;
        prog.setProgressText(entryPath);
        prog = this.extractDialog;
        // The dialog becomes active on the first report with a positive file index and starts from
        // that index; until then reports only update the text.
        if (!prog.active && currentFileIndex > 0) {
            prog.start(currentFileIndex);
        }
        prog = this.extractDialog;
        if (prog.active) {
            // The bar update is posted to the UI thread of the dialog's activity, so this method
            // can be called from a worker thread.
            prog.activity.runOnUiThread(new ProgressUpdateTask(prog, totalFiles));
        }
    }

}
