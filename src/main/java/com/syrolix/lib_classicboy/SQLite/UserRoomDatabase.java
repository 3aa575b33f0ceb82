/*
 * Builds and holds one Room handle over "user_database.db", made afresh by each getDatabase call,
 * and records whether its open and create callbacks work on the calling thread or through
 * AsyncTask. The shared callback reads the static syncMode and instance when Room invokes it, so
 * it follows the latest getDatabase call. On open it sets databaseOpened and, when the
 * "app:appRomDatabaseUpdate" preference is true, runs the DAO's update and then
 * DatabaseHelper.applyUpdate, in that order. isReady combines that flag with the handle's open
 * state.
 */
package com.syrolix.lib_classicboy.SQLite;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.preference.PreferenceManager;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import app.ui.EmulatorApp;
import app.database.DatabaseHelper;
import app.common.core.data.UserDao;
import app.common.core.data.UserDaoImpl;
import app.settings.AppSettings;
import app.util.Logger;

import java.util.ArrayList;

abstract public class UserRoomDatabase extends RoomDatabase {
    abstract public UserDao getUserDao();
    /**
     * Read by the callback when Room invokes it, not when the builder runs, so it holds the mode
     * of the most recent getDatabase call.
     */
    public static boolean syncMode;
    public static volatile UserRoomDatabase instance = null;
    /**
     * Set once the open callback of the current instance has run.
     */
    public static volatile boolean databaseOpened = false;
    /**
     * Each call replaces instance, even with an unchanged mode, and close() runs on the previous one
     * first. Holding the class lock keeps concurrent callers from building two at once.
     */
    public static UserRoomDatabase getDatabase(boolean sync) {
        synchronized (UserRoomDatabase.class) {
            // close any open instance and build a new one for the given mode
            syncMode = sync;
            if (instance != null) {
                instance.close();
            }
            // Reset before building so isReady on the new instance stays false until that
            // instance's onOpen runs.
            databaseOpened = false;
            // The callback is the only one this method adds.
            instance = Room.databaseBuilder(EmulatorApp.appContext, UserRoomDatabase.class, "user_database.db")
                    .fallbackToDestructiveMigration()
                    .addCallback(callback)
                    .build();
        }
        return instance;
    }


    /**
     * True while this instance is open and its open callback has run.
     */
    public boolean isReady() {
        return isOpen() && databaseOpened;
    }

    /**
     * One callback object serves every instance built; it works through the static instance rather
     * than the db argument it is given.
     */
    public static RoomDatabase.Callback callback = new RoomDatabase.Callback(){
        @Override
        public void onCreate(SupportSQLiteDatabase db) {
            if (syncMode == false) {
                // The task's constructor fetches the DAO on the thread running this callback; its
                // background part only logs.
                new CreateDatabaseTask(instance).execute();

            }  else {
                UserDao dao = instance.getUserDao();
                Logger.log("CBLOG_INFO", "User Database created sync ... ");
            }
        }

        @Override
        public void onOpen(SupportSQLiteDatabase db) {
            // Set before the update work starts, so in async mode isReady can report true while
            // that work is still running on the background thread.
            databaseOpened = true;
            if (!syncMode) {
                new OpenDatabaseTask(instance).execute();
            } else {
                UserDao dao = instance.getUserDao();
                DatabaseHelper helper = DatabaseHelper.instance;
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(EmulatorApp.appContext);
                String external = AppSettings.externalStorageDir;
                // A missing key reads as false, so no update runs until the preference is written
                // as true.
                boolean update = preferences.getBoolean("app:appRomDatabaseUpdate", false);
                Logger.log("CBLOG_INFO", "User Database open sync, update = "+update);
                if (update) {
                    ((UserDaoImpl)dao).update();
                    DatabaseHelper.applyUpdate();
                }

            }
        }
    };

    public static class CreateDatabaseTask extends AsyncTask<Void,Void,Void> {
        public CreateDatabaseTask(UserRoomDatabase instance) {
            instance.getUserDao();
        }
        @Override
        public Void doInBackground(Void... voids) {
            Logger.log("CBLOG_INFO", "User Database created async ... ");
            return null;
        }
    }

    public static class OpenDatabaseTask extends AsyncTask<Void,Void,Void> {
        /**
         * Taken in the constructor, on the thread running onOpen, and used later from
         * doInBackground.
         */
        public final UserDao dao;
        public OpenDatabaseTask(UserRoomDatabase instance) {
            dao = instance.getUserDao();
        }

        @Override
        public Void doInBackground(Void... voids) {
            DatabaseHelper helper = DatabaseHelper.instance;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(EmulatorApp.appContext);
            String external = AppSettings.externalStorageDir;
            boolean update = preferences.getBoolean("app:appRomDatabaseUpdate", false);
            Logger.log("CBLOG_INFO", "User Database open async, update = "+update);
            // Same check and same order as the synchronous branch of onOpen: DAO update first,
            // then applyUpdate.
            if (update) {
                ((UserDaoImpl)dao).update();
                DatabaseHelper.applyUpdate();
            }
            return null;
        }
    }

}
