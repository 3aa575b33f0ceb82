package com.core.app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the tables of a database and the columns of a table.
 */
public final class DatabaseTables {
    /**
     * The names of the tables, without SQLite's and Android's own; null when they can't be read.
     */
    public static List<String> getTableNames(SQLiteDatabase db) {
        if (db == null) return null;
        List<String> names = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[]{"table"})) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                if (!name.startsWith("sqlite_") && !name.equals("android_metadata")) {
                    names.add(name);
                }
            }
        } catch (RuntimeException e) {
            return null;
        }
        return names;
    }

    /**
     * The column names of a table; empty when it can't be read.
     */
    public static List<String> getColumnNames(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = db.query(table, null, null, null, null, null, null, "0")) {
            names.addAll(Arrays.asList(cursor.getColumnNames()));
        } catch (RuntimeException e) {
            names.clear();
        }
        return names;
    }
}
