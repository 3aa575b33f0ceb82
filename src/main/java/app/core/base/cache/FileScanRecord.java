package app.core.base.cache;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * A row of the scan cache (ScanPath_table): a file the ROM scan found nothing in, with the size
 * and modification time it had then and the kind of scan ("serial", "crc" or "arch"). The key is
 * the hash of kind and path, so a file keeps one row per kind; equals compares every field, so a
 * changed file no longer matches its row.
 */
@Entity(tableName = "ScanPath_table", indices = {@Index(value = {"id"}, unique = true)})
public class FileScanRecord {
    @PrimaryKey
    @ColumnInfo(name = "id")
    public int hash;
    public String path;
    public long size;
    public long time;
    public String type;

    public FileScanRecord(String path, long size, long time, String type) {
        this.path = path;
        this.size = size;
        this.time = time;
        this.type = type;
        this.hash = (type + ":" + path).hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof FileScanRecord)) return false;
        FileScanRecord record = (FileScanRecord) other;
        return hash == record.hash && size == record.size && time == record.time
                && (path == null ? record.path == null : path.equals(record.path))
                && (type == null ? record.type == null : type.equals(record.type));
    }

    @Override
    public int hashCode() {
        return hash;
    }
}
