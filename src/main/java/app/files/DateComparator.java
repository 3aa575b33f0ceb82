/*
 * Orders File objects by last-modified time, newest first, by comparing rhs against lhs.
 */
package app.files;

import java.io.File;
import java.util.Comparator;

public class DateComparator implements Comparator {
    public DateComparator() {}

    @Override
    public int compare(Object lhs, Object rhs) {
        // newest first
        return Long.compare(((File) rhs).lastModified(), ((File) lhs).lastModified());
    }
}
