/*
 * Copies files out of the app's bundled assets into app storage on a background thread while the
 * splash screen shows progress, then checks each core's resources and native libraries and opens
 * the main screen. The caller supplies a map from asset path to timestamp. doInBackground compares
 * each timestamp with the one stored in default shared preferences under an asset-prefixed key,
 * and copies only entries that differ or whose target file is absent. With no map, it lists and
 * copies every asset under the source path instead. extractFile streams one asset, publishes a
 * percentage that onProgressUpdate shows, and records the new timestamp; totalCount and doneCount
 * carry the progress between these steps. onPostExecute casts the listener to SplashActivity and
 * either shows the collected FileError list or continues startup.
 */
package app.assets;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.collection.ArrayMap;

import androidx.preference.PreferenceManager;

import app.ui.EmulatorApp;
import app.ui.FileUtil;
import app.content.item.GameLibrary;
import app.core.RomInfo;
import app.core.CoreRegistry;
import app.database.DatabaseHelper;
import app.files.ConfigFile;
import app.files.FileError;
import app.plugin.cloud.S3PluginDownloader;
import app.settings.AppData;
import app.settings.AppSettings;
import app.settings.ArtConfig;
import app.util.Logger;
import app.util.StringUtil;

import app.material.util.MaterialUtils;

import com.syrolix.classicboy.SplashActivity;
import com.syrolix.classicboypro.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Runs as an AsyncTask with no input, String progress messages and a list of FileError as its
 * result; an empty list means every queued copy succeeded.
 */
public class AssetExtractTask extends AsyncTask<Void, String, List<FileError>> {
    public static final int IDLE = 0;
    public final AssetManager assets;
    public final ExtractListener listener;
    public final String sourcePath;
    public final String destPath;
    public final String autoRomDir;
    /**
     * Held weakly so the task does not keep the caller alive. doInBackground falls back to the
     * application context when it has been cleared, and onPostExecute clears it at the end.
     */
    public WeakReference<Context> contextRef;
    /**
     * Asset path relative to the assets root, mapped to its timestamp; null selects the
     * full-extract branch, which lists the asset tree instead.
     */
    public Map<String, Long> timestamps;
    public final SharedPreferences prefs;
    /**
     * Number of files queued for copying, reset and recounted in doInBackground; extractFile
     * forces it to 1 when it is still zero so the percentage never divides by zero.
     */
    public int totalCount = 0;
    /**
     * Incremented once per extractFile call, failed calls included, so the percentage counts
     * attempts rather than successes.
     */
    public int doneCount = 0;
    // Whether to delete local files that are not indexed in the timestamps map.
    public boolean pruneStale = false;
    /**
     * Top-level folder under destPath that pruning scans. It defaults to the source path, or to
     * the leading folder of an indexed key when no source path is given.
     */
    public String rootDir;

    /**
     * Carries no callbacks; the task methods cast the listener to SplashActivity to reach its
     * views.
     */
    public interface ExtractListener {
    }

    /**
     * Recursively walks the asset tree and returns the path of every leaf, built by joining
     * folders with "/". An entry whose list() is empty is treated as a file, so an empty folder is
     * returned too. Each level asks stop before every child and returns its partial list when told
     * to. An IOException ends the walk at that level with whatever was gathered. Example: assets
     * a/x and a/b/y with path "a" give ["a/x", "a/b/y"].
     */
    public static List<String> listAssets(AssetManager assets, String path, StopCondition stop) {
        List<String> filenames = new ArrayList<>();
        List<String> temp;
        try {
            String[] children = assets.list(path);
            if (children != null) {
                if (children.length > 0) {
                    for (String child : children) {
                        if (stop != null && stop.shouldStop(AssetExtractTask.class.getName()))
                            return filenames;

                        temp = listAssets(assets, path + "/" + child, stop);
                        filenames.addAll(temp);
                    }
                } else {
                    filenames.add(path);
                }
            }
        } catch (IOException ignored) {
        }
        return filenames;
    }

    /**
     * Rejects a null asset manager or empty destination, stores the inputs, derives rootDir, and
     * uses ctx to load the default shared preferences that hold the stored asset timestamps.
     */
    public AssetExtractTask(Context ctx, AssetManager assets,
                            Map<String, Long> timestamps, String srcPath, String destPath, String autoRomDir, ExtractListener listener) {
        if (assets == null) {
            throw new IllegalArgumentException("Asset manager cannot be null");
        }
        if (TextUtils.isEmpty(destPath)) {
            throw new IllegalArgumentException("Destination path cannot be null or empty");
        }
        this.contextRef = new WeakReference<>(ctx);
        this.assets = assets;
        this.timestamps = timestamps;
        this.sourcePath = srcPath;
        this.destPath = destPath;
        this.autoRomDir = autoRomDir;
        this.listener = listener;
        this.rootDir = srcPath;
        // Example: with an empty srcPath and key "data/core/a.bin", rootDir becomes "data". Keys
        // with no slash, or with one in first place, are skipped. Map iteration order decides
        // which folder wins when several exist.
        if (TextUtils.isEmpty(srcPath) && timestamps != null) {
            // use the first top-level folder of the indexed assets as root
            for (String key : timestamps.keySet()) {
                int pos = key.indexOf("/");
                if (pos > 0) {
                    rootDir = key.substring(0, pos);
                    break;
                }
            }
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * Copies one asset to destPath in 4 KB chunks, replacing any existing file, and returns the
     * errors it met; an empty list means success. Progress is published before the copy, so the
     * first of four files reports 25%. The timestamp is saved only after a complete copy and only
     * when nonzero, so a failed copy is retried on the next run. Error codes: 1 when a stream
     * cannot be opened, 5 for a read or write failure, 2 and 4 for failures closing the output and
     * the input.
     */
    public final List<FileError> extractFile(String srcPath, String destPath, long timestamp) {
        ArrayList<FileError> log = new ArrayList<>();
        InputStream inStream = null;
        OutputStream os = null;
        doneCount += 1;
        // The auto-run ROM copy runs before any count is set, so it reports 1 of 1 as 100%.
        if (totalCount == 0) totalCount = 1;
        float percent = (doneCount * 100.f) / totalCount;
        // publishProgress hands the message to onProgressUpdate on the main thread.
        publishProgress(EmulatorApp.appContext.getResources().getString(R.string.assetExtractor_progress_message, percent));
        try {
            os = new FileOutputStream(destPath);
            inStream = assets.open(srcPath);
            byte[] buffer = new byte[4096];
            int read = 0;
            while ((read = inStream.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
            os.flush();
            if (timestamp != 0) saveTimestamp(srcPath, timestamp);
        } catch (FileNotFoundException e) {
            FileError fileError = new FileError(srcPath, destPath, 1);
            Log.e("AssetsExtractTask", fileError.toString());
            log.add(fileError);
        } catch (IOException e) {
            FileError fileError = new FileError(srcPath, destPath, 5);
            Log.e("AssetsExtractTask", fileError.toString());
            log.add(fileError);
        } finally {
            // close file and check for errors
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    FileError fileError = new FileError(srcPath, destPath, 2);
                    Log.e("AssetsExtractTask", fileError.toString());
                    log.add(fileError);
                }
            }
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    FileError fileError = new FileError(srcPath, destPath, 4);
                    Log.e("AssetsExtractTask", fileError.toString());
                    log.add(fileError);
                }
            }
        }
        return log;
    }

    /**
     * Uses the same asset-prefixed key that doInBackground reads when deciding what to re-extract
     * and what pruning may delete; apply() writes asynchronously.
     */
    public final void saveTimestamp(String key, long timestamp) {
        prefs.edit().putLong(FileUtil.toAppKey(AppSettings.KeyPrefix.Asset) + key,
                timestamp).apply();
    }

    /**
     * Runs the whole check off the main thread: optional singleton warm-up, the auto-run ROM copy,
     * pruning, building the copy list, then copying it. Only asset copy errors are returned;
     * auto-run failures are logged instead.
     */
    @Override
    public List<FileError> doInBackground(Void... params) {
        Context context = contextRef.get();
        if (context == null) context = EmulatorApp.appContext;

        ArrayList<FileError> log = new ArrayList<>();

        CoreRegistry romConfig = CoreRegistry.getInstance();
        // With preloading on, the art config, game library and writable database are initialised
        // here on the background thread before any copying.
        if (EmulatorApp.preloadOnStart) {
            ArtConfig.getInstance();
            GameLibrary.getInstance(context);
            if (DatabaseHelper.instance == null) {
                DatabaseHelper.instance = new DatabaseHelper(context);
            }
            DatabaseHelper.instance.getWritableDatabase();
        }
        // Copy auto-run rom
        if (romConfig.settings.standAloneEnabled && romConfig.settings.autoRunRomEnabled) {
            // The ROM is copied from the assets "rom" folder only when the target is absent. It
            // passes timestamp 0, so nothing is recorded, and a failure is only logged.
            String toPath = autoRomDir + "/" + romConfig.settings.autoRunRomName;
            String fromPath = "rom/" + romConfig.settings.autoRunRomName;
            File f = new File(toPath);
            if (!f.exists()) {
                f.getParentFile().mkdirs();
                List<FileError> temp = extractFile(fromPath, toPath, 0);
                if (!temp.isEmpty()) {
                    Logger.log("CBLOG_ERROR", "Copy auto-run rom failed!");
                }
            } else {
            }
        }

        // Copy assets
        String srcPath = sourcePath;
        String destPath = this.destPath;

        ArrayList<FileError> extractLog = new ArrayList<>();
        ArrayList<String> resultLog = new ArrayList<>();

        // Asset keys carry no leading slash, so one is stripped here for the prefix checks below
        // to match.
        if (srcPath != null && srcPath.startsWith("/")) {
            // remove leading slash
            srcPath = srcPath.substring(1);
        }
        // Maps each asset to copy (path plus timestamp) to its target file; every put also
        // increments totalCount, and its keys drive the copy loop.
        ArrayMap<Map.Entry<String, Long>, String> archiveMap = new ArrayMap<>();

        // Create the destination directory
        FileUtil.ensureDirectory(destPath);

        // True when no source path is given: every indexed key is copied to destPath keeping its
        // full path. Otherwise only keys under srcPath are taken, and that prefix is dropped from
        // the target.
        boolean isRegular = TextUtils.isEmpty(srcPath);
        totalCount = 0;
        if (timestamps != null) {
            // A local file counts as indexed when any key starts with its path relative to
            // destPath. It is deleted only if a nonzero stored timestamp shows this task extracted
            // it before. Its timestamp is removed only after the delete succeeds, so a failed
            // delete is tried again next run. Folders are left in place.
            if (pruneStale && rootDir != null) {
                // delete local files which are not indexed
                String extractRoot = destPath + "/" + rootDir;
                File destFolder = new File(extractRoot);
                List<File> localFiles = FileUtil.collectFiles(destFolder, true, true, 0, null);
                for (File file : localFiles) {
                    String relativePath = StringUtil.replacePrefix(file.getAbsolutePath(),
                            destPath + "/", "");
                    boolean indexed = false;
                    for (String key : timestamps.keySet()) {
                        if (key.startsWith(relativePath)) {
                            indexed = true;
                            break;
                        }
                    }
                    if (!indexed) {
                        if (file.exists()) {
                            if (file.isDirectory()) {
                            } else {
                                String assetKey = FileUtil.toAppKey(AppSettings.KeyPrefix.Asset) + relativePath;
                                long assetTimeStamp = prefs.getLong(assetKey, 0);
                                if (assetTimeStamp != 0) {
                                    boolean ok = file.delete();
                                    if (ok) {
                                        prefs.edit().remove(assetKey).apply();
                                    }
                                } else {
                                }
                            }
                        }

                    }
                }
            }
            for (Map.Entry<String, Long> entry : timestamps.entrySet()) {
                String s = entry.getKey();
                final Long timestamp = entry.getValue();
                if (!isRegular && !s.startsWith(srcPath)) continue;

                String fullSourcePath;
                // Example: srcPath "cfg" and key "cfg/a/b.ini" give the target destPath +
                // "/a/b.ini".
                if (!isRegular) {
                    String relativePath = StringUtil.replacePrefix(s, srcPath + "/", "");
                    fullSourcePath = destPath + "/" + relativePath;
                } else {
                    fullSourcePath = destPath + "/" + s;
                }
                String key = FileUtil.toAppKey(AppSettings.KeyPrefix.Asset) + s;
                // An unrecorded asset reads as 0, so it is copied unless its index timestamp is
                // also 0 and the file already exists.
                long srcTimestamp = prefs.getLong(key, 0);
                if (srcTimestamp != timestamp || !new File(fullSourcePath).exists()) {
                    // Only extract assets which changed or are missing
                    archiveMap.put(entry, fullSourcePath);
                    totalCount++;
                }
            }
        } else {
            // full extract
            List<String> listed = listAssets(assets, srcPath, null);
            // Listed paths get timestamp 0, so extractFile records no timestamp for them.
            for (String s : listed) {
                String fullSourcePath = destPath + "/" + StringUtil.replacePrefix(s, srcPath + "/", "");
                archiveMap.put(new AbstractMap.SimpleEntry<>(s, 0L), fullSourcePath);
                totalCount++;
            }
        }

        // Copy archive files
        doneCount = 0;
        for (Map.Entry<String, Long> entry : archiveMap.keySet()) {
            String s = archiveMap.get(entry);
            File f = new File(s);

            // extractFile creates no folders, so each parent is made here. A failed mkdirs is only
            // logged; the copy that follows then fails with a FileError.
            if (!f.getParentFile().exists()) {
                if (!f.getParentFile().mkdirs()) {
                    Log.e("AssetsExtractTask", "Unable to create folder");
                }
            }

            List<FileError> temp = extractFile(entry.getKey(), s, entry.getValue());
            // Collects successful targets; only the FileErrors are returned.
            if (temp.isEmpty()) resultLog.add(s);
            extractLog.addAll(temp);
        }

        log.addAll(extractLog);

        return log;
    }

    @Override
    public void onCancelled(List<FileError> result) {
        if (listener != null) {
            SplashActivity activity = (SplashActivity) listener;
        }
    }

    @Override
    public void onPostExecute(List<FileError> result) {
        if (listener != null) {
            SplashActivity activity = (SplashActivity) listener;
            if (result.size() != 0) {
                Log.e("CBLOG_ERROR", "Assets checked fail!");
                activity.progressBar.setVisibility(View.GONE);
                String message = activity.getString(R.string.assetExtractor_failed);
                StringBuilder builder = new StringBuilder();
                builder.append(message.replace("\n", "<br/>"));
                builder.append("<p><small>");
                for (FileError error : result) {
                    builder.append(error.toString());
                    builder.append("<br/>");
                }
                builder.append("</small>");
                activity.promptText.setText(StringUtil.fromHtml(builder.toString()));
            } else {
                // assetVersion is written only when "app:secResult" reads 0, an absent value
                // counting as 0; otherwise the stored version is left as it was.
                if (activity.gameState.appPreferences.getInt("app:secResult", 0) == 0) {
                    AppData appData = activity.gameState;
                    int assetVersion = appData.versionCode;
                    appData.appPreferences.edit().putInt("assetVersion", assetVersion).apply();
                }

                // Verify that every core has its resources and native libraries
                CoreRegistry coreRegistry = activity.romConfig;
                ArrayList<String> failedCores = new ArrayList<>();
                ArrayList<String> libraries = new ArrayList<>();
                // A core fails when its romPath folder is missing from any data subfolder, or when
                // any listed native library is absent from its plugin library folder. Each failing
                // core is listed once, however many checks it fails. Cores other than N64 take
                // their library names from their state entries.
                String[] resourceDirs = AppData.getSubdirs(activity, AppData.getDataRootPath(activity));
                for (RomInfo core : coreRegistry.cores) {
                    libraries.clear();
                    String libraryDir = AppData.getPluginLibDir(activity, core.extendedImages);
                    if (core.romPath.equals("N64")) {
                        libraries.add("ae-exports");
                        libraries.add("ae-imports");
                        libraries.add("ae-vidext");
                        libraries.add("mupen64plus-core");
                        libraries.add("mupen64plus-ui-console");
                        libraries.add("mupen64plus-audio-sles");
                        libraries.add("mupen64plus-rsp-hle");
                        libraries.add("mupen64plus-audio-sles");
                        libraries.add("mupen64plus-video-gliden64");
                        libraries.add("mupen64plus-video-gln64");
                        libraries.add("mupen64plus-video-rice");
                        libraries.add("SDL2");
                    } else {
                        int libraryCount = core.itemCount;
                        for (int index = 0; index < libraryCount; index++) {
                            libraries.add(core.getStateAt(index).name);
                        }
                    }
                    for (String resourceDir : resourceDirs) {
                        File file = new File(resourceDir, core.romPath);
                        if (!file.exists() || !file.isDirectory()) {
                            if (!failedCores.contains(core.romPath)) {
                                failedCores.add(core.romPath);
                            }
                            Logger.log("CBLOG_ERROR",
                                    "verify fail: res=" + file.getAbsolutePath() + ", core=" + core.displayName);
                        }
                    }
                    for (String library : libraries) {
                        // A library named "x" is looked up as libraryDir + "/libx.so".
                        if (!new File(libraryDir + "/lib" + library + ".so").exists()) {
                            if (!failedCores.contains(core.romPath)) {
                                failedCores.add(core.romPath);
                            }
                            Logger.log("CBLOG_ERROR",
                                    "verify fail: lib=" + library + ", core=" + core.romPath);
                        }
                    }
                }
                // A comma-joined list, such as "A,B" for two failing cores, or empty when all
                // pass; it reaches the main screen through extraText.
                String failed;
                if (failedCores.isEmpty()) {
                    failed = "";
                } else {
                    failed = TextUtils.join(",", failedCores.toArray(new String[failedCores.size()]));
                }
                activity.extraText = failed;
                if (!TextUtils.isEmpty(failed)) {
                    // Only failed cores flagged extendedImages are uninstalled. If any was, the
                    // core configuration is reloaded, and the game library is rebuilt when
                    // emulator cores are enabled.
                    String[] failedNames = activity.extraText.split(",");
                    S3PluginDownloader installer = new S3PluginDownloader(activity, activity.settingsManager, activity.gameState, true);
                    boolean removed = false;
                    for (String coreName : failedNames) {
                        if (activity.romConfig.findCore(coreName).extendedImages) {
                            Logger.log("CBLOG_ERROR", "Verify: external core " + coreName + " error, remove it!");
                            installer.uninstallPlugin(coreName, null, false, false);
                            removed = true;
                        }
                    }
                    if (removed) {
                        activity.romConfig.loadConfig(activity, "classicboy.cfg");
                        if (activity.prefs.useEmuCoresEnabled) {
                            GameLibrary.recreate(activity);
                        }
                    }
                }

                // Store the default input and gesture maps of every core
                CoreRegistry registry = activity.romConfig;
                AppData data = activity.gameState;
                AppSettings appSettings = activity.settingsManager;
                // With zero cores the error is logged and no maps are stored.
                if (registry.coreCount == 0) {
                    Log.e("CBLOG_ERROR", "[JAVA]initInputMap: Cores number error!");
                } else {
                    for (int index = 0; index < registry.coreCount; index++) {
                        String coreName = registry.getCoreName(index);
                        // Each device in input.cfg's INFO devices list that has a non-empty map is
                        // stored as <core>_<device>_DefInputMapString; core "A" with device "pad"
                        // gives "A_pad_DefInputMapString".
                        String inputPath = data.dataDir + "/" + "config" + "/" + coreName + "/" + "input.cfg";
                        if (new File(inputPath).exists()) {
                            ConfigFile config = new ConfigFile(inputPath);
                            String devices = config.getValue("INFO", "devices");
                            if (!TextUtils.isEmpty(devices)) {
                                for (String device : devices.split(",")) {
                                    String map = config.getValue(device, "map");
                                    if (!TextUtils.isEmpty(map)) {
                                        String core = CoreRegistry.getInstance().getCoreName(index);
                                        String key = String.format(Locale.US, "%1$s_%2$s_DefInputMapString", core, device);
                                        appSettings.prefs.edit().putString(key, map).apply();
                                    }
                                }
                            }
                            config.close();
                        }
                        String gesturesPath = data.dataDir + "/" + "config" + "/" + coreName + "/" + "gestures.cfg";
                        if (new File(gesturesPath).exists()) {
                            ConfigFile config = new ConfigFile(gesturesPath);
                            String map = config.getValue("DEFAULT", "map");
                            if (!TextUtils.isEmpty(map)) {
                                // Gesture maps are keyed by core index, not name, so the first
                                // core's is "0_GestureDefaultMap".
                                String key = index + "_GestureDefaultMap";
                                appSettings.prefs.edit().putString(key, map).apply();
                            }
                            config.close();
                        }
                    }
                }

                // displaySize is set only on this branch. The activity is not finished here,
                // unlike the other branch, which passes whatever displaySize the activity already
                // holds.
                if (activity.prefs.circleRevealMainActivityActive) {
                    // reveal from the center of the logo, relative to the content below the status bar
                    (activity.displaySize = new Point()).x = (int) (activity.logoBall.getX() + activity.logoBall.getWidth() / 2);
                    activity.displaySize.y = (int) (activity.logoBall.getY() + activity.logoBall.getHeight() / 2);
                    // A missing status_bar_height resource gives identifier 0, and therefore no
                    // offset.
                    int identifier = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
                    int statusBarHeight = identifier > 0 ? activity.getResources().getDimensionPixelSize(identifier) : 0;
                    Point center = activity.displaySize;
                    int x = center.x;
                    // Example: a logo centre at y 500 with a 60-pixel status bar gives y 440.
                    center.y -= statusBarHeight;
                    MaterialUtils.startMainWithIntent(activity, activity.getIntent(), activity.extraText, activity.displaySize, activity.gameId);
                } else {
                    MaterialUtils.startMainWithIntent(activity, activity.getIntent(), activity.extraText, activity.displaySize, activity.gameId);
                    activity.finish();
                }
            }
            activity.readyFlag.ready.set(true);
        }

        // clean the reference
        contextRef.clear();
    }

    @Override
    public void onProgressUpdate(String... values) {
        if (listener != null) {
            String message = values[0];
            SplashActivity activity = (SplashActivity) listener;
            activity.progressText.setText(message);
            if (activity.progressBar.getVisibility() == View.INVISIBLE) {
                activity.progressBar.setVisibility(View.VISIBLE);
            }
        }
    }
}
