/*
 * Retained fragment that drives one archive extraction through ExtractFilesService and mirrors its
 * progress in a dialog. The request fields must be set before startExtraction runs, either
 * directly or through pendingStart in onActivityCreated. startExtraction starts and binds the
 * service, and on connect the fragment becomes the service callback and posts the start message.
 * Password requests reach resolveEntryPath, which blocks on passwordLock until answered, and
 * progress arrives in reportExtractProgress. extracting, pendingResume and progressCount survive
 * recreation so the dialog can be rebuilt and onDestroy can release the service.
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

import app.archive.ArchiveExtractor2;
import app.archive.ExtractViewModel;
import app.dialog2.PasswordDialog;
import app.dialog2.ProgressDialogWrapper;
import app.dialog2.ProgressUpdateTask;
import app.playlist.art.PlayListStore;
import app.util.Logger;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.ExtractFilesService;

import java.io.File;
import java.util.ArrayList;

/**
 * Fragment that runs the file extraction service and shows its progress.
 */
public class RomExtractFragment extends Fragment implements ExtractFilesService.FilesCallback, Extractor.ExtractorCallback {

    public ProgressDialogWrapper progressDialog = null;
    public ExtractViewModel extractViewModel;
    public ServiceConnection serviceConnection;
    public String password;
    /**
     * resolveEntryPath waits on this lock until password is non-null. Whatever stores the
     * answer must hold this lock and call notify, or the extracting thread blocks for good.
     */
    public final Object passwordLock = new Object();

    // request parameters
    public String romPath;
    public int mode;
    public ArrayList<String> fileList;
    public String targetDir;
    public String outputParent;
    public String outputDir;

    // pending extraction state
    public boolean pendingStart = false;
    /**
     * Set by startExtraction. While it is true, onActivityCreated rebuilds the progress dialog and onDestroy stops the
     * service.
     */
    public boolean extracting = false;
    public boolean pendingResume = false;
    public int progressCount;


    public PlayListStore viewModel = null;

    public RomExtractFragment(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.writeDebug("ROM Extractor: onCreate()");
        super.onCreate(savedInstanceState);
        // Because the instance is retained, onDestroy runs only on real destruction and not on
        // rotation, so the service keeps running through configuration changes.
        setRetainInstance(true); // maintain fragment on rotation
        viewModel = PlayListStore.getInstance();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.writeDebug("ROM Extractor: onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
        extractViewModel = new ViewModelProvider(getActivity()).get(ExtractViewModel.class);
        // The observer is registered again for each new activity, since the view model comes from
        // that activity's provider.
        extractViewModel.fileName.observe(this, new PasswordResultObserver(this));

        if(extracting){
            String dlgTitle = getString(R.string.fileExtractor_title);
            String dlgMessage = getString(R.string.fileExtractor_message);
            // Rebuilds the dialog for the recreated activity, passing the previous wrapper to the
            // constructor.
            progressDialog = new ProgressDialogWrapper(progressDialog, getActivity(),
                    dlgTitle, new File(romPath).getName(), dlgMessage, true);
            progressDialog.setCompactMode(true);
            progressDialog.dialog.show();
        }

        // Restores progress once for a deferred resume and then posts targetDir as the detail
        // line. Example: progressCount 0 with three files gives max 0 and progress 3, while
        // progressCount 4 gives max 4 and progress 0.
        if(pendingResume && extracting){
            extractViewModel.setMax(progressCount);
            if(progressCount == 0){
                extractViewModel.setProgress(fileList.size());
            }
            else extractViewModel.setProgress(0);
            extractViewModel.detail.postValue(targetDir);
            pendingResume = false;
        }
        // The deferred start runs here because startExtraction needs an attached activity for
        // getActivity() and getString.
        if(pendingStart){
            startExtraction();
            pendingStart = false;
        }
    }

    @Override
    public void onDetach() {
        Logger.writeDebug("Extractor: onCancel()");
        super.onDetach();
        // Dismisses the dialog with the departing activity; onActivityCreated shows a new one if
        // extraction is still running.
        if(progressDialog != null){
            progressDialog.dialog.dismiss();

        }
    }

    @Override
    public void onDestroy() {
        Logger.writeDebug("Extractor onDestroy()");
        // Only a bind made by startExtraction is released, and only while extracting is set;
        // unbinding comes before stopping.
        if(serviceConnection != null && extracting){
            Context ctx = EmulatorApp.appContext;
            Intent serviceIntent = new Intent(ctx, ExtractFilesService.class);
            ctx.unbindService(serviceConnection);
            ctx.stopService(serviceIntent);
        }
        super.onDestroy();
    }

    /**
     * Starts extraction service and shows progress dialog.
     */
    public void startExtraction(){
        Logger.writeDebug("Starting extraction, pending start...");
        // Set first so that a recreation during the start restores the dialog and onDestroy releases the
        // service.
        extracting = true;

        // show progress dialog
        Activity activity = getActivity();
        String dlgTitle = getString(R.string.fileExtractor_message);
        String dlgMessage = getString(R.string.text_wait);
        progressDialog = new ProgressDialogWrapper(null, activity,
                dlgTitle, new File(romPath).getName(), dlgMessage, true);
        progressDialog.setCompactMode(true);
        progressDialog.dialog.show();

        // Bind to the extraction service
        serviceConnection = new ServiceConnection(){

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder binder) {
                // The callback and cancel listener are set before the start message is sent, so
                // both are in place when the queued work begins.
                ExtractFilesService.FilesBinder filesBinder = (ExtractFilesService.FilesBinder) binder;
                ExtractFilesService service = filesBinder.getService();
                Logger.writeDebug("Extractor: service connected");
                service.callback = RomExtractFragment.this;
                progressDialog.cancelListener = new ExtractServiceCallback(service);
                Message msg = service.workHandler.obtainMessage();
                // arg1 carries the service's startId with the start message.
                msg.arg1 = service.startId;
                service.workHandler.sendMessage(msg);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) { }
        };

        Extractor.setOnExtractorCallbackListener(this);
        Context appCtx = activity.getApplicationContext();
        ServiceConnection con = serviceConnection;
        String romPath = this.romPath;
        String targetDir = this.targetDir;
        ArrayList<String> fileList = this.fileList;
        int mode = this.mode;
        // The intent carries the whole request: source archive, target directory, entry list and
        // mode.
        Intent intent = new Intent(appCtx, ExtractFilesService.class);
        intent.putExtra(ExtraKeys.extractSourcePathKey, romPath);
        intent.putExtra(ExtraKeys.extractTargetPathKey, targetDir);
        intent.putStringArrayListExtra(ExtraKeys.extractItemsKey, fileList);
        intent.putExtra(ExtraKeys.serviceReqCodeKey, mode);
        // startService must come first, because bindService with flags 0 does not create the
        // service, so the connection only arrives once the started service exists.
        appCtx.startService(intent);
        appCtx.bindService(intent, con, 0);
    }


    @Override
    public int extractFile(String srcPath, long srcSize, long contentSize, String targetPath, long extractOffset, long dateModified) {
        // Does no extraction here and always reports 0.
        Logger.log("Main activity has no business extracting files");
        return 0;
    }

    // Provides the password for the archive entry specified
    @Override
    public String resolveEntryPath(String inputPath){
        Logger.log("Main activity callback called to resolve entry path.");
        String path = null;
        // This runs off the main thread: it posts the prompt through runOnUiThread and then
        // blocks, so calling it on the main thread would block the UI and the dialog could never
        // answer.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // A non-empty answer from an activity that is a PathResolver becomes the password without
        // a prompt.
        if(activity instanceof ArchiveExtractor2.PathResolver){
            path = ((ArchiveExtractor2.PathResolver)activity).resolve(inputPath);
            if(!TextUtils.isEmpty(path)){
                password = path;
            }
        }
        // With no activity and no password, nothing is asked, and the empty check below cancels
        // the extraction.
        if(password == null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PasswordDialog pd = PasswordDialog.newInstance(36,
                            RomExtractFragment.this.getString(R.string.fileExtractor_title),
                            RomExtractFragment.this.getString(R.string.dialogExtract_encryption, inputPath),
                            false);
                    pd.show(activity.getSupportFragmentManager(), "TAG_PASSWORD_FRAGMENT");
                }
            });
            // Waits until password is set. An interrupt restores the thread's interrupt flag and
            // leaves password null, which is then handled as an empty answer.
            synchronized (passwordLock){
                while (password == null) {
                    try {
                        passwordLock.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        // An empty answer cancels the whole extraction and returns "". This method never clears
        // password, so later entries reuse the first answer.
        if(TextUtils.isEmpty(password)){
            ArchiveExtractor2.cancel();
            return "";
        }
        return password;
    }

    @Override
    public void reportExtractProgress(String romPath, int index, int listSize, int current, int total){
        // Update progress
        progressDialog.setProgressText(romPath);
        // start(total) runs the first time a positive total arrives while the dialog is inactive;
        // the counter update is queued through runOnUiThread.
        if(!progressDialog.active && total > 0)progressDialog.start(total);
        if(progressDialog.active){
            progressDialog.activity.runOnUiThread(new ProgressUpdateTask(progressDialog, current));
        }
    }

}
