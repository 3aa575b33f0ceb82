/*
 * Orders File objects by name with case ignored, so "b.gb" sorts after "A.gb".
 */
package app.files;

import app.ui.FileUtil.SortMode;

import java.io.File;
import java.util.Comparator;

public class NameComparator  implements Comparator {
    public NameComparator(SortMode sortBy) {
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return ((File) lhs).getName().compareToIgnoreCase(((File) rhs).getName());
    }
}
