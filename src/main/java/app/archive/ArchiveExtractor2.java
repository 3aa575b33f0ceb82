/*
 * Wraps a native 7-Zip-style command runner to list, extract, compress and verify archive
 * contents, and drives an extraction with a progress dialog. Each static helper builds an argument
 * array whose first element is "<temp dir>/7z", passes it to the native function, and returns the
 * result code carried by the returned ArchiveInfo. The constructor lists the archive at once and
 * fills the size, count and validity fields. extractWithProgress then uses those fields to pick an
 * output folder, shows the dialog, and runs extraction on a worker thread. UI updates, save-state
 * copying and the listener callback are posted back to the activity.
 */
package app.archive;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.util.StringUtils;
import app.ui.Extractor;
import app.ui.FileUtil;
import app.dialog2.ClearDialogDismissListener;
import app.dialog2.DialogUtils;
import app.dialog2.ExtractCancelListener;
import app.dialog2.ExtractorProgressCallback;
import app.files.FileTypes;
import app.settings.AppData;
import app.settings.AppSettings;
import app.util.Logger;
import app.util.StringUtil;
import app.util.Utility;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.EmuFunctionJni;
import com.syrolix.lib_classicboy.file.archive.ArchiveInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * 文件解压器
 */
public class ArchiveExtractor2
{
    /**
     * Called on the UI thread after a successful extraction, with either the chosen single file or
     * the output folder.
     */
    public interface ExtractListener
    {
        void onExtracted(String extractedPath, boolean isDir);
    }

    public interface PathResolver
    {
        String resolve(String path);
    }

    public Context context;               //上下文
    public AppSettings settings;          //全局设置
    public File archiveFile;              //压缩包文件
    /**
     * Set only when the first target's name has a dot after its first character, lower-cased with
     * Locale.US; e.g. "Game.GBA" gives ".gba". It stays null for "readme" or ".gba".
     */
    public String extension;              //首个目标文件的扩展名（包含点）
    public long archiveSize;              //压缩包文件大小
    public long totalSize;                //解压缩后的总大小
    public int fileCount;                 //压缩包含的文件数量
    public int targetCount;               //压缩包包含的目标文件数量
    /**
     * Copied from totalSize in the constructor and passed as the required byte count to both
     * ensureSpace methods.
     */
    public long expectedSize;             //预期空间大小
    /**
     * -1 means not yet measured; getFreeSpaceText fills it on first use and reuses any positive
     * value afterwards.
     */
    public long freeSpace;                //存储空间剩余大小

    /**
     * 0 means success and 65536 means success with a warning. extractWithProgress sets 2 for an
     * invalid archive, and the constructor stores any non-zero listing result here, with -2 when
     * no listing was produced.
     */
    public int resultCode;                //操作结果代码
    public boolean isZip;                 //是否为ZIP压缩包
    public boolean keepName;
    /**
     * Only the constructor's successful listing branch sets this, so a file that FileTypes does
     * not treat as an archive stays invalid.
     */
    public boolean valid;                 //是否有效（合法）
    public String outputDir;              //解压后的文件所在路径
    public String extractedPath;          //解压后的文件路径
    /**
     * Assigned by extractWithProgress and read later from the UI-thread runnables after the worker
     * finishes.
     */
    public ExtractListener listener;      //解压完成后的回调对象

    /**
     * Null when the file is not an archive type or the temp directory is unavailable;
     * extractWithProgress reads it without a null check, so it relies on valid being true.
     */
    public ArchiveInfo archiveInfo;       //压缩包内容

    /**
     * Static, so it is shared by every instance: each constructor resets it to false and cancel()
     * sets it to true.
     */
    public static boolean cancelled;      //是否已取消
    /**
     * Kept so the worker's UI runnables can change the message and dismiss the same dialog that
     * extractWithProgress showed.
     */
    public AlertDialog progressDialog;              //进度提示框

    public ArchiveExtractor2(Context context, AppSettings settings, File archiveFile)
    {
        // The shared cancel flag is cleared first so that a cancel from an earlier extraction does
        // not carry over to this object.
        cancelled = false;
        this.context = context;
        this.settings = settings;
        this.archiveFile = archiveFile;
        totalSize = 0;
        // Starts at -1 so that getFreeSpaceText queries the file system on first call.
        freeSpace = -1;
        archiveSize = archiveFile.length();
        fileCount = 0;
        targetCount = 0;
        resultCode = 0;
        isZip = false;
        keepName = true;
        outputDir = null;

        String fileName = archiveFile.getName();
        // The ".zip" check uses Locale.US, so "GAME.ZIP" also matches, sets isZip and clears
        // keepName. A ".rar" name clears keepName only.
        if (fileName.toLowerCase(Locale.US).endsWith(".zip"))
        {
            isZip = true;
            keepName = false;
        }
        else if (fileName.toLowerCase().endsWith(".rar"))
        {
            keepName = false;
        }

        if (FileTypes.isArchive(fileName))
        {
            // Runs the listing synchronously, so constructing this object blocks the calling
            // thread until the native command returns.
            archiveInfo = listArchive(context, this.archiveFile.getAbsolutePath());
            // A null listing, which listArchive returns when there is no temp directory, is mapped
            // to -2 so it goes through the same error branch as a failed command.
            int result = archiveInfo != null ? archiveInfo.getResult() : -2;
            if (result == 0)
            {
                String firstTarget = archiveInfo.getFirstTarget();
                if (!TextUtils.isEmpty(firstTarget))
                {
                    int lastDot = firstTarget.lastIndexOf(".");
                    // lastDot > 0 rather than >= 0 keeps a name that begins with its only dot,
                    // such as ".sav", from being treated as an extension.
                    if (lastDot > 0)
                        extension = firstTarget.substring(lastDot).toLowerCase(Locale.US);
                }
                // These counts drive later choices: fileCount == 1 selects the single-file output
                // path, and totalSize becomes expectedSize for the space checks.
                fileCount = archiveInfo.getFileNumber();
                totalSize = archiveInfo.getTotalSize();
                targetCount = archiveInfo.getTargetNumber();
                expectedSize = totalSize;
                valid = true;
            }
            else
            {
                // The failing listing code is kept in resultCode and the archive is marked
                // invalid, so extractWithProgress returns 2 without extracting.
                resultCode = result;
                Logger.error("CBLOG_ERROR", "p7z command error! ret = " + result);
                if (archiveInfo != null)
                    Logger.error("CBLOG_ERROR", "Error message: " + archiveInfo.getResultMessage());
                valid = false;
            }
        }
    }

    //取消该命令
    public static int cancel()
    {
        // The static flag is set before the native call, so it reads true even if that call fails;
        // the native call's return value is passed through unchanged.
        cancelled = true;
        return EmuFunctionJni.CBBC3B02F2FC402ACD32C85CE3F0A9F9D6(2);
    }

    //压缩文件（dirPath:需要压缩的文件夹，archiveFilePath：生成的压缩包文件路径）
    public static int compress(Context context, String dirPath, String archiveFilePath)
    {
        // A missing temp directory returns -2 without running anything, which matches the code the
        // constructor uses for a missing listing.
        String tempPath = AppData.getTempDir(context);
        if (tempPath == null) return -2;

        // Every helper names the executable as "7z" inside the app temp directory and calls
        // FileUtil.ensureDirectory with that full path before running.
        String exeFileName = tempPath + "/7z";
        FileUtil.ensureDirectory(exeFileName);

        ArrayList<String> argList = new ArrayList<String>();
        argList.add(exeFileName);                  //（执行命令）
        argList.add("a");                          //（添加到压缩包）
        // "a" with "-tzip" adds files to a ZIP archive; the -b switches silence 7-Zip's header,
        // standard output, error and progress streams.
        argList.add("-tzip");                      //（ZIP格式）
        argList.add("-ba");                        //（命令参数）
        argList.add("-bso0");                      //（命令参数）
        argList.add("-bse0");                      //（命令参数）
        argList.add("-bsp0");                      //（命令参数）
        argList.add(archiveFilePath);                  //（输出的压缩包路径）
        // The trailing slash is appended to the folder path, e.g. "/data/saves" becomes
        // "/data/saves/".
        argList.add(dirPath + "/");                  //（要压缩的文件夹）

        String cmdStr = TextUtils.join(" ", argList.toArray());

        // The whole list, executable path first, goes to the native runner as an Object array, and
        // only the result code of the returned ArchiveInfo is used.
        ArchiveInfo archiveInfo = EmuFunctionJni.CBDF4D2E4D3353F4C59B158F74255EBAA8(argList.toArray());
        return archiveInfo.getResult();
    }

    //解压文件
    public static int extract(Context context, String archiveFilePath,
                              String targetPath, ArchiveInfo archiveInfo,
                              boolean withPaths, int processCount)
    {
        // Returns -2 before building the command when there is no temp directory.
        String tempPath = AppData.getTempDir(context);
        if (tempPath == null) return -2;

        String exeFileName = tempPath + "/7z";
        FileUtil.ensureDirectory(exeFileName);

        ArrayList<String> argList = new ArrayList<String>();
        argList.add(exeFileName);                  //（执行命令）
        // Under 7-Zip's rules, "x" recreates the archive's folder structure under the target,
        // while "e" writes every entry directly into the target folder.
        if (withPaths) argList.add("x");           //（含目录解压）
        else argList.add("e");                     //（不含目录解压）
        argList.add("-ba");                        //（命令参数）
        argList.add("-bso0");                      //（命令参数）
        argList.add("-bse0");                      //（命令参数）
        argList.add("-bsp0");                      //（命令参数）
        // A processCount of 0 leaves the -bks switch out entirely; any other value is appended
        // directly, e.g. 4 gives "-bks4".
        if (processCount != 0)
            argList.add("-bks" + processCount);
        argList.add(archiveFilePath);                  //（输入的压缩包路径）
        // 7-Zip takes the output folder with no space after -o, e.g. "-o/sdcard/roms/pack".
        argList.add("-o" + targetPath);                //（解压缩后的输出路径）
        // With a null archiveInfo no names are added after the output switch, so the command names
        // no entries; otherwise only items whose selected flag is set are passed as entry names.
        if (archiveInfo != null)
        {
            List<ArchiveInfo.ArchiveItem> infoList = archiveInfo.itemList;
            Iterator<ArchiveInfo.ArchiveItem> iterator = infoList.iterator();
            while (iterator.hasNext())
            {
                ArchiveInfo.ArchiveItem item = iterator.next();
                if (item.selected) argList.add(item.name);
            }

            String cmdStr = TextUtils.join(" ", argList.toArray());
        }

        ArchiveInfo resultInfo = EmuFunctionJni.CBDF4D2E4D3353F4C59B158F74255EBAA8(argList.toArray());
        return resultInfo.getResult();
    }

    //解压文件列表（entryList：待解压的条目列表；targetPath：输出的目录）
    public static int extractList(Context context, String archiveFilePath,
                                  String targetPath,
                                  List<String> entryList, boolean withPaths,
                                  int processCount)
    {
        // An empty list returns 0 without running any command, while a null list runs with no
        // entry names; the two cases are handled differently.
        if (entryList != null && entryList.isEmpty()) return 0; //无目标文件列表

        // Unlike extract, a null temp directory is not checked here, so the executable path is
        // built from whatever getTempDir returned.
        String tempPath = AppData.getTempDir(context);
        String exeFileName = tempPath + "/7z";
        FileUtil.ensureDirectory(exeFileName);

        ArrayList<String> argList = new ArrayList<String>();
        argList.add(exeFileName);                  //（执行命令）
        if (withPaths) argList.add("x");           //（含目录解压）
        else argList.add("e");                     //（不含目录解压）
        argList.add("-ba");                        //（命令参数）
        argList.add("-bso0");                      //（命令参数）
        argList.add("-bse0");                      //（命令参数）
        argList.add("-bsp0");                      //（命令参数）
        if (processCount != 0)
            argList.add("-bks" + processCount);
        argList.add(archiveFilePath);               //（输入的压缩包路径）
        argList.add("-o" + targetPath);            //（解压缩后的输出路径）
        // Each string in the list is passed unchanged as one entry argument in list order, so
        // names must match the paths stored in the archive.
        if (entryList != null)
        {
            Iterator<String> iterator = entryList.iterator();
            while (iterator.hasNext())
            {
                String fileName = iterator.next();
                argList.add(fileName);             //（待解压的条目名）
            }

            String cmdStr = TextUtils.join(" ", argList.toArray(new String[]{}));
        }

        ArchiveInfo resultInfo = EmuFunctionJni.CBDF4D2E4D3353F4C59B158F74255EBAA8(argList.toArray());
        return resultInfo.getResult();
    }

    //检查已解压文件的完整性
    public static boolean verifyFiles(ArchiveInfo archiveInfo,
                                      List<String> entryList,
                                      String targetPath, boolean hasPaths)
    {
        // A null listing gives false, so a verification can never pass without item sizes to
        // compare against.
        if (archiveInfo == null) return false;

        List<ArchiveInfo.ArchiveItem> infoList = archiveInfo.getItemList();
        // A null entryList means all items whose flags equal 1; an empty list that the caller
        // passes is kept as is and verifies as true.
        if (entryList == null) //比较全部文件
        {
            entryList = new ArrayList<String>();
            Iterator<ArchiveInfo.ArchiveItem> iterator = infoList.iterator();
            while (iterator.hasNext())
            {
                ArchiveInfo.ArchiveItem item = iterator.next();
                if (item.flags == 1) entryList.add(item.name);
            }
        }

        boolean forResult = true;
        if (!entryList.isEmpty()) //解压了文件才需要比较
        {
            Iterator<String> iterator = entryList.iterator();
            while (iterator.hasNext())
            {
                String entryName = iterator.next();
                String fileName = entryName;
                // Without paths the file is looked up by base name alone, matching the flat layout
                // of an "e" extraction; e.g. entry "roms/a.gba" is checked as targetPath/a.gba.
                if (!hasPaths) fileName = new File(entryName).getName();

                File extractedFile = new File(targetPath, fileName);
                // The size check is exact: if the archive lists 1024 bytes and the file on disk
                // has 1000, or the file is missing, the file is deleted and the result becomes
                // false.
                long entrySize = archiveInfo.getItemSize(entryName);

                if (extractedFile.exists() && extractedFile.length() == entrySize)
                {
                    //文件解压成功
                }
                else //文件解压出错
                {
                    extractedFile.delete();
                    // The loop does not stop at the first failure, so every missing or wrong-sized
                    // file in the list is deleted in one pass.
                    forResult = false;
                }
            }
        }

        return forResult;
    }

    //列出压缩包包含的文件（或目录）
    public static ArchiveInfo listArchive(Context context, String archiveFilePath)
    {
        // Returns null instead of an error code when there is no temp directory; the constructor
        // maps that null to -2.
        String tempPath = AppData.getTempDir(context);
        if (tempPath == null) return null;

        String exeFileName = tempPath + "/7z";
        FileUtil.ensureDirectory(exeFileName);

        ArrayList<String> argList = new ArrayList<String>();
        argList.add(exeFileName);                  //（执行命令）
        // "l" lists the archive contents, and the returned ArchiveInfo holds both the result code
        // and the parsed item list, counts and sizes.
        argList.add("l");                          //（解析压缩包目录）
        argList.add("-ba");                        //（命令参数）
        argList.add("-bso0");                      //（命令参数）
        argList.add("-bse0");                      //（命令参数）
        argList.add("-bsp0");                      //（命令参数）
        argList.add(archiveFilePath);                  //（输入的压缩包路径）

        return EmuFunctionJni.CBDF4D2E4D3353F4C59B158F74255EBAA8(argList.toArray());
    }

    //返回剩余空间大小
    public String getFreeSpaceText()
    {
        // A value of 0 is treated as not yet measured as well, so a full volume is queried again
        // on each call; getUsableSpace measures the partition that holds the archive file.
        if (freeSpace <= 0) freeSpace = archiveFile.getUsableSpace();
        return StringUtil.formatSize(freeSpace);
    }

    //返回解压后的总大小
    public String getSizeText()
    {
        // Reports the uncompressed size from the listing, which stays 0 when the listing failed.
        return StringUtil.formatSize(totalSize);
    }

    //保证剩余空间
    public boolean ensureSpace(int progress, String toastMsg)
    {
        // Only the archive's own folder is passed as a path to check, and the final false is
        // passed for the last argument; toastMsg is not forwarded.
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(archiveFile.getParent());
        return FileUtil.ensureFreeSpace(context, expectedSize, archiveFile, progress, paths, false);
    }

    //保证剩余空间（含目标路径所在目录）
    public boolean ensureSpaceForPaths(int progress, String destPath, boolean resultToast)
    {
        ArrayList<String> paths = new ArrayList<String>();
        paths.add(archiveFile.getParent());
        // The parent of destPath is added as a second path, so a destination on another volume is
        // also passed to FileUtil.ensureFreeSpace; a null destPath leaves only the archive's
        // folder.
        if (destPath != null) paths.add(new File(destPath).getParent());
        return FileUtil.ensureFreeSpace(context, expectedSize, archiveFile, progress, paths, resultToast);
    }

    //压缩包文件对象是否有效
    public boolean isValid() { return valid; }

    //解压缩文件，显示对话框，分别执行界面、正文两个线程
    public int extractWithProgress(ExtractListener extractListener)
    {
        // An invalid archive returns 2 at once, sets resultCode to match, and shows no dialog.
        if (!valid) //压缩包无效
        {
            resultCode = 2;
            return 2;
        }

        // context must be an Activity, because it is cast here and again inside every worker and
        // UI runnable below.
        Activity theActivity = (Activity)context;
        // Orientation is fixed for the duration of the extraction and unlocked only after the
        // native extract returns.
        Utility.setOrientationFromRotation(theActivity);
        listener = extractListener;

        final String targetDir;
        // With one file, output goes next to the archive. With several files and no top directory,
        // a folder named after the archive is used, e.g. "/sdcard/roms/pack.7z" gives
        // "/sdcard/roms/pack". With a top directory, the archive's own folder holds everything.
        if (fileCount == 1) //只有一个文件
        {
            targetDir = archiveFile.getParent();
        }
        else
        {
            if (!archiveInfo.ifHasTopDir())
            {
                String baseName = archiveFile.getName();
                int lastDot = baseName.lastIndexOf(".");
                // Both branches build the same path pattern; an extension is removed first, while
                // a name without a dot is used whole.
                if (lastDot > 0) //有扩展名
                {
                    baseName = baseName.substring(0, lastDot);
                    targetDir = archiveFile.getParent() + "/" + baseName;
                    File subDst = new File(targetDir);
                    if (!subDst.exists() || !subDst.isDirectory())
                    {
                        subDst.mkdirs();
                    }
                }
                else //无扩展名
                {
                    targetDir = archiveFile.getParent() + "/" + baseName;
                    File subDst = new File(targetDir);
                    if (!subDst.exists() || !subDst.isDirectory())
                    {
                        subDst.mkdirs();
                    }
                }
            }
            else
            {
                targetDir = archiveFile.getParent();
            }
        }

        //显示进度条对话框
        if (context != null)
        {
            // The dialog and progress callback are set up only when context is non-null; the
            // worker's UI runnables then use progressDialog and the casts above.
            String title = context.getString(R.string.fileExtractor_title);
            String message = context.getString(R.string.fileExtractor_message);
            // Final copies let the anonymous callbacks below capture the file count and output
            // folder as they were when extraction began.
            final int fileCount = this.fileCount;
            final String dirPath = targetDir;
            DialogUtils.FileNameCallback fileListener = new DialogUtils.FileNameCallback()
            {
                @Override
                public void onFinished(String fileName, int which)
                {
                    // Only the positive button records a file. extractedPath then becomes "<output
                    // folder>/<name>", e.g. "/sdcard/roms" and "a.gba" give "/sdcard/roms/a.gba",
                    // and the save-state copying and single-file callback depend on it.
                    if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                        extractedPath = StringUtils.appendAndBuild(new StringBuilder(), dirPath, "/", fileName);
                    }
                }
            };
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
            View rootView = inflater.inflate(R.layout.extractor_progress, (ViewGroup)null);
            final TextView textFileName = (TextView)rootView.findViewById(R.id.textFileName);
            final ProgressBar progressFile = (ProgressBar)rootView.findViewById(R.id.progressFile);
            final ProgressBar progressTotal = (ProgressBar)rootView.findViewById(R.id.progressTotal);
            DialogUtils.PromptState progressState =
                new DialogUtils.PromptState(5, null);

            // The per-file bar is hidden and the total bar counts 0 to 100.
            progressFile.setVisibility(View.GONE);
            progressTotal.setMax(100);

            // DialogUtils.extractTitle and DialogUtils.dialog are static, so starting a new
            // extraction replaces whatever an earlier one left there.
            DialogUtils.extractTitle = null;
            DialogInterface.OnClickListener listener = new ExtractCancelListener(fileListener, context);
            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(context);
            dlgBuilder.setTitle(title);
            dlgBuilder.setMessage(message);
            // The dialog ignores back and outside touches; the Cancel button, wired to
            // ExtractCancelListener, is the only way for the user to close it.
            dlgBuilder.setCancelable(false);
            dlgBuilder.setNegativeButton(context.getString(android.R.string.cancel), listener); //取消按钮
            dlgBuilder.setView(rootView);
            DialogUtils.dialog = dlgBuilder.create();
            DialogUtils.dialog.setCanceledOnTouchOutside(false);
            // The progress callback is registered globally on Extractor and is cleared to null
            // only on the success paths below, right after the dialog is dismissed.
            Extractor.setOnExtractorCallbackListener(new ExtractorProgressCallback(context,
                textFileName, progressFile, fileCount, progressTotal, fileListener, progressState));
            DialogUtils.dialog.setOnDismissListener(new ClearDialogDismissListener());
            DialogUtils.dialog.show();
            // The shared dialog is also kept in the instance field because later runnables call
            // progressDialog, not DialogUtils.dialog.
            progressDialog = DialogUtils.dialog;
        }

        //开启解压缩的后台线程
        Handler handler = new Handler();
        // This runnable runs on the worker thread; window flags and dialog changes inside it are
        // posted to the UI thread with runOnUiThread.
        final Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                ((Activity)context).runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ((Activity)context).getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  //保持屏幕常亮
                    }
                });
                long startTime = System.currentTimeMillis();
                // The whole archive is extracted (null info, so no entry names) with folder
                // structure kept and no -bks switch, and the native code is stored in resultCode.
                resultCode = extract(context, archiveFile.getAbsolutePath(),
                    targetDir, null, true, 0);
                long elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000;

                // outputDir is assigned only for a result of exactly 0, by appending the archive's
                // top directory when it has one, e.g. "/sdcard/roms" and "Game" give
                // "/sdcard/roms/Game".
                if (resultCode == 0)
                {
                    if (!TextUtils.isEmpty(archiveInfo.getTopDir()))
                        outputDir = targetDir + "/" + archiveInfo.getTopDir();
                    else outputDir = targetDir;
                }

                ((Activity)context).runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ((Activity)context).getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  //允许息屏
                    }
                });
                Utility.unlockOrientation((Activity)context);

                // 65536 also counts as success, but a warning dialog must be confirmed before the
                // dialog closes and the listener is called. Any other result is a failure, shown in
                // the dialog until its Cancel button closes it.
                if (resultCode == 0 ||
                    resultCode == 65536) //解压文件操作成功
                {
                    //抛到界面线程执行
                    ((Activity)context).runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            // Save states are copied only when a file was picked through the
                            // dialog and settings exist. The copies are renamed from the archive's
                            // name to the picked file's name, so states made under the archive
                            // name also match the extracted file.
                            if (extractedPath != null && settings != null) //为解压后的文件关联即时存档
                            {
                                String msg = context.getString(R.string.fileExtractor_associate);
                                progressDialog.setMessage(msg);
                                String baseName = archiveFile.getName();
                                File sf = new File(extractedPath);
                                String newBaseName = sf.getName();
                                // Auto-save slot 0 has no numeric suffix, so for archive
                                // "pack.zip", core "gb" and file "a.gba" the names
                                // "pack.zip.gb.sta", ".sta1" and ".sta2" are copied to
                                // "a.gba.gb.sta", ".sta1" and ".sta2".
                                int index = 0, oldCount = 3;
                                while (index < oldCount) //e.g. ~0, ~1, ~2
                                {
                                    String numExt = "";
                                    if (index != 0) numExt = StringUtils.concat("", index);
                                    StringBuilder oldSB = new StringBuilder();
                                    StringUtils.appendAndBuild(oldSB, settings.autoSaveDir,
                                        "/", baseName, ".");
                                    String oldSaveName = StringUtils.appendAndBuild(oldSB,
                                        settings.coreId, ".sta", numExt);
                                    File oldSaveFile = new File(oldSaveName);
                                    File oldPngFile = new File(StringUtils.concat(oldSaveName, ".png"));

                                    if (oldSaveFile.isFile() && oldSaveFile.exists())
                                    {
                                        StringBuilder newSB = new StringBuilder();
                                        StringUtils.appendAndBuild(newSB, settings.autoSaveDir,
                                            "/", newBaseName, ".");
                                        String newSaveName = StringUtils.appendAndBuild(newSB,
                                            settings.coreId, ".sta", numExt);
                                        File newSaveFile = new File(newSaveName);
                                        File newPngFile = new File(StringUtils.concat(newSaveName, ".png"));

                                        // An existing state under the new name is never
                                        // overwritten; the matching ".png" is copied together with
                                        // the state file.
                                        if (!newSaveFile.exists()) //新文件不存在，复制过去
                                        {
                                            FileUtil.copyFile(oldSaveFile, newSaveFile);
                                            FileUtil.copyFile(oldPngFile, newPngFile);
                                        }
                                    }
                                    index ++;
                                }
                                index = 0;
                                // Manual slots always carry a numeric suffix, including 0, so
                                // "pack.zip.gb.sta0" through "pack.zip.gb.sta9" in slotsDir are
                                // checked.
                                oldCount = 10;
                                String saveDir = settings.slotsDir;
                                while (index < oldCount) //e.g. ~0 ~ ~9
                                {
                                    String oldSaveName = saveDir + "/" + baseName + "." +
                                        settings.coreId + ".sta" + index;
                                    File oldSaveFile = new File(oldSaveName);
                                    File oldPngFile = new File(StringUtils.concat(oldSaveName, ".png"));

                                    if (oldSaveFile.isFile() && oldSaveFile.exists())
                                    {
                                        String newSaveName = saveDir + "/" + newBaseName + "." +
                                            settings.coreId + ".sta" + index;
                                        File newSaveFile = new File(newSaveName);
                                        File newPngFile = new File(StringUtils.concat(newSaveName, ".png"));

                                        if (!newSaveFile.exists()) //新文件不存在，复制过去
                                        {
                                            FileUtil.copyFile(oldSaveFile, newSaveFile);
                                            FileUtil.copyFile(oldPngFile, newPngFile);
                                        }
                                    }
                                    index ++;
                                }
                            }

                            // For a warning result the progress dialog stays up behind the confirm
                            // dialog; dismissal and the listener callback wait until the user
                            // confirms.
                            if (resultCode == 65536)
                            {
                                String title = context.getString(R.string.warning_title);
                                String resultMsg = context.getString(R.string.fileExtractor_warnMessage);
                                DialogUtils.ActionCallback callback = new DialogUtils.ActionCallback()
                                {
                                    @Override
                                    public void onConfirm()
                                    {
                                        // Mirrors the plain success path: the dialog is dismissed
                                        // and the progress callback cleared before the listener is
                                        // notified. A single existing picked file is reported with
                                        // its own directory flag, and otherwise outputDir is
                                        // reported as a directory.
                                        progressDialog.dismiss();
                                        Extractor.setOnExtractorCallbackListener(null);

                                        //关闭对话框并通知回调
                                        if (fileCount == 1 && extractedPath != null &&
                                            new File(extractedPath).exists())
                                        {
                                            boolean isDir = new File(extractedPath).isDirectory();
                                            if (listener != null)
                                                listener.onExtracted(extractedPath, isDir);
                                        }
                                        else
                                        {
                                            if (listener != null)
                                                listener.onExtracted(outputDir, true);
                                        }
                                    }
                                };
                                DialogUtils.showConfirmDialog(context, title, resultMsg, callback);
                            }
                            else //不需要进行警告
                            {
                                // With one file in the archive and a picked path that exists, that
                                // path is reported; in every other case outputDir is reported with
                                // isDir true.
                                progressDialog.dismiss();
                                Extractor.setOnExtractorCallbackListener(null);

                                //关闭对话框并通知回调
                                if (fileCount == 1 && extractedPath != null &&
                                    new File(extractedPath).exists())
                                {
                                    boolean isDir = new File(extractedPath).isDirectory();
                                    if (listener != null)
                                        listener.onExtracted(extractedPath, isDir);
                                }
                                else
                                {
                                    if (listener != null)
                                        listener.onExtracted(outputDir, true);
                                }
                            }
                        }
                    });
                }
                else
                {
                    ((Activity)context).runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            // On failure the dialog only shows the failure message and stays open,
                            // the listener is not called, and the progress callback stays
                            // registered.
                            progressDialog.setMessage(context.getString(R.string.fileExtractor_fail));
                        }
                    });
                }
            }
        };
        //延时启动解压缩函数
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The 500 ms delay on the calling thread's Handler lets the dialog appear before
                // the worker thread starts the native extraction.
                Thread thread = new Thread(runnable, "ExtractorThread");
                thread.start();
            }
        }, 500);

        // Returns 0 as soon as the delayed start is scheduled; the actual outcome arrives later
        // through resultCode, the dialog and the listener.
        return 0;
    }
}
