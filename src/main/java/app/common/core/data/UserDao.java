package app.common.core.data;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import app.core.base.cache.FileScanRecord;

/**
 * The scan cache queries of the user database.
 */
@Dao
public interface UserDao {
    /**
     * The row with that key, or null.
     */
    @Query("SELECT * FROM ScanPath_table WHERE id = :hash")
    FileScanRecord findRecord(int hash);

    /**
     * Adds the row, replacing one with the same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void saveRecord(FileScanRecord record);

    /**
     * Empties the cache, so every file is scanned again (run after the ROM database changed).
     */
    @Query("DELETE FROM ScanPath_table")
    void update();
}
