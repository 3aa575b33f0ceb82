package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files kept under one directory by key, each entry with one value (index 0). An edit writes a
 * temporary file that commit puts in place, so a reader never sees half an entry.
 */
public class DiskCache {
    public final File directory;

    public DiskCache(File directory) {
        this.directory = directory;
        directory.mkdirs();
    }

    public File valueFile(String key, int index) {
        return new File(directory, key + "." + index);
    }

    /** The stored entry, or null when there is none. The caller closes its streams. */
    public Snapshot get(String key) throws IOException {
        File file = valueFile(key, 0);
        if (!file.isFile()) {
            return null;
        }
        return new Snapshot(new InputStream[]{new FileInputStream(file)});
    }

    public Editor edit(String key) {
        return new Editor(key);
    }

    public static class Snapshot {
        public final InputStream[] streams;

        public Snapshot(InputStream[] streams) {
            this.streams = streams;
        }
    }

    public class Editor {
        public final String key;

        public Editor(String key) {
            this.key = key;
        }

        public File tempFile(int index) {
            return new File(directory, key + "." + index + ".tmp");
        }

        public OutputStream newOutputStream(int index) throws IOException {
            return new FileOutputStream(tempFile(index));
        }

        public void commit() throws IOException {
            File temp = tempFile(0);
            if (!temp.renameTo(valueFile(key, 0))) {
                temp.delete();
                throw new IOException("Cache entry not stored: " + key);
            }
        }
    }
}
