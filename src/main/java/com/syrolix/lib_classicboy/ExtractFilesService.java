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

import app.ui.Extractor;
import app.ui.EmulatorApp;
import app.ui.ExtraKeys;
import app.ui.FileUtil;
import app.ui.RomExtractFragment;
import app.archive.ArchiveExtractor;
import app.archive.ArchiveExtractor2;
import app.playlist.art.GameItem;
import app.playlist.art.PlayListStore;
import app.settings.AppData;
import app.util.Logger;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.file.archive.ArchiveInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Foreground service that extracts a list of entries from one archive into a directory, verifies
 * them, and adds the extracted paths to playlist items of the bound RomExtractFragment. Job
 * parameters live in public fields, so each start overwrites the previous ones. Jobs run one at a
 * time on the worker thread.
 */
public class ExtractFilesService extends Service {
    public static final String TAG =ExtractFilesService.class.getSimpleName();

    /**
     * Same channel id as ExtractRomsService, so both services post under one channel.
     */
    private static final String notificationChannelId =
            "ExtractFileServiceChannelV2";
    //ExtractFilesService: Extract Files Service
    // Binder for activities to bindService()
    public final IBinder binder = new FilesBinder();
    // Activity interface
    public FilesCallback callback = null;

    public class FilesBinder extends Binder {
        public ExtractFilesService getService() {
            return ExtractFilesService.this;
        }
    }

    //Handler / Message Queue to send messages
    public FilesWorkHandler workHandler;

    // extracting parameters
    public String romPath;
    public String destDir;
    public ArrayList<String> fileList;
    public ArchiveInfo archive;

    public int startId;
    /**
     * 0 means success. onStartCommand resets it to -1, and handleMessage sets it from extraction
     * and verification.
     */
    public int result;
    /**
     * Request code from the extras. 2 sends a notification tap to ScanRomsActivity.
     */
    public int mode;

    //Activities implements this to get callbacks
    public interface FilesCallback {
        //do nothing now
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    //sub-class of handler on its own thread (Message queue)
    public final class FilesWorkHandler extends Handler {
        public FilesWorkHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the background HandlerThread and reads the fields left by the latest
         * onStartCommand. msg.arg1 must carry a start id, because stopSelf(int) stops the service
         * only when it matches the newest start.
         */
        @Override
        public void handleMessage(Message msg) {
            Context context = EmulatorApp.appContext;
            result = ArchiveExtractor2.extractList(context, romPath,
                    destDir, fileList, true, 0);
            // Without an archive listing there is nothing to verify against, so the extractor's
            // own code stands.
            if (archive != null) {
                // verify after extracting
                boolean success = ArchiveExtractor2.verifyFiles(archive, fileList, destDir, true);
                if (success == false) {
                    // something went wrong
                    if (Logger.debug) Logger.vv(TAG, "verify failed after extracting");
                    // Second try with the other extractor, only on Oreo or later. Its output
                    // counts only if the files then verify.
                    if (AppData.isOreoOrLater) {
                        if (ArchiveExtractor.instance == null)
                            ArchiveExtractor.instance = new ArchiveExtractor();
                        ArchiveExtractor archiveExtractor = ArchiveExtractor.instance;
                        boolean result2 = archiveExtractor.extractArchive(
                                romPath, destDir, fileList, false);
                        if (result2) {
                            // verify after extracting
                            success = ArchiveExtractor2.verifyFiles(
                                    archive, fileList, destDir, true);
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
                    // Passing verification overrides any error code from the extractor.
                    result = 0;
                }
            }

            if (callback != null) {
                int result2 = result;
                RomExtractFragment fragment = (RomExtractFragment) callback;
                // progressCount carries the result, not a count, to onDestroy, which shows a full
                // bar only for 0.
                fragment.progressCount = result2;
                if (result2 == 0) {
                    for (String file : fragment.fileList) {
                        // Playlist key of an archive entry: archive path, " | ", entry name.
                        String keyPath = fragment.romPath + " | " + file;
                        boolean verifyPath = false;
                        GameItem item = PlayListStore.findByPath(null, keyPath, verifyPath);
                        if (item == null) {
                            // cannot add path to an item that cannot be found.
                            continue;
                        }

                        // Looks in fragment.targetDir, so it must name the same directory as
                        // destDir or no path is added.
                        File gameFile = new File(fragment.targetDir + "/" + file);
                        if (gameFile.exists() == false) {
                            // not extracted or not found
                            continue;
                        }
                        //find primary file because we have file name
                        if (FileUtil.isCueFile(gameFile)) {
                            // is .cue file!
                            try {
                                // A cue is added only when it lists files and every one exists.
                                // The listed bins are never added on their own.
                                List<String> cueTargets = FileUtil.readCueFileList(gameFile, true);
                                boolean success = cueTargets != null;
                                for (String one : success ? cueTargets : Collections.<String>emptyList()) {
                                    //.*.cue.*.bin
                                    File oneFile = new File(one);
                                    if (!oneFile.exists()) success = false;
                                }
                                if (success == true) {
                                    // add cue, but don't add bin
                                    String value = gameFile.getAbsolutePath();
                                    // The contains check keeps primaryPaths free of duplicates
                                    // when the same archive is extracted again.
                                    if (item.primaryPaths.contains(value) == false)
                                        item.primaryPaths.add(value);
                                    // cue-path updated
                                    fragment.viewModel.dirty = true;
                                    if (Logger.debug) Logger.vv(TAG, "extract verified: path=" + gameFile.getAbsolutePath());
                                }
                            } catch (IOException e) {
                                // An unreadable cue skips only this item. The loop goes on with
                                // the rest.
                                e.printStackTrace();
                            }
                        } else {
                            // other type file (not cue)
                            String value = gameFile.getAbsolutePath();
                            if (item.primaryPaths.contains(value) == false)
                                item.primaryPaths.add(value);
                            // path updated
                            fragment.viewModel.dirty = true;
                            if (Logger.debug) Logger.vv(TAG, "extract verified: path=" + gameFile.getAbsolutePath());
                        }
                    }
                }
            }
            //stop service with this startId.
            stopSelf(msg.arg1);
        }
    }

    /**
     * Runs once per service instance, so every start shares one worker queue.
     */
    @Override
    public void onCreate() {
        if (Logger.debug) Logger.vv(TAG,"onCreate()");
        /*This method is called by the system when the service is first created,
         * do not call this method directly.*/

        // Start up the thread running the service. Note that we create a separate
        // thread because the service normally runs in the process's main
        // thread, which we don't want to block.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        // getLooper waits until the started thread has prepared its looper, so start must come
        // first.
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        Looper serviceLooper = thread.getLooper();
        workHandler = new FilesWorkHandler(serviceLooper);
    }

    /**
     * A null intent (sticky restart) keeps the previous parameters and skips startForeground. An
     * intent without extras throws. Every call records startId and resets result to -1.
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
                fileList = bundle.getStringArrayList(ExtraKeys.extractItemsKey);
                mode = bundle.getInt(ExtraKeys.serviceReqCodeKey);

                // A null listing here means handleMessage skips verification.
                archive = ArchiveExtractor2.listArchive(
                        EmulatorApp.appContext, romPath);

                // join throws on a null list, so the caller must always pass the item list.
                String listText = TextUtils.join(",", fileList);
                if (Logger.debug) Logger.vv(TAG,"extract files: mode="+mode
                        +", path="+romPath+", count="+listText);

                Context context = getApplicationContext();
                //create notification shown in taskbar
                // Notification Channel 생성
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager notificationManager = (NotificationManager)
                            context.getSystemService(Context.NOTIFICATION_SERVICE);

                    // Low importance, plus the silent settings below, keeps the progress notice
                    // quiet.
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
                // Main activity is resolved by name at runtime. mode 2 replaces it.
                Class<?> cls = EmulatorApp.loadClassByName(className);
                if (mode == 2) cls = ScanRomsActivity.class;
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

                // Notification id 1 is also used by ExtractRomsService.
                startForeground(1, notification);
                /* Foreground services must display a Notification. Once
                 * started in the foreground, the app might consume CPU
                 * cycles even while the activity is not visible.*/
            } else {
                throw new IllegalArgumentException("Invalid parameters passed to CacheRomInfoService");
            }
        }
        // Stored only. handleMessage stops with msg.arg1 instead.
        this.startId = startId;
        // initial result, 0 means success
        result = -1;

        /*Ensures that if this service's process is killed while it is
         * started, the system will automatically restart the service,
         * and it will call onStartCommand() with a null intent. */
        return START_STICKY;
    }

    /*소멸자 : onDestroy()는 서비스가 종료되면서 호출이 되는 서비스 생명주기에서 꼭 필요한 함수 중 하나이고 자원을 해제하는 곳은 이곳이다.*/
    @Override
    public void onDestroy() {
        // Cancels queued extractor work first, then restores the fragment UI or flags it for
        // later. When a callback is set, the extractor listener is always cleared.
        if (Logger.debug) Logger.vv(TAG,"onDestroy()");
        //clear any pending job from list=queue
        ArchiveExtractor2.cancel();
        // end the worker thread of this service instance
        workHandler.getLooper().quit();

        /** Service being stopped. clean up any pending uses of it.
         *  at least reset stuff here. */
        if (callback != null) {
            RomExtractFragment fragment = (RomExtractFragment) callback;
            fragment.extracting = false;
            // if activity is live, restore UI
            if (fragment.getActivity() != null) {
                fragment.extractViewModel.setMax(fragment.progressCount);
                fragment.extractViewModel.detail.setValue(fragment.targetDir);
                // Result 0 sets progress to the list size. Any other code resets it to 0.
                if (fragment.progressCount == 0) {
                    fragment.extractViewModel.setProgress(fragment.fileList.size()); //full
                } else {
                    fragment.extractViewModel.setProgress(0); //reset
                }
                //hide progressDialog
                fragment.progressDialog.dialog.dismiss();
            } else {
                //extraction done. but UI died too. inform when it's alive soon
                fragment.pendingResume = true;
            }
            //activity is away now
            Extractor.setOnExtractorCallbackListener(null);
        }
    }
}
