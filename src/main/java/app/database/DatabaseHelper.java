package app.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.preference.PreferenceManager;

import app.ui.EmulatorApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Opens the ROM database, rom_database.db. It ships in the assets and is copied into the app's
 * databases folder before the first open. reset() asks for a fresh copy: the pref
 * "app:appRomDatabaseUpdate" is set, and when the user database opens next, the scan cache is
 * emptied and applyUpdate() copies the database again and clears the pref.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "rom_database.db";
    public static final String UPDATE_KEY = "app:appRomDatabaseUpdate";
    public static DatabaseHelper instance;
    public final Context context;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Makes the shared instance on the application context and copies the database in when it is
     * missing, so readers that open the file directly find it.
     */
    public static synchronized void init() {
        if (instance == null) {
            instance = new DatabaseHelper(EmulatorApp.appContext);
        }
        instance.ensureCopied();
    }

    /**
     * Asks for a fresh copy of the ROM database the next time the user database opens.
     */
    public static void reset() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EmulatorApp.appContext);
        prefs.edit().putBoolean(UPDATE_KEY, true).apply();
    }

    /**
     * Replaces the ROM database with the copy in the assets and clears the update request.
     */
    public static synchronized void applyUpdate() {
        init();
        instance.close();
        File file = instance.context.getDatabasePath(DATABASE_NAME);
        file.delete();
        instance.copyFromAssets(file);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance.context);
        prefs.edit().putBoolean(UPDATE_KEY, false).apply();
    }

    @Override
    public synchronized SQLiteDatabase getReadableDatabase() {
        ensureCopied();
        return super.getReadableDatabase();
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        ensureCopied();
        return super.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private void ensureCopied() {
        File file = context.getDatabasePath(DATABASE_NAME);
        if (!file.exists()) {
            copyFromAssets(file);
        }
    }

    /**
     * Copies the asset to file; a missing asset leaves no file, so an empty database is made.
     */
    private boolean copyFromAssets(File file) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        File temp = new File(file.getPath() + ".tmp");
        try (InputStream in = context.getAssets().open(DATABASE_NAME);
             OutputStream out = new FileOutputStream(temp)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            temp.delete();
            return false;
        }
        return temp.renameTo(file);
    }
}
