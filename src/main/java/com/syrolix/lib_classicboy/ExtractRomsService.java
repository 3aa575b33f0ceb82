package com.syrolix.lib_classicboy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import app.util.StringUtils;

import app.ui.Extractor;
import app.ui.EmulatorApp;
import app.ui.ExtraKeys;
import app.ui.FileUtil;
import app.ui.RomExtractFragment2;
import app.core.CoreRegistry;
import app.archive.ArchiveExtractor;
import app.archive.ArchiveExtractor2;
import app.settings.AppData;
import app.util.Logger;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.file.archive.ArchiveInfo;

import java.io.File;
import java.util.ArrayList;

/**
 * Foreground service that extracts one target, or a cue set, from an archive, verifies it, and
 * reports the resulting path to the bound RomExtractFragment2 through setExtractTarget.
 */
public class ExtractRomsService extends Service {
    public static final String TAG =ExtractRomsService.class.getSimpleName();

    private static final String notificationChannelId =
            "ExtractFileServiceChannelV2";
    //ExtractRomsService: Extract Roms Service
    // Binder for activities to bindService()
    public final IBinder binder = new RomsBinder();
    // Activity interface
    public RomsCallback callback = null;

    public class RomsBinder extends Binder {
        public ExtractRomsService getService() {
            return ExtractRomsService.this;
        }
    }

    //Handler / Message Queue to send messages
    public RomsWorkHandler workHandler;

    // extracting parameters
    public String romPath;
    public String destDir;
    /**
     * Entry to extract. Empty makes handleMessage pick the first entry matching the selected
     * core's extensions.
     */
    public String targetName;
    public ArrayList<String> targetList;
    public ArchiveInfo archive;

    public int startId;
    public int result;
    public int mode;

    /**
     * Set in onCreate. The selected core supplies the extensions for guessing a target and the Pro
     * choice for mode 10.
     */
    public CoreRegistry database;

    //Activities implements this to get callbacks
    public interface RomsCallback {
        //do nothing now
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    //sub-class of handler on its own thread (Message queue)
    public final class RomsWorkHandler extends Handler {
        public RomsWorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = EmulatorApp.appContext;
            targetList = new ArrayList<>();
            if (TextUtils.isEmpty(targetName) && archive != null) {
                String firstTarget = archive.guessFirstTarget(
                        database.getSelectedCore().getSelectedItem().extensions);
                // No matching entry: reports code 100 and stops without extracting.
                if (firstTarget == null) {
                    Logger.error("CBLOG_ERROR", "error! target not found");
                    if (callback != null) {
                        ((RomExtractFragment2) callback).setExtractTarget(null, 100);
                    }
                    stopSelf(msg.arg1);
                    return;
                } else {
                    targetName = firstTarget;
                    targetList.add(firstTarget);
                }
            }

            if (FileUtil.isCuePath(targetName)) {
                //.*.cue.*.bin
                targetList = null;
            } else {
                // Guard keeps a guessed target from being listed twice.
                if (targetList.contains(targetName) == false) {
                    targetList.add(targetName);
                }
            }

            result = ArchiveExtractor2.extractList(context, romPath,
                    destDir, targetList, true, 0);
            if (archive != null) {
                // verify after extracting
                boolean success = ArchiveExtractor2.verifyFiles(archive, targetList, destDir, true);
                if (success == false) {
                    // something went wrong
                    if (Logger.debug) Logger.vv(TAG, "verify failed after extracting");
                    // A first-pass code of 255 skips the fallback. It then stays final unless
                    // verification passes.
                    if (AppData.isOreoOrLater && result != 255) {
                        if (ArchiveExtractor.instance == null)
                            ArchiveExtractor.instance = new ArchiveExtractor();
                        ArchiveExtractor archiveExtractor = ArchiveExtractor.instance;
                        boolean result2 = archiveExtractor.extractArchive(
                                romPath, destDir, targetList, false);
                        if (result2) {
                            // verify after extracting
                            success = ArchiveExtractor2.verifyFiles(
                                    archive, targetList, destDir, true);
                        }
                    }
                }
                if (success == false) {
                    //still error?
                    if (Logger.debug) Logger.vv(TAG, "final result: file verify failed.");
                    // Keeps a nonzero extractor code. A reported success that failed verification
                    // becomes -1.
                    if (result == 0) result = -1;
                } else {
                    if (Logger.debug) Logger.vv(TAG, "final result: success!");
                    // Passing verification overrides any error code, 255 included.
                    result = 0;
                }
            }

            if (callback != null) {
                String path;
                // Reported path is destDir/targetName. With no name it is the first regular file
                // in destDir, or destDir itself if there is none.
                if (!TextUtils.isEmpty(targetName)) {
                    path = destDir + "/" + targetName;
                } else {
                    path = destDir;
                    File[] list = (new File(destDir)).listFiles();
                    if (list != null) {
                        for (File item : list) {
                            if (item.isFile()) {
                                //.arm or other library is folder
                                path = item.getAbsolutePath();
                                break;
                            }
                        }
                    }
                }
                // Only a zero result with a valid path reports the path. Otherwise null is sent
                // with the code.
                if (result == 0 && StringUtils.fileExists(path)) {
                    ((RomExtractFragment2) callback).setExtractTarget(path, result);
                } else {
                    ((RomExtractFragment2) callback).setExtractTarget(null, result);
                }
            }
            //stop service with this startId.
            stopSelf(msg.arg1);
        }
    }

    @Override
    public void onCreate() {
        if (Logger.debug) Logger.vv(TAG,"onCreate()");
        /*This method is called by the system when the service is first created,
         * do not call this method directly.*/
        database = CoreRegistry.getInstance();

        // Start up the thread running the service. Note that we create a separate
        // thread because the service normally runs in the process's main
        // thread, which we don't want to block.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        Looper serviceLooper = thread.getLooper();
        workHandler = new RomsWorkHandler(serviceLooper);

    }

    /**
     * Unlike ExtractFilesService, the notification and startForeground run even for a null intent,
     * reusing the last mode.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Logger.debug) Logger.vv(TAG,"onStartCommand(), thread="+Thread.currentThread().getId());
        /* This is called by the system every time a client explicitly starts the service
         * by calling startService */

        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // get the parameters from the extras
                romPath = bundle.getString(ExtraKeys.extractSourcePathKey);
                destDir = bundle.getString(ExtraKeys.extractTargetPathKey);
                targetName = bundle.getString(ExtraKeys.extractItemKey);
                mode = bundle.getInt(ExtraKeys.serviceReqCodeKey);
                archive = ArchiveExtractor2.listArchive(
                        EmulatorApp.appContext, romPath);

                if (Logger.debug) Logger.vv(TAG, "extract single: mode="+mode
                        +", path="+romPath+", target="+targetName);
            } else {
                throw new IllegalArgumentException("Invalid parameters passed to CacheRomInfoService");
            }
        }
        this.startId = startId;
        // initial result, 0 means success
        this.result = -1;

        Context context = getApplicationContext();
        //create notification shown in taskbar
        // Notification Channel 생성
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel notificationChannel = new NotificationChannel(
                    notificationChannelId, getString(R.string.fileExtractor_message),
                    NotificationManager.IMPORTANCE_LOW);

            //no vibration, no sound
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(null, null);

            if (notificationManager != null) {
                //delete old channel
                notificationManager.deleteNotificationChannel("ExtractFileServiceChannel");
                //provide the channel
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        // Pending Intent : same as main activity
        String className = BaseMainActivity.class.getSimpleName();
        Class<?> cls = EmulatorApp.loadClassByName(className);

        // Modes: 2 scan, 5 emulator menu, 6 cheats, 10 the game activity for the selected core.
        // Any other value keeps the main activity.
        if (mode == 2) cls = ScanRomsActivity.class;
        if (mode == 5) cls = EmuMenuActivity.class;
        if (mode == 6) cls = CheatsActivity.class;
        if (mode == 10) {
            // Requires a selected core. Pro cores open GameProActivity.
            if (database.getSelectedCore().locked)
                cls = GameProActivity.class;
            else cls = GameActivity.class;
        }
        Intent activityIntent = new Intent(this, cls);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, activityIntent, 0);

        // Notification Builder
        int icon = EmulatorApp.bootFlags;
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, notificationChannelId)
                .setSmallIcon(icon)
                .setContentTitle(getString(R.string.fileExtractor_message))
                .setContentText(getString(R.string.text_wait))
                .setContentIntent(pendingIntent);

        Notification notification = notificationBuilder.build();
        startForeground(1, notification);
        /* Foreground services must display a Notification. Once
         * started in the foreground, the app might consume CPU
         * cycles even while the activity is not visible.*/

        /*Ensures that if this service's process is killed while it is
         * started, the system will automatically restart the service,
         * and it will call onStartCommand() with a null intent. */
        return START_STICKY;
    }

    /*소멸자 : onDestroy()는 서비스가 종료되면서 호출이 되는 서비스 생명주기에서 꼭 필요한 함수 중 하나이고 자원을 해제하는 곳은 이곳이다.*/
    @Override
    public void onDestroy() {
        // Cancels queued extractor work, then restores the fragment dialog or sets pendingArgs so
        // it restores when its activity returns.
        if (Logger.debug) Logger.vv(TAG,"onDestroy()");
        //clear any pending job from list=queue
        ArchiveExtractor2.cancel();
        workHandler.getLooper().quit();

        /** Service being stopped. clean up any pending uses of it.
         *  at least reset stuff here. */
        if (callback != null) {
            RomExtractFragment2 fragment = (RomExtractFragment2) callback;
            fragment.extracting = false;
            // if activity is live, restore UI
            if (fragment.getActivity() != null) {
                // Values come from the fragment's own fields, not from this service's.
                fragment.viewModel.message.setValue(fragment.romPath);
                fragment.viewModel.setMax(fragment.targetIndex);
                fragment.viewModel.result.setValue(fragment.romEntry);
                fragment.viewModel.detail.setValue(fragment.fullPath);
                fragment.viewModel.outputPath.setValue(fragment.extractTarget);
                //hide progressDialog
                fragment.extractDialog.dialog.dismiss();
            } else {
                //extraction done. but UI died too. inform when it's alive soon
                fragment.pendingArgs = true;
            }
            //activity is away now
            Extractor.setOnExtractorCallbackListener(null);
        }
    }
}
