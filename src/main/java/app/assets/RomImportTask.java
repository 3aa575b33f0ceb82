/*
 * Copies one or more documents picked through content URIs into a per-game cache directory on a
 * background thread, then picks the file to launch and hands the outcome to the hosting activity.
 * doInBackground reads each URI's display name and size, derives a game name, merges the URIs into
 * a config section keyed by that name, and reuses an earlier cached single compressed import when
 * its recorded size still matches. Otherwise it copies each file that is absent or whose size
 * differs, through a native call or a stream loop that reports percent progress, and then scans
 * the directory for a playlist, cue/ccd sheet or matching file. onPreExecute locks orientation and
 * shows a dialog; onPostExecute and onCancelled both unlock it, dismiss the dialog and pass the
 * ImportResult to an ImportListener activity.
 */
package app.assets;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.KeyEvent;

import app.ui.FileUtil;
import app.util.Utility;
import app.util.Logger;
import app.files.FileTypes;
import app.files.ConfigFile;
import app.core.CoreRegistry;
import app.settings.AppConfig;
import app.playlist.art.CoreInfo;
import app.util.StringUtils;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.EmuFunctionJni;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Locale;

/**
 * Runs as an AsyncTask taking URIs, publishing status strings and returning an ImportResult; the
 * context is held weakly, so each stage skips its work once it has been collected.
 */
public class RomImportTask extends AsyncTask<Uri, String, RomImportTask.ImportResult> {
    /**
     * The UI callbacks cast this context to Activity, so the task must be built with an Activity.
     */
    public WeakReference<Context> contextRef;
    /**
     * Not read by the task itself; passed unchanged to onImportFinished.
     */
    public boolean clearCache;
    /**
     * When true, the cache directory is not pruned before a new game directory is created; also
     * passed to the listener.
     */
    public boolean fromSaveState;
    /**
     * When not null, its parent directory is added to the paths handed to the free-space check.
     */
    public String sourcePath;
    /**
     * Not used by the import; passed unchanged to onImportFinished.
     */
    public CoreInfo callback;
    /**
     * Built in the constructor with the same context, shown in onPreExecute, and set to null after
     * dismissal so a later callback does not dismiss it twice.
     */
    public ProgressDialog progressDialog;

    public RomImportTask(Context context, boolean clearCache, CoreInfo callback,
                         boolean fromSaveState, String sourcePath) {
        contextRef = new WeakReference<Context>(context);
        progressDialog = new ProgressDialog(context);
        this.clearCache = clearCache;
        this.fromSaveState = fromSaveState;
        this.sourcePath = sourcePath;
        this.callback = callback;
    }

    /**
     * Keeps only the last path segment of a provider-supplied display name, so the copy lands
     * directly inside the target directory; for example "a/b/game.cue" gives "game.cue". Null,
     * empty, "." and ".." give null, and callers then skip that URI.
     */
    private static String toLocalFileName(String name) {
        if (name == null) return null;
        String fileName = new File(name).getName();
        if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) return null;
        return fileName;
    }

    /**
     * For an archive, appends the lowercase extension in parentheses to the base name, so
     * "Game.ZIP" gives the base name followed by "(zip)"; other names return the base name alone.
     * A name whose only dot is at index 0 gets "()".
     */
    public static String formatDisplayName(String fileName) {
        String name = FileUtil.getBaseNameFromPath(fileName);
        if(FileTypes.isCompressed(fileName)) {
            int pos = fileName.lastIndexOf(".");
            String extName = (pos > 0) ? fileName.substring(pos + 1) : "";
            name = StringUtils.concat(name, "(", extName.toLowerCase(), ")");
        }
        return name;
    }

    @Override
    public RomImportTask.ImportResult doInBackground(Uri... params) {
        List<Uri> uriList;
        // The list is backed by a copy of the varargs array rather than the caller's array.
        uriList = Arrays.asList(params.clone());

        RomImportTask.ImportResult result = null;
        // With no context the method returns null, and the finish callbacks receive that null.
        Context context = contextRef.get();
        if(context != null) {
            CoreRegistry coreRegistry = CoreRegistry.getInstance();
            AppConfig appConfig = AppConfig.getInstance();

            List<String> romExtensions = coreRegistry.getSelectedCore().getSelectedItem().extensions;

            List<String> missingFiles = new ArrayList<>();
            List<String> failedFiles = new ArrayList<>();
            List<String> nameList = new ArrayList<>();
            List<Long> sizeList = new ArrayList<>();
            List<Uri> newUriList = new ArrayList<>();

            // The result shares the missingFiles and failedFiles lists, so entries added later
            // show up in it; resultCode stays 0 unless a failure sets it.
            result = new ImportResult(null, missingFiles, failedFiles, 0);
            String romName = null;
            for(Uri uri : uriList) {
                // Only the first row is read, taking DISPLAY_NAME and SIZE from it.
                Cursor cursor = context.getContentResolver().query(
                        uri, null, null, null, null, null);
                try {
                    if(cursor != null && cursor.moveToFirst()) {
                        String name = toLocalFileName(cursor.getString(cursor.getColumnIndex(
                                OpenableColumns.DISPLAY_NAME)));
                        // The continue still runs the finally block, so the cursor is closed.
                        if(name == null) continue;
                        long size = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
                        nameList.add(name);
                        sizeList.add(size);
                        newUriList.add(uri);

                        String finalName = name.toLowerCase();
                        // The game name comes from the first accepted name ending in a core
                        // extension; with ".cue" in the list, picking "track1.bin" and "game.cue"
                        // names the game from "game.cue".
                        if(romName == null) {
                            for (String ext : romExtensions) {
                                if (finalName.endsWith(ext)) {
                                    romName = FileUtil.getBaseNameFromPath(name);
                                    break;
                                }
                            }
                        }

                        long sizeInMb = size / (1024 * 1024);
                    }
                } finally {
                    if(cursor != null) cursor.close();
                }
            }

            // The name and size lists grow together, so empty means no URI produced a usable name.
            if(nameList.isEmpty() || sizeList.isEmpty()) {
                result.resultCode = -1;
                Logger.log("CBLOG_ERROR", "Retrieve URI info failed!");
            } else {
                // Falls back to the first accepted name when none matched a core extension.
                if (romName == null) romName = FileUtil.getBaseNameFromPath(nameList.get(0));
                boolean compressed = false;
                String targetPath = null;
                long cachedFileSize = 0;

                // For a single pick the name keeps the archive extension via formatDisplayName, so
                // the archive gets its own section and directory. compressed stays true only when
                // that file is compressed and is not a ".zip" while the selected sort order is
                // non-zero.
                if(nameList.size() == 1) {
                    compressed = true;
                    romName = formatDisplayName(nameList.get(0));

                    String fileName = nameList.get(0);
                    if(!FileTypes.isCompressed(fileName)
                            || (fileName.toLowerCase(Locale.US).endsWith(".zip")
                                && coreRegistry.getSelectedSortOrder() != 0)) compressed = false;
                }

                // A null cache directory ends the import with code -2.
                String cacheDir = coreRegistry.getUriDirectory(context);
                if(cacheDir == null) {
                    result.resultCode = -2;
                    Logger.log("CBLOG_ERROR", "Get import cache dir failed");
                } else {  // start import
                    // The section named by the game holds "count" and "uri0".."uriN-1", and for a
                    // single compressed import also "target" and "target_size".
                    ConfigFile cacheFile = new ConfigFile(
                            coreRegistry.getUriConfigPath(context));
                    ConfigFile.ConfigSection cs = cacheFile.getSection(romName);
                    Set<String> uriSet = new HashSet<>();
                    if (cs != null) {
                        // A missing or unparsable count reads as 0, so no stored URIs are loaded.
                        int count = FileUtil.parseIntOr(cs.get("count"), 0);
                        for (int i = 0; i < count; i++) {
                            String uri = cs.get("uri" + i);
                            if(uri != null) {
                                uriSet.add(uri);
                            }
                        }

                        // The stored target is only read when compressed; this method does not
                        // write those keys.
                        if(compressed) {
                            targetPath = cs.get("target");
                            cachedFileSize = FileUtil.parseLongOr(cs.get("target_size"), 0);
                        }
                    }

                    // The set merges earlier URIs with the new ones and drops duplicate strings,
                    // so a multi-file game picked in several rounds keeps all its parts.
                    for(Uri uri : newUriList) {
                        uriSet.add(uri.toString());
                    }
                    // Since the set holds every stored URI, the count never shrinks and every old
                    // index key is rewritten; HashSet order can give a URI a different index on
                    // each save.
                    cacheFile.put(romName, "count", String.valueOf(uriSet.size()));
                    int index = 0;
                    for (String uri : uriSet) {
                        cacheFile.put(romName, "uri" + index, uri);
                        ++index;
                    }
                    cacheFile.save();

                    // Shortcut: when the recorded target still exists with its recorded length,
                    // and, if it is a cue sheet, every file it lists exists, the task returns code
                    // 0 with cacheDir/gameName/firstName and copies nothing.
                    if(targetPath != null && cachedFileSize != 0) {
                        // check file
                        File file = new File(targetPath);
                        if(file.exists() && file.length() == cachedFileSize
                                && (!FileUtil.isCueFile(file)
                                        || FileUtil.allListedFilesExist(file))) {
                            String fPath = StringUtils.newBuilder(cacheDir)
                                    .append(File.separator)
                                    .append(romName)
                                    .append(File.separator)
                                    .append(nameList.get(0))
                                    .toString();
                            return new ImportResult(new File(fPath), missingFiles, failedFiles, 0);
                        }
                    }

                    // re-fetch cached file list
                    nameList.clear();
                    sizeList.clear();
                    newUriList.clear();

                    // re-fetch from cache list
                    for (String strUri : uriSet) {
                        Uri uri = Uri.parse(strUri);
                        Cursor cursor = context.getContentResolver().query(
                                uri, null, null, null, null, null);
                        try {
                            if (cursor != null && cursor.moveToFirst()) {
                                String name = toLocalFileName(cursor.getString(cursor.getColumnIndex(
                                        OpenableColumns.DISPLAY_NAME)));
                                if (name == null) continue;
                                long size = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
                                nameList.add(name);
                                sizeList.add(size);
                                newUriList.add(uri);
                            }
                        } finally {
                            if(cursor != null) cursor.close();
                        }
                    }

                    // Each game gets its own subdirectory under the cache directory, named by the
                    // derived game name.
                    File targetDir = new File(cacheDir, romName);
                    if(!targetDir.exists()) {
                        // Pruning runs only when the game directory is new, the file cache is
                        // enabled and the import is not from a save state; 2 is passed as given.
                        if(appConfig.fileCacheEnabled && !fromSaveState) {
                            FileUtil.pruneDirectories(new File(cacheDir), 2);
                        }
                        targetDir.mkdirs();
                    }

                    List<File> importedItems = new ArrayList<>();
                    List<Uri> importedUris = new ArrayList<>();
                    List<Long> importedSizes = new ArrayList<>();
                    long totalSize = 0;
                    // A file is queued when it is absent, or when its size is known (non-zero) and
                    // differs from the local length; an existing file of matching or unknown size
                    // is kept, and only queued sizes count toward totalSize.
                    for (int i = 0; i < nameList.size(); i++) {
                        File file = new File(targetDir, nameList.get(i));
                        if (!file.exists() ||
                                (sizeList.get(i) != 0
                                        && file.length() != sizeList.get(i))) {
                            importedItems.add(file);
                            importedUris.add(newUriList.get(i));
                            importedSizes.add(sizeList.get(i));
                            totalSize += sizeList.get(i);
                        }
                    }

                    // The game directory and the source file's parent are passed with the byte
                    // total to the free-space check.
                    List<String> preservedPaths = new ArrayList<>();
                    preservedPaths.add(targetDir.getAbsolutePath());
                    if (sourcePath != null) {
                        File sz = new File(sourcePath);
                        preservedPaths.add(sz.getParent());
                    }
                    // On failure the result carries -4 plus the needed byte count and the
                    // directory, so the caller can report them.
                    if (!FileUtil.ensureFreeSpace(context, totalSize, targetDir, 1, preservedPaths, false)) {
                        Logger.log("CBLOG_ERROR", "Imported failed, usable storage is not enough!");
                        result.resultCode = -4;
                        result.totalSize = totalSize;
                        result.targetDir = targetDir;
                    } else {
                        // The directory is created again here in case the free-space step removed
                        // it.
                        if (!targetDir.exists()) {
                            targetDir.mkdirs();
                        }

                        if (!importedUris.isEmpty()) {
                            for (int i = 0; i < importedUris.size(); i++) {
                                Uri sourceUri = importedUris.get(i);
                                File localFile = importedItems.get(i);
                                long srcFileSize = importedSizes.get(i);

                                // Each file first resets the dialog text to the wait message.
                                publishProgress(context.getString(R.string.text_wait));

                                if (appConfig.fileSingleUriImportedInNativeEnabled
                                        && srcFileSize < 100 * 1024 * 1024
                                        && sourceUri.toString().startsWith(
                                        "content://com.android")) { // native import
                                    try {
                                        ParcelFileDescriptor fd = context.getContentResolver()
                                                .openFileDescriptor(sourceUri, "r");
                                        if (fd != null) {
                                            // detachFd hands the raw descriptor to the native
                                            // call, so the ParcelFileDescriptor no longer closes
                                            // it.
                                            int fdSource = fd.detachFd();
                                            String localPath = localFile.getAbsolutePath();
                                            int[] errCode = new int[1];
                                            long importSize = EmuFunctionJni.CB8C925565C9737E5C2DB44E255E8D4E3D(
                                                    fdSource, localPath, errCode);
                                            // A 0 return is logged with the native error code; the
                                            // partial file is deleted only by the size check below
                                            // when the source size is known.
                                            if (importSize == 0) {
                                                Logger.log("CBLOG_ERROR",
                                                        "Import file failed! localPath = " + localPath
                                                                + ", errorCode = " + errCode[0]);
                                            }

                                            // A size mismatch deletes the local file and records
                                            // its name; resultCode is not changed here.
                                            if (srcFileSize != 0 && importSize != srcFileSize) {
                                                Logger.log("CBLOG_ERROR",
                                                        "Import file failed! imported file = " + localFile.getAbsolutePath()
                                                                + ", imported size = " + importSize);
                                                if (localFile.exists()) {
                                                    localFile.delete();
                                                }

                                                failedFiles.add(localFile.getName());
                                            }
                                        } else {
                                            // No descriptor from the resolver is treated as a
                                            // failed file.
                                            if (localFile.exists()) {
                                                localFile.delete();
                                            }
                                            failedFiles.add(localFile.getName());
                                        }
                                    } catch (Exception e) {
                                        // Any exception on the native path marks the whole import
                                        // -3 and records the file, then the next file is tried.
                                        result.resultCode = -3;
                                        e.printStackTrace();
                                        Logger.log("CBLOG_ERROR", "Imported failed, item = " + localFile.getName());

                                        failedFiles.add(localFile.getName());
                                    }
                                } else {
                                    boolean showProgress = true;
                                    // For the external-storage provider, files under 100 MB show
                                    // no percent, so the dialog keeps the wait text.
                                    boolean slowMethod = sourceUri.toString().startsWith(
                                            "content://com.android.externalstorage");
                                    if (srcFileSize < 100 * 1024 * 1024 && slowMethod) {
                                        showProgress = false;
                                    }
                                    InputStream in;
                                    OutputStream out;
                                    try {
                                        // The output is opened first; the nested finally blocks
                                        // close the input, then the output, on every exit
                                        // including return.
                                        out = new FileOutputStream(localFile);

                                        try {
                                            in = context.getContentResolver().openInputStream(sourceUri);
                                            try {
                                                byte[] buffer = new byte[8192];
                                                String localFileName = localFile.getName();
                                                int readSize;
                                                long totalRead = 0;
                                                long p;
                                                long time = 0;
                                                long progress = 0;
                                                // Copies in 8 KB chunks until read returns 0 or -1.
                                                while ((readSize = in.read(buffer)) > 0) {
                                                    out.write(buffer, 0, readSize);
                                                    totalRead += readSize;

                                                    // Cancellation is checked after each chunk; it
                                                    // returns code -5 at once and the remaining files
                                                    // are not copied.
                                                    if (isCancelled()) {
                                                        result.resultCode = -5;
                                                        return result;
                                                    }

                                                    if (showProgress && srcFileSize > 0) {
                                                        long time2 = System.currentTimeMillis();
                                                        // Updates at most about every 100 ms or when the
                                                        // last byte arrives, and only when the whole percent
                                                        // changes; time starts at 0 so the first chunk
                                                        // passes. For example 30 MB read of 120 MB publishes
                                                        // "name (25%)".
                                                        if (time2 - time > 100 || totalRead == srcFileSize) {
                                                            p = (totalRead * 100) / srcFileSize;
                                                            if (p != progress) {
                                                                publishProgress(localFileName
                                                                        + " (" + p + "%)");
                                                                progress = p;
                                                            }

                                                            time = time2;
                                                        }
                                                    }
                                                }
                                                // Same check as the native path: a short or long
                                                // copy of a known-size source deletes the file and
                                                // records it.
                                                if (srcFileSize != 0 && totalRead != srcFileSize) {
                                                    Logger.log("CBLOG_ERROR",
                                                            "Import file failed! imported file = " + localFile.getAbsolutePath()
                                                                    + ", imported size = " + totalRead);
                                                    if (localFile.exists()) {
                                                        localFile.delete();
                                                    }

                                                    failedFiles.add(localFile.getName());
                                                }
                                            } finally {
                                                in.close();
                                            }
                                        } finally {
                                            out.close();
                                        }

                                    } catch (IOException e) {
                                        result.resultCode = -3;
                                        e.printStackTrace();
                                        Logger.log("CBLOG_ERROR", "Imported failed, item = " + localFile.getName());

                                        failedFiles.add(localFile.getName());
                                    }
                                }
                            }
                        }

                        // search play list
                        List<File> cueList = new ArrayList<>();
                        File exeFile = null;
                        // Scans the whole directory, so files kept from earlier imports take part
                        // in choosing the launch file.
                        File[] files = targetDir.listFiles();
                        if (files != null && files.length != 0) {
                            File target = null;
                            File m3uFile = null;
                            for (File file : files) {
                                String ext = FileUtil.getExtension(file);
                                // Files without an extension are skipped, as are those whose
                                // lowercase extension is not in the core's list.
                                if (TextUtils.isEmpty(ext)) continue;

                                ext = ext.toLowerCase(Locale.US);
                                if (romExtensions.contains(ext)) {
                                    if (target == null) {
                                        target = file;
                                    }

                                    // The first ".m3u" or ".pbp" in listing order outranks every
                                    // other choice.
                                    if (ext.equals(".m3u") || ext.equals(".pbp")) {
                                        if (m3uFile == null) {
                                            m3uFile = file;
                                        }
                                    }
                                    // Only the first ".cue" or ".ccd" is taken, and a cue is
                                    // queued for checking only if it is that first one, so at most
                                    // one sheet is checked.
                                    if (ext.equals(".cue") || ext.equals(".ccd")) {
                                        if (exeFile == null) {
                                            if (ext.equals(".cue")) {
                                                cueList.add(file);
                                            }
                                            exeFile = file;
                                        }
                                    }
                                }
                            }

                            // Priority: playlist, then first cue/ccd, then first matching file,
                            // then the first listed entry of any kind.
                            if (m3uFile != null) {
                                exeFile = m3uFile;
                            } else {
                                if (exeFile == null) {
                                    exeFile = target;
                                    if (exeFile == null) {
                                        exeFile = files[0];
                                    }
                                }
                            }

                            // check cue integrity
                            if (!cueList.isEmpty()) {
                                for (File cueFile : cueList) {
                                    try {
                                        List<String> list = FileUtil.readCueFileList(cueFile, true);
                                        if (list != null) {
                                            for (String item : list) {
                                                File file = new File(item);
                                                if (!file.exists()) {
                                                    missingFiles.add(file.getName());
                                                    Logger.log("CBLOG_ERROR",
                                                            "CUE missing file: " + file.getName());
                                                }
                                            }
                                        }

                                    } catch (IOException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }

                            // resultCode keeps any -3 from an earlier failed copy, so a caller can
                            // get both a launch file and a failure code.
                            result.primaryFile = exeFile;
                            result.missingFiles = missingFiles;
                            result.failedFiles = failedFiles;
                        } else {
                            // An empty or unreadable directory gives -3, with failed names
                            // attached if any were recorded.
                            result.resultCode = -3;

                            if (!failedFiles.isEmpty()) {
                                result.failedFiles = failedFiles;
                            }
                        }
                    }
                }
            }
        }

        // Null only when the context was gone.
        return result;
    }

    @Override
    public void onCancelled(RomImportTask.ImportResult result) {
        Context context = contextRef.get();
        if(context != null) {
            // Runs when the task is cancelled, with whatever doInBackground returned, including
            // the -5 result.
            Activity aty = (Activity) context;
            Utility.unlockOrientation(aty);
            if(progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // The listener receives the result and the three values passed to the constructor.
            if(aty instanceof ImportListener) {
                ((ImportListener)aty).onImportFinished(result, clearCache,
                        fromSaveState, callback);
            }
        }
    }

    @Override
    public void onPostExecute(RomImportTask.ImportResult result) {
        Context context = contextRef.get();
        if(context != null) {
            Activity aty = (Activity) context;
            Utility.unlockOrientation(aty);
            if(progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if(aty instanceof ImportListener) {
                ((ImportListener)aty).onImportFinished(result, clearCache,
                        fromSaveState, callback);
            }
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        final Context ctx = contextRef.get();
        if (ctx != null) {
            Activity aty = (Activity) ctx;
            // Orientation is held for the length of the import and released in both finish
            // callbacks.
            Utility.setOrientationFromRotation(aty);
            progressDialog.setMessage(ctx.getString(R.string.text_wait));
            // The dialog cannot be cancelled by touch or back; the key listener instead forwards a
            // back key-up to the activity's onBackPressed and consumes it, without cancelling the
            // task.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean bUp = event.getAction() == KeyEvent.ACTION_UP;
                    if (bUp) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            ((Activity) ctx).onBackPressed();
                            return true;
                        }
                    }
                    return false;
                }
            });

        }
    }

    @Override
    public void onProgressUpdate(String... values) {
        if(contextRef.get() != null) {
            // The update interface is a string array. Here, just get the first item
            String item = values[0];
            if(progressDialog != null) {
                progressDialog.setMessage(item);
            }
        }
    }

    /**
     * Carries the outcome to the listener; primaryFile is set on success, while totalSize and
     * targetDir are filled only for the -4 case.
     */
    public static class ImportResult {
        /**
         * Import result
         *
         * 0: Success
         * -1: Get info failed
         * -2: Get import directory failed
         * -3: Import failed
         * -4: Disk space is not enough
         * -5: Cancelled
         */
        public int resultCode;
        public File primaryFile;
        public List<String> missingFiles;
        public List<String> failedFiles;
        public long totalSize;
        public File targetDir;

        /**
         * Leaves resultCode 0 and every field null.
         */
        public ImportResult() {
        }

        /**
         * Stores the given list references as they are, without copying them.
         */
        public ImportResult(File file, List<String> missingFiles, List<String> failedFiles, int resultCode) {
            this.resultCode = resultCode;
            this.primaryFile = file;
            this.missingFiles = missingFiles;
            this.failedFiles = failedFiles;
        }
    }

    /**
     * Implemented by the hosting activity to receive the result on both normal finish and
     * cancellation.
     */
    public interface ImportListener {
        void onImportFinished(RomImportTask.ImportResult result, boolean clearCache,
                              boolean fromSaveState, CoreInfo callback);
    }
}
