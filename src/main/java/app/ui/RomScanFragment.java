/*
 * Retained fragment that runs one ROM scan through ScanRomsService and shows it in a progress
 * dialog. scanRoms stores the request and calls startScan at once, or defers it through
 * pendingStart to onActivityCreated when no activity is attached. startScan starts and binds the
 * service, and on connect the fragment becomes the service's mCallbacks and posts the start
 * message. Encrypted archives reach resolveEntryPath, which may prompt and block on lock, and
 * reportExtractProgress feeds the dialog. extracting keeps the dialog and the service alive across
 * recreation until onDestroy releases them.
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
import app.dialog2.PasswordDialog;
import app.dialog2.ProgressDialogWrapper;
import app.dialog2.SetSizeRunnable;
import app.dialog2.UpdateProgressRunnable;
import app.playlist.art.GameItem;
import app.playlist.art.RomStateViewModel;
import app.settings.AppData;
import app.settings.AppSettings;
import app.util.Logger;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.BaseMainActivity;
import com.syrolix.lib_classicboy.ScanRomsService;

import java.util.ArrayList;
import java.util.List;

/***
 * Scanner fragment. The only user input required is the archive password.
 */
public class RomScanFragment extends Fragment implements ScanRomsService.ScanCallbacks, Extractor.ExtractorCallback {

    public static final int FLAG_NONE = 0;
    public ProgressDialogWrapper progressDialog = null;
    public RomStateViewModel romViewModel;
    public ServiceConnection serviceConnection;
    public String password;
    /**
     * resolveEntryPath waits on this lock while password is null, so whatever answers the prompt
     * must set password and call notify while holding it, or the scanning thread stays blocked.
     */
    public final Object lock = new Object();
    /**
     * This becomes the initial state of the password dialog's next checkbox, and scanRoms resets
     * it to true.
     */
    public boolean showPasswordPrompt = true;

    // request parameters
    public String romPath;
    public int mode;
    public ArrayList<String> fileList;
    /**
     * scanRoms clears roms and paths to null for each new request.
     */
    public List<GameItem> roms;
    public List<String> paths;
    public boolean recursive;
    public AppSettings settings;


    // pending scan state
    public boolean pendingStart = false;
    /**
     * Set by startScan. While it is true, onActivityCreated rebuilds the progress dialog and onDestroy stops the scan
     * service.
     */
    public boolean extracting = false;
    public boolean pendingRefresh = false;

    public RomScanFragment(){

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.writeDebug("ROM Extractor: onCreate()");
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the request, the dialog state and the binding across
        // rotation; onDestroy then runs only on real destruction.
        setRetainInstance(true); // maintain fragment on rotation
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.writeDebug("ROM Extractor: onActivityCreated()");
        super.onActivityCreated(savedInstanceState);
        romViewModel = new ViewModelProvider(getActivity()).get(RomStateViewModel.class);
        // The observer is registered again for each new activity, since the view model comes from
        // that activity's provider.
        romViewModel.passwordText.observe(this, new ResultWaitObserver(this));

        if(extracting){
            String dlgTitle = getString(R.string.scanRomsProgress_title);
            String dlgMessage = getString(R.string.text_wait);
            // Rebuilds the dialog for the recreated activity, passing the previous wrapper to the
            // constructor.
            progressDialog = new ProgressDialogWrapper(progressDialog, getActivity(),
                    dlgTitle, romPath, dlgMessage, true);
            progressDialog.dialog.show();
        }

        // A refresh deferred through pendingRefresh runs once, and only when getActivity() is a
        // BaseMainActivity.
        if(pendingRefresh && extracting){
            Activity activity = getActivity();
            if(activity != null && activity instanceof BaseMainActivity)((BaseMainActivity) activity).refreshRomList();
            pendingRefresh = false;
        }
        if(pendingStart){
            Activity activity = getActivity();
            // This is the deferred start from scanRoms, run with the stored request fields once an
            // activity is attached.
            startScan(activity, romPath, fileList, settings, recursive, mode);
            pendingStart = false;
        }
    }

    @Override
    public void onDestroy() {
        Logger.writeDebug("Scanner fragment onDestroy()");
        // Unbinds before stopping, and only when startScan made a connection and the scan is still
        // marked running.
        if(serviceConnection != null && extracting){
            Context ctx = EmulatorApp.appContext;
            Intent serviceIntent = new Intent(ctx, ScanRomsService.class);
            ctx.unbindService(serviceConnection);
            ctx.stopService(serviceIntent);
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Logger.writeDebug("Extractor: onCancel()");
        super.onDetach();
        // Dismisses the dialog with the departing activity; onActivityCreated shows a new one if
        // the scan is still running.
        if(progressDialog != null){
            progressDialog.dialog.dismiss();

        }
    }

    /**
     * Starts scan service and shows progress dialog.
     */
    public void startScan(Activity activity, String romPath, ArrayList<String> fileList, AppSettings settings,
                          boolean recursive, int mode){
        Logger.writeDebug("Starting ROM scan service, pending start...");
        // Set first so that a recreation during the start restores the dialog and onDestroy releases the
        // service.
        extracting = true;

        // show progress dialog
        String dlgTitle = getString(R.string.scanRomsProgress_title);
        String dlgMessage = getString(R.string.text_wait);
        // The dialog subtitle uses the field romPath while the intent below uses the parameter;
        // the two match when called from scanRoms or onActivityCreated.
        progressDialog = new ProgressDialogWrapper(null, getActivity(),
                dlgTitle, this.romPath, dlgMessage, true);
        progressDialog.threshold = 2;
        progressDialog.dialog.show();

        // Bind to the scan service
        serviceConnection = new ServiceConnection(){

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder binder) {
                ScanRomsService.ServiceBinder serviceBinder = (ScanRomsService.ServiceBinder) binder;
                ScanRomsService service = serviceBinder.getService();
                Logger.writeDebug("Extractor: service connected");
                service.mCallbacks = RomScanFragment.this;
                // Callbacks and the cancel listener are set before the message carrying mStartId
                // is queued, so both are in place when the work begins.
                progressDialog.cancelListener = new ScanDoneCallback(service);
                Message msg = service.handler.obtainMessage();
                msg.arg1 = service.mStartId;
                service.handler.sendMessage(msg);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) { }
        };

        Extractor.setOnExtractorCallbackListener(this);
        // A recursive request scans only fileList. It fixes the subdirectory flag to true and the
        // clear-add and huge-archive flags to false, ignoring the preferences.
        if(recursive){
            // Use pre-selected list of files
            Context ctx = activity.getApplicationContext();
            ServiceConnection con = serviceConnection;
            Intent intent = new Intent(ctx, ScanRomsService.class);
            intent.putStringArrayListExtra(ExtraKeys.scanListKey, fileList);
            intent.putExtra(ExtraKeys.cachePathKey, AppData.getTempDir(ctx));
            intent.putExtra(ExtraKeys.scanSubdirKey, true);
            intent.putExtra(ExtraKeys.scanClrAddKey, false);
            intent.putExtra(ExtraKeys.scanSolidArchKey, false);
            intent.putExtra(ExtraKeys.serviceReqCodeKey, mode);
            // startService comes before the bind, because bindService with flags 0 does not create
            // the service.
            ctx.startService(intent);
            ctx.bindService(intent, con, 0);
        }
        else {
            Context ctx = activity.getApplicationContext();
            ServiceConnection con = serviceConnection;
            Intent intent = new Intent(ctx, ScanRomsService.class);
            // romPath and fileList are each put only when non-null, so the service may receive
            // either, both or neither.
            if(romPath != null){
                intent.putExtra(ExtraKeys.scanPathKey, romPath);
            }
            if(fileList != null){
                // Use pre-selected list of files
                intent.putStringArrayListExtra(ExtraKeys.scanListKey, fileList);
            }
            intent.putExtra(ExtraKeys.cachePathKey, AppData.getTempDir(ctx));
            // The three scan flags come from preferences and default to true, false and true when
            // unset.
            intent.putExtra(ExtraKeys.scanSubdirKey, settings.getBooleanPref("app:appScanIncludeSubDir", true));
            intent.putExtra(ExtraKeys.scanClrAddKey, settings.getBooleanPref("app:appScanClearAdd", false));
            intent.putExtra(ExtraKeys.scanSolidArchKey, settings.getBooleanPref("app:appScanIgnoreHugeArchive", true));
            intent.putExtra(ExtraKeys.serviceReqCodeKey, mode);
            ctx.startService(intent);
            ctx.bindService(intent, con, 0);
        }
    }

    /**
     * Resets all per-scan state, including the password and prompt flag, so one scan's password
     * does not carry into the next. When getActivity() is null, the scan is deferred to onActivityCreated through
     * pendingStart.
     */
    public void scanRoms(String romPath, ArrayList<String> fileList, AppSettings settings,
                         boolean recursive, int mode) {
        this.settings = settings;
        this.romPath = romPath;
        this.fileList = fileList;
        this.recursive = recursive;
        this.roms = null;
        this.paths = null;
        this.mode = mode;
        this.password = null;
        this.showPasswordPrompt = true;
        // Both branches use the fields just stored, so the request is the same whether it runs now
        // or later from onActivityCreated.
        if(getActivity() != null){
            startScan(getActivity(), this.romPath, this.fileList, this.settings, this.recursive, this.mode);
        }
        else {
            Logger.writeDebug("User canceled ROM-scan.");
            pendingStart = true;
        }
    }

    @Override
    public String resolveEntryPath(String inputPath) {
        Logger.writeDebug("Main activity callback called to resolve entry path.");
        String path = null;
        // Called off the main thread: it posts the prompt through runOnUiThread and then blocks,
        // so running it on the main thread would stop the dialog from ever answering.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // A non-empty result from a PathResolver activity is taken as the password.
        if(activity instanceof ArchiveExtractor2.PathResolver){
            path = ((ArchiveExtractor2.PathResolver)activity).resolve(inputPath);
            if(!TextUtils.isEmpty(path)){
                password = path;
            }
        }
        // The prompt opens when no password is known or when showPasswordPrompt is false. The wait
        // below blocks only while password is null, and with no activity nothing is asked.
        if((password == null || !showPasswordPrompt) && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PasswordDialog pd = PasswordDialog.newInstance(35,
                            RomScanFragment.this.getString(R.string.fileExtractor_title),
                            RomScanFragment.this.getString(R.string.dialogExtract_encryption, inputPath),
                            false);
                    // The dialog shows a next checkbox preset from showPasswordPrompt.
                    pd.showNextCheckbox = true;
                    pd.nextChecked = showPasswordPrompt;
                    pd.show(activity.getSupportFragmentManager(), "TAG_PASSWORD_FRAGMENT");
                }
            });
            synchronized (lock){
                // An interrupt ends the wait with the thread's interrupt flag restored; a
                // still-null password then counts as empty.
                while (password == null) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        // A missing or empty password cancels the archive work and returns "". Otherwise the
        // stored password is reused for later entries until scanRoms clears it.
        if(TextUtils.isEmpty(password)){
            ArchiveExtractor2.cancel();
            return "";
        }
        return password;
    }

    @Override
    public int extractFile(String srcPath, long srcSize, long contentSize, String targetPath, long extractOffset, long dateModified) {
        // Does no extraction here and always reports 0.
        Logger.writeDebug("Main activity not set up for extracting files.");
        return 0;
    }

    @Override
    public void reportExtractProgress(String romPath, int index, int listSize, int current, int total){
        // Progress is posted only while the dialog's dismissed flag is set and total is positive.
        // Each call queues a resize to total and then the current value through runOnUiThread, in
        // that order.
        if(progressDialog.dismissed && total > 0){
            progressDialog.activity.runOnUiThread(new SetSizeRunnable(progressDialog, total));
            progressDialog.activity.runOnUiThread(new UpdateProgressRunnable(progressDialog, current));
        }
    }

}
