/*
 * Accepts visible regular files whose lowercased name ends with one of the selected core item's
 * extensions or an archive extension. When that core lists no extensions, every visible regular
 * file passes.
 */
package app.files;

import app.core.CoreRegistry;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SupportedFileFilter implements FileFilter {
	@Override
	public boolean accept(File file) {
		if (file == null || !file.isFile() || file.isHidden())				
			return false;
		// The core's list is read on every call, so the filter follows whichever core is selected
		// at that moment.
		List<String> extList = new ArrayList<>(CoreRegistry.getInstance().getSelectedCore().getSelectedItem().extensions);
		if (extList.isEmpty()) return true;
		// add archive extensions (to a copy: the core's own list stays as it is)
		extList.addAll(FileTypes.archiveExtensions);
        String fileName =file.getName();
        // Entries are matched as lowercase suffixes, so ".gba" accepts "Game.GBA".
        for (String ext : extList)
            if (fileName.toLowerCase(Locale.US).endsWith(ext)) return true;

        return false;
	}
}
