/*
 * Room's concrete database class for schema version 1 with the single table ScanPath_table.
 * createOpenHelper wires a RoomOpenHelper whose delegate creates, drops and validates that table.
 * It forwards create and open events to the callbacks registered on the builder, including
 * UserRoomDatabase.callback. It also watches ScanPath_table for invalidation, empties it on
 * request and hands out one lazily built DAO per instance.
 */
package com.syrolix.lib_classicboy.SQLite;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.common.core.data.UserDao;
import app.common.core.data.UserDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class UserRoomDatabase_Impl extends UserRoomDatabase {
  /**
   * Volatile so the unlocked read in getUserDao sees a fully built DAO published by another
   * thread.
   */
  public volatile UserDao _userDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 is the schema version; with no migrations given, the destructive fallback set in
    // getDatabase drops and recreates the table on a version change.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ScanPath_table` (`id` INTEGER NOT NULL, `path` TEXT, `size` INTEGER NOT NULL, `time` INTEGER NOT NULL, `type` TEXT, PRIMARY KEY(`id`))");
        // This index repeats the primary key's uniqueness, but the check in onValidateSchema
        // expects it by name and as unique. Dropping it here or there makes validation fail.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_ScanPath_table_id` ON `ScanPath_table` (`id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // RoomOpenHelper compares this stored hash with the identity hash passed with the
        // delegate, so the two strings must stay identical.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3c50d1341cd388ce5f4968a450ac7183')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Leaves room_master_table in place; createAllTables then overwrites its row through
        // INSERT OR REPLACE.
        _db.execSQL("DROP TABLE IF EXISTS `ScanPath_table`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Null when the builder registered no callbacks; getDatabase registers exactly one.
        if (mCallbacks != null) {
          for (RoomDatabase.Callback _callback : mCallbacks) {
            _callback.onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database and invalidation tracker are set up before user callbacks run, since those
        // callbacks reach the DAO through the static instance.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (RoomDatabase.Callback _callback : mCallbacks) {
            _callback.onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsScanPathTable = new HashMap<String, TableInfo.Column>(5);
        // Arguments are name, type, NOT NULL flag and position in the primary key; they must agree
        // with the CREATE TABLE statement, e.g. size and time are NOT NULL there.
        _columnsScanPathTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScanPathTable.put("path", new TableInfo.Column("path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScanPathTable.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScanPathTable.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsScanPathTable.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysScanPathTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesScanPathTable = new HashSet<TableInfo.Index>(1);
        _indicesScanPathTable.add(new TableInfo.Index("index_ScanPath_table_id", true, Arrays.asList("id")));
        final TableInfo _infoScanPathTable = new TableInfo("ScanPath_table", _columnsScanPathTable, _foreignKeysScanPathTable, _indicesScanPathTable);
        // The table as it exists in the database: its columns, its foreign keys and the indices
        // made by CREATE INDEX (null when one of them can't be read).
        final TableInfo _existingScanPathTable = TableInfo.read(_db, "ScanPath_table");
        // A mismatch in any column, foreign key or index makes RoomOpenHelper refuse the database
        // with this message.
        if (! _infoScanPathTable.equals(_existingScanPathTable)) {
          return new RoomOpenHelper.ValidationResult(false, "ScanPath_table(com.syrolix.lib_classicboy.SQLite.ScanPath).\n"
                  + " Expected:\n" + _infoScanPathTable + "\n"
                  + " Found:\n" + _existingScanPathTable);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "3c50d1341cd388ce5f4968a450ac7183", "cff85aab933280afa0390ba02ca48a67");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the configuration, so a custom factory set on the builder replaces
    // the default SQLite helper here.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // No shadow tables or views, so only changes to ScanPath_table notify observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "ScanPath_table");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries, which getDatabase
    // does not.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `ScanPath_table`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally so the checkpoint happens even when the DELETE fails; VACUUM is skipped
      // inside an outer transaction because SQLite rejects it there.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public UserDao getUserDao() {
    // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
    // check stops two threads from building two DAOs.
    if (_userDao != null) {
      return _userDao;
    } else {
      synchronized(this) {
        if(_userDao == null) {
          _userDao = new UserDaoImpl(this);
        }
        return _userDao;
      }
    }
  }
}
