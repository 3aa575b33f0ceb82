package com.syrolix.lib_classicboy.SQLite;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import b.u.j;
import b.u.m;
import b.w.g;

import app.ui.EmulatorApp;
import app.common.core.data.DatabaseHelper;
import app.common.core.data.UserDao;
import app.common.core.data.UserDaoImpl;
import app.settings.AppSettings;
import app.util.Logger;

import java.util.ArrayList;

abstract public class UserRoomDatabase extends g {
    abstract public UserDao getUserDao();
    public static boolean syncMode;
    public static volatile UserRoomDatabase instance = null;
    /**
     * Each call replaces instance, even with an unchanged mode, and c() runs on the previous one
     * first. Holding the class lock keeps concurrent callers from building two at once.
     */
    public static UserRoomDatabase getDatabase(boolean sync) {
        synchronized (UserRoomDatabase.class) {
            // close any open instance and build a new one for the given mode
            syncMode = sync;
            if (instance != null) {
                instance.c();
            }
            g.a_2 builder = m.h(EmulatorApp.appContext, UserRoomDatabase.class, "user_database.db");
            builder.i = false;
            builder.j = true;
            if (builder.d == null) {
                builder.d = new ArrayList<>();
            }
            // The callback is the only one this method adds. The list is created only when the
            // builder has none yet.
            builder.d.add(callback);
            instance = (UserRoomDatabase) builder.a();
        }
        return instance;
    }


    /**
     * Both methods pick their branch from syncMode, the value set by the latest getDatabase call.
     * The async branch hands its work to an AsyncTask, and the sync branch runs on the calling
     * thread.
     */
    public static g.b_2 callback = new g.b_2(){
        @Override
        public void a(b.y.a.b_2 db) {
            Object _s = Logger.lock;
            if (syncMode == false) {
                new CreateDatabaseTask(instance).execute();

            }  else {
                UserDao dao = instance.getUserDao();
                Logger.log("CBLOG_INFO", "User Database created sync ... ");
            }
        }

        @Override
        public void b(b.y.a.b_2 db) {
            Object _s = Logger.lock;
            if (!syncMode) {
                new OpenDatabaseTask(instance).execute();
            } else {
                UserDao dao = instance.getUserDao();
                DatabaseHelper helper = DatabaseHelper.instance;
                SharedPreferences preferences = j.a(EmulatorApp.appContext);
                String external = AppSettings.externalStorageDir;
                // The flag is false when the key is absent. When it is true, the DAO update runs
                // before DatabaseHelper.applyUpdate.
                boolean update = preferences.getBoolean("app:appRomDatabaseUpdate", false);
                Logger.log("CBLOG_INFO", "User Database open sync, update = "+update);
                if (update) {
                    ((UserDaoImpl)dao).update();
                    DatabaseHelper.applyUpdate();
                }

            }
        }
    };

    /**
     * The DAO is fetched in the constructor, on the thread that creates the task. The background
     * step only logs.
     */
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

    /**
     * This does the same work as the sync branch of the callback's b. The DAO is taken on the
     * constructing thread, and the preference check and update run in doInBackground.
     */
    public static class OpenDatabaseTask extends AsyncTask<Void,Void,Void> {
        public final UserDao dao;
        public OpenDatabaseTask(UserRoomDatabase instance) {
            dao = instance.getUserDao();
        }

        @Override
        public Void doInBackground(Void... voids) {
            DatabaseHelper helper = DatabaseHelper.instance;
            SharedPreferences preferences = j.a(EmulatorApp.appContext);
            String external = AppSettings.externalStorageDir;
            boolean update = preferences.getBoolean("app:appRomDatabaseUpdate", false);
            Logger.log("CBLOG_INFO", "User Database open async, update = "+update);
            if (update) {
                ((UserDaoImpl)dao).update();
                DatabaseHelper.applyUpdate();
            }
            return null;
        }
    }

}
