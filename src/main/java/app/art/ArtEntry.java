/*
 * Looks up rows in the art database across system tables and fetches cover images into a local
 * thumbnail cache. queryEntries reads whichever of the name, arts, crc, serial and size columns a
 * table has, and builds one ArtEntry per matching table. downloadArt asks RomTypes for art URLs
 * built from arts, name and entry, picks one by priority, and saves it under the thumbnails
 * directory. loadBitmap decodes a cached file and never downloads. downloadArt and loadBitmap
 * build the cache path the same way: the thumbnails directory plus BitmapCache.cacheFileName of
 * the URL string.
 */
package app.art;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import app.util.StringUtils;
import app.ui.EmulatorApp;
import app.ui.Extractor;
import app.ui.FileUtil;
import app.playlist.art.GameItem;
import com.core.app.database.DatabaseTables;
import app.files.RomTypes;
import app.settings.AppData;
import app.settings.ArtConfig;
import app.util.BitmapCache;
import app.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ArtEntry {
    /**
     * These are the candidate columns. queryEntries selects only the ones a table actually has, so
     * tables with fewer of these columns can still be searched.
     */
    public static final String[] columns = new String[] {"name", "arts", "crc", "serial", "size"};
    /**
     * This is the system type of the table the entry came from, set through RomTypes.forTable.
     * downloadArt passes it to RomTypes.getArtUrls.
     */
    public RomTypes.RomType entry;
    public String name;
    public String arts;
    public String crc;
    public String serial;
    /**
     * Zero means unknown, and queryEntries treats 0 as not yet set.
     */
    public long size;
    public Set<String> aliases;
    public Set<String> tags;
    public Set<String> files;
    public boolean valid;

    public ArtEntry(RomTypes.RomType romType) {
        size = 0L;
        entry = romType;
        // The constructor starts these sets empty, so they are not null on a new entry.
        aliases = new HashSet<>();
        tags = new HashSet<>();
        files = new HashSet<>();
    }

    /**
     * Returns at most one ArtEntry per table whose filterCol equals filterValue. It returns null
     * when filterValue is null, when the table list cannot be read, or when nothing matches, so an
     * empty list is never returned. A non-null allowedTables limits which tables are searched.
     */
    public static List<ArtEntry> queryEntries(SQLiteDatabase db, String filterValue, String filterCol,
                                              List<String> allowedTables, boolean searchAllTables) {
        if (filterValue == null) {
            Logger.error("CBLOG_ERROR", "Parameters error!");
            return null;
        }
        List<String> allTables = DatabaseTables.getTableNames(db);
        if (allTables == null) {
            return null;
        }
        // retainAll keeps the database's table order and drops tables not named in allowedTables.
        // A null list leaves every table in the search.
        if (allowedTables != null) {
            allTables.retainAll(allowedTables);
        }
        ArrayList<ArtEntry> results = new ArrayList<>();
        for (String tableName : allTables) {
            List<String> tableInfo = DatabaseTables.getColumnNames(db, tableName);
            List<String> matchedCols = new ArrayList<>();
            String[] colNames = columns;
            for (int i = 0; i < colNames.length; i++) {
                if (tableInfo.contains(colNames[i])) {
                    matchedCols.add(colNames[i]);
                }
            }
            // A table is skipped unless it has both the filter column and a name column.
            if (!matchedCols.contains(filterCol) || !matchedCols.contains("name")) {
                continue;
            }
            Cursor cursor = null;
            try {
                // At most 10 rows are read. The filter value is passed as a bound argument rather
                // than joined into the SQL text.
                cursor = db.query(tableName, (String[]) matchedCols.toArray(new String[0]),
                        StringUtils.concat(filterCol, " = ?"), new String[]{filterValue},
                        null, null, null, "10");
                if (cursor.moveToFirst()) {
                    // All rows from one table fold into a single entry, and each field keeps the
                    // first non-null value seen. Example: row 1 has name set and crc null, and row
                    // 2 has a crc. The entry keeps row 1's name and takes row 2's crc.
                    ArtEntry entry = new ArtEntry(RomTypes.forTable(tableName));
                    int nameIdx = cursor.getColumnIndex("name");
                    int artsIdx = cursor.getColumnIndex("arts");
                    int crcIdx = cursor.getColumnIndex("crc");
                    int serialIdx = cursor.getColumnIndex("serial");
                    int sizeIdx = cursor.getColumnIndex("size");
                    while (!cursor.isAfterLast()) {
                        // An index of -1 means the table lacks that column, so the matching field
                        // stays null.
                        if (artsIdx >= 0 && entry.arts == null) {
                            entry.arts = cursor.getString(artsIdx);
                        }
                        if (nameIdx >= 0 && entry.name == null) {
                            entry.name = cursor.getString(nameIdx);
                        }
                        if (crcIdx >= 0 && entry.crc == null) {
                            entry.crc = cursor.getString(crcIdx);
                        }
                        if (serialIdx >= 0 && entry.serial == null) {
                            entry.serial = cursor.getString(serialIdx);
                        }
                        // A size of 0 counts as unset, so a zero read from one row lets a later
                        // row supply the size. The value is read with getLong.
                        if (sizeIdx >= 0 && entry.size == 0L) {
                            entry.size = cursor.getLong(sizeIdx);
                        }
                        cursor.moveToNext();
                    }
                    // An entry is added only when moveToFirst found a row, so a table with no
                    // match adds nothing.
                    results.add(entry);
                    // Unless every table is searched, the first matching table ends the search
                    if (!searchAllTables) {
                        cursor.close();
                        return results;
                    }
                }
                cursor.close();
                cursor = null;
            } catch (Throwable th) {
                // The cursor is closed before the original error is rethrown. Any failure in close
                // itself is swallowed so that it cannot replace that error.
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable ignored) {}
                }
                throw th;
            }
        }
        return results.isEmpty() ? null : results;
    }

    /**
     * Returns the cached thumbnail for artNameUrl, or null when the string is empty or no cached
     * file exists. When game is given, its artPath is set to the cache file name even if the file
     * is missing and null is returned.
     */
    public static Bitmap loadBitmap(Context ctx, String artNameUrl, GameItem game) {
        if (TextUtils.isEmpty(artNameUrl)) {
            return null;
        }
        String cachedName = BitmapCache.cacheFileName(artNameUrl);
        if (game != null) {
            game.artPath = cachedName;
        }
        String cachePath = StringUtils.appendAndBuild(StringUtils.newBuilder(AppData.getThumbnailsDir(ctx)), File.separator, cachedName);
        if (!StringUtils.fileExists(cachePath)) {
            return null;
        }
        // decodeFile returns null if the file cannot be decoded as an image.
        return BitmapFactory.decodeFile(cachePath);
    }

    /**
     * Returns true only when a file that passes the image check exists for the chosen art URL at
     * the end of the call, either already cached or just downloaded. It returns false when no URL
     * is available, when the relevant art setting is off, or when the download or the image check
     * fails.
     */
    public boolean downloadArt(Context ctx) {
        int[] priorityOrder = GameItem.titleFirstOrder;
        String artUrl = null;
        HashMap<String, URL> retrievedArts = (HashMap<String, URL>) RomTypes.getArtUrls(arts, name, entry);
        int artCount = retrievedArts.size();
        if (artCount > 0) {
            // Take the first art type that is available, in priority order
            for (int p : priorityOrder) {
                URL candidateUrl;
                // Priority codes map to art kinds: 0 is Named_Boxarts, 1 is Named_Titles, 2 is
                // Named_Snaps, and any other code yields no URL.
                if (p != 0) {
                    if (p != 1) {
                        if (p == 2) {
                            candidateUrl = retrievedArts.get("Named_Snaps");
                        } else {
                            candidateUrl = null;
                        }
                    } else {
                        candidateUrl = retrievedArts.get("Named_Titles");
                    }
                } else {
                    candidateUrl = retrievedArts.get("Named_Boxarts");
                }
                if (candidateUrl != null) {
                    artUrl = candidateUrl.toString();
                    break;
                }
            }
        }
        if (!TextUtils.isEmpty(artUrl)) {
            // A null context falls back to the application context.
            if (ctx == null) {
                ctx = EmulatorApp.appContext;
            }
            ArtConfig artConfig = ArtConfig.getInstance();
            String artFileName = BitmapCache.cacheFileName(artUrl);
            String artFilePath = StringUtils.appendAndBuild(StringUtils.newBuilder(AppData.getThumbnailsDir(ctx)), File.separator, artFileName);
            File artFile = new File(artFilePath);
            // The thumbnails directory is ensured before the file is checked or written.
            if (artFile.getParentFile() != null) {
                FileUtil.ensureDirectory(artFile.getParentFile().getPath());
            }
            // An existing file that passes the image check ends the call without any network
            // access. One that fails the check is deleted so a fresh copy is fetched.
            if (artFile.exists()) {
                if (FileUtil.isImageFile(artFile)) {
                    return true;
                }
                if (artFile.delete()) {
                }
            }
            artConfig.getClass();
            // Downloading depends on one of two settings: artThumbFull when checkFullVersionState
            // returns true, and artThumbLite otherwise.
            boolean allowedByFullCheck = Extractor.checkFullVersionState();
            boolean artEnabled;
            if (allowedByFullCheck) {
                artEnabled = artConfig.artThumbFull;
            } else {
                artEnabled = artConfig.artThumbLite;
            }
            if (artEnabled) {
                boolean downloadSuccess = false;
                InputStream inputStream = null;
                FileOutputStream fileOutputStream = null;
                OutputStream bufferedOutputStream = null;
                try {
                    // Connecting and reading each time out after 4500 ms, so a stalled server
                    // makes the download fail instead of blocking.
                    URLConnection conn = new URL(artUrl).openConnection();
                    conn.setConnectTimeout(4500);
                    conn.setReadTimeout(4500);
                    inputStream = conn.getInputStream();
                    fileOutputStream = new FileOutputStream(artFilePath);
                    inputStream = new BufferedInputStream(inputStream);
                    bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
                    // Data is copied in 1024-byte chunks until read returns -1 at the end of the
                    // stream.
                    byte[] buf = new byte[1024];
                    while (true) {
                        int bytesRead = inputStream.read(buf);
                        if (bytesRead < 0) break;
                        bufferedOutputStream.write(buf, 0, bytesRead);
                    }
                    // Closing the buffered output stream flushes its remaining bytes to the file
                    // before success is recorded and the file is checked.
                    try {
                        bufferedOutputStream.close();
                    } catch (IOException ignored) {}
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {}
                    downloadSuccess = true;
                } catch (Throwable e) {
                    String logMsg = "Art down failed: " + e;
                } finally {
                    if (bufferedOutputStream != null) {
                        try {
                            bufferedOutputStream.close();
                        } catch (IOException ignored) {}
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException ignored) {}
                    }
                }
                // A failed download deletes the file unless the path is a directory. A finished
                // download is kept only if it passes the image check; otherwise it is deleted and
                // false is returned.
                if (!downloadSuccess && !artFile.isDirectory()) {
                    if (!artFile.delete()) {
                    }
                } else if (FileUtil.isImageFile(artFile)) {
                    return true;
                } else {
                    if (artFile.delete()) {
                    }
                }
            }
        }
        return false;
    }
}
