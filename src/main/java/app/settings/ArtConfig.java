/*
 * Decides which cover-art kinds are enabled for the FULL and LITE settings, from a config file
 * fetched over HTTP on first use of the singleton, so the first getInstance call blocks on network
 * I/O. The constructor checks a native-provided string against a hash of the package name, then
 * downloads <that string>.cfg from a native-provided base URL into the cache dir. The previous
 * copy is kept as .bak and restored when the download fails or is incomplete. A file counts as
 * complete only if it has an END section. Its FULL and LITE sections set the eight flags, with
 * built-in defaults when no valid file exists.
 */
package app.settings;

import android.content.Context;
import android.text.TextUtils;

import app.ui.EmulatorApp;
import app.ui.FileUtil;
import app.files.ConfigFile;
import app.util.BitmapCache;

import app.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Configuration for cover art.
 * Downloads the settings file, falling back to the previously cached copy.
 */

public final class ArtConfig {
	/**
	 * Assigned lazily by getInstance, so construction, and its download, happens on the first
	 * call.
	 */
	public static ArtConfig instance;

	public String baseUrl;
	public boolean artThumbFull;
	public boolean artBoxFull;
	public boolean artTitleFull;
	public boolean artSnapFull;
	public boolean artThumbLite;
	public boolean artBoxLite;
	public boolean artTitleLite;
	public boolean artSnapLite;

	public static ArtConfig getInstance() {
		if (instance == null) {
			instance = new ArtConfig();
		}
		return instance;
	}

	public ArtConfig() {
		Context context = EmulatorApp.appContext;
		final String suffix = FileUtil.readNativeString(EmulatorApp.sessionCount + 19);
		final String hash = BitmapCache.cacheFileName(context.getPackageName());
		// An empty slot reads as null and, like a mismatch, leaves art off.
		if (!hash.equals(suffix)) {
			return;
		}
		final int baseUrlId = 18;
		String cfgName = StringUtils.concat(suffix, ".cfg");
		baseUrl = FileUtil.readNativeString(baseUrlId);
		// An empty base URL also returns early, leaving every flag false.
		if (TextUtils.isEmpty(baseUrl)) {
			return;
		}
		String cfgUrl = StringUtils.appendAndBuild(new StringBuilder(), baseUrl, cfgName);
		String cacheDir = context.getCacheDir().getPath();

		File cfgFile = new File(StringUtils.appendAndBuild(StringUtils.stripTrailingSlash(cacheDir),
				File.separator, cfgName));
		File backupFile = new File(StringUtils.concat(cacheDir, File.separator, cfgName, ".bak"));
		boolean downloaded = false;
		// The current copy is moved aside before downloading so that a failed or partial download
		// cannot destroy the last good file.
		if (cfgFile.exists()) {
			FileUtil.copyFile(cfgFile, backupFile);
			cfgFile.delete();
		}
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			URL url = new URL(cfgUrl);
			URLConnection connection = url.openConnection();
			// 4.5 seconds each for connecting and for reading.
			connection.setConnectTimeout(4500);
			connection.setReadTimeout(4500);
			inputStream = connection.getInputStream();
			outputStream = new FileOutputStream(cfgFile);
			inputStream = new BufferedInputStream(inputStream);
			outputStream = new BufferedOutputStream(outputStream);
			byte[] buffer = new byte[1024];
			for (;;) {
				int read = inputStream.read(buffer);
				if (read < 0) {
					break;
				}
				outputStream.write(buffer, 0, read);
			}
			// Set only after the whole body has been copied; any Throwable along the way leaves it
			// false.
			downloaded = true;
		} catch (Throwable ex) {
			StringBuilder message = new StringBuilder();
			message.append("Art config down failed: ");
			message.append(ex);
		} finally {
			// The output is closed first, which flushes the buffered bytes to cfgFile before it is
			// parsed below.
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ignored) {
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ignored) {
				}
			}
		}
		ConfigFile config = null;
		if ((downloaded) && (cfgFile.exists())) {
			config = new ConfigFile(cfgFile.getAbsolutePath());

			// A file lacking an END section is taken as truncated and discarded, so the backup is
			// tried next.
			if (config.getSection("END") == null) {
				cfgFile.delete();
				downloaded = false;
				config = null;
			}
		}
		if ((!downloaded) && (backupFile.exists())) {
			FileUtil.copyFile(backupFile, cfgFile);
			config = new ConfigFile(cfgFile.getAbsolutePath());

			// An invalid backup is deleted too, so the built-in defaults apply.
			if (config.getSection("END") == null) {
				cfgFile.delete();
				backupFile.delete();
				config = null;
			}
		}

		if (config == null) {
			this.artThumbFull = true;
			this.artBoxFull = true;
			this.artTitleFull = true;
			this.artSnapFull = false;
			
			this.artThumbLite = true;
			this.artBoxLite = false;
			this.artTitleLite = true;
			this.artSnapLite = false;
		} else {
			ConfigFile.ConfigSection fullSection = config.getSection("FULL");
			// A missing section leaves its four flags at Java's false default, not the values used
			// above; a missing key takes the default passed to parseBooleanOr.
			if (fullSection != null) {
				this.artThumbFull = FileUtil.parseBooleanOr(fullSection.get("ArtThumbEnabled"), true);
				this.artBoxFull = FileUtil.parseBooleanOr(fullSection.get("ArtBoxEnabled"), true);
				this.artTitleFull = FileUtil.parseBooleanOr(fullSection.get("ArtTitleEnabled"), true);
				this.artSnapFull = FileUtil.parseBooleanOr(fullSection.get("ArtSnapEnabled"), false);
				
			}
			ConfigFile.ConfigSection liteSection = config.getSection("LITE");
			if (liteSection != null) {
				this.artThumbLite = FileUtil.parseBooleanOr(liteSection.get("ArtThumbEnabled"), true);
				this.artBoxLite = FileUtil.parseBooleanOr(liteSection.get("ArtBoxEnabled"), false);
				this.artTitleLite = FileUtil.parseBooleanOr(liteSection.get("ArtTitleEnabled"), true);
				this.artSnapLite = FileUtil.parseBooleanOr(liteSection.get("ArtSnapEnabled"), false);
			}

		}
	}
}
