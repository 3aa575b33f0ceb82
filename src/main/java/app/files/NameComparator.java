package app.files;

import app.ui.FileUtil.SortMode;

import java.io.File;
import java.util.Comparator;

/**
 * Raw comparator that orders File objects by name, ignoring case.
 */
public class NameComparator  implements Comparator {
    public NameComparator(SortMode sortBy) {
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        return ((File) obj1).getName().compareToIgnoreCase(((File) obj2).getName());
    }
}
