/*
 * Extracts ZIP and 7z archives into a directory, optionally into a subfolder named after the
 * archive, and limits itself to a list of entry names when one is given. Each format takes two
 * passes. The first sums the sizes of the selected file entries. The second writes those entries
 * out, reports cumulative bytes against that total through the native call, and polls
 * ArchiveExtractor2.cancelled after each chunk. resolveEntryFile checks every output path, and any
 * other extension yields false.
 */
package app.archive;

import app.ui.FileUtil;


import app.util.StringUtils;

import com.syrolix.lib_classicboy.EmuFunctionJni;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * 压缩包解压工具类
 */
public class ArchiveExtractor {
    public static ArchiveExtractor instance;

    /**
     * Resolves an entry name under outputPath and rejects any name whose canonical path leaves it.
     * For example, with outputPath /out the entry ../etc/a resolves to /etc/a, which lacks the
     * /out/ prefix, so IOException is thrown and the surrounding extraction fails.
     */
    private static File resolveEntryFile(String outputPath, String entryName) throws IOException {
        String basePath = new File(outputPath, ".").getCanonicalPath();
        // The trailing separator keeps a sibling directory such as /outside from passing the
        // prefix test for /out.
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        File target = new File(outputPath, entryName);
        if (!target.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Entry is outside of the target directory: " + entryName);
        }
        return target;
    }

    /**
     * Returns true only when every selected entry was written, and false for an unsupported
     * extension, a zero total, an I/O error or cancellation. A null extractFiles selects all file
     * entries; otherwise names must equal entry names exactly.
     */
    public boolean extractArchive(String archivePath, String outDir, List<String> extractFiles,
            boolean useSubfolder) {
        File archive = new File(archivePath);
        String fileName = archive.getName().toLowerCase(Locale.US);
        String outputPath = outDir;
        if (useSubfolder) {
            outputPath = StringUtils.newBuilder(outDir).append(File.separator)
                    .append(FileUtil.getBaseName(archive)).toString();
        }

        if (fileName.endsWith(".zip")) {
            long totalSize = 0;

            // 计算 ZIP 文件总大小
            try {
                // This first pass only sums sizes, so that progress can be expressed against a
                // fixed total.
                ZipArchiveInputStream zipInput = new ZipArchiveInputStream(new BufferedInputStream(new FileInputStream(archive)));
                while (true) {
                    try {
                        ZipArchiveEntry entry = zipInput.getNextZipEntry();
                        if (entry == null) break;
                        if (!entry.isDirectory() && (extractFiles == null
                                || extractFiles.contains(entry.getName()))) {
                            long entrySize = entry.getSize();
                            if (entrySize < 0) {
                                // Size is only known from a trailing data descriptor, so count it.
                                entrySize = IOUtils.consume(zipInput);
                            }
                            totalSize += entrySize;
                        }
                    } catch (Throwable error) {
                        // Closes the stream before rethrowing so the handle is released; an
                        // IOException then lands in the catch below, while other throwables leave
                        // the method.
                        try {
                            zipInput.close();
                        } catch (Throwable ignored) {
                        }
                        throw error;
                    }
                }
                zipInput.close();
            } catch (IOException e) {
                e.printStackTrace();
                // A failed sizing pass falls through to the zero check, so the method returns
                // false.
                totalSize = 0;
            }

            // This also covers an archive with no selected entries or with only empty files, and
            // it guarantees that the percentage step never divides by zero.
            if (totalSize == 0) return false;

            // 实际解压 ZIP
            ZipArchiveInputStream zipInputStream = null;
            FileOutputStream outputStream = null;
            File outputFile = null;
            try {
                zipInputStream = new ZipArchiveInputStream(new BufferedInputStream(new FileInputStream(archive)));
                long bytesWritten = 0;
                while (true) {
                    ZipArchiveEntry zipEntry = zipInputStream.getNextZipEntry();
                    if (zipEntry == null) break;

                    if (zipEntry.isDirectory() || extractFiles != null
                            && !extractFiles.contains(zipEntry.getName())) {
                        continue;
                    }

                    // Throws for an escaping entry name; the catch below then returns false, and
                    // entries already written stay on disk.
                    outputFile = resolveEntryFile(outputPath, zipEntry.getName());
                    outputFile.getParentFile().mkdirs();
                    outputStream = new FileOutputStream(outputFile);

                    byte[] buffer = new byte[131072];
                    // Reports the start of each entry with zero bytes written, passing the entry
                    // name and the archive-wide total.
                    EmuFunctionJni.CB1989EDF4CF803E5295C90BF3F301D6F68927(
                            zipEntry.getName(), 0, 0, 0, (int) totalSize);

                    // This resets for each entry while bytesWritten keeps accumulating across
                    // entries, so the first chunk of each entry with a nonzero percentage triggers
                    // a report.
                    long lastProgress = 0;
                    while (true) {
                        int bytesRead = zipInputStream.read(buffer);
                        if (bytesRead <= 0) break;
                        outputStream.write(buffer, 0, bytesRead);
                        bytesWritten += bytesRead;

                        // Cancellation is checked after each written chunk. Both streams are
                        // nulled before returning, so the finally block keeps the partly written
                        // file instead of deleting it.
                        if (ArchiveExtractor2.cancelled) {
                            outputStream.close();
                            outputStream = null;
                            try {
                                zipInputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            zipInputStream = null;
                            return false;
                        }

                        // This is a whole percent of the overall total. With 400000 total bytes,
                        // the first 131072-byte chunk gives 32 and the second gives 65; the native
                        // call fires only when this number changes.
                        long currentProgress = (bytesWritten * 100) / totalSize;
                        if (currentProgress != lastProgress) {
                            EmuFunctionJni.CB1989EDF4CF803E5295C90BF3F301D6F68927(
                                    zipEntry.getName(), 0, 0, (int) bytesWritten, (int) totalSize);
                            lastProgress = currentProgress;
                        }
                    }
                    outputStream.close();
                    outputStream = null;
                }
                // 全部解压完成后，关闭失败不影响结果
                try {
                    zipInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                zipInputStream = null;
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                // Closes whatever an exception or the cancel path left open. An entry an exception
                // left open is incomplete and is deleted.
                if (zipInputStream != null) {
                    try {
                        zipInputStream.close();
                    } catch (Throwable ignored) {
                    }
                }
                // A non-null outputStream means outputFile was set for that same entry, so the
                // delete targets the unfinished file.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    outputFile.delete();
                }
            }
        } else if (fileName.endsWith(".7z")) {
            // 处理 7z 格式
            long totalSize = 0;
            SevenZFile sevenZFile = null;

            // 计算 7z 文件总大小
            try {
                // Same sizing pass as for ZIP, except that each selected entry's getSize is added
                // directly.
                sevenZFile = new SevenZFile(archive);
                try {
                    while (true) {
                        SevenZArchiveEntry sevenZEntry = sevenZFile.getNextEntry();
                        if (sevenZEntry == null) break;
                        if (!sevenZEntry.isDirectory() && (extractFiles == null
                                || extractFiles.contains(sevenZEntry.getName()))) {
                            totalSize += sevenZEntry.getSize();
                        }
                    }
                } catch (Throwable error) {
                    try {
                        sevenZFile.close();
                    } catch (Throwable ignored) {
                    }
                    throw error;
                }
                sevenZFile.close();
            } catch (IOException e) {
                e.printStackTrace();
                totalSize = 0;
            }

            if (totalSize == 0) return false;

            // 实际解压 7z
            FileOutputStream outStream = null;
            File outFile = null;
            sevenZFile = null;
            try {
                sevenZFile = new SevenZFile(archive);
                long bytesWritten = 0;
                SevenZArchiveEntry entry;

                // getNextEntry positions the reader on an entry, and sevenZFile.read then returns
                // that entry's bytes until it reports no more.
                while ((entry = sevenZFile.getNextEntry()) != null) {
                    if (!entry.isDirectory() && (extractFiles == null || extractFiles.contains(entry.getName()))) {
                        outFile = resolveEntryFile(outputPath, entry.getName());
                        File dir = outFile.getParentFile();
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        outStream = new FileOutputStream(outFile);

                        byte[] buffer = new byte[131072];
                        EmuFunctionJni.CB1989EDF4CF803E5295C90BF3F301D6F68927(entry.getName(), 0, 0, 0,
                                (int) totalSize);

                        long lastProgress = 0;
                        while (true) {
                            int bytesRead = sevenZFile.read(buffer);
                            if (bytesRead <= 0) break;
                            outStream.write(buffer, 0, bytesRead);
                            bytesWritten += bytesRead;

                            // Unlike the ZIP path, the archive is left open here and closed by the
                            // finally block; the partial file is again kept.
                            if (ArchiveExtractor2.cancelled) {
                                outStream.close();
                                outStream = null;
                                return false;
                            }

                            long currentProgress = (bytesWritten * 100) / totalSize;
                            if (currentProgress != lastProgress) {
                                EmuFunctionJni.CB1989EDF4CF803E5295C90BF3F301D6F68927(
                                        entry.getName(), 0, 0, (int) bytesWritten, (int) totalSize);
                                lastProgress = currentProgress;
                            }
                        }
                        outStream.close();
                        outStream = null;
                    }
                }
                sevenZFile.close();
                sevenZFile = null;
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (sevenZFile != null) {
                    try {
                        sevenZFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // An entry an exception left open (a failed read, such as a wrong password) is deleted.
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    outFile.delete();
                }
            }
            return false;
        } else if (!fileName.endsWith(".gz") && !fileName.endsWith(".z")) {
            // GZIP 与 .tar.gz 格式暂不支持
            fileName.endsWith(".tar.gz");
        }
        return false;
    }
}
