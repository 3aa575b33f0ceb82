package app.files;

import java.io.File;
import java.util.Comparator;

/**
 * Raw comparator over File objects; other element types throw ClassCastException.
 */
public class DateComparator implements Comparator {
    public DateComparator() {}

    @Override
    public int compare(Object obj1, Object obj2) {
        // newest first
        return Long.compare(((File) obj2).lastModified(), ((File) obj1).lastModified());
    }
}
