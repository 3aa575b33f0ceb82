package com.syrolix.lib_classicboy.SQLite;

import android.content.Context;
import android.database.Cursor;

import b.w.h;

import app.common.core.data.UserDao;
import app.common.core.data.UserDaoImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class UserRoomDatabase_Impl extends UserRoomDatabase {
  public volatile UserDao _userDao;

  @Override
  public b.y.a.c_2 e(b.w.a_2 configuration) {
    final h _openHelper = new h(configuration, new h.a_2(1) {
      @Override
      public void a(b.y.a.b_2 _db) {
        final b.y.a.f.a_2 _database = (b.y.a.f.a_2) _db;
        _database.c.execSQL("CREATE TABLE IF NOT EXISTS `ScanPath_table` (`id` INTEGER NOT NULL, `path` TEXT, `size` INTEGER NOT NULL, `time` INTEGER NOT NULL, `type` TEXT, PRIMARY KEY(`id`))");
        // This index repeats the primary key's uniqueness, but the check in b expects it by name
        // and as unique. Dropping it here or there makes validation fail.
        _database.c.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_ScanPath_table_id` ON `ScanPath_table` (`id`)");
        _database.c.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _database.c.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3c50d1341cd388ce5f4968a450ac7183')");
      }

      @Override
      public h.b_2 b(b.y.a.b_2 _db) {
        final HashMap<String, b.w.m.c_2.a_2> _columnsScanPathTable = new HashMap<String, b.w.m.c_2.a_2>(5);
        // Only id has primary key position 1. NOT NULL is true for id, size and time, matching the
        // CREATE TABLE above.
        _columnsScanPathTable.put("id", new b.w.m.c_2.a_2("id", "INTEGER", true, 1, null, 1));
        _columnsScanPathTable.put("path", new b.w.m.c_2.a_2("path", "TEXT", false, 0, null, 1));
        _columnsScanPathTable.put("size", new b.w.m.c_2.a_2("size", "INTEGER", true, 0, null, 1));
        _columnsScanPathTable.put("time", new b.w.m.c_2.a_2("time", "INTEGER", true, 0, null, 1));
        _columnsScanPathTable.put("type", new b.w.m.c_2.a_2("type", "TEXT", false, 0, null, 1));
        // The expected set is empty, so any foreign key found on the table fails the comparison.
        final HashSet<b.w.m.c_2.b_2> _foreignKeysScanPathTable = new HashSet<b.w.m.c_2.b_2>(0);
        final HashSet<b.w.m.c_2.d_2> _indicesScanPathTable = new HashSet<b.w.m.c_2.d_2>(1);
        _indicesScanPathTable.add(new b.w.m.c_2.d_2("index_ScanPath_table_id", true, Arrays.asList("id")));
        final b.w.m.c_2 _infoScanPathTable = new b.w.m.c_2("ScanPath_table", _columnsScanPathTable, _foreignKeysScanPathTable, _indicesScanPathTable);
        final b.y.a.f.a_2 _database = (b.y.a.f.a_2) _db;

        // columns as they exist in the database
        final Cursor _columnCursor = _database.z(new b.y.a.a_2("PRAGMA table_info(`ScanPath_table`)"));
        final HashMap<String, b.w.m.c_2.a_2> _existingColumns = new HashMap<String, b.w.m.c_2.a_2>();
        try {
          // A missing table gives no rows, which leaves the column map empty and fails the
          // comparison.
          if (_columnCursor.getColumnCount() > 0) {
            final int _nameIndex = _columnCursor.getColumnIndex("name");
            final int _typeIndex = _columnCursor.getColumnIndex("type");
            final int _notNullIndex = _columnCursor.getColumnIndex("notnull");
            final int _pkIndex = _columnCursor.getColumnIndex("pk");
            final int _defaultValueIndex = _columnCursor.getColumnIndex("dflt_value");
            while (_columnCursor.moveToNext()) {
              final String _columnName = _columnCursor.getString(_nameIndex);
              final String _columnType = _columnCursor.getString(_typeIndex);
              final boolean _notNull = _columnCursor.getInt(_notNullIndex) != 0;
              final int _primaryKeyPosition = _columnCursor.getInt(_pkIndex);
              final String _defaultValue = _columnCursor.getString(_defaultValueIndex);
              _existingColumns.put(_columnName, new b.w.m.c_2.a_2(_columnName, _columnType, _notNull, _primaryKeyPosition, _defaultValue, 2));
            }
          }
        } finally {
          _columnCursor.close();
        }

        // foreign keys as they exist in the database
        final HashSet<b.w.m.c_2.b_2> _existingForeignKeys = new HashSet<b.w.m.c_2.b_2>();
        final Cursor _foreignKeyCursor = _database.z(new b.y.a.a_2("PRAGMA foreign_key_list(`ScanPath_table`)"));
        try {
          final int _idIndex = _foreignKeyCursor.getColumnIndex("id");
          final int _seqIndex = _foreignKeyCursor.getColumnIndex("seq");
          final int _tableIndex = _foreignKeyCursor.getColumnIndex("table");
          final int _onDeleteIndex = _foreignKeyCursor.getColumnIndex("on_delete");
          final int _onUpdateIndex = _foreignKeyCursor.getColumnIndex("on_update");
          final List<b.w.m.c_2.c_3> _foreignKeyEntries = b.w.m.c_2.a(_foreignKeyCursor);
          final int _count = _foreignKeyCursor.getCount();
          // foreign_key_list returns one row per key column, numbered by seq from 0. Acting only
          // on seq 0 yields one entry per key, with its columns gathered by the shared id.
          for (int _position = 0; _position < _count; _position++) {
            _foreignKeyCursor.moveToPosition(_position);
            if (_foreignKeyCursor.getInt(_seqIndex) == 0) {
              final int _id = _foreignKeyCursor.getInt(_idIndex);
              final ArrayList<String> _columns = new ArrayList<String>();
              final ArrayList<String> _referenceColumns = new ArrayList<String>();
              for (b.w.m.c_2.c_3 _entry : _foreignKeyEntries) {
                if (_entry.b == _id) {
                  _columns.add(_entry.d);
                  _referenceColumns.add(_entry.e);
                }
              }
              _existingForeignKeys.add(new b.w.m.c_2.b_2(_foreignKeyCursor.getString(_tableIndex), _foreignKeyCursor.getString(_onDeleteIndex),
                      _foreignKeyCursor.getString(_onUpdateIndex), _columns, _referenceColumns));
            }
          }
        } finally {
          _foreignKeyCursor.close();
        }

        // indices as they exist in the database; null when they cannot be read
        HashSet<b.w.m.c_2.d_2> _existingIndices = null;
        final Cursor _indexCursor = _database.z(new b.y.a.a_2("PRAGMA index_list(`ScanPath_table`)"));
        try {
          final int _nameIndex = _indexCursor.getColumnIndex("name");
          final int _originIndex = _indexCursor.getColumnIndex("origin");
          final int _uniqueIndex = _indexCursor.getColumnIndex("unique");
          if (_nameIndex != -1 && _originIndex != -1 && _uniqueIndex != -1) {
            final HashSet<b.w.m.c_2.d_2> _indices = new HashSet<b.w.m.c_2.d_2>();
            boolean _complete = true;
            while (_indexCursor.moveToNext()) {
              // Origin "c" marks an index made by CREATE INDEX. The automatic primary key index is
              // skipped, so only index_ScanPath_table_id is compared.
              if (!"c".equals(_indexCursor.getString(_originIndex))) {
                continue;
              }
              final b.w.m.c_2.d_2 _index = b.w.m.c_2.b(_database, _indexCursor.getString(_nameIndex),
                      _indexCursor.getInt(_uniqueIndex) == 1);
              // One unreadable index discards the whole set instead of comparing a partial one.
              if (_index == null) {
                _complete = false;
                break;
              }
              _indices.add(_index);
            }
            if (_complete) {
              _existingIndices = _indices;
            }
          }
        } finally {
          _indexCursor.close();
        }

        final b.w.m.c_2 _existingScanPathTable = new b.w.m.c_2("ScanPath_table", _existingColumns, _existingForeignKeys, _existingIndices);
        if (! _infoScanPathTable.equals(_existingScanPathTable)) {
          return new h.b_2(false, "ScanPath_table(com.syrolix.lib_classicboy.SQLite.ScanPath).\n"
                  + " Expected:\n" + _infoScanPathTable + "\n"
                  + " Found:\n" + _existingScanPathTable);
        }
        return new h.b_2(true, null);
      }
    }, "3c50d1341cd388ce5f4968a450ac7183", "cff85aab933280afa0390ba02ca48a67");
    final Context _context = configuration.b;
    final String _databaseName = configuration.c;
    // A null context is rejected before any helper is built.
    if (_context == null) {
      throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }
    final b.y.a.c_2.b_2 _sqliteConfig = new b.y.a.c_2.b_2(_context, _databaseName, _openHelper);
    final b.y.a.c_2 _helper = configuration.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  public b.w.e_2 d() {
    // There are no shadow tables or views, and ScanPath_table is the only table listed.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new b.w.e_2(this, _shadowTablesMap, _viewTables, "ScanPath_table");
  }

  @Override
  public UserDao getUserDao() {
    // This is double-checked locking over the volatile field. It gives one UserDaoImpl per
    // database object, and every new instance from getDatabase gets its own.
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
