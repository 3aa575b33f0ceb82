/*
 * Loads one game's metadata record into details while the object is constructed. The constructor
 * opens the shared DatabaseHelper and limits the search to the table named by the RomType's system
 * name. For FBA, MAME_2003 and MAME_2010 it also searches the matching _EXT table, and it searches
 * every table when there is no name. It reads up to ten rows where filterCol equals filterValue,
 * from the first table that returns rows with all its columns. From those rows it fills a
 * RomTypes.GameDetails using the columns it recognizes. details stays null when nothing matches or
 * when db or filterCol is missing.
 */
package app.art;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.StringUtils;
import app.ui.EmulatorApp;
import app.database.DatabaseHelper;
import com.core.app.database.DatabaseTables;
import app.files.RomTypes;
import app.util.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class GameDetailsLoader {

    /**
     * details is null when no match was found or parameters were missing. Otherwise it holds the
     * record from the first matching table.
     */
    public RomTypes.GameDetails details;

    /**
     * All database work happens here, synchronously, and callers read details afterwards. Example:
     * a romType whose systemName is MAME_2003 searches the tables MAME_2003 and MAME_2003_EXT, in
     * the database's own table order.
     */
    public GameDetailsLoader(String filterValue, String filterCol, RomTypes.RomType romType) {
        Context appContext = EmulatorApp.appContext;
        // The shared DatabaseHelper is created on first use, from the application context.
        if (DatabaseHelper.instance == null) {
            DatabaseHelper.instance = new DatabaseHelper(appContext);
        }
        SQLiteDatabase db = DatabaseHelper.instance.getReadableDatabase();
        RomTypes.GameDetails result = null;
        String tableName = null;
        if (romType != null) {
            tableName = romType.systemName;
        }
        List<String> allowedTables = null;
        if (tableName != null) {
            allowedTables = new ArrayList<>();
            allowedTables.add(tableName);
            // Only these three system names add a companion table with the _EXT suffix.
            if (tableName.equals("FBA") || tableName.equals("MAME_2003") || tableName.equals("MAME_2010")) {
                allowedTables.add(tableName + "_EXT");
            }
        }
        // When db or filterCol is missing, an error is logged and details stays null.
        if (db == null || filterCol == null) {
            Logger.error("CBLOG_ERROR", "Parameters error!");
        } else {
            List<String> allTables = DatabaseTables.getTableNames(db);
            if (allTables != null) {
                // Only tables that exist in the database and also appear in allowedTables remain.
                // An _EXT name with no matching table is therefore never searched.
                if (allowedTables != null) {
                    allTables.retainAll(allowedTables);
                }
                for (String tbl : allTables) {
                    List<String> tableInfo = DatabaseTables.getColumnNames(db, tbl);
                    // Unlike ArtEntry.queryEntries, which uses a fixed column list, this selects
                    // every column the table reports.
                    if (tableInfo.contains(filterCol) && tableInfo.contains("name")) {
                        // At most 10 rows are read, and the filter value is bound as an argument.
                        Cursor cursor = db.query(tbl, (String[]) tableInfo.toArray(new String[0]),
                                StringUtils.concat(filterCol, " = ?"), new String[]{filterValue},
                                null, null, null, "10");
                        try {
                            if (cursor.moveToFirst()) {
                                RomTypes.forTable(tbl);
                                RomTypes.GameDetails found = new RomTypes.GameDetails();
                                // Column indexes are looked up once, before the row loop. The
                                // LinkedHashMap keeps the table's column order, so fields are
                                // visited in that order on each row.
                                LinkedHashMap<String, Integer> colIndexMap = new LinkedHashMap<>();
                                boolean missingCol = false;
                                for (String colName : tableInfo) {
                                    int idx = cursor.getColumnIndex(colName);
                                    if (idx >= 0) {
                                        colIndexMap.put(colName, idx);
                                    } else {
                                        missingCol = true;
                                    }
                                }
                                // A table missing any of its listed columns is skipped
                                if (!missingCol) {
                                    // Every row assigns the same GameDetails fields, so when
                                    // several rows match, the last row's values win. This is the
                                    // opposite of ArtEntry, where the first non-null value is
                                    // kept.
                                    while (!cursor.isAfterLast()) {
                                        for (String key : colIndexMap.keySet()) {
                                            int colIndex = colIndexMap.get(key);
                                            // Each case reads its column with getString or getInt
                                            // to match the field's type. A column name that
                                            // matches no case is skipped.
                                            switch (key) {
                                                case "name":
                                                    cursor.getString(colIndex);
                                                    break;
                                                case "arts":
                                                    cursor.getString(colIndex);
                                                    break;
                                                case "description":
                                                    found.description = cursor.getString(colIndex);
                                                    break;
                                                case "rom_name":
                                                    cursor.getString(colIndex);
                                                    break;
                                                case "size":
                                                    cursor.getLong(colIndex);
                                                    break;
                                                case "crc":
                                                    found.crc = cursor.getString(colIndex);
                                                    break;
                                                case "md5":
                                                    found.md5 = cursor.getString(colIndex);
                                                    break;
                                                case "genre":
                                                    found.genre = cursor.getString(colIndex);
                                                    break;
                                                case "releaseyear":
                                                    found.releaseYear = cursor.getInt(colIndex);
                                                    break;
                                                case "releasemonth":
                                                    cursor.getInt(colIndex);
                                                    break;
                                                case "origin":
                                                    found.origin = cursor.getString(colIndex);
                                                    break;
                                                case "rumble":
                                                    found.rumble = cursor.getInt(colIndex);
                                                    break;
                                                case "analog":
                                                    found.analog = cursor.getInt(colIndex);
                                                    break;
                                                case "users":
                                                    found.users = cursor.getInt(colIndex);
                                                    break;
                                                case "coop":
                                                    found.coop = cursor.getInt(colIndex);
                                                    break;
                                                case "serial":
                                                    cursor.getString(colIndex);
                                                    break;
                                                case "developer":
                                                    found.developer = cursor.getString(colIndex);
                                                    break;
                                                case "countPerOp":
                                                    cursor.getInt(colIndex);
                                                    break;
                                                case "publisher":
                                                    found.publisher = cursor.getString(colIndex);
                                                    break;
                                                case "crc64":
                                                    found.crc64 = cursor.getString(colIndex);
                                                    break;
                                                case "mempak":
                                                    found.mempak = cursor.getInt(colIndex);
                                                    break;
                                                case "saveType":
                                                    cursor.getString(colIndex);
                                                    break;
                                                case "franchise":
                                                    found.franchise = cursor.getString(colIndex);
                                                    break;
                                                case "edge_issue":
                                                    cursor.getInt(colIndex);
                                                    break;
                                                case "edge_rating":
                                                    found.edgeRating = cursor.getInt(colIndex);
                                                    break;
                                                case "famitsu_rating":
                                                    found.famitsuRating = cursor.getInt(colIndex);
                                                    break;
                                                case "tgdb_rating":
                                                    found.tgdbRating = cursor.getInt(colIndex);
                                                    break;
                                                case "elspa_rating":
                                                    found.elspaRating = cursor.getInt(colIndex);
                                                    break;
                                                case "esrb_rating":
                                                    found.esrbRating = cursor.getString(colIndex);
                                                    break;
                                                case "status":
                                                    cursor.getInt(colIndex);
                                                    break;
                                                case "transferpak":
                                                    found.transferpak = cursor.getInt(colIndex);
                                                    break;
                                            }
                                        }
                                        cursor.moveToNext();
                                    }
                                    // After one table yields details, the cursor is closed and set
                                    // to null. The break then ends the table loop, so later
                                    // tables, including an _EXT table, are not read.
                                    cursor.close();
                                    cursor = null;
                                    result = found;
                                    break;
                                }
                            }
                            // This is reached when the table returned no rows or a column index
                            // was missing. The search then moves on to the next table.
                            cursor.close();
                            cursor = null;
                        } catch (Throwable th) {
                            // The cursor is closed on any failure and the original error is
                            // rethrown, so a query or read error propagates out of the
                            // constructor.
                            if (cursor != null) {
                                try {
                                    cursor.close();
                                } catch (Throwable ignored) {}
                            }
                            throw th;
                        }
                    }
                }
            }
        }
        // The field is assigned only once, after the search, so it holds either the found record
        // or null.
        details = result;
    }
}
