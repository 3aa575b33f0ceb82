package app.files;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * Accepts the plugin archives (visible .zip files) that can be installed from storage.
 */
public class PluginFileFilter implements FileFilter {
	@Override
	public boolean accept(File file) {
		if (file == null || !file.isFile() || file.isHidden())
			return false;
		return file.getName().toLowerCase(Locale.US).endsWith(".zip");
	}
}
