package app.plugin.cloud;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.core.CoreRegistry;
import app.files.ConfigFile;
import app.files.ConfigFile.ConfigSection;
import app.settings.AppData;
import app.settings.AppSettings;
import app.ui.FileUtil;
import app.util.Logger;
import app.util.Utility;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.S3Object;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Installs and removes plugin cores. The plugin list and the plugin archives come from the cloud
 * bucket through CloudClientFactory; an archive picked from storage is installed the same way.
 * An installed core is listed in plugins.cfg ([INFO] emu holds the names, one section per core),
 * its libraries go to the plugin lib folder and its other files under the data folder.
 */
public class S3PluginDownloader {

	/**
	 * Receives the progress text of a long operation, on the worker thread.
	 */
	public interface StatusListener {
		void onStatus(String status);
	}

	/**
	 * Marks what a download is made for.
	 */
	public interface DownloadCallback {
	}

	public final Context context;
	public final AppSettings settings;
	public final AppData appData;
	public final CoreRegistry coreRegistry;
	public final boolean fullVersion;
	public StatusListener statusListener;
	public final ArrayList<CloudPlugin> plugins = new ArrayList<>();
	public final ArrayList<CloudPlugin> visiblePlugins = new ArrayList<>();
	public final ArrayList<String> pendingNames = new ArrayList<>();
	public final ArrayList<String> installedNames = new ArrayList<>();
	public int lastResult;
	public boolean versionChanged;
	public boolean useTestServer;
	public ConfigBackup configBackup;
	public File cacheDir;
	/**
	 * The bucket and the key of the plugin list are hidden in the native library, and no caller
	 * shows where; they stay unset here, so a sync or a download fails without them.
	 */
	public String bucketName;
	public String listKey;

	public S3PluginDownloader(Context context, AppSettings settings, AppData appData, boolean fullVersion) {
		this.context = context;
		this.settings = settings;
		this.appData = appData;
		this.fullVersion = fullVersion;
		this.coreRegistry = CoreRegistry.getInstance();
		// Only the developer key switches to the test server, which uses the custom credentials.
		this.useTestServer = settings.isUserNameMatched();
	}

	/**
	 * Reads the plugin list into plugins. Returns 0 on success, 32 when the task was cancelled and
	 * 16 on any other failure. Hidden entries are listed only on the test server, and a paid core
	 * stays locked without the full version.
	 */
	public int syncPluginList(AsyncTask task) {
		File dir = getCacheDir();
		if (dir == null)
			return 16;
		File listFile = downloadFile(task, listKey, listKey, null);
		if (task != null && task.isCancelled())
			return 32;
		if (listFile == null)
			return 16;
		ConfigFile list = new ConfigFile(listFile.getAbsolutePath());
		String names = list.getValue("INFO", "emu");
		if (names == null) {
			Logger.log("CBLOG_ERROR", "[Cloud] plugin list is empty!");
			return 16;
		}
		int listVersion = FileUtil.parseIntOr(list.getValue("INFO", "ver"), 0);
		versionChanged = listVersion != settings.getCloudVersion();
		settings.setCloudVersion(listVersion);
		settings.setCloudInfoTime();

		plugins.clear();
		for (String name : names.split(",")) {
			ConfigSection section = list.getSection(name);
			if (section == null)
				continue;
			CloudPlugin node = new CloudPlugin(name);
			node.url = section.get("title");
			node.summary = section.get("summary");
			node.fileName = section.get("icon");
			node.author = section.get("author");
			node.description = section.get("description");
			node.checksum = section.get("checksum");
			node.versionCode = FileUtil.parseIntOr(section.get("ver"), 0);
			node.setPosition(FileUtil.parseIntOr(section.get("size"), -1));
			node.hidden = FileUtil.parseIntOr(section.get("hidden"), 0) != 0;
			if (node.hidden && !useTestServer)
				continue;
			node.locked = FileUtil.parseIntOr(section.get("license"), 0) != 0 && !fullVersion;
			int installed = coreRegistry.getCoreVersion(name);
			node.state = installed < 0 ? 0 : (installed < node.versionCode ? 1 : 2);
			node.folderPath = dir.getAbsolutePath();
			// A missing icon only leaves the row without one.
			if (!TextUtils.isEmpty(node.fileName) && !new File(dir, node.fileName).exists()) {
				try {
					downloadFile(task, node.fileName, node.fileName, null);
				} catch (AmazonServiceException e) {
					Logger.log("CBLOG_ERROR", "[Cloud] icon is not available: " + node.fileName);
				}
			}
			if (task != null && task.isCancelled())
				return 32;
			plugins.add(node);
		}
		return 0;
	}

	/**
	 * Empties the download folder and backs up plugins.cfg before an install run. Returns 0, or
	 * 16 when the folder can't be made.
	 */
	public int prepareCacheDirs() {
		File dir = getCacheDir();
		if (dir == null)
			return 16;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files)
				FileUtil.deleteRecursive(file);
		}
		configBackup = new ConfigBackup(new File(appData.pluginsCfgFile), appData);
		return 0;
	}

	/**
	 * The selected plugins that may be installed: neither locked nor hidden.
	 */
	public ArrayList<CloudPlugin> getVisiblePlugins() {
		visiblePlugins.clear();
		for (CloudPlugin node : plugins) {
			if (node.selected && !node.locked && !node.hidden)
				visiblePlugins.add(node);
		}
		return visiblePlugins;
	}

	/**
	 * Downloads one object of the bucket into the download folder. Returns null when there is no
	 * client or address, on a read error or on cancel; service and client errors of the cloud SDK
	 * are passed on.
	 */
	public File downloadFile(AsyncTask task, String key, String fileName, DownloadCallback callback) {
		File dir = getCacheDir();
		if (dir == null)
			return null;
		// The client is made from the credentials first; without them there is none.
		AmazonS3Client client = CloudClientFactory.getS3Client(useTestServer);
		if (client == null)
			return null;
		if (TextUtils.isEmpty(bucketName) || TextUtils.isEmpty(key)) {
			Logger.log("CBLOG_ERROR", "[Cloud] plugin address is not available!");
			return null;
		}
		File outFile = new File(dir, new File(fileName).getName());
		S3Object object = client.getObject(bucketName, key);
		try {
			InputStream in = object.getObjectContent();
			try {
				OutputStream out = new FileOutputStream(outFile);
				try {
					byte[] buf = new byte[8192];
					int len;
					while ((len = in.read(buf)) > 0) {
						if (task != null && task.isCancelled()) {
							out.close();
							outFile.delete();
							return null;
						}
						out.write(buf, 0, len);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Logger.log("CBLOG_ERROR", "[Cloud] download failed: " + key);
			outFile.delete();
			return null;
		}
		return outFile;
	}

	/**
	 * Installs a plugin archive: its config.cfg must hold a section named after the core. The
	 * libraries (*.so) go flat into the plugin lib folder; other files keep their paths under the
	 * data folder, and an existing one is replaced only with overwrite. The section, with lib_list
	 * and size added, enters plugins.cfg; with flush it is written at once, else by the caller
	 * through configBackup. Returns 0 on success, 8 for a missing config or section, 16 otherwise.
	 */
	public int unzipPlugin(File pluginFile, String name, boolean flush, boolean overwrite) {
		if (configBackup == null)
			configBackup = new ConfigBackup(new File(appData.pluginsCfgFile), appData);
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(pluginFile);
			ConfigSection section = null;
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (!entry.isDirectory() && new File(entry.getName()).getName().equals("config.cfg")) {
					section = new ConfigFile(zipFile.getInputStream(entry)).getSection(name);
					break;
				}
			}
			if (section == null) {
				Logger.log("CBLOG_ERROR", "[Install] config of " + name + " is not found!");
				return 8;
			}
			String libDir = AppData.getPluginLibDir(context, true);
			new File(libDir).mkdirs();
			ArrayList<String> libs = new ArrayList<>();
			long libSize = 0;
			entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (entry.isDirectory())
					continue;
				String fileName = new File(entry.getName()).getName();
				if (fileName.equals("config.cfg"))
					continue;
				if (fileName.endsWith(".so")) {
					new File(libDir, fileName).delete();
					if (Utility.extractZipEntryTo(zipFile, entry, libDir, fileName) == null)
						return 16;
					libs.add(fileName);
					libSize += new File(libDir, fileName).length();
				} else {
					File dataFile = new File(appData.baseDataPath, entry.getName());
					if (!dataFile.getCanonicalPath().startsWith(new File(appData.baseDataPath).getCanonicalPath() + File.separator))
						return 16;
					if (dataFile.exists() && !overwrite)
						continue;
					dataFile.delete();
					if (Utility.extractZipEntryTo(zipFile, entry, appData.baseDataPath, null) == null)
						return 16;
				}
			}
			section.put("lib_list", TextUtils.join(",", libs));
			section.put("size", libSize + "");
			if (!configBackup.updateEntry(section))
				return 16;
			if (flush && !configBackup.flush()) {
				configBackup.restore();
				return 16;
			}
			return 0;
		} catch (IOException | SecurityException e) {
			Logger.log("CBLOG_ERROR", "[Install] " + pluginFile.getName() + " failed: " + e.getMessage());
			return 16;
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	/**
	 * Removes an installed plugin core: its libraries and its plugins.cfg section. With removeData
	 * its data files go too, unless a built-in core of that name shares them. Without a backup
	 * the change is written at once, else by the caller. Returns 0, or 16 when the core isn't
	 * installed or the config can't be written.
	 */
	public int uninstallPlugin(String name, ConfigBackup backup, boolean builtin, boolean removeData) {
		ConfigBackup config = backup != null ? backup : new ConfigBackup(new File(appData.pluginsCfgFile), appData);
		ConfigSection section = config.config.getSection(name);
		if (section == null) {
			Logger.log("CBLOG_ERROR", "[Uninstall] " + name + " is not installed!");
			return 16;
		}
		String libs = section.get("lib_list");
		if (!TextUtils.isEmpty(libs)) {
			String libDir = AppData.getPluginLibDir(context, true);
			for (String lib : libs.split(","))
				new File(libDir, lib.trim()).delete();
		}
		if (removeData && !builtin)
			FileUtil.deleteRecursive(new File(appData.baseDataPath, "data/" + name));
		config.removeEntry(name);
		if (backup == null && !config.flush()) {
			config.restore();
			return 16;
		}
		return 0;
	}

	/**
	 * The download folder, made when missing; null when there is no cache storage.
	 */
	public final File getCacheDir() {
		if (cacheDir == null) {
			String path = AppData.getCacheDirPath(context);
			if (path == null)
				return null;
			cacheDir = new File(path, "plugins");
		}
		if (!cacheDir.isDirectory() && !cacheDir.mkdirs())
			return null;
		return cacheDir;
	}

	/**
	 * plugins.cfg being changed: the file as it was is kept in backupFile (plugins.cfg.tmp) until
	 * the changes are flushed to target.
	 */
	public static class ConfigBackup {
		public final File target;
		public final File backupFile;
		public final ConfigFile config;

		public ConfigBackup(File target, AppData appData) {
			this.target = target;
			File backup = new File(appData.pluginsCfgTmpFile);
			backup.delete();
			this.backupFile = target.exists() && FileUtil.copyFile(target, backup) ? backup : null;
			this.config = new ConfigFile(target.getAbsolutePath());
		}

		/**
		 * Puts the section in place of the one of the same name and lists the core in [INFO] emu.
		 */
		public boolean updateEntry(ConfigSection section) {
			if (section == null || TextUtils.isEmpty(section.name) || section.name.equals("INFO"))
				return false;
			config.removeSection(section.name);
			config.addSection(section);
			ArrayList<String> names = getNames();
			if (!names.contains(section.name)) {
				names.add(section.name);
				config.put("INFO", "emu", TextUtils.join(",", names));
			}
			return true;
		}

		/**
		 * Drops the section and the name from [INFO] emu.
		 */
		public void removeEntry(String name) {
			config.removeSection(name);
			ArrayList<String> names = getNames();
			if (names.remove(name))
				config.put("INFO", "emu", TextUtils.join(",", names));
		}

		public boolean flush() {
			File parent = target.getParentFile();
			if (parent != null)
				parent.mkdirs();
			return config.save();
		}

		/**
		 * Puts the kept file back after a failed flush.
		 */
		public void restore() {
			if (backupFile != null)
				FileUtil.copyFile(backupFile, target);
		}

		private ArrayList<String> getNames() {
			ArrayList<String> names = new ArrayList<>();
			String value = config.getValue("INFO", "emu");
			if (!TextUtils.isEmpty(value)) {
				for (String name : value.split(","))
					names.add(name);
			}
			return names;
		}
	}
}
