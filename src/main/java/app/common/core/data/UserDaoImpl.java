/*
 * Implements UserDao's scan cache queries on a Room database: findRecord reads one row by key,
 * saveRecord inserts or replaces a row, and update deletes every row. The constructor builds the
 * insert adapter and the shared delete statement once, both on the database passed in. Each write
 * runs in its own transaction.
 */
package app.common.core.data;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.core.base.cache.FileScanRecord;

/**
 * UserDao over the Room database, written the way Room generates a DAO.
 */
public final class UserDaoImpl implements UserDao {
    public final RoomDatabase __db;
    public final EntityInsertionAdapter<FileScanRecord> __insertionAdapterOfFileScanRecord;
    public final SharedSQLiteStatement __preparedStmtOfUpdate;

    public UserDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfFileScanRecord = new EntityInsertionAdapter<FileScanRecord>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `ScanPath_table` (`id`,`path`,`size`,`time`,`type`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, FileScanRecord value) {
                // Positions 1 to 5 follow the column list of createQuery, with the hash field
                // going to the id column.
                stmt.bindLong(1, value.hash);
                // path and type may be null, so they are bound with bindNull rather than
                // bindString.
                if (value.path == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.path);
                }
                stmt.bindLong(3, value.size);
                stmt.bindLong(4, value.time);
                if (value.type == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.type);
                }
            }
        };
        this.__preparedStmtOfUpdate = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM ScanPath_table";
            }
        };
    }

    @Override
    public FileScanRecord findRecord(int hash) {
        // The second argument is the number of bind slots, one for the key; the query is released
        // in the finally block.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM ScanPath_table WHERE id = ?", 1);
        _statement.bindLong(1, hash);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
            final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
            final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            // The key column is named id, while the field is hash.
            final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            // Only the first row is read; id is the primary key with a unique index, so at most
            // one row matches.
            if (_cursor.moveToFirst()) {
                // The constructor recomputes hash from type and path, so the stored key is written
                // over it next.
                final FileScanRecord _result = new FileScanRecord(_cursor.getString(_cursorIndexOfPath),
                        _cursor.getLong(_cursorIndexOfSize), _cursor.getLong(_cursorIndexOfTime),
                        _cursor.getString(_cursorIndexOfType));
                _result.hash = _cursor.getInt(_cursorIndexOfHash);
                return _result;
            }
            // No matching row gives null, as UserDao promises.
            return null;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void saveRecord(FileScanRecord record) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // The INSERT OR REPLACE overwrites any row with the same id, so a file keeps one row
            // per scan kind.
            __insertionAdapterOfFileScanRecord.insert(record);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void update() {
        __db.assertNotSuspendingTransaction();
        // The statement is shared, so it is released only after the transaction has ended.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdate.acquire();
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfUpdate.release(_stmt);
        }
    }
}
