/*
 * Static helpers for file handling in the emulator front end. They list folder contents for
 * pickers, read and write text, copy between files and content URIs with optional numbered
 * backups, delete or prune folder trees, and walk folders to collect files or filtered ROM paths.
 * They also parse CUE sheets for the files they reference, parse numbers and booleans with
 * fallbacks, check free storage and clear CoreRegistry data before giving up, and rebind the
 * controller library's service through reflection. The methods share no state: the collectors and
 * delete helpers recurse into themselves, copyFile delegates to copyWithBackup, and
 * allListedFilesExist builds on readCueFileList.
 */
package app.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.storage.StorageManager;
import android.text.TextUtils;
import android.util.Log;

import app.dialog2.DialogUtils;
import app.core.CoreRegistry;
import app.files.DateComparator;
import app.files.FileCallback;
import app.files.FileTypes;
import app.files.NameComparator;
import app.files.RomTypes;
import app.files.Validator;
import app.settings.AppData;
import app.settings.AppSettings;
import app.ui2.Messages;
import app.util.Logger;

import com.bda.controller.Controller;
import com.bda.controller.IControllerService;
import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.EmuFunctionJni;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Holds only static methods and a nested enum; nothing here keeps instance or static fields.
 */
public final class FileUtil
{
    /**
     * Sort order a NameComparator is built with; the only caller passes null.
     */
    public enum SortMode {}

    /**
     * Fills the given lists with the display names and paths of a folder's entries,
     * folders first, each group sorted by name.
     */
    public static void populateFolderList(
            File dir,
            boolean includeParent,
            boolean includeDirs,
            boolean includeHidden,
            boolean includeFiles,
            List<CharSequence> names,
            List<String> paths,
            FileFilter filter
    ) {
        // A missing folder returns before the lists are cleared, so names and paths keep whatever
        // the caller had put in them.
        if (!dir.exists()) {
            return;
        }
        // a file lists the folder that contains it
        if (dir.isFile()) {
            dir = dir.getParentFile();
        }
        // A root folder has no parent, so ".." is never offered there even when includeParent is
        // true.
        File parent = dir.getParentFile();
        boolean addParent = parent != null && includeParent;
        // names and paths are filled in step, so index i of one always describes the same entry as
        // index i of the other.
        names.clear();
        paths.clear();
        if (addParent) {
            names.add("..");
            paths.add(parent.getPath());
        }
        HashMap<String, List<File>> entries = new HashMap<>();
        List<File> dirs = new ArrayList<>();
        List<File> files = new ArrayList<>();
        // listFiles gives null for an unreadable folder; the result then holds at most the ".."
        // entry.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // The hidden check runs before the split, so it drops hidden folders and hidden
                // files alike.
                if (includeHidden || !child.isHidden()) {
                    if (child.isDirectory()) {
                        dirs.add(child);
                    } else {
                        files.add(child);
                    }
                }
            }
        }
        NameComparator comparator = new NameComparator(null);
        Collections.sort(dirs, comparator);
        Collections.sort(files, comparator);
        // The map only carries the two sorted lists under fixed keys to the loops below.
        entries.put("dir", dirs);
        entries.put("file", files);
        if (includeDirs) {
            for (File child : entries.get("dir")) {
                names.add(child.getName());
                paths.add(child.getPath());
            }
        }
        if (includeFiles) {
            List<File> fileEntries = entries.get("file");
            for (File child : fileEntries) {
                // The filter is applied to files only; folders are listed whenever includeDirs is
                // set, and a null filter accepts every file.
                if (filter == null || filter.accept(child)) {
                    names.add(child.getName());
                    paths.add(child.getPath());
                }
            }
        }
    }

    public static String readText(File file) throws IOException
    {
        FileInputStream fis = null;
        fis = new FileInputStream(file);
        try {
            FileChannel fc = fis.getChannel();
            // The whole file is mapped read-only and decoded as UTF-8 in one pass, so an empty
            // file gives an empty string; FileChannel.map refuses sizes above Integer.MAX_VALUE
            // with an exception.
            MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0,
                    fc.size());

            /* Instead of using default, pass in a decoder */
            return Charset.forName("UTF-8").decode(bb).toString();
        } finally {
            // Closing the stream also closes the channel taken from it.
            fis.close();
        }
    }

    public static void writeText(File file, String text) throws IOException
    {
        // FileWriter truncates an existing file and encodes with the platform default charset.
        FileWriter writer = new FileWriter(file);
        try {
            writer.write(text);
        } finally {
            writer.close();
        }
    }

    public static void ensureDirectory(String dirPath)
    {
        File outDir = new File(dirPath);
        if (!outDir.exists()) {
            // mkdirs also creates every missing parent; a failure is only logged, so callers
            // cannot assume the folder exists afterwards.
            boolean success = outDir.mkdirs();

            if (!success) {
                Logger.log("CBLOG_WARNING", "Unable to make dir " + outDir.getPath());
            }
        }
    }

    public static String ensureFile(String path)
    {
        File file = new File(path);
        // Parent folders are created first so createNewFile does not fail on a missing folder; the
        // mkdirs result is not checked.
        file.getParentFile().mkdirs();
        try {
            // createNewFile leaves an existing file untouched and just returns false, so an
            // existing file also counts as success below.
            file.createNewFile();
        } catch (IOException e) {
            Logger.log("CBLOG_WARNING", "Create empty file failed!");
        }

        // Success is judged by existence alone, covering a new file and one already present; null
        // is returned only when neither holds.
        if (file.exists()) {
            return path;
        } else {
            return null;
        }
    }

    public static void runWithSaveState(
            String stateFilePath,
            String romFilePath,
            AppSettings appSettings,
            boolean allowSaveState
    ) {
        // With save states allowed, the native call in the callback is held back until the
        // listener sees state 1002 with cmd 1; otherwise the same call runs at once in the else
        // branch.
        if (allowSaveState && appSettings != null) {
            final String statePath = appSettings.stateFilePath;

            // The listener is registered before the native call after it, so any callback raised
            // during or after that call reaches it.
            Extractor.setOnStateCallbackListener(new Extractor.StateCallback() {

                @Override
                public void onStateChanged(int state, int cmd, int param)
                {
                    if ((state == 1002) && (cmd == 1)) {
                        // execute only once
                        Extractor.setOnStateCallbackListener(null);

                        EmuFunctionJni.CB015000AC099BCB5F4D4B943346E11458(4, stateFilePath, 0, romFilePath, null);
                    }
                }
            });
            // This call takes its path from appSettings.stateFilePath, while the deferred call
            // uses the stateFilePath argument; the two need not be equal.
            EmuFunctionJni.CB713E4B8D32A26B4091F426D41F9C602F(statePath, true);
        } else {
            EmuFunctionJni.CB015000AC099BCB5F4D4B943346E11458(4, stateFilePath, 0, romFilePath, null);
        }
    }

    public static String toAppKey(AppSettings.KeyPrefix keyPrefix)
    {
        // The key is "app:" followed by the string form of the enum constant.
        return "app:" + keyPrefix;
    }

    public static String getExtension(File sourceFile)
    {
        if (sourceFile == null) {
            return null;
        }
        String filename = sourceFile.getName();
        // lastIndexOf picks the final dot and the dot is kept, so "game.tar.gz" gives ".gz".
        int dot = filename.lastIndexOf(".");
        // Requiring dot > 0 treats a leading-dot name such as ".nomedia" as having no extension;
        // it, like a name with no dot, gives "".
        if (dot > 0) {
            return filename.substring(dot);
        }
        return "";
    }

    public static String getBaseName(File sourceFile)
    {
        if (sourceFile == null) {
            return null;
        }
        String baseName;
        String filename = sourceFile.getName();
        // Only the text after the last dot is cut, so "game.tar.gz" gives "game.tar" and
        // ".nomedia" stays whole.
        int dot = filename.lastIndexOf(".");
        if (dot > 0) {
            baseName = filename.substring(0, dot);
        } else {
            baseName = filename;
        }
        return baseName;
    }

    public static String getBaseNameFromPath(String sourcePath)
    {
        if (sourcePath == null) {
            return null;
        }
        String baseName;
        // Only the last path segment is examined, so dots in folder names do not matter:
        // "/roms/v1.2/game" gives "game".
        String filename = new File(sourcePath).getName();
        int dot = filename.lastIndexOf(".");
        if (dot > 0) {
            baseName = filename.substring(0, dot);
        } else {
            baseName = filename;
        }
        return baseName;
    }

    public static boolean parseBooleanOr(String boolString, boolean defaultResult)
    {
        // Both null and "" return the default.
        if (TextUtils.isEmpty(boolString)) {
            return defaultResult;
        }

        try {
            // parseBoolean never throws; it is true only for "true" in any letter case, so other
            // text such as "yes" gives false rather than the default.
            return Boolean.parseBoolean(boolString);
        } catch (NumberFormatException e) {
        }

        return defaultResult;
    }

    public static int parseIntOr(String intString, int defaultResult)
    {
        if (TextUtils.isEmpty(intString)) {
            return defaultResult;
        }

        // Hex is recognised by prefix only: "0x1F" goes to decode and gives 31, while "-0x10" does
        // not match the prefix, fails in parseInt and gives the default.
        boolean isHex = intString.startsWith("0x") || intString.startsWith("0X");

        try {
            if (isHex) {
                // decode also rejects values beyond the int range, such as "0x80000000", which
                // then gives the default.
                return Integer.decode(intString);
            } else {
                return Integer.parseInt(intString);
            }
        } catch (NumberFormatException e) {
        }

        return defaultResult;
    }

    public static int parseHexIntOr(String intString, int defaultResult)
    {
        if (TextUtils.isEmpty(intString)) {
            return defaultResult;
        }

        try {
            // Digits are read as bare hex: "ff" gives 255 and "-ff" gives -255, while "0xff"
            // throws and gives the default.
            return Integer.parseInt(intString, 16);
        } catch (NumberFormatException e) {
        }

        return defaultResult;
    }

    public static long parseLongOr(String longString, long defaultResult)
    {
        if (TextUtils.isEmpty(longString)) {
            return defaultResult;
        }

        // Same prefix rule as parseIntOr, with the wider long range.
        boolean isHex = longString.startsWith("0x") || longString.startsWith("0X");

        try {
            if (isHex) {
                return Long.decode(longString);
            } else {
                return Long.parseLong(longString);
            }
        } catch (NumberFormatException e) {
        }

        return defaultResult;
    }

    public static float parseFloatOr(String floatString, float defaultResult)
    {
        if (TextUtils.isEmpty(floatString)) {
            return defaultResult;
        }

        try {
            // parseFloat trims whitespace and accepts forms such as "1e3", "NaN" or a trailing
            // type suffix as in "2.5f".
            return Float.parseFloat(floatString);
        } catch (NumberFormatException e) {
        }

        return defaultResult;
    }

    public static void deleteRecursive(File fileOrDirectory)
    {
        if (!fileOrDirectory.exists()) {
            return;
        }
        if (fileOrDirectory.exists() && fileOrDirectory.isDirectory()) {
            // Children are removed first because File.delete fails on a folder that still has
            // entries.
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        // A failed delete is only logged, so part of the tree can remain afterwards.
        boolean success = fileOrDirectory.delete();
        if (!success) {
            Logger.log("CBLOG_WARNING", "Couldn't delete " + fileOrDirectory.getPath());
        }
    }

    public static void deleteRecursiveExcept(
            File fileOrDirectory,
            List<String> exceptions
    ) {
        if (!fileOrDirectory.exists()) {
            return;
        }
        if (fileOrDirectory.exists() && fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (exceptions != null) {
                        // skip paths listed in exceptions
                        if (!exceptions.contains(child.getAbsolutePath())) {
                            deleteRecursiveExcept(child, exceptions);
                        }
                    } else {
                        deleteRecursiveExcept(child, exceptions);
                    }
                }
            }
        }
        // keep this entry if it is listed in exceptions
        if (exceptions != null) {
            // A folder that still contains a kept entry is not empty, so its delete fails and is
            // only logged: deleting "/a" with exceptions ["/a/keep"] removes the other children of
            // "/a", keeps "/a/keep" and leaves "/a" in place.
            if (!exceptions.contains(fileOrDirectory.getAbsolutePath())) {
                boolean success = fileOrDirectory.delete();
                if (!success) {
                    Logger.log("CBLOG_WARNING", "Couldn't delete " + fileOrDirectory.getPath());
                }
            }
        } else {
            boolean success = fileOrDirectory.delete();
            if (!success) {
                Logger.log("CBLOG_WARNING", "Couldn't delete " + fileOrDirectory.getPath());
            }
        }
    }

    /**
     * Removes every plain file directly inside dir and keeps at most maxCount minus one subfolders
     * in DateComparator order, deleting the rest with their contents, then returns how many
     * entries remain; a plain file argument returns 0 untouched.
     */
    public static int pruneDirectories(File dir, int maxCount)
    {
        if (dir.isFile()) {
            return 0;
        }
        // count limit -1
        if (maxCount > 0) {
            // Example: maxCount 5 becomes 4, so subfolders at sorted positions 0 to 3 stay; 0 or a
            // negative value is left as is, so every index is at or above it and all subfolders
            // go.
            maxCount--;
        }

        File[] files = dir.listFiles();

        if (files != null) {
            ArrayList<File> subDirs = new ArrayList<File>();
            for (File f : files) {
                if (f.isDirectory()) {
                    subDirs.add(f);
                } else {
                    // Plain files are deleted before any sorting, and the result of each delete is
                    // ignored.
                    f.delete();
                    continue;
                }
            }
            // if there's no sub-directories
            if (subDirs.isEmpty()) {
                // With no subfolders the loose files are already gone, so 0 is returned directly.
                return 0;
            }

            Collections.sort(subDirs, new DateComparator());
            ArrayList<File> deletes = new ArrayList<File>();

            for (int f = 0; f < subDirs.size(); f++) {
                // Every subfolder at or beyond the reduced limit is queued for removal.
                if (f >= maxCount) {
                    deletes.add(subDirs.get(f));
                }
            }

            if (!deletes.isEmpty()) {
                for (File f : deletes) {
                    deleteRecursive(f);
                }
            }

            // The count is read back from disk, so it includes entries whose delete failed.
            File[] filesRemaining = dir.listFiles();
            if (filesRemaining != null) {
                return filesRemaining.length;
            }
        }
        return 0;
    }

    /**
     * Execute shell command
     * @param commands  Shell command
     * @param waitAfterExecute  if wait, return output, if not return null.
     * @return output lines, or null if not waited or there was no output
     */
    public static String[] execCommand(String[] commands, boolean waitAfterExecute)
    {
        try {
            // The array form runs commands[0] directly with the rest as arguments, without shell
            // parsing.
            Process process = Runtime.getRuntime().exec(commands);
            if (!waitAfterExecute) {
                return null;
            } else {
                // Only standard output is read, before waiting for the process to exit. Exceptions
                // also give null, so null does not tell failure apart from empty output.
                LinkedList<String> results = new LinkedList<String>();
                // Standard output is drained to the end before waitFor, so a chatty process cannot
                // stall on a full pipe; standard error is never read.
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) results.add(line);
                reader.close();
                process.waitFor();
                if (results.size() > 0) return results.toArray(new String[results.size()]);
                else return null;
            }
        } catch (IOException e) {
        } catch (InterruptedException e) {
        }
        return null;
    }

    // Opens a file chooser and passes every picked file to the listener,
    // picked folders open the chooser again
    public static boolean forEachFile(
            final Context context,
            File dir,
            final String title,
            final FileFilter filter,
            final FileCallback listener
    ) {
        // Each chooser starts in dir and is handed the same filter, and each callback is handled
        // independently of the others.
        DialogUtils.showFileChooser(context, title, null, dir, true, true, true, false, filter, new DialogUtils.FileLoadCallback() {
            @Override
            public void onFileSelected(File file, int buttonOrPosition)
            {
                // Negative values are ignored, so only a non-negative value counts as a pick.
                if (buttonOrPosition >= 0) {
                    if (file.isFile()) {
                        if (listener != null) {
                            listener.onFileFound(file);
                        }
                    } else {
                        // A picked folder opens a new chooser rooted there with the same title,
                        // filter and listener; nothing limits how deep this goes.
                        FileUtil.forEachFile(context, file, title, filter, listener);
                    }
                }
            }
        });

        // Returns true right after the chooser is shown, whatever the user later picks.
        return true;
    }

    /**
     * Copy file from URI <i>source</i> to <i>dest</i> path
     *
     * @param context context used to open the URI
     * @param dest destination file
     * @param source source URI
     * @return amount of written data size, 0 if the written file is empty
     */
    public static long copyUriToFile(Context context, File dest, Uri source)
    {
        ContentResolver content = context.getContentResolver();
        long actualWrittenSize = 0;

        // Try-with-resources closes both streams even when copying fails; an IOException is
        // printed and the bytes counted so far are kept, leaving the final say to the check below.
        try (OutputStream output = new FileOutputStream(dest);
             InputStream input = content.openInputStream(source)) {
            byte[] buf = new byte[8192];
            int len;
            // The loop stops at end of stream, when read returns -1.
            while ((len = input.read(buf)) > 0) {
                output.write(buf, 0, len);
                actualWrittenSize += len;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // verify file
        try {
            FileInputStream fis = new FileInputStream(dest);
            try {
                // available() on the written file reports its remaining bytes, so 0 means the
                // destination is empty and the result is forced to 0.
                if (fis.available() == 0) {
                    actualWrittenSize = 0;
                    Logger.log("CBLOG_ERROR", "Read from URI verification failed!");
                }
            } finally {
                fis.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return actualWrittenSize;
    }

    /**
     * Copy file from <i>source</i> file to <i>dest</i> URI path
     *
     * @param context context used to open the URI
     * @param source source file
     * @param dest destination URI
     * @return amount of written data size, 0 if the written content is empty
     */
    public static long copyFileToUri(Context context, File source, Uri dest)
    {
        long actualWrittenSize = 0;

        try (InputStream input = new FileInputStream(source);
             OutputStream output = context.getContentResolver().openOutputStream(dest)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = input.read(buf)) > 0) {
                output.write(buf, 0, len);
                actualWrittenSize += len;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // verify file
        try {
            // The destination URI is opened again for reading, and the result is forced to 0 when
            // available() reports no bytes.
            InputStream fis = context.getContentResolver().openInputStream(dest);
            try {
                if (fis.available() == 0) {
                    actualWrittenSize = 0;
                    Logger.log("CBLOG_ERROR", "Write to URI verification failed!");
                }
            } finally {
                if (fis != null) {
                    fis.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return actualWrittenSize;
    }

    /**
     * Copies a file or folder without keeping a backup of the destination.
     */
    public static boolean copyFile(File source, File dest)
    {
        return copyWithBackup(source, dest, false);
    }

    public static boolean copyWithBackup(File src, File dest, boolean isBackup)
    {
        InputStream in = null;
        OutputStream out = null;

        // Null arguments are logged and refused before any file is touched.
        if (src == null) {
            Log.e("FileUtil", "src null in method 'copyFile'");
            return false;
        }
        if (dest == null) {
            Log.e("FileUtil", "dest null in method 'copyFile'");
            return false;
        }

        // A folder is copied entry by entry into a folder of the same name under dest, applying
        // the same backup choice at every level.
        if (src.isDirectory()) {
            String[] files = src.list();
            if (files == null) {
                return false;
            }
            // The mkdirs result is not checked; a failure surfaces as failed copies of the
            // entries.
            dest.mkdirs();
            boolean success = true;

            for (String file : files) {
                // Once success turns false, && skips the recursive call, so the remaining entries
                // are not copied at all.
                success = success && copyWithBackup(new File(src, file), new File(dest, file), isBackup);
            }
            return success;
        }

        // dest directory missing
        File destDirectory = dest.getParentFile();
        if (destDirectory == null) {
            Log.e("FileUtil", "dest parent folder null in method 'copyFile'");
            return false;
        }
        // Missing destination folders are created so the FileOutputStream below can open dest.
        destDirectory.mkdirs();

        // A backup is made only when requested and an existing plain file would be overwritten.
        if (dest.exists() && isBackup) {
            if (!dest.isDirectory()) {
                String extension = ".bak";
                // The backup is copied through copyFile, which never makes a backup of its own,
                // and its result is not checked before dest is overwritten.
                String filePathStr = dest.getAbsolutePath();
                String filePathAppend = filePathStr + extension;
                File file = new File(filePathAppend);
                // Example: for "save.srm" the names tried are "save.srm.bak", then
                // "save.srm.bak1", "save.srm.bak2" and so on; the number goes after ".bak".
                int i = 1;
                // while a backup with this numbered name exists
                while (file.exists()) {
                    file = new File(filePathAppend + i);
                    i ++;
                }
                // copy previous file as backup
                copyFile(dest, file);
            }
        }

        try {
            in = new FileInputStream(src);
            // FileOutputStream truncates dest before writing.
            out = new FileOutputStream(dest);

            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            // The streams are closed and set to null on the success path so the finally block does
            // not close them again; a failure while closing here still reaches the IOException
            // handler and returns false.
            in.close();
            in = null;
            out.close();
            out = null;
            return true;
        } catch (FileNotFoundException fnfe) {
            Log.e("FileUtil", "FileNotFoundException in method 'copyFile': " + fnfe.getMessage());
        } catch (IOException ioe) {
            Log.e("FileUtil", "IOException in method 'copyFile': " + ioe.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                    out = null;
                } catch (IOException ignored) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                    in = null;
                } catch (IOException ignored) {
                }
            }
        }
        // Reached only after a caught exception, in which case dest may hold a partial copy.
        return false;
    }

    // Returns the files listed in a CUE sheet, or null if there are none
    public static List<String> readCueFileList(File cueFile, boolean relativeToCueFile) throws IOException
    {
        // A null or missing CUE file gives null, the same value used for a sheet that lists no
        // files.
        if (cueFile == null || !cueFile.exists()) {
            return null;
        }

        FileInputStream is;
        try {
            is = new FileInputStream(cueFile);
        } catch (FileNotFoundException e) {
            return null;
        }
        // The sheet's own folder is the prefix for listed names when relativeToCueFile is true.
        String cueFileFolderPath = cueFile.getParent();
        // read lines
        String strLine;
        try {
            // The sheet is decoded as UTF-8.
            BufferedReader lines = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            // Read File Line By Line
            try {
                List<String> fileList = new ArrayList<>();

                while ((strLine = lines.readLine()) != null) {
                    // remove surrounding whitespace
                    final String text = strLine.trim();
                    // search only for FILE keywords
                    if (!text.startsWith("FILE")) {
                        continue;
                    }
                    // parse the quotes to get the file name
                    int quoteStart = text.indexOf("\"");
                    int quoteEnd = text.lastIndexOf("\"");
                    // Two distinct quote marks are needed; the name runs from the first to the
                    // last quote, and lines with fewer quotes add nothing.
                    if (quoteStart > 0 && quoteEnd > 0 && quoteEnd > quoteStart) {
                        String fileNameString;
                        if (relativeToCueFile) {
                            // The folder and name are joined with "/", so "/roms/x.cue" listing
                            // "a.bin" gives "/roms/a.bin".
                            fileNameString = cueFileFolderPath + "/"
                                    + text.substring(quoteStart + 1, quoteEnd);
                        } else {
                            fileNameString = text.substring(quoteStart + 1, quoteEnd);
                        }
                        fileList.add(fileNameString);
                    }
                }

                // An empty list is turned into null, so callers only need a null check.
                if (!fileList.isEmpty()) {
                    return fileList;
                } else {
                    return null;
                }
            } finally {
                // Closing the reader also closes the underlying FileInputStream.
                lines.close();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean isCuePath(String file)
    {
        // Lower-casing first lets ".CUE" and ".Cue" match as well.
        if (file.toLowerCase().endsWith(".cue")) {
            return true;
        }
        return false;
    }

    public static boolean isCueFile(File file)
    {
        if (file.getName().toLowerCase().endsWith(".cue")) {
            return true;
        }
        return false;
    }

    /**
     * Collect file and folder list recursively, skipping hidden entries.
     *
     * @param srcFile source file or folder
     * @param isRecursive will expand any folder structure
     * @param isExcludeHidden will skip folders whose name starts with '.'
     * @param level current recursion depth
     * @param validator stops collecting when it returns true
     *
     * @return list of matched files and folders
     */
    public static List<File> collectFilesAndFolders(
            File srcFile,
            final boolean isRecursive,
            final boolean isExcludeHidden,
            int level,
            Validator validator
    ) {
        final List<File> paths = new ArrayList<>();

        if (srcFile.isDirectory()) {

            // Recursion stops once level exceeds 32, so a call starting at 0 lists folders down to
            // depth 32; the name check also applies to srcFile itself, so a top-level call on
            // ".cache" with isExcludeHidden returns an empty list.
            if (level > 32
                    || (isExcludeHidden && srcFile.getName().startsWith("."))
            ) {
                return paths;
            }
            level++;
            // Hidden children are always dropped by this filter, whatever isExcludeHidden says.
            final File[] matches = srcFile.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file)
                {
                    return !file.isHidden();
                }
            });
            if (matches != null) {
                for (File file : matches) {
                    // The validator is polled before each entry; once it returns true this level
                    // stops, keeping what it has, and each enclosing level checks again before its
                    // next entry.
                    if ((validator != null) && validator.validate()) {
                        break;
                    }
                    if (file.isDirectory() && isRecursive) {
                        // A folder is added before its contents, so parents always precede their
                        // children in the result.
                        paths.add(file);
                        paths.addAll(collectFilesAndFolders(file, isRecursive, isExcludeHidden, level, validator));
                    } else {
                        // Without recursion folders appear as plain entries, without their
                        // contents.
                        paths.add(file);
                    }
                }
            }
        } else {
            // A plain file argument gives a one-element list, with no depth or hidden checks.
            paths.add(srcFile);
        }

        return paths;
    }

    /**
     * Collect file list recursively.
     *
     * @param srcFile source file or folder
     * @param isRecursive will expand any folder structure
     * @param isExcludeHidden will skip folders whose name starts with '.'
     * @param level current recursion depth
     * @param validator stops collecting when it returns true
     *
     * @return list of matched files
     */
    public static List<File> collectFiles(
            File srcFile,
            final boolean isRecursive,
            final boolean isExcludeHidden,
            int level,
            Validator validator
    ) {
        final List<File> paths = new ArrayList<>();

        if (srcFile.isDirectory()) {

            if (level > 32
                    || (isExcludeHidden && srcFile.getName().startsWith("."))
            ) {
                return paths;
            }
            level++;
            // Unlike collectFilesAndFolders there is no hidden filter here, so hidden files are
            // included; a hidden folder is only skipped when isExcludeHidden is set and its name
            // starts with '.'.
            final File[] matches = srcFile.listFiles();
            if (matches != null) {
                for (File file : matches) {
                    if ((validator != null) && validator.validate()) {
                        break;
                    }
                    // When recursing, folders themselves are not added; without recursion they are
                    // added as entries.
                    if (file.isDirectory() && isRecursive) {
                        paths.addAll(collectFiles(file, isRecursive, isExcludeHidden, level, validator));
                    } else {
                        paths.add(file);
                    }
                }
            }
        } else {
            paths.add(srcFile);
        }

        return paths;
    }

    /**
     * Collect file paths list recursively.
     *
     * @param srcFile source file or folder
     * @param isRecursive will expand any folder structure
     * @param isExcludeHidden will skip folders whose name starts with '.'
     * @param isSkipCache will skip the app's cache folder
     * @param isExcludeNonRoms will skip files of a known non-ROM category
     * @param isIncludeArchives keeps archives when alternative ROM types are excluded
     * @param isExcludeAlternativeRomTypes will skip files without a known ROM type
     * @param level current recursion depth
     * @param validator stops collecting when it returns true
     *
     * @return list of matched file paths
     */
    public static List<String> collectPaths(
            File srcFile,
            final boolean isRecursive,
            final boolean isExcludeHidden,
            final boolean isSkipCache,
            final boolean isExcludeNonRoms,
            final boolean isIncludeArchives,
            final boolean isExcludeAlternativeRomTypes,
            int level,
            Validator validator
    ) {
        String fileName;
        fileName = srcFile.getName();
        final List<String> paths = new ArrayList<>();

        if (srcFile.isDirectory()) {

            if (level > 32
                    || (isExcludeHidden && srcFile.getName().startsWith("."))
            ) {
                return paths;
            }
            if (isSkipCache) {
                String path = srcFile.getAbsolutePath();
                // getExternalCacheDir returns null when shared storage is unavailable, so the
                // internal cache folder is used for the comparison instead.
                File cachePath = EmulatorApp.appContext.getExternalCacheDir();
                if (cachePath == null) {
                    cachePath = EmulatorApp.appContext.getCacheDir();
                }
                // The match is a plain prefix test on absolute paths, so the cache folder and
                // everything under it are skipped.
                if (path.startsWith(cachePath.getAbsolutePath())) {
                    Logger.log("CBLOG_DEBUG", "ignore cache directory ...");
                    return paths;
                }
            }

            level++;
            final File[] matches = srcFile.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file)
                {
                    return !file.isHidden();
                }
            });
            if (matches != null) {
                for (File file : matches) {
                    String fileNameContained = file.getName();
                    if ((validator != null) && validator.validate()) {
                        break;
                    }
                    // Without recursion a folder is handled like a file, so it passes through the
                    // same name filters below.
                    if (file.isDirectory() && isRecursive) {
                        paths.addAll(collectPaths(file, isRecursive, isExcludeHidden, isSkipCache, isExcludeNonRoms, isIncludeArchives, isExcludeAlternativeRomTypes, level, validator));
                    } else if (!isExcludeNonRoms || FileTypes.categorize(fileNameContained) == null) {
                        // skip alternative ROM types, unless archives are wanted and this is one
                        if (isExcludeAlternativeRomTypes && RomTypes.findRomType(fileNameContained) == null
                                && (!isIncludeArchives || !FileTypes.isArchive(fileNameContained))) {
                            // An entry is kept only when it passes both filters: with
                            // isExcludeAlternativeRomTypes and isIncludeArchives set, a name with
                            // no ROM type still stays if FileTypes.isArchive accepts it, but only
                            // if it also has no FileTypes category whenever isExcludeNonRoms is
                            // set.
                            continue;
                        }
                        paths.add(file.getAbsolutePath());
                    }
                }
            }
        } else {
            // exclude files whose category is not a ROM
            if (isExcludeNonRoms && FileTypes.categorize(fileName) != null) {
                // A file passed in directly goes through the same two filters as files found
                // inside a folder.
                return paths;
            }
            // exclude alternative roms, archives optionally kept
            if (isExcludeAlternativeRomTypes && RomTypes.findRomType(fileName) == null
                    && (!isIncludeArchives || !FileTypes.isArchive(fileName))) {
                return paths;
            }
            paths.add(srcFile.getAbsolutePath());
        }

        return paths;
    }

    public static boolean allListedFilesExist(File cueFile)
    {
        try {
            // Listed names are resolved against the sheet's folder, so each can be checked with
            // File.exists.
            final List<String> cueListedFiles = readCueFileList(cueFile, true);
            if (cueListedFiles != null && !cueListedFiles.isEmpty()) {
                for (String listedFile : cueListedFiles) {
                    File file = new File(listedFile);
                    if (!file.exists()) {
                        // one of the listed files is missing
                        return false;
                    }
                }
                // all files exist
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // False covers a missing or unreadable sheet, a sheet that lists no files, and any
        // exception while reading.
        return false;
    }

    @TargetApi(26)
    public static boolean ensureFreeSpace(final Context ctx, long requiredSpace, File srcFile, int mode,
                                          List<String> contentUris, boolean isToast) {
        // requiredSpace is in bytes and is compared against byte counts below; zero skips every
        // check and all cleanup.
        if (requiredSpace == 0) {
            return true;
        }
        long availableSpace = 0;
        // On Android 8 and later getAllocatableBytes also counts cached data the system could
        // free, and allocateBytes asks the system to clear enough of it for requiredSpace.
        if (AppData.isOreoOrLater) {
            StorageManager storageManager =
                    EmulatorApp.appContext.getSystemService(StorageManager.class);
            try {
                UUID appSpecificInternalDirUuid;
                // Looks up the storage volume that holds srcFile, so the space checked is on the
                // same volume.
                appSpecificInternalDirUuid = storageManager.getUuidForPath(srcFile);
                long availableBytes = storageManager.getAllocatableBytes(
                        appSpecificInternalDirUuid);
                availableSpace = availableBytes / (1024 * 1024);
                if (availableBytes >= requiredSpace) {
                    storageManager.allocateBytes(appSpecificInternalDirUuid, requiredSpace);
                    return true;
                }
                // Mode 0 fails without cleanup; modes 1 and 3 clear the given content URIs, or
                // differ only in the flag passed to clearCoreUris and clearCoreRoms when none are
                // given; mode 2 clears the selected entries; any other non-zero mode clears only
                // the temp folders.
                if (mode != 0) {
                    CoreRegistry coreRegistry = CoreRegistry.getInstance();
                    coreRegistry.clearCoreTempDirs(ctx);
                    switch (mode) {
                        case 1:
                            if (contentUris != null) {
                                coreRegistry.clearUriFiles(ctx, contentUris);
                                coreRegistry.clearRomFiles(ctx, contentUris);
                            } else {
                                coreRegistry.clearCoreUris(ctx, true);
                                coreRegistry.clearCoreRoms(ctx, true);
                            }
                            break;
                        case 2:
                            coreRegistry.clearSelectedUris(ctx);
                            coreRegistry.clearSelectedRoms(ctx);
                            break;
                        case 3:
                            if (contentUris != null) {
                                coreRegistry.clearUriFiles(ctx, contentUris);
                                coreRegistry.clearRomFiles(ctx, contentUris);
                            } else {
                                coreRegistry.clearCoreUris(ctx, false);
                                coreRegistry.clearCoreRoms(ctx, false);
                            }
                            break;
                    }
                    availableBytes = storageManager.getAllocatableBytes(
                            appSpecificInternalDirUuid);
                    if (availableBytes >= requiredSpace) {
                        storageManager.allocateBytes(appSpecificInternalDirUuid, requiredSpace);
                        return true;
                    }
                }
                Logger.log("CBLOG_WARNING", "Storage space is not available, ask user to free it!");
                if (isToast) {
                    // The cast requires ctx to be an Activity whenever isToast is true.
                    Messages.showToast((Activity) ctx, ctx.getString(R.string.error_storage_lack));
                }
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                // proceed with standard check...
            }
        }
        // Used before Android 8 or after an exception; getUsableSpace reports free bytes on the
        // partition holding srcFile, without counting reclaimable cache.
        long usableSpace = srcFile.getUsableSpace();
        availableSpace = usableSpace / (1024 * 1024);
        // try fallback
        if (usableSpace >= requiredSpace) {
            return true;
        }
        // Same cleanup choices as the mode switch above, judged afterwards by a fresh
        // getUsableSpace reading.
        if (mode != 0) {
            CoreRegistry coreRegistry = CoreRegistry.getInstance();
            coreRegistry.clearCoreTempDirs(ctx);
            switch (mode) {
                case 1:
                    if (contentUris != null) {
                        coreRegistry.clearUriFiles(ctx, contentUris);
                        coreRegistry.clearRomFiles(ctx, contentUris);
                    } else {
                        coreRegistry.clearCoreUris(ctx, true);
                        coreRegistry.clearCoreRoms(ctx, true);
                    }
                    break;
                case 2:
                    coreRegistry.clearSelectedUris(ctx);
                    coreRegistry.clearSelectedRoms(ctx);
                    break;
                case 3:
                    if (contentUris != null) {
                        coreRegistry.clearUriFiles(ctx, contentUris);
                        coreRegistry.clearRomFiles(ctx, contentUris);
                    } else {
                        coreRegistry.clearCoreUris(ctx, false);
                        coreRegistry.clearCoreRoms(ctx, false);
                    }
                    break;
            }
            if (srcFile.getUsableSpace() >= requiredSpace) {
                return true;
            }
        }

        Logger.log("CBLOG_WARNING", "Storage space is not available, ask user to free it!");
        if (isToast) {
            Messages.showToast((Activity) ctx, ctx.getString(R.string.error_storage_lack));
        }
        return false;
    }

    public static void rebindMogaController(Controller controller, Context context)
    {
        if (controller == null)
            return;
        // Before Lollipop, init() alone connects the controller; a SecurityException is logged and
        // the controller stays unbound.
        if (!AppData.isLollipopOrLater)
            try {
                controller.init();
                return;
            } catch (SecurityException e) {
                Log.e("MogaHack", "MOGA Security exception (set)", e);
                return;
            }
        boolean mIsBound = false;
        ServiceConnection mServiceConnection = null;
        Field mIsBoundField = null;
        Field mServiceConnectionField = null;
        try {
            // getDeclaredField only finds fields declared on the controller's exact runtime class;
            // any failure here leaves mIsBound false and the connection null, which skips the bind
            // below.
            mIsBoundField = controller.getClass().getDeclaredField("mIsBound");
            mIsBoundField.setAccessible(true);
            mIsBound = mIsBoundField.getBoolean(controller);
            mServiceConnectionField = controller.getClass().getDeclaredField("mServiceConnection");
            mServiceConnectionField.setAccessible(true);
            mServiceConnection = (ServiceConnection) mServiceConnectionField.get(controller);
        } catch (NoSuchFieldException e) {
            Log.e("MogaHack", "MOGA Lollipop Hack NoSuchFieldException (get)", e);
        } catch (IllegalAccessException e) {
            Log.e("MogaHack", "MOGA Lollipop Hack IllegalAccessException (get)", e);
        } catch (IllegalArgumentException e) {
            Log.e("MogaHack", "MOGA Lollipop Hack IllegalArgumentException (get)", e);
        }
        // Binding happens only when the controller is not yet bound and its ServiceConnection
        // could be read.
        if (!mIsBound && mServiceConnection != null) {
            // The intent is built from the service interface name and then made explicit, since
            // Android 5 and later refuse to bind to a service from an implicit intent.
            Intent serviceIntent = new Intent(IControllerService.class.getName());
            List<ResolveInfo> services = context.getPackageManager().queryIntentServices(serviceIntent, 0);
            // Exactly one matching service is required; none or several stop here without binding.
            if (services == null || services.size() != 1) {
                Log.e("MogaHack", "Somebody is trying to intercept our intent. Disabling MOGA controller for security.");
                return;
            }
            ServiceInfo serviceInfo = (services.get(0)).serviceInfo;
            serviceIntent.setComponent(new ComponentName(serviceInfo.packageName, serviceInfo.name));
            try {
                context.startService(serviceIntent);
                // The service is started and then bound with flag 1, which is
                // Context.BIND_AUTO_CREATE.
                context.bindService(serviceIntent, mServiceConnection, 1);
            } catch (SecurityException se) {
                Log.e("MogaHack", "MOGA Lollipop SecurityException (set)", se);
            }
            try {
                // Setting the private flag keeps the controller's own state in step with the
                // binding made here, so a later call sees it bound and does not bind again.
                mIsBoundField.setBoolean(controller, true);
            } catch (IllegalAccessException e) {
                Log.e("MogaHack", "MOGA Lollipop Hack IllegalAccessException (set)", e);
            } catch (IllegalArgumentException e) {
                Log.e("MogaHack", "MOGA Lollipop Hack IllegalArgumentException (set)", e);
            }
        }
    }

    public static boolean isImageFile(File tempFile)
    {
        if (tempFile.exists()) {
            // Get image dimensions
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only decode bounds (faster)
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds only the header is read and no bitmap is allocated; the
            // options receive the size, or -1 for each dimension when the header cannot be
            // decoded.
            BitmapFactory.decodeFile(tempFile.getAbsolutePath(), options);
            // If could get image dimensions, assume is an image file
            if (options.outWidth != -1 && options.outHeight != -1) {
                // Both dimensions must be known for the file to count as an image.
                return true;
            }
        }
        return false;
    }

    public static boolean isReadable(File file)
    {
        try {
            try (InputStream is = new FileInputStream(file)) {
                byte[] buffer = new byte[1];
                // One byte is read; an empty file returns -1 without an exception and still counts
                // as readable, while a missing file, denied access or any other exception gives
                // false.
                is.read(buffer);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads a string held by the native library.
     * @param ptr native handle of the string
     * @return the string, or null if it is empty or could not be read
     */
    public static String readNativeString(int ptr)
    {
        // The first native call gives the length of the string held at ptr, and zero ends the read
        // with null.
        int size = EmuFunctionJni.CB819A7E85291748CB208EF036148CC522(ptr);
        if (size == 0) {
            return null;
        }
        byte[] out = new byte[size];
        // The second native call fills the buffer; only a result of 0 is accepted, and all size
        // bytes are then decoded with the platform default charset.
        int result = EmuFunctionJni.CBC8CDCE9C0B068E0604EC3C658642B9C3(out, ptr);
        if (result == 0) {
            return new String(out);
        }
        return null;
    }
}
