/*
 * Accepts a file when its lowercased extension, taken from the last dot onward, equals one of the
 * given strings. A null or empty list accepts every file.
 */
package app.files;

import java.io.File;
import java.io.FileFilter;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ExtensionFilter implements FileFilter {
    public List<String> extensions;
    public ExtensionFilter(List<String> extensions) {
        this.extensions = extensions;
    }

    @Override
    public boolean accept(File file) {
        if (extensions == null || extensions.isEmpty()) return true;

        String name = file.getName();
        int index = name.lastIndexOf('.');
        // A name without a dot is rejected. A name like ".nomedia" has its dot at index 0, so the
        // whole name becomes the extension.
        if (index < 0) return false;

        // For example, "Game.GBA" gives ".gba", so list entries only match when they are lowercase
        // and include the leading dot.
        String ext = name.substring(index).toLowerCase(Locale.US);
        String defExt;
        for (Iterator<String> iterator = extensions.iterator(); iterator.hasNext();) {
            defExt = (String) iterator.next();
            if (ext.equals(defExt)) return true;
        }
        return false;
    }
}
