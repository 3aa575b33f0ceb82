/*
 * Foreground Android service that gathers candidate ROM paths from a directory walk and an
 * explicit list, identifies each file by CRC or disc serial against a read-only SQLite ROM
 * database, and merges the matches into the shared play list. onCreate starts a background
 * HandlerThread and posts the foreground notification; onStartCommand copies the intent extras,
 * settings, databases, system mapper and play list store into fields that
 * ScanHandler.handleMessage then reads. handleMessage handles cue sheets first, then plain files,
 * then archives through scanArchive, and finally stores the results on the RomScanFragment held in
 * mCallbacks, which must be set before a scan runs because it is cast and used without a null
 * check. An optional Room cache records files that produced no match so later scans can skip them
 * unchanged. onDestroy stops extraction and loops, then posts the stored results to the fragment's
 * view model.
 */
package com.syrolix.lib_classicboy;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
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
import android.util.Log;

import androidx.core.app.NotificationCompat;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.ui.EmulatorApp;
import app.ui.ExtraKeys;
import app.ui.Extractor;
import app.ui.FileUtil;
import app.ui.MainActivityRunnable;
import app.ui.RomScanFragment;
import app.ui.ScanFinishedChecker;
import com.core.app.database.DatabaseTables;
import app.core.base.cache.FileScanRecord;
import app.common.core.data.UserDao;
import app.common.core.data.UserDaoImpl;
import app.dialog2.HideProgressRunnable;
import app.dialog2.ProgressDialogWrapper;
import app.dialog2.ProgressIndeterminateTask;
import app.dialog2.ProgressMessageTask;
import app.dialog2.ShowProgressRunnable;
import app.content.item.GameLibrary;
import app.content.item.ItemInfo;
import app.art.ArtEntry;
import app.playlist.art.GameItem;
import app.playlist.art.PlayListStore;
import app.files.FileTypes;
import app.files.RomTypes;
import app.files.RomTypes.RomType;
import app.archive.ArchiveExtractor2;
import app.settings.AppConfig;
import app.util.Logger;
import app.util.StringUtil;
import app.util.Utility;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.SQLite.UserRoomDatabase;
import com.syrolix.lib_classicboy.file.archive.ArchiveInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import org.apache.commons.io.IOUtils;

/**
 * Service that scans folders, files and archives for ROMs and adds them to the play list.
 */
public class ScanRomsService extends Service {

	/**
	 * Local binder that hands out the service instance itself, so a client bound in the same
	 * process can set mCallbacks and read or write the public fields directly.
	 */
	public class ServiceBinder extends Binder {
		public ScanRomsService getService() {
			return ScanRomsService.this;
		}
	}

    // A interface for active object save in the MainActivity.
    public interface ScanCallbacks {}
	
	/**
	 * Single binder instance returned by onBind for every bind request.
	 */
	public final IBinder binder = new ServiceBinder();
	
	// Search parameters from client.
	public String mSearchDir, mExtractTemp;
	/**
	 * Extra paths appended unchanged to the walked paths, so they are scanned even if they lie
	 * outside mSearchDir.
	 */
	public List<String> mSearchList;
	/**
	 * mIncludeHidden goes to collectPaths; mExploreAhead becomes deepScan and then mExtendSearch
	 * in scanArchive, where it enables deferring large solid archives; mForceRescan disables every
	 * "already in the old list" skip and clears the play list before merging.
	 */
	public boolean mIncludeHidden, mExploreAhead, mForceRescan;
	
	/**
	 * Always cast to RomScanFragment; handleMessage and scanArchive use its progressDialog without
	 * checking for null, while the end of handleMessage and onDestroy do check.
	 */
	public ScanCallbacks mCallbacks = null;
	/**
	 * Recorded per start, but the handler stops the service with msg.arg1 instead.
	 */
	public int mStartId;

	/**
	 * Read-only ROM database opened in onStartCommand and passed to every ArtEntry.queryEntries
	 * call.
	 */
	public SQLiteDatabase romDatabase;
    /**
     * userDatabase and cacheDao are only assigned when settings.romFilesFilterEnabled is on; every
     * use sits behind mRoomCache, which handleMessage reads from the same setting.
     */
    public UserRoomDatabase userDatabase;
    public UserDao cacheDao;

	/**
	 * Paths of solid archives that scanArchive skipped for later handling; created lazily, reset
	 * to null on each start, copied to fragment.paths and posted as skippedArchives when
	 * non-empty.
	 */
	public List<String> deferredArchives;

	/**
	 * cancelled is cleared on each start and set by onDestroy; the scan loops check it once per
	 * file. cueMode turns on cue sheet handling when the library has an entry for the "cue"
	 * keyword.
	 */
	public boolean cancelled, cueMode;
	
	public AppConfig settings;
	public PlayListStore romListStore;
	/**
	 * GameItems created by the current run; stays null when nothing matched, and that null is what
	 * the fragment receives.
	 */
	public List<GameItem> scanResults;
	public Context appContext;

	/**
	 * Library lookup used to map file names, sizes and keywords to RomTypes and to test whether a
	 * type is supported.
	 */
	public GameLibrary systemMapper;

    /**
     * Distinct system names across all library entries, used to restrict serial lookups.
     */
    public List<String> systemNames;

    @Override
    public void onCreate() {
        // Service thread process..
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        Looper serviceLooper = thread.getLooper();
        handler = new ScanHandler(serviceLooper);

        NotificationManager notificationManager;
        Context context = getApplicationContext();

        // Notification channels exist only from Android O on; on older versions the channel id
        // given to the builder has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            String id = "ScanRomsServiceChannelV2";
            CharSequence name = getString(R.string.scanRomsProgress_title);
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.enableVibration(false);
            mChannel.setSound(null, null);

            if(notificationManager != null) {
                // Removes any channel registered under the id without the V2 suffix, then
                // registers the silent, non-vibrating V2 channel that the builder below uses.
                notificationManager.deleteNotificationChannel("ScanRomsServiceChannel");
                notificationManager.createNotificationChannel(mChannel);
            }
        }

        // The activity class is resolved by name through EmulatorApp, and tapping the notification
        // opens it.
        Class clazz = EmulatorApp.loadClassByName(BaseMainActivity.class.getSimpleName());
        Intent notificationIntent = new Intent(this, clazz);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(this, "ScanRomsServiceChannelV2");
        nb.setSmallIcon(EmulatorApp.bootFlags);
        nb.setContentTitle(getString(R.string.scanRomsProgress_title));
        nb.setContentText(getString(R.string.text_wait));
        nb.setContentIntent(pendingIntent);

        Notification notification = nb.build();

        // Keeps the service in the foreground for the whole scan, using notification id 1.
        startForeground(1, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what the system delivers when it restarts a START_STICKY service; the
        // previous search parameters in the fields are then reused.
        if(intent != null) {

            Bundle data = intent.getExtras();
            if (data == null) {
                // An intent that carries no extras is rejected outright instead of scanning with
                // missing parameters.
                throw new IllegalArgumentException("Invalid parameters passed to CacheRomInfoService");
            }
            mSearchDir = data.getString(ExtraKeys.scanPathKey);
            mSearchList = data.getStringArrayList(ExtraKeys.scanListKey);
            mExtractTemp = data.getString(ExtraKeys.cachePathKey);
            mIncludeHidden = data.getBoolean(ExtraKeys.scanSubdirKey);
            mExploreAhead = data.getBoolean(ExtraKeys.scanSolidArchKey);
            mForceRescan = data.getBoolean(ExtraKeys.scanClrAddKey);
            data.getInt(ExtraKeys.serviceReqCodeKey);
        }

        // Reset on each start so that a service cancelled earlier can scan again.
        cancelled = false;
        mStartId = startId;
        appContext = EmulatorApp.appContext;
        settings = AppConfig.getInstance();

        // The ROM database file lives in the app's standard databases directory under the name
        // shown.
        String filePath = appContext.getDatabasePath("rom_database.db").getPath();
        try {
            romDatabase = SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.OPEN_READONLY);
        } catch(SQLiteException sqle) {
            if(romDatabase != null)
                romDatabase.close();
        }

        if(settings.romFilesFilterEnabled) {
            // Lazily create the shared user database instance.
            if (UserRoomDatabase.instance == null) {
                synchronized (UserRoomDatabase.class) {
                    if (UserRoomDatabase.instance == null) {
                        UserRoomDatabase.databaseOpened = false;
                        RoomDatabase.Builder<UserRoomDatabase> builder = Room.databaseBuilder(EmulatorApp.appContext, UserRoomDatabase.class, "user_database.db");
                        // On a schema version mismatch Room drops and recreates the tables, so the
                        // cached no-match records are lost instead of the open failing.
                        builder.fallbackToDestructiveMigration();
                        RoomDatabase.Callback callback = UserRoomDatabase.callback;
                        builder.addCallback(callback);
                        UserRoomDatabase.instance = builder.build();
                    }
                }
            }
            userDatabase = UserRoomDatabase.instance;
            cacheDao = userDatabase.getUserDao();
        }

        // Clears results left over from an earlier run before a new scan fills them.
        deferredArchives = null;
        scanResults = null;
        
        systemMapper = GameLibrary.getInstance(appContext);

        // Collect the names of all systems known to the library.
        ArrayList<String> names = new ArrayList<>();
        // Collects each system name only once; for example, two entries that both list a source
        // with system "X" add "X" a single time.
        Iterator<ItemInfo> iterator = systemMapper.entries.iterator();
        while (iterator.hasNext()) {
            for (RomType type : iterator.next().sources) {
                if (!names.contains(type.systemName)) {
                    names.add(type.systemName);
                }
            }
        }
        this.systemNames = names;

        // cueMode is only ever set to true here, and only when at least one library entry matches
        // the keyword "cue".
        List<ItemInfo> a3 = systemMapper.findByKeyword("cue");
        if(!a3.isEmpty()) {
            cueMode = true;
        }

        romListStore = PlayListStore.getInstance();

        // START_STICKY asks the system to recreate the service after it is killed, which is why
        // onStartCommand accepts a null intent.
        return Service.START_STICKY;
    }

    // update hander , show toast and report finished.
    public ScanHandler handler;

    // Runs the scan job on the service's background thread.
    public final class ScanHandler extends Handler {

        public ScanHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Snapshots the fields and settings into locals so that the whole run uses one
            // consistent set of values.
            String basePath = mSearchDir;
            List<String> searchList = ScanRomsService.this.mSearchList;
            // noCommon drops files in common categories, mNormalRom keeps only names with a known
            // ROM type, mUseCache narrows platforms by file size, and mRoomCache enables the
            // no-match cache.
            boolean noCommon = settings.commonTypesFilterEnabled;
            boolean mNormalRom = settings.romTypesFilterEnabled;
            boolean mUseCache = settings.romSizesFilterEnabled;
            boolean deepScan = mExploreAhead;
            boolean mRoomCache = settings.romFilesFilterEnabled;

            // mF collects every matched ArtEntry; mZ holds only the entries for .zip files, so
            // that scanArchive can replace their crc with the archive's checksum sum.
            ArrayList<ArtEntry> mF = new ArrayList<ArtEntry>();
            ArrayList<ArtEntry> mZ = new ArrayList<ArtEntry>();

            ArrayList<String> fp = new ArrayList<String>();

            if (basePath != null) {
                final File dir = new File(basePath);
                if (dir.exists() && dir.isDirectory()) {
                    // Walks the directory and adds every matching path; a nonexistent path or a
                    // regular file given as mSearchDir adds nothing.
                    fp.addAll(FileUtil.collectPaths(dir, mIncludeHidden, true, true, noCommon,
                            true, mNormalRom, 0, new ScanFinishedChecker(ScanRomsService.this)));
                }
            }

            if (searchList != null) {
                fp.addAll(searchList);
            }

            // The label lets each cancellation check leave all three loops at once and fall
            // through to the merge and save below, so partial results are still written.
            scan:
            if (!fp.isEmpty() && !cancelled) {

                // Only scan cue files.
                List<String> cueFilePaths = new ArrayList<String>();
                // Maps the first bin/img of a cue file to the cue file path.
                HashMap<String, String> reverseCueMap = new HashMap<String, String>();

                // Example: fp holds a.cue, a1.bin and a2.bin, and a.cue lists [a1.bin, a2.bin];
                // afterwards cueFilePaths is [a.cue], reverseCueMap maps a1.bin to a.cue, and fp
                // keeps only a1.bin, so the disc is checked once by serial and once by the CRC of
                // its first track.
                if (ScanRomsService.this.cueMode) {
                    HashMap<String, List<String>> cueMap;
                    if (!fp.isEmpty()) {
                        cueMap = new HashMap<>();
                        for (String s : fp) {
                            if (s.toLowerCase().endsWith(".cue")) {
                                try {
                                    List<String> files = FileUtil.readCueFileList(new File(s), true);
                                    if (files != null) {
                                        cueMap.put(s, files);
                                    }
                                } catch (IOException e) {
                                    Log.e("CBLOG_ERROR", "[getCueFileMap] Parse failed, file : " + s);
                                }
                            }
                        }
                        // An empty map is turned into null so that the regrouping loop below is
                        // skipped.
                        if (cueMap.isEmpty()) {
                            cueMap = null;
                        }
                    } else {
                        cueMap = null;
                    }
                    if (cueMap != null) {
                        for (Map.Entry<String, List<String>> item : cueMap.entrySet()) {
                            cueFilePaths.add(item.getKey());
                            reverseCueMap.put(item.getValue().get(0), item.getKey());
                            fp.removeAll(item.getValue());
                            fp.add(item.getValue().get(0));
                            fp.remove(item.getKey());
                        }
                    }
                }

                // Pick out the zip/7z file as arch file path.
                List<String> arcFiles = new ArrayList<String>();
                // Archives stay in fp as well, so each one is also CRC-checked as a whole file in
                // the plain-file loop and later listed entry by entry.
                for (String file : fp) {
                    if (FileTypes.isArchive(file)) {
                        arcFiles.add(file);
                    }
                }

                // Example: "game.zip" looks up the keyword "zip", and if no library entry matches,
                // the path leaves fp but stays in arcFiles; a path ending in "." or without a dot
                // is always removed.
                for (String rom : arcFiles) {
                    List<ItemInfo> list = new ArrayList<>();

                    int dotIndex = rom.lastIndexOf(".");
                    if(dotIndex >= 0) {
                        dotIndex++;
                        if(dotIndex != rom.length()) {
                            list = systemMapper.findByKeyword(rom.substring(dotIndex));
                        }
                    }

                    if(list.isEmpty()) {
                        fp.remove(rom);
                    }
                }

                List<String> tl = DatabaseTables.getTableNames(romDatabase);
                Logger.check(tl != null);

                // Example: 2 cue sheets, 10 paths left in fp and 3 archives give 15 progress
                // steps, because an archive still in fp advances the progress once in each of the
                // two loops.
                int romCount = fp.size();
                int totalCount = cueFilePaths.size() + romCount;
                int zipCount = arcFiles.size();
                totalCount = zipCount + totalCount;

                ((RomScanFragment) mCallbacks).progressDialog.start(totalCount);
                ProgressDialogWrapper progressDialog = ((RomScanFragment) mCallbacks).progressDialog;
                // The message task goes through runOnUiThread because this method runs on the
                // handler thread, not on the UI thread.
                progressDialog.activity.runOnUiThread(new ProgressMessageTask(progressDialog, R.string.text_wait));

                // Shared by all three loops; it holds the record of the current file and stays
                // null while mRoomCache is off.
                FileScanRecord checksumRecord = null;

                for (String tf : cueFilePaths) {
                    File tfile = new File(tf);

                    ((RomScanFragment) mCallbacks).progressDialog.setProgressText(tfile.getName());
                    ((RomScanFragment) mCallbacks).progressDialog.advanceProgress(1L);
                    if (cancelled) {
                        break scan;
                    }

                    // If the cache already holds a record equal to this one (same path, size and
                    // modification time, kind "serial"), the cue sheet produced no match last time
                    // and is skipped.
                    if(mRoomCache) {
                        checksumRecord = new FileScanRecord(tf, tfile.length(), tfile.lastModified(), "serial");
                        if(checksumRecord.equals(((UserDaoImpl) cacheDao).findRecord(checksumRecord.hash))) {
                            continue;
                        }
                    }

                    // Already scan or not.
                    if (!settings.ignoreFilesInOldList || mForceRescan
                            || PlayListStore.findByPath(null, tf, true) == null) {
                        // The native call yields a serial string for the cue; an empty result
                        // becomes null, otherwise its UTF-8 bytes are hex-encoded (two hex digits
                        // per byte) to form the database key.
                        String crc8 = EmuFunctionJni.CB82EB59522936A8321570A499E70D1084(tfile.getAbsolutePath());
                        if (crc8 != null) {
                            if (TextUtils.isEmpty(crc8)) {
                                crc8 = null;
                            } else {
                                byte[] bb1 = crc8.getBytes(Charset.forName("UTF-8"));
                                crc8 = StringUtil.toHex(bb1);
                            }
                        }

                        // The serial lookup is restricted to systemNames; each hit gets its
                        // artwork and the cue path as an alias.
                        List<ArtEntry> arts6 = ArtEntry.queryEntries(romDatabase, crc8, "serial", systemNames, false);

                        if (arts6 != null) {
                            for (ArtEntry ae : arts6) {
                                ae.downloadArt(appContext);
                                mF.add(ae);

                                String a7 = tfile.getAbsolutePath();
                                ae.aliases.add(a7);
                            }
                        }

                        // Only cue sheets that matched nothing are cached; matched ones are picked
                        // up through the play list instead.
                        if (mRoomCache && arts6 == null && userDatabase.isReady()) {
                            // Save the record to database for cache.
                            ((UserDaoImpl) cacheDao).saveRecord(checksumRecord);
                        }
                    }
                }

                // One-element output array that receives the CRC from the native call below.
                long[] crcs = new long[1];
                for (String rom : fp) {
                    File ctmp = new File(rom);
                    ((RomScanFragment) mCallbacks).progressDialog.setProgressText(ctmp.getName());
                    ((RomScanFragment) mCallbacks).progressDialog.advanceProgress(1L);

                    if (cancelled) {
                        break scan;
                    }

                    // Same cache check as for cue sheets, using the record kind "crc".
                    if (mRoomCache) {
                        checksumRecord = new FileScanRecord(rom, ctmp.length(), ctmp.lastModified(), "crc");
                        if (checksumRecord.equals(((UserDaoImpl) cacheDao).findRecord(checksumRecord.hash))) {
                            continue;
                        }
                    }

                    // Platforms are first guessed from the file name alone.
                    List<RomType> platforms = systemMapper.getTypesForFile(ctmp.getName());
                    ArrayList<String> l2;
                    if (mUseCache) {
                        // Example: the size lookup gives [A] and the name gives [A, B], so the
                        // candidates become [A, B]; a null size result falls back to the name list
                        // alone.
                        List<RomType> l1 = systemMapper.findPlatformsBySize(ctmp.length());
                        if(l1 != null) {
                            for(RomType platform : platforms) {
                                if (!l1.contains(platform)) {
                                    l1.add(platform);
                                }
                            }
                        } else {
                            l1 = platforms;
                        }

                        // A file with no candidate platform is cached as a no-match and skipped
                        // before any CRC is computed.
                        if(l1.isEmpty()) {
                            if (mRoomCache && userDatabase.isReady()) {
                                // Save the record to database for cache.
                                ((UserDaoImpl) cacheDao).saveRecord(checksumRecord);
                            }
                            continue;
                        }

                        // Already scan this file in the old list ?
                        if (settings.ignoreFilesInOldList && !mForceRescan
                                && (PlayListStore.findByPath(null, rom, true) != null
                                ||	reverseCueMap.get(rom) != null
                                && PlayListStore.findByPath(null, rom, true) != null)) {
                            continue;
                        }

                        // Keeps the names of supported systems only, each once, to restrict the
                        // CRC lookup.
                        l2 = new ArrayList<>();
                        for (RomType platform : l1) {
                            if (systemMapper.supportsType(platform) && !l2.contains(platform.systemName)) {
                                l2.add(platform.systemName);
                            }
                        }
                    } else {
                        // Already scan this file in the old list ?
                        if (settings.ignoreFilesInOldList && !mForceRescan
                                && (PlayListStore.findByPath(null, rom, true) != null
                                ||	reverseCueMap.get(rom) != null
                                && PlayListStore.findByPath(null, rom, true) != null)) {
                            continue;
                        }
                        // Without the size filter, the CRC lookup gets no system-name list.
                        l2 = null;
                    }

                    ((RomScanFragment) mCallbacks).progressDialog.setProgressText(ctmp.getName());
                    // result is the native call's status; it matters only for the cache decision
                    // below, which needs 0.
                    int result = EmuFunctionJni.CBC976E727F6659AAB91A5E4BBB7753E35(ctmp.getAbsolutePath(), crcs);

                    String path = ctmp.getAbsolutePath();
                    // Formats the CRC as at least eight uppercase hex digits; for example, 0x1A2B
                    // becomes "00001A2B".
                    String crc = String.format("%08X", crcs[0]);

                    List<ArtEntry> arts = ArtEntry.queryEntries(romDatabase, crc, "crc", l2, false);

                    if (arts != null) {
                        // When the file is the first track of a cue sheet, the match is recorded
                        // under the cue path rather than the track path.
                        String setPath = reverseCueMap.get(path);
                        if (setPath != null) {
                            path = setPath;
                        }

                        for (ArtEntry ae : arts) {

                            // Drops earlier entries of the same platform already bound to this
                            // path, so a CRC hit replaces an entry the cue pass found by serial
                            // instead of duplicating it.
                            removeRomsByPath(mF, ae.entry, path);

                            ae.downloadArt(appContext);

                            mF.add(ae);
                            ae.aliases.add(path);

                            // Zip files are also kept in mZ so that scanArchive can later override
                            // their crc with the archive checksum sum.
                            if (ctmp.getName().toLowerCase(Locale.US).endsWith(".zip")) {
                                mZ.add(ae);
                            }
                        }
                    } else {
                        // Unknown CRC: add an entry for every platform matched by the file name.
                        if (!platforms.isEmpty()) {
                            List<ArtEntry> l1 = new ArrayList<ArtEntry>();
                            arts = l1;
                            for (RomType platform : platforms) {
                                ArtEntry ae = new ArtEntry(platform);
                                ae.valid = true;
                                ae.name = FileUtil.getBaseName(ctmp);
                                ae.crc = crc;
                                ae.size = ctmp.length();
                                String a1 = ctmp.getAbsolutePath();
                                ae.aliases.add(a1);
                                mF.add(ae);
                                l1.add(ae);
                            }
                        }
                    }

                    // Save the record to database for cache.
                    if (mRoomCache && arts == null && result == 0 && userDatabase.isReady()) {
                        ((UserDaoImpl) cacheDao).saveRecord(checksumRecord);
                    }
                }

                // Trace all path in zip file, to find matched local zip file.
                Collections.sort(arcFiles);
                for (String rom : arcFiles) {
                    File ctmp = new File(rom);
                    ((RomScanFragment) mCallbacks).progressDialog.setProgressText(ctmp.getName());

                    // Checked before extraction starts; progress for the archive advances only
                    // after scanArchive returns.
                    if(cancelled) {
                        break scan;
                    }

                    // Start archive file extract process
                    List<ArtEntry> a8 = scanArchive(rom,
                            noCommon, mNormalRom, mNormalRom, deepScan, mRoomCache, mZ);

                    if (a8 != null && !a8.isEmpty()) {
                        mF.addAll(a8);
                    }
                    ((RomScanFragment) mCallbacks).progressDialog.advanceProgress(1L);
                }
            }

            // A forced rescan empties the play list first, so only the entries found by this run
            // are merged; dirty marks the store as changed.
            if (mForceRescan) {
                romListStore.entries.clear();
                romListStore.dirty = true;
            }

            if (!mF.isEmpty()) {
                scanResults = new ArrayList<>();
                // Each match becomes a GameItem that is merged into the store and also collected
                // for the fragment.
                for (ArtEntry ae : mF) {
                    GameItem item = new GameItem(ae);
                    romListStore.mergeEntry(item);
                    scanResults.add(item);
                }
            }

            // Runs even after cancellation or when nothing matched, so unavailable entries are
            // still pruned and the store saved.
            romListStore.removeUnavailable(true);
            romListStore.save(false, true);

            // Scan over.
            if (mCallbacks != null) {
                List<String> arcs = deferredArchives;
                List<GameItem> tmp = scanResults;
                RomScanFragment calb = (RomScanFragment)mCallbacks;

                calb.roms = tmp;
                calb.paths = arcs;
            }

            // Stop the service using the startId, so that we don't stop the service in the middle
            // of handling another job.
            stopSelf(msg.arg1);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Cancelling the extractor first lets an extraction running on the handler thread return,
        // and the cancelled flag then stops the scan loops at their next check.
        ArchiveExtractor2.cancel();
        cancelled = true;
        // Quitting the looper drops pending messages and ends the thread once the current
        // handleMessage returns.
        handler.getLooper().quit();

        if(mCallbacks != null) {
            RomScanFragment fragment = (RomScanFragment) mCallbacks;
            // Published only while the fragment is attached to an activity; scannedPaths combines
            // romPath and fileList.
            fragment.extracting = false;
            Activity activity = fragment.getActivity();
            if (activity != null) {
                ArrayList<String> list = new ArrayList<>();
                String scanPath = fragment.romPath;
                if (scanPath != null) {
                    list.add(scanPath);
                }
                ArrayList<String> scanList = fragment.fileList;
                if (scanList != null) {
                    list.addAll(scanList);
                }
                fragment.romViewModel.scannedPaths.postValue(list);
                // fragment.roms may be null when the run matched nothing.
                fragment.romViewModel.scannedGames.postValue(fragment.roms);
                List<String> paths = fragment.paths;
                // skippedArchives is only posted when at least one archive was deferred.
                if (paths != null && !paths.isEmpty()) {
                    fragment.romViewModel.skippedArchives.postValue(fragment.paths);
                }
                if (activity instanceof BaseMainActivity) {
                    activity.runOnUiThread(new MainActivityRunnable(fragment));
                }
                fragment.progressDialog.dialog.dismiss();
            } else {
                // With no activity, nothing is posted; the fragment is only flagged for a later
                // refresh.
                fragment.pendingRefresh = true;
            }
            // Clears the extractor listener so that it no longer refers to this fragment.
            Extractor.setOnExtractorCallbackListener(null);
        }
    }

    /**
     * Removes every entry of the given platform whose aliases or tags contain name, collecting
     * them into a set first so that the list is not changed while it is being iterated; it returns
     * the number removed. Example: A (platform P, alias "/x.bin"), B (P, tag "/x.bin") and C (Q,
     * alias "/x.bin") with P and "/x.bin" remove A and B and return 2.
     */
    public final int removeRomsByPath(List<ArtEntry> res, RomType platform, String name) {
        HashSet<ArtEntry> todelete = new HashSet<>();
        for (ArtEntry art : res) {
            if (art.entry.equals(platform)) {
                for (String path : art.aliases) {
                    if (path.equals(name)) {
                        todelete.add(art);
                    }
                }
                for (String path : art.tags) {
                    if (path.equals(name)) {
                        todelete.add(art);
                    }
                }
            }
        }
        int ret = 0;
        for (ArtEntry art : todelete) {
            res.remove(art);
            ret++;
        }
        return ret;
    }

    public final List<ArtEntry> scanArchive(String path, boolean noCommon, boolean mNormalRom,
									   boolean useCache, boolean mExtendSearch, boolean mRoomCache,
									   List<ArtEntry> arc_zips) {

        File tfile = new File(path);

        // A missing file returns null and leaves no cache record.
        if (!tfile.exists()) {
            return null;
        }

        ArrayList<ArtEntry> arty = new ArrayList<>();

        // Maps the extracted bin entry of a cue file to the cue entry.
        HashMap<String, String> reverseCueMap = new HashMap<>();

        // A null listing counts as error -2; any nonzero code logs the error and returns null
        // without caching.
        ArchiveInfo archiveInfo = ArchiveExtractor2.listArchive(appContext, path);
        int arc_errCode = archiveInfo != null ? archiveInfo.getResult() : -2;
        if (arc_errCode != 0) {
            Logger.log("CBLOG_ERROR", "p7z command error! ret = " + arc_errCode);
            if (archiveInfo != null)
                Logger.log("CBLOG_ERROR", "Error message: " + archiveInfo.getResultMessage());
            return null;
        }

        // af is the entry count and bounds the loop over wl, which holds the same entries in a
        // different order.
        int af = archiveInfo.itemList.size();

        FileScanRecord checksumRecord;
        // An unchanged archive that matched nothing before is skipped, using the record kind
        // "arch".
        if (mRoomCache) {
            checksumRecord = new FileScanRecord(path, tfile.length(),
                    tfile.lastModified(), "arch");
            if (checksumRecord.equals(((UserDaoImpl) cacheDao).findRecord(checksumRecord.hash))) {
                return null;
            }
        } else {
            checksumRecord = null;
        }

        // Ignore the archive file in the old list ?
        if (settings.ignoreFilesInOldList && !mForceRescan
                && PlayListStore.findByPath(null, path, true) != null) {
            return null;
        }

        // Large solid archives with cue files are deferred.
        if (mExtendSearch && archiveInfo.isSolid() && archiveInfo.isIncludeFormat(".cue")
                && archiveInfo.getArchiveSize() >= settings.solidArchiveSizeLimitBytes) {
            if (deferredArchives == null) {
                deferredArchives = new ArrayList<>();
            }
            deferredArchives.add(path);
            return null;
        }

        List<RomType> romsizes = null;

        // For solid archives the progress dialog is shown here and hidden at the end of the
        // method, which every later path reaches because the loop only uses continue.
        if (archiveInfo.isSolid()) {
            ProgressDialogWrapper progressDialog = ((RomScanFragment) mCallbacks).progressDialog;
            progressDialog.activity.runOnUiThread(new ShowProgressRunnable(progressDialog));
            progressDialog.activity.runOnUiThread(new ProgressIndeterminateTask(progressDialog, false));
        }

        // Cue entries first, then the rest.
        List<ArchiveInfo.ArchiveItem> itemList = archiveInfo.itemList;
        // Example: [disc.bin, disc.cue] becomes [disc.cue, disc.bin], so reverseCueMap already
        // maps the bin when the loop reaches the bin entry.
        List<ArchiveInfo.ArchiveItem> wl = new ArrayList<>();
        List<ArchiveInfo.ArchiveItem> l2 = new ArrayList<>();
        List<ArchiveInfo.ArchiveItem> l1 = new ArrayList<>();
        for(ArchiveInfo.ArchiveItem item : itemList) {
            if(item.name.toLowerCase().endsWith(".cue")) {
                l2.add(item);
                continue;
            }
            l1.add(item);
        }
        wl.addAll(l2);
        wl.addAll(l1);

        // v0 records that a cue entry failed to extract; summary adds up the stored checksum of
        // every entry, filtered or not, for the whole-zip lookup below, so checksums 0x10 and 0x20
        // give 48.
        boolean v0 = false;
        long summary = 0;
        for (int i0 = 0; i0 < af; i0++) {

            ArchiveInfo.ArchiveItem item = wl.get(i0);
            String name = item.name;
            summary = item.checksum + summary;

            // Only entries whose flags equal 1 are examined, and then only if they pass the
            // category filter and the ROM type filter.
            if (item.flags == 1
                    && (!noCommon || FileTypes.categorize(name) == null)
                    && (!mNormalRom || RomTypes.findRomType(name) != null)) {
                if (cueMode && name.toLowerCase().endsWith(".cue")) {
                    // Handle the cue-bin/img zip files.
                    String scanDir = mExtractTemp + "/" + "scan";
                    File outDir = new File(scanDir + "/" + FileUtil.getBaseName(tfile));
                    FileUtil.ensureDirectory(outDir.getAbsolutePath());
                    // after extract.
                    String cp = outDir.getAbsolutePath() + "/"
                            + new File(name).getName();
                    File cf = new File(cp);

                    // Only the selected entry is extracted; it is deselected afterwards so that
                    // the next extraction takes only the bin.
                    archiveInfo.selectItem(name, true);

                    int res = ArchiveExtractor2.extract(appContext, path, outDir.getAbsolutePath(),
                            archiveInfo, false, 0);

                    if (res == 0 && cf.exists()) {

                        archiveInfo.selectItem(name, false);

                        long[] sizes = new long[2];
                        String basePath = name;

                        List<String> paths;
                        try {
                            paths = FileUtil.readCueFileList(cf, false);
                        } catch (IOException e) {
                            Log.e("CBLOG_ERROR", "[getCueArchiveFileSizes] Parse failed, file : " + cf.getAbsolutePath());
                            paths = null;
                        }

                        long[] filesizes = null;
                        if (paths != null) {

                            String prefix;
                            int index;
                            // Example: the entry "games/disc.cue" gives the prefix "games/", so
                            // the listed file "disc.bin" is looked up as "games/disc.bin"; a name
                            // with no slash, or with one only at index 0, gives "".
                            if (!TextUtils.isEmpty(basePath) && (index = basePath.lastIndexOf("/")) > 0) {
                                prefix = basePath.substring(0, index + 1);
                            } else {
                                prefix = "";
                            }

                            filesizes = new long[paths.size()];
                            int i = 0;
                            for(String af_i : paths) {
                                long ll = archiveInfo.getItemSize(prefix + af_i);
                                // Any listed file missing from the archive (a negative size)
                                // aborts this cue: its folder is deleted and the entry is skipped
                                // without setting v0.
                                if(ll < 0) {
                                    filesizes = null;
                                    break;
                                }
                                filesizes[i] = ll;
                                i++;
                            }
                        }

                        if (filesizes == null) {
                            FileUtil.deleteRecursive(outDir);
                            continue;
                        }

                        // The native call takes the extracted cue and the track sizes, fills
                        // sizes[0] and sizes[1], and returns the bin path, or null to skip the
                        // entry.
                        String binPath = EmuFunctionJni.CBAC548666EF8543178F1D06FA773E154B(cp, sizes, filesizes);

                        if (binPath == null) {
                            FileUtil.deleteRecursive(outDir);
                            continue;
                        }

                        File bf = new File(binPath);
                        // Example: "games/disc.cue" with the bin "disc.bin" gives binEntry
                        // "games/disc.bin", and reverseCueMap then maps "<archive> |
                        // games/disc.bin" to "<archive> | games/disc.cue".
                        int ib = name.lastIndexOf(cf.getName());
                        String binEntry = name.substring(0, ib) + bf.getName();
                        reverseCueMap.put(path + " | " + binEntry, path + " | " + name);
                        archiveInfo.selectItem(binEntry, true);

                        // mSizeLimit is the largest of the listed values whose system
                        // RomTypes.fromId resolves, or Long.MAX_VALUE when none resolves; for
                        // example, all three resolving gives 16777216.
                        ArrayList<Long> sizelist = new ArrayList<>();
                        if (RomTypes.fromId(RomType.NEC_PCE.systemName) != null) {
                            sizelist.add(Long.valueOf(9437184L));
                        }
                        if (RomTypes.fromId(RomType.SONY_PSP.systemName) != null) {
                            sizelist.add(Long.valueOf(1048576L));
                        }
                        if (RomTypes.fromId(RomType.SONY_PS1.systemName) != null) {
                            sizelist.add(Long.valueOf(16777216L));
                        }
                        long mSizeLimit;
                        if (sizelist.isEmpty()) {
                            mSizeLimit = Long.MAX_VALUE;
                        } else {
                            mSizeLimit = Collections.max(sizelist);
                        }

                        // The limit is passed on only for solid archives when sizes[1] exceeds it;
                        // otherwise 0 is passed, so with the limit 16777216 a sizes[1] of 20000000
                        // keeps it and 1000000 gives 0.
                        if (sizes[1] <= mSizeLimit || !archiveInfo.isSolid) {
                            mSizeLimit = 0;
                        }

                        int extr = ArchiveExtractor2.extract(appContext, path, outDir.getAbsolutePath(),
                                archiveInfo, false, (int) mSizeLimit);

                        archiveInfo.selectItem(binEntry, false);

                        if (extr == 0 && bf.exists()) {

                            // Reads the serial from the extracted bin using the two sizes, then
                            // hex-encodes it as in the cue-sheet loop; hits are tagged with the
                            // cue entry.
                            String a0 = EmuFunctionJni.CBED37DC2AD0B79ECC05B1D18E3F0ED61D(binPath, sizes[0], sizes[1]);
                            if(a0 != null && !TextUtils.isEmpty(a0)) {
                                byte[] bb2 = a0.getBytes(Charset.forName("UTF-8"));
                                a0 = StringUtil.toHex(bb2);
                            } else {
                                a0 = null;
                            }

                            String tap = path + " | " + name;
                            List<ArtEntry> a7 = ArtEntry.queryEntries(romDatabase, a0, "serial", systemNames, false);

                            if (a7 != null) {
                                for (ArtEntry ae : a7) {
                                    ae.downloadArt(appContext);
                                    arty.add(ae);
                                    ae.tags.add(tap);
                                }
                            }
                            // The extraction folder is removed after the serial lookup, whether or
                            // not it matched.
                            FileUtil.deleteRecursive(outDir);
                            continue;
                        }

                        Log.e("CBLOG_ERROR", "Extracted failed!");
                        FileUtil.deleteRecursive(outDir);
                    }
                    // Reached only when the cue or the bin failed to extract.
                    v0 = true;
                } else {
                    // Non-cue entries follow the same platform narrowing as plain files, but use
                    // the entry's listed size and stored checksum instead of reading the file.
                    List<RomType> platforms = systemMapper.getTypesForFile(name);
                    ArrayList<String> names;
                    // Take care for file size ,if use cache , get rip off.
                    if (useCache) {
                        List<RomType> bySize = systemMapper.findPlatformsBySize(item.size);
                        if(bySize != null) {
                            for(RomType type : platforms) {
                                if (!bySize.contains(type)) {
                                    bySize.add(type);
                                }
                            }
                        } else {
                            bySize = platforms;
                        }

                        // Entries with no candidate platform are skipped; caching happens only per
                        // archive, at the end.
                        if(bySize.isEmpty()) {
                            continue;
                        }

                        names = new ArrayList<>();
                        for (RomType platform : bySize) {
                            if (systemMapper.supportsType(platform) && !names.contains(platform.systemName)) {
                                names.add(platform.systemName);
                            }
                        }
                    } else {
                        names = null;
                    }

                    // Entries inside an archive are identified by the tag "archive path | entry
                    // name" rather than by an alias.
                    String tap = path + " | " + name;
                    String a0 = String.format("%08X", item.checksum);
                    List<ArtEntry> a7 = ArtEntry.queryEntries(romDatabase, a0, "crc", names, false);

                    if (a7 != null) {
                        // A CRC hit on a cue's bin entry is tagged with the cue entry instead.
                        String a8 = reverseCueMap.get(tap);
                        if (a8 != null) {
                            tap = a8;
                        }

                        for (ArtEntry ae : a7) {

                            // Replaces earlier entries of the same platform bound to this tag,
                            // such as one added by serial for the cue.
                            removeRomsByPath(arty, ae.entry, tap);

                            ae.downloadArt(appContext);

                            arty.add(ae);
                            ae.tags.add(tap);
                        }
                    } else {
                        // Unknown CRC: add an entry for every platform matched by the file name.
                        // Not after a failed cue (v0): a listed entry would keep the archive from
                        // the next scan (ignoreFilesInOldList), so the cue would never be retried.
                        if (!platforms.isEmpty() && !v0) {
                            for (RomType platform : platforms) {
                                ArtEntry ae = new ArtEntry(platform);
                                ae.valid = true;
                                ae.name = FileUtil.getBaseNameFromPath(name);
                                ae.crc = a0;
                                ae.size = item.size;
                                ae.tags.add(tap);
                                arty.add(ae);
                            }
                        }
                    }
                }
            }
        }

        // For zip files, the total uncompressed size is compared against per-platform extended
        // size tables.
        if (tfile.getName().toLowerCase(Locale.US).endsWith(".zip")) {

            long totalSize = archiveInfo.totalSize;
            ArrayList<RomType> matched = new ArrayList<>();

            // Load the extended size tables once.
            HashMap<RomType, int[]> sizes;
            // The tables are loaded once into static RomTypes fields; each raw resource is read
            // whole and read as big-endian 32-bit ints, so 8 bytes give 2 values.
            if (RomTypes.extSizesMap == null) {
                Context context = EmulatorApp.appContext;
                if (context == null) {
                    sizes = null;
                } else {
                    RomTypes.extSizesMap = new HashMap<>();
                    InputStream stream = null;
                    try {
                        stream = context.getResources().openRawResource(R.raw.fba_ext_sizes);
                        ByteOrder order = ByteOrder.BIG_ENDIAN;
                        IntBuffer fbaBuffer = ByteBuffer.wrap(IOUtils.toByteArray(stream)).order(order).asIntBuffer();
                        fbaBuffer.get(RomTypes.fbaExtSizes = new int[fbaBuffer.remaining()]);
                        RomTypes.extSizesMap.put(RomType.FBA, RomTypes.fbaExtSizes);
                        stream.close();
                        stream = context.getResources().openRawResource(R.raw.mame_2003_ext_sizes);
                        IntBuffer mame2003Buffer = ByteBuffer.wrap(IOUtils.toByteArray(stream)).order(order).asIntBuffer();
                        mame2003Buffer.get(RomTypes.mame2003ExtSizes = new int[mame2003Buffer.remaining()]);
                        RomTypes.extSizesMap.put(RomType.MAME_2003, RomTypes.mame2003ExtSizes);
                        stream.close();
                        stream = context.getResources().openRawResource(R.raw.mame_2010_ext_sizes);
                        IntBuffer mame2010Buffer = ByteBuffer.wrap(IOUtils.toByteArray(stream)).order(order).asIntBuffer();
                        mame2010Buffer.get(RomTypes.mame2010ExtSizes = new int[mame2010Buffer.remaining()]);
                        RomTypes.extSizesMap.put(RomType.MAME_2010, RomTypes.mame2010ExtSizes);
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                    } catch (RuntimeException | Error e) {
                        if (stream != null) {
                            try {
                                stream.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }
                        throw e;
                    }
                    sizes = RomTypes.extSizesMap;
                }
            } else {
                sizes = RomTypes.extSizesMap;
            }

            if (sizes != null) {
                for (RomType rom : sizes.keySet()) {
                    int[] extSize = sizes.get(rom);
                    // Sizes above Integer.MAX_VALUE can never match the int tables, and this check
                    // also makes the int cast lossless.
                    if (totalSize <= Integer.MAX_VALUE && Utility.binarySearch((int) totalSize, extSize) >= 0) {
                        matched.add(rom);
                    }
                }

                if (!matched.isEmpty()) {
                    romsizes = matched;
                }
            }

            // A zip already matched by CRC as a whole file gets the decimal checksum sum as its
            // crc, and its platform is removed from romsizes so that the lookup below does not
            // return it again.
            for (ArtEntry ae : arc_zips) {
                for (String a0 : ae.aliases) {
                    if (a0.equals(tfile.getAbsolutePath()) && summary != 0) {
                        ae.crc = "" + summary;
                        if (romsizes != null) {
                            Iterator<RomType> iterator = romsizes.iterator();
                            while (iterator.hasNext()) {
                                if (iterator.next().equals(ae.entry))
                                    iterator.remove();
                            }
                        }
                        break;
                    }
                }
            }
        }

        if(romsizes != null) {

            ArrayList<String> list = new ArrayList<>();
            // Queries the "_EXT" variant of each supported matched system, so "X" becomes "X_EXT",
            // keyed by the decimal checksum sum.
            for(RomType type : romsizes) {
                if(systemMapper.supportsType(type)) {
                    list.add(type.systemName + "_EXT");
                }
            }

            List<ArtEntry> a7 = ArtEntry.queryEntries(romDatabase, "" + summary, "crc", list, true);

            if (a7 != null) {
                for (ArtEntry ae : a7) {
                    ae.downloadArt(appContext);
                    arty.add(ae);
                    String a0 = tfile.getAbsolutePath();
                    // Extended matches point at the archive itself through an alias, not at an
                    // entry tag.
                    ae.aliases.add(a0);
                }
            }
        }

        if (archiveInfo.isSolid()) {
            ProgressDialogWrapper progressDialog = ((RomScanFragment) mCallbacks).progressDialog;
            progressDialog.activity.runOnUiThread(new HideProgressRunnable(progressDialog));
        }

        // Cached only when nothing matched and no cue failed, so an archive with a failed cue is
        // tried again on the next scan.
        if (mRoomCache && !v0 && arty.isEmpty() && userDatabase.isReady()) {
            // Save the record to database for cache.
            ((UserDaoImpl) cacheDao).saveRecord(checksumRecord);
        }

        // Returns a possibly empty list; null is returned only from the early exits above.
        return arty;
    }
}
