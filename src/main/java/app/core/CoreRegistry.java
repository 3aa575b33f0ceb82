/*
 * Reads emulator core definitions from the bundled config and from the plugin config under the app
 * data directory. Each named section becomes a RomInfo with one LibraryEntry per library. All
 * cores are kept in one combined list, built-in cores first and plugin cores after. loadConfig
 * fills the lists, counts and device id, and rewrites a summary file that lists every core.
 * getInstance builds one shared registry on first use. Many accessors read the core at
 * selectedIndex, which selectCore changes, and return a default when that index is out of range.
 * Other methods derive data, cache, temp and plugin paths from a core's checksum (its work_dir) or
 * its name, and create, clear or migrate those directories and preferences.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.archive.ArchiveExtractor2;
import app.cloud.CloudDefs;
import app.content.item.GameLibrary;
import app.core.options.CoreOptionLabels;
import app.files.ConfigFile;
import app.files.ConfigFile.ConfigSection;
import app.files.RomTypes;
import app.gl.AbiUtils;
import app.playlist.art.GameItem;
import app.plugin.cloud.S3PluginDownloader;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.AppSettings;
import app.settings.FileStore;
import app.ui.DeviceInfoUtils;
import app.ui.Extractor;
import app.ui.EmulatorApp;
import app.ui.FileUtil;
import app.util.Logger;
import app.util.StringUtils;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.EmuFunctionJni;
import com.syrolix.lib_classicboy.file.archive.ArchiveInfo;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.UUID;

/**
 * Registry of the emulator cores read from the built-in and the plugin config files.
 */
public class CoreRegistry {

	/**
	 * Shared registry, created on the first getInstance call from the application context and the
	 * bundled config name.
	 */
	public static CoreRegistry instance;
	/**
	 * Names of the cores parsed from plugins.cfg, in file order, after ABI filtering. loadConfig
	 * builds a fresh list on each load.
	 */
	public List<String> externalCoreNames;
	/**
	 * Names of the built-in cores that passed ABI filtering, in the same order as builtinCores.
	 */
	public List<String> internalCoreNames;
	/**
	 * Names from the INFO "i2e" key of the bundled config, or null when that key is absent.
	 * loadConfig drops the names that are also installed as plugins.
	 */
	public List<String> i2eCoreNames;
	/**
	 * UUID string that loadConfig derives from the device serial, ANDROID_ID or a stored
	 * installation id. The same source always gives the same value.
	 */
	public String deviceId;
	/**
	 * Combined list: builtinCores followed by pluginCores. Every index taken by the index-based
	 * methods, and selectedIndex, refers to this list.
	 */
	public ArrayList<RomInfo> cores;
	public ArrayList<RomInfo> builtinCores;
	public ArrayList<RomInfo> pluginCores;
	/**
	 * Bundled cores listed under "i2e", minus any whose name also appears among the plugin cores;
	 * installCoreLibraries works through this list.
	 */
	public ArrayList<RomInfo> i2eCores;
	/**
	 * Always builtinCoreCount plus pluginCoreCount after a load. getCore, getCoreName and
	 * selectCore bound their index by this count rather than by cores.size().
	 */
	public int coreCount;
	public int builtinCoreCount;
	public int pluginCoreCount;
	/**
	 * Index into cores of the current core. selectCore only accepts 0 to coreCount-1, and
	 * loadConfig leaves it unchanged, so the accessors that read it catch
	 * IndexOutOfBoundsException and return a default.
	 */
	public int selectedIndex;
	/**
	 * Set by parseCores when a section named exactly "N64" passes the ABI filters, and reset to
	 * false at the start of each load.
	 */
	public boolean hasN64Core;
	/**
	 * INFO assets_ver of the bundled config, or 0 when that key is missing or not a number
	 * (Integer.parseInt also throws NumberFormatException on null).
	 */
	public int assetsVersion;

	public AppConfig settings;

	/**
	 * The lists must exist before loadConfig runs, because it clears them before filling them.
	 */
	public CoreRegistry(Context context, String filename)
	{
		cores = new ArrayList<>();
		builtinCores = new ArrayList<>();
		pluginCores = new ArrayList<>();
		i2eCores = new ArrayList<>();
		coreCount = 0;
		selectedIndex = 0;
		assetsVersion = 0;
		settings = AppConfig.getInstance();
		loadConfig(context, filename);
	}

	/**
	 * Lazily creates the registry from the application context; later calls return the same object
	 * until instance is replaced.
	 */
	public static CoreRegistry getInstance()
	{
		if (instance == null) {
			Context context = EmulatorApp.appContext;
			instance = new CoreRegistry(context, "classicboy.cfg");
		}
		return instance;
	}

	/**
	 * Renames every preference key of the form <core>_CustomPref<rest> to <core>_PREF_<rest>, for
	 * each built-in and plugin core, and keeps the stored type. It does nothing when lastVersion
	 * is 64 or more. It returns the number of keys it matched; a matching key whose value is not a
	 * String, Integer, Long, Float or Boolean is counted but left in place. Example:
	 * "Core1_CustomPrefSpeed" holding 3 becomes "Core1_PREF_Speed" holding 3.
	 */
	public int migratePreferences(Context context, int lastVersion)
	{
		if (lastVersion >= 64)
			return 0;
		int count = 0;
		ArrayList<String> allCores = new ArrayList<>();
		String kw1;
		String kw2;
		allCores.addAll(internalCoreNames);
		allCores.addAll(externalCoreNames);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// getAll returns a snapshot map, so the edits made in the loop do not change what is being
		// iterated; each matched key is read back through the typed getter for its value's class.
		Map <String, ?> map = prefs.getAll();

		for (String coreName : allCores) {
			kw1 = StringUtils.concat(coreName, "_CustomPref");
			kw2 = StringUtils.concat(coreName, "_PREF_");
			for (Map.Entry<String, ?> entry : map.entrySet()) {
				String key = entry.getKey();
				if (key.startsWith(kw1)) {
					count++;
					String newKey = StringUtils.newBuilder(kw2).append(key.substring(kw1.length())).toString();
					if (entry.getValue().getClass().equals(String.class)) {
						String oldValue = prefs.getString(key, StringUtils.newBuilder("").append(entry.getValue()).toString());
						// The new key is written before the old one is removed, each in its own
						// apply, so the value exists under one of the two names at every step.
						prefs.edit().putString(newKey, oldValue).apply();
						prefs.edit().remove(key).apply();
					} else if (entry.getValue().getClass().equals(Integer.class)) {
						int oldValue = prefs.getInt(key, 0);
						prefs.edit().putInt(newKey, oldValue).apply();
						prefs.edit().remove(key).apply();
					} else if (entry.getValue().getClass().equals(Long.class)) {
						long oldValue = prefs.getLong(key, 0);
						prefs.edit().putLong(newKey, oldValue).apply();
						prefs.edit().remove(key).apply();
					} else if (entry.getValue().getClass().equals(Float.class)) {
						float oldValue = prefs.getFloat(key, 0);
						prefs.edit().putFloat(newKey, oldValue).apply();
						prefs.edit().remove(key).apply();
					} else if (entry.getValue().getClass().equals(Boolean.class)) {
						boolean oldValue = prefs.getBoolean(key, false);
						prefs.edit().putBoolean(newKey, oldValue).apply();
						prefs.edit().remove(key).apply();
					}
				}
			}
		}
		return count;
	}

	/**
	 * Returns the cores whose cheats list (filled from rom_type) contains the type, in cores
	 * order, so built-ins come before plugins. The list is empty when no core matches.
	 */
	public List<RomInfo> getCoresByType(RomTypes.RomType type)
	{
		ArrayList<RomInfo> coreInfoList = new ArrayList<>();
		for (RomInfo info: cores) {
			if (info.cheats.contains(type)) {
				coreInfoList.add(info);
			}
		}
		return coreInfoList;
	}

	/**
	 * Builds one RomInfo per name that has a section and passes both ABI filters, in the order the
	 * names are given. It returns null only when names is null. versionConfig, when given,
	 * supplies rom_type and default for sections that lack them.
	 */
	private List<RomInfo> parseCores(ConfigFile config, ConfigFile versionConfig, String[] names, boolean isExt)
	{
		List<RomInfo> allCores;
		String romTypeValue;
		String defaultValue;
		String backupMemoryValue;
		int librarySelectedValue;
		ConfigSection section;
		String filterAbiString;
		String filterReleaseAbiString;
		int libraryVersion;
		if (names == null)
			return null;
		allCores = new ArrayList<>();
		String abi = AbiUtils.getAbi();
		for (String name : names) {
			section = config.getSection(name);
			if (section == null)
				continue;
			filterAbiString = section.get("abi");
			if (filterAbiString != null) {
				// "abi" and "release_abi" are comma lists split without trimming. When present,
				// each must contain the device ABI exactly: "armeabi-v7a,arm64-v8a" keeps the core
				// on an arm64-v8a device, but "armeabi-v7a, arm64-v8a" does not.
				List<String> abiList = Arrays.asList(filterAbiString.split(","));
				if (!abiList.contains(abi)) {
					continue;
				}
			}
			filterReleaseAbiString = section.get("release_abi");
			if (filterReleaseAbiString != null) {
				List<String> abiList = Arrays.asList(filterReleaseAbiString.split(","));
				if (!abiList.contains(abi)) {
					continue;
				}
			}
			if (name.compareTo("N64") == 0)
				hasN64Core = true;
			// Numeric keys are read through FileUtil.parseIntOr with the second argument as
			// fallback; lib_num falls back to 1, so a section without it still gets one library.
			int libCount = FileUtil.parseIntOr(section.get("lib_num"), 1);
			librarySelectedValue = FileUtil.parseIntOr(section.get("lib_select"), 0);
			int coreVersion = FileUtil.parseIntOr(section.get("ver"), 0);
			int licenseFlag = FileUtil.parseIntOr(section.get("license"), 0);
			int videoWidth = FileUtil.parseIntOr(section.get("video_width"), 0);
			int videoHeight = FileUtil.parseIntOr(section.get("video_height"), 0);
			int saveSlot = FileUtil.parseIntOr(section.get("delay_frame"), 0);
			int loadCount = FileUtil.parseIntOr(section.get("delay_resume_seconds"), 0);
			int pageIndex = FileUtil.parseIntOr(section.get("size"), 0);
			boolean broken = FileUtil.parseIntOr(section.get("process"), 0) != 0;
			boolean hasSave = FileUtil.parseIntOr(section.get("neon"), 0) != 0;
			boolean hasSolarSensor = FileUtil.parseIntOr(section.get("has_solar_sensor"), 0) != 0;
			boolean hasDualScreen = FileUtil.parseIntOr(section.get("has_dual_screen"), 0) != 0;
			int hasTouchScreen = FileUtil.parseIntOr(section.get("has_touch_input"), 0);
			boolean hasMicInput = FileUtil.parseIntOr(section.get("has_mic_input"), 0) != 0;
			boolean needsAnalogKey = FileUtil.parseIntOr(section.get("input_analog"), 0) != 0;
			boolean systemMenu = FileUtil.parseIntOr(section.get("system_menu"), 0) != 0;
			String iconPath = section.get("icon");
			String coreInputIcon = section.get("input_icon");
			String keyPadType = section.get("input_dpad");
			if (TextUtils.isEmpty(keyPadType))
				keyPadType = "digital";
			String keyAnalogType = section.get("input_analog_dir");
			if (TextUtils.isEmpty(keyAnalogType))
				keyAnalogType = "normal";
			int keyAnalogMaxValue = FileUtil.parseIntOr(section.get("input_analog_scale"), 32767);
			String esCoreInfo = section.get("lib_list");
			String workDir = section.get("work_dir");
			// work_dir falls back to the section name, so checksum is never null for a core parsed
			// here and the directory helpers use the section name when work_dir is unset.
			if (workDir == null)
				workDir = name;
			String cores = section.get("plugin_name");
			if (cores == null)
				cores = "";
			// Only plugin cores get a versionConfig (loadConfig passes the bundled config for
			// them), so a plugin section can inherit rom_type and default from the same-named
			// bundled section.
			romTypeValue = section.get("rom_type");
			if (romTypeValue == null && versionConfig != null)
				romTypeValue = versionConfig.getValue(name, "rom_type");
			defaultValue = section.get("default");
			if (defaultValue == null && versionConfig != null) {
				defaultValue = versionConfig.getValue(name, "default");
			}
			// Only a default value of exactly 1 marks the core; the result is stored in hidden.
			boolean defaultSelected = FileUtil.parseIntOr(defaultValue, 0) == 1;
			backupMemoryValue = section.get("backup_memory");
			// Section keys map to differently named fields: ver to rating, work_dir to checksum,
			// plugin_name to displayName, video_width and video_height to releaseYear and
			// mapperType, delay_frame to saveSlot, delay_resume_seconds to loadCount, size to
			// pageIndex, lib_list to loader, process to broken, neon to hasSave, license 1 to
			// locked, input_analog_scale to colorMask, has_dual_screen to modified, input_analog
			// to starred, system_menu to wide, and input_analog_dir to description.
			RomInfo r = new RomInfo(name, section.get("title"), section.get("summary"), libCount, isExt);
			r.selectedIndex = librarySelectedValue;
			r.rating = coreVersion;
			r.imagePath = iconPath;
			r.checksum = workDir;
			r.displayName = cores;
			r.buttonImages = coreInputIcon;
			r.directionMode = keyPadType;
			r.loaded = hasMicInput;
			r.touchInput = hasTouchScreen;
			r.releaseYear = videoWidth;
			r.mapperType = videoHeight;
			r.saveSlot = saveSlot;
			r.loadCount = loadCount;
			r.pageIndex = pageIndex;
			r.loader = esCoreInfo;
			r.broken = broken;
			r.hasSave = hasSave;
			r.locked = licenseFlag == 1;
			r.hasCheat = hasSolarSensor;
			r.colorMask = keyAnalogMaxValue;
			r.modified = hasDualScreen;
			r.starred = needsAnalogKey;
			r.wide = systemMenu;
			r.description = keyAnalogType;

			// rom_type is a pipe-separated list of ids. Ids that RomTypes.fromId does not know are
			// dropped, so "A|B" with only A known yields one type. When rom_type is absent, cheats
			// keeps whatever the RomInfo constructor put there.
			if (romTypeValue != null) {
				r.cheats.clear();
				for (String romTypeStr: romTypeValue.split("\\|")) {
					RomTypes.RomType romType = RomTypes.fromId(romTypeStr);
					if (romType != null)
						r.cheats.add(romType);
				}
			}
			r.hidden = defaultSelected;

			// backup_memory "sav|srm" becomes the tags ".sav" and ".srm"; hasSelectedLibraries
			// reports whether any tag exists.
			if (backupMemoryValue != null) {
				try {
					r.tags.clear();
					for (String item : new ArrayList<>(Arrays.asList(backupMemoryValue.split("\\|"))))
						r.tags.add("." + item);
				} catch (UnsupportedOperationException e) {
				}
			}
			// Library i reads the keys suffixed with i (lib_name0, lib_file0, lib_exit0, ...) and
			// is stored in states under key i, so the entries are numbered 0 to libCount-1.
			for (int i = 0; i < libCount; i++) {
				String librarySectionName;
				int libSaveDisable;
				int libExitFlag;
				int libCheatFlag;
				int libFexFlag;
				int libEatZipFlag;
				int libOptimization;
				librarySectionName = section.get("lib_mode" + i);
				libraryVersion = FileUtil.parseIntOr(section.get("lib_ver" + i), 0);
				libExitFlag = FileUtil.parseIntOr(section.get("lib_exit" + i), 0);
				libSaveDisable = FileUtil.parseIntOr(section.get("lib_save_disable" + i), 0);
				libEatZipFlag = FileUtil.parseIntOr(section.get("lib_eatzip" + i), 0);
				libFexFlag = FileUtil.parseIntOr(section.get("lib_fex" + i), 0);
				libCheatFlag = FileUtil.parseIntOr(section.get("lib_cheats" + i), 0);
				// The third LibraryEntry argument is 1 only when lib_modeN is exactly
				// "optimization", and 0 otherwise, including when the key is missing.
				libOptimization = librarySectionName != null && librarySectionName.equals("optimization") ? 1 : 0;
				String libFileString = section.get("lib_file" + i);
				LibraryEntry state = new LibraryEntry(section.get("lib_name" + i), section.get("lib_summary" + i), libOptimization);

				// lib_fileN is a pipe-separated list of extensions without dots. For "gb|gbc",
				// targetFiles holds "gb" and "gbc" and extensions holds ".gb" and ".gbc";
				// findCoreIdFromExtensions and extractArchive match against targetFiles.
				try {
					state.targetFiles.clear();
					state.extensions.clear();
					state.targetFiles.addAll(Arrays.asList(libFileString.split("\\|")));
					for (String item : state.targetFiles)
						state.extensions.add("." + item);
				} catch (UnsupportedOperationException e) {
				}
				state.exitFlag = libExitFlag;
				state.saveDisable = libSaveDisable;
				state.eatZip = libEatZipFlag;
				state.fexFlag = libFexFlag;
				state.cheatFlag = libCheatFlag;
				r.states.put(i, state);
			}
			allCores.add(r);
		}
		return allCores;
	}

	/**
	 * Load core configuration file
	 * @param filename
	 */
	public int loadConfig(Context context, String filename)
	{
		ConfigFile config;
		ConfigFile versionConfig;
		ConfigSection section;
		List<RomInfo> coreList;

		// Rebuilds the whole registry in a fixed order. It first parses the bundled i2e and
		// built-in cores and then the plugin cores, so cores keeps built-ins first. Next it
		// rewrites the cores info file, prunes i2eCores against the plugins, and finally derives
		// deviceId. It returns coreCount.
		cores.clear();
		builtinCores.clear();
		pluginCores.clear();
		i2eCores.clear();
		externalCoreNames = new ArrayList<>();
		internalCoreNames = new ArrayList<>();
		i2eCoreNames = null;
		hasN64Core = false;
		if (context == null)
			context = EmulatorApp.appContext;

		try {
			// The bundled config is read from the raw resource. On any exception it falls back to
			// the asset named filename, or to filename as a plain path when there is no
			// AssetManager.
			config = new ConfigFile(context.getResources().openRawResource(R.raw.classicboy));
		} catch (Exception e) {
			AssetManager assetManager = context.getAssets();
			if (assetManager == null)
				config = new ConfigFile(filename);
			else
				config = new ConfigFile(assetManager, filename);
		}
		try {
			assetsVersion = Integer.parseInt(config.getValue("INFO", "assets_ver"));
		} catch (NumberFormatException e) {
			assetsVersion = 0;
		}

		// versionConfig keeps the bundled config, because config is reassigned to plugins.cfg and
		// then to the info file further down.
		versionConfig = config;
		// The i2e cores are parsed with no versionConfig and are kept apart from cores, so they
		// are never counted or selectable.
		String coreNameBuffer = config.getValue("INFO", "i2e");
		String[] newCoreNames;

		if (coreNameBuffer != null) {
			newCoreNames = coreNameBuffer.split(",");
			i2eCoreNames = new ArrayList<>(Arrays.asList(newCoreNames));
			coreList = parseCores(config, null, newCoreNames, false);
			if (coreList != null)
				i2eCores.addAll(coreList);
		}
		// built-in cores
		newCoreNames = new String[]{""};
		// EmulatorApp.romNames, when set, overrides the INFO "emu" list. With neither, the array
		// holds one empty name, which yields no core unless the config has a section with an empty
		// name.
		if (EmulatorApp.romNames != null) {
			newCoreNames = EmulatorApp.romNames;
		} else {
			coreNameBuffer = config.getValue("INFO", "emu");
			if (coreNameBuffer != null)
				newCoreNames = coreNameBuffer.trim().split("\\s*,\\s*");
			else
				Logger.log("CBLOG_ERROR", "ERROR! INFO section is not exist!");
		}
		coreList = parseCores(config, null, newCoreNames, false);
		builtinCores.addAll(coreList);
		internalCoreNames.clear();
		for (RomInfo info: coreList) {
			internalCoreNames.add(info.romPath);
		}
		cores.addAll(coreList);
		// cores was cleared at the start, so at this point its size is exactly the number of
		// built-in cores.
		builtinCoreCount = cores.size();
		// read plugins
		String filePath = context.getFilesDir().getParentFile().getAbsolutePath() + "/plugins/plugins.cfg";

		// plugins.cfg lives beside the files directory, at <app data dir>/plugins/plugins.cfg. A
		// file without INFO "emu" leaves the plugin list empty and pluginCoreCount 0.
		config = new ConfigFile(filePath);
		coreNameBuffer = config.getValue("INFO", "emu");

		if (coreNameBuffer == null) {
			Logger.log("CBLOG_ERROR", "Config file info is not exist!");
			coreList = null;
		} else {
			newCoreNames = coreNameBuffer.split(",");
			coreList = parseCores(config, versionConfig, newCoreNames, true);

			// set plugins
			if (coreList != null) {
				externalCoreNames.clear();
				for (RomInfo info: coreList) {
					externalCoreNames.add(info.romPath);
				}
				pluginCores.addAll(coreList);
				cores.addAll(coreList);
			}
		}
		pluginCoreCount = coreList != null ? coreList.size() : 0;
		coreCount = builtinCoreCount + pluginCoreCount;

		// The info file is deleted and recreated on each load, so it lists only the current cores.
		// Each core gets a section with core_version (rating), core_dir (checksum) and core_mode
		// ("external" when extendedImages, else "internal"). INFO holds the core list, ABI, app
		// version and save time.
		String targetfile = AppData.getCoresInfoFile(context);
		new File(targetfile).delete();
		FileUtil.ensureFile(targetfile);
		config = new ConfigFile(targetfile);
		config.clear();
		ArrayList<String> coreNames = new ArrayList<>();

		section = new ConfigSection("INFO");
		String coreVersion;
		String coreDirectory;
		String coreMode;
		ConfigSection coreSection;

		for (RomInfo core: cores) {
			coreNames.add(core.romPath);
			coreVersion = core.rating + "";
			coreDirectory = core.checksum;
			coreMode = core.extendedImages ? "external" : "internal";
			coreSection = new ConfigSection(core.romPath);
			coreSection.put("core_version", coreVersion);
			coreSection.put("core_dir", coreDirectory);
			coreSection.put("core_mode", coreMode);
			config.addSection(coreSection);
		}

		String list = TextUtils.join(",", coreNames);
		section.put("cores", list);
		section.put("ABI", AbiUtils.getAbi());
		long version = 0;
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
			// From API 28 the long version code is used; earlier releases only have the int
			// versionCode. A lookup failure leaves version at 0.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				version = packageInfo.getLongVersionCode();
			} else {
				version = packageInfo.versionCode;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Logger.log("CBLOG_WARNING", e.getMessage());
		}

		section.put("app_version", version + "");
		section.put("time", System.currentTimeMillis() + "");
		config.addSection(section);
		config.save();

		// drop the internal-to-external cores that are already installed as plugins
		if (i2eCores.isEmpty() == false) {
			// Iterates a copy of the names, so removing from i2eCoreNames does not disturb the
			// loop. i2eCores is walked backwards, so removing an element does not shift the ones
			// still to be checked. i2eCoreNames is non-null here, because i2eCores is only filled
			// when the i2e key exists.
			for (String pname: new ArrayList<>(i2eCoreNames)) {
				if (externalCoreNames.contains(pname)) {
					i2eCoreNames.remove(pname);
					for (int i = i2eCores.size() - 1; i >= 0; i--) {
						if (i2eCores.get(i).romPath.equals(pname)) {
							i2eCores.remove(i);
						}
					}
				}
			}
		}
		String appdata = Build.BRAND + Build.DEVICE;
		// Brand and device strings are handed to the native library before the device id is
		// derived.
		EmuFunctionJni.CB815CD06248FDDFC944E7A77F60F612C6(appdata);
		String serial = null;

		// The hardware serial is read only on releases before Oreo; a NoSuchFieldError leaves it
		// null, which then counts as invalid.
		if (AppData.isOreoOrLater == false) {
			try {
				serial = Build.SERIAL;
			} catch (NoSuchFieldError ex) {
			}
		}

		// device id: the serial, else ANDROID_ID, else a stored installation id
		boolean serialValid = !TextUtils.isEmpty(serial) && !"unknown".equals(serial);
		// A serial counts only when it is non-empty, not "unknown", and contains none of
		// FileStore.KEY_PAIRS; the match is case-insensitive because the serial is
		// lowered with Locale.US first.
		if (serialValid) {
			String lowerSerial = serial.toLowerCase(Locale.US);
			for (String part : FileStore.KEY_PAIRS) {
				if (lowerSerial.contains(part)) {
					serialValid = false;
					break;
				}
			}
		}
		if (!serialValid) {
			// ANDROID_ID is rejected when it is empty, equal to the listed constant, made only of
			// '0' and '-' characters, or not exactly 16 characters long. For example,
			// "0000000000000000" becomes blank after the replacements and trim, so the
			// installation id is used.
			serial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (TextUtils.isEmpty(serial) || "9774d56d682e549c".equals(serial)
					|| TextUtils.isEmpty(serial.replace('0', ' ').replace('-', ' ').trim())
					|| serial.length() != 16) {
				// The installation id is created once per process under a lock on
				// FileStore.UuidFile, so concurrent loads share one file and one cached id. A
				// read or write failure becomes a RuntimeException, which aborts loadConfig.
				synchronized (FileStore.UuidFile.class) {
					if (FileStore.UuidFile.cachedText == null) {
						File file = new File(context.getFilesDir(), "INSTALLATION");
						try {
							if (!file.exists())
								FileStore.UuidFile.writeRandomUuid(file);
							FileStore.UuidFile.cachedText = FileStore.UuidFile.readFileText(file);
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					}
					serial = FileStore.UuidFile.cachedText;
				}
			}
		}
		// nameUUIDFromBytes gives a name-based UUID, so the same serial, ANDROID_ID or
		// installation text always maps to the same deviceId. The bytes use the platform default
		// charset.
		UUID deviceUuid = UUID.nameUUIDFromBytes(serial.getBytes());
		deviceId = deviceUuid.toString();

		// Three values from the native library are stored into static fields of EmuFunctionJni at
		// the end of every load.
		EmuFunctionJni.plHeaderWord0 = EmuFunctionJni.CBC445A983ACF7BCD18AD2981D43E20D4A();
		EmuFunctionJni.p1 = EmuFunctionJni.CBD3D1AD5B6937638B38E9983C8290FBDB();
		EmuFunctionJni.p2 = EmuFunctionJni.CB049669CD4BCD5ECA74061008F8E763D9();
		return coreCount;
	}

	/**
	 * Whether the selected core declares backup memory types.
	 */
	public boolean hasSelectedLibraries()
	{
		// An out-of-range selectedIndex logs the exception and reports false.
		try {
			RomInfo info = cores.get(selectedIndex);
			return !info.tags.isEmpty();
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean isSelectedBackupDisabled()
	{
		try {
			RomInfo info = cores.get(selectedIndex);
			// Returns true when the selected library's lib_save_disable value is 0, which includes
			// the case where the key was absent.
			return info.getSelectedItem().saveDisable == 0;
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return false;
	}

	public int getSelectedSortOrder()
	{
		try {
			RomInfo info = cores.get(selectedIndex);
			// Returns the selected library's lib_eatzip value, or 0 when selectedIndex is out of
			// range.
			return info.getSelectedItem().eatZip;
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public boolean isSelectedSaveDisabled()
	{
		try {
			RomInfo info = cores.get(selectedIndex);
			// Returns true when the selected library's lib_cheats value is non-zero.
			return info.getSelectedItem().cheatFlag != 0;
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean isSelectedAnalogInput()
	{
		try {
			RomInfo info = cores.get(selectedIndex);
			// Returns broken, which parseCores sets from the section's "process" key.
			return info.broken;
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean isSelectedN64()
	{
		// hasN64Core lets the name comparison be skipped when no core named "N64" was loaded; an
		// out-of-range index silently gives false.
		if (hasN64Core == true) {
			try {
				RomInfo info = cores.get(selectedIndex);
				return info.romPath.equals("N64");
			} catch (IndexOutOfBoundsException e) { }
		}
		return false;
	}

	public boolean isSelectedExternal()
	{
		try {
			RomInfo info = cores.get(selectedIndex);
			// locked is true only when the section's license value was exactly 1.
			return info.locked;
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean isExternalCore(int index)
	{
		try {
			// Same test as isSelectedExternal for an arbitrary index; getCoreIcon uses it to
			// choose the "_free" icon variants.
			RomInfo info = cores.get(index);
			return info.locked;
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean isSelectedExtendedImages()
	{
		try {
			RomInfo info = cores.get(selectedIndex);
			return info.extendedImages;
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			return false;
		}
	}

	public int getSelectedLicense()
	{
		try {
			int value;
			RomInfo info = cores.get(selectedIndex);
			// With emuGameProcessEnabled set and a core marked broken ("process" key), the result
			// is 0. Otherwise it is the selected library's lib_exit value.
			if (settings.emuGameProcessEnabled && info.broken) {
				value = 0;
			} else {
				value = info.getSelectedItem().exitFlag;
			}
			return value;
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public int getSelectedDelayFrame()
	{
		try {
			RomInfo info = cores.get(selectedIndex);
			// delay_frame is stored in saveSlot, so this returns that config value, defaulting to
			// 0.
			return info.saveSlot;
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public int getSelectedDelaySeconds()
	{
		try {
			RomInfo info = cores.get(selectedIndex);
			// delay_resume_seconds is stored in loadCount, defaulting to 0.
			return info.loadCount;
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			return 0;
		}
	}

	public int getSelectedMemoryLimit()
	{
		try {
			RomInfo info = cores.get(selectedIndex);
			// Returns 32767 when the selected library's memoryMode is 2 or the index is out of
			// range. Otherwise it returns the core's input_analog_scale, which itself defaults to
			// 32767.
			boolean singlePage = info.getSelectedItem().memoryMode == 2;
			return singlePage ? 32767 : info.colorMask;
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			return 32767;
		}
	}

	public String getSelectedTitle()
	{
		// The coreCount check and the catch both guard the index, and null is returned in either
		// failing case.
		if (selectedIndex < coreCount) {
			try {
				RomInfo info = cores.get(selectedIndex);
				return info.fileName;
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public String getSelectedPluginName()
	{
		try {
			RomInfo info = cores.get(selectedIndex);
			return info.getSelectedItem().name;
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getSelectedName()
	{
		// Unlike the other accessors, this one also catches every other Exception and returns
		// null.
		try {
			RomInfo info = cores.get(selectedIndex);
			return info.romPath;
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public RomInfo getSelectedCore()
	{
		RomInfo r;
		try {
			r = cores.get(selectedIndex);
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			r = null;
		}
		return r;
	}

	public RomInfo getCore(int index)
	{
		// Negative indexes and indexes at or past coreCount return null before the list is
		// touched.
		if (index < 0 || index >= coreCount)
			return null;
		RomInfo r;
		try {
			r = cores.get(index);
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			r = null;
		}
		return r;
	}

	public String getSelectedCoreDirectory(Context context)
	{
		// Requires a valid selectedIndex: getSelectedCore returns null otherwise, and reading
		// checksum then fails. The result is <game data base>/<checksum or name>.
		RomInfo core = getSelectedCore();
		String checkName = core.checksum;
		if (checkName == null)
			checkName = getSelectedName();
		String gameBase = AppData.getGameDataBase(context);
		String dataDirPath =  gameBase + "/" + checkName;
		return dataDirPath;
	}

	public String getCoreDirectory(Context context, int index)
	{
		// Same layout as getSelectedCoreDirectory for an index, which must lie in 0 to coreCount-1
		// for getCore to return a core.
		RomInfo core = getCore(index);
		String checkName = core.checksum;
		if (checkName == null)
			checkName = getCoreName(index);
		String gameBase = AppData.getGameDataBase(context);
		String dataDirPath =  gameBase + "/" + checkName;
		return dataDirPath;
	}

	public String getSelectedSubDirectory(Context context, String subdir)
	{
		String dataDirPath = getSelectedCoreDirectory(context);
		dataDirPath += "/" + subdir;
		return dataDirPath;
	}

	/**
	 *
	 * @param subdir
	 * @param create_new
	 * @return
	 */
	public String getSelectedSubDirectoryOrCreate(Context context, String subdir, boolean create_new)
	{
		// The mkdirs result is ignored, so the path is returned whether or not the directory could
		// be created.
		String path;
		path = getSelectedSubDirectory(context, subdir);
		if (create_new == true) {
			File dir = new File(path);
			dir.mkdirs();
		}
		return path;
	}

	/**
	 *
	 * @param index
	 * @param subdir
	 * @return
	 */
	public String getCoreSubDirectory(Context context, int index, String subdir)
	{
		String dataDirPath = getCoreDirectory(context, index);
		dataDirPath += "/" + subdir;
		return dataDirPath;
	}

	public String getRomDirectory(Context context, GameItem gameItem)
	{
		// The cache root is the old roms cache directory when myFakeRomsCacheEnabled is set, else
		// the general cache directory. The two clear methods delete under both roots for this
		// reason.
		boolean useOldRomsCacheDir = settings.myFakeRomsCacheEnabled;
		RomInfo info;

		String cacheDir;

		if (useOldRomsCacheDir)
			cacheDir = AppData.getCacheRomsDir(context);
		else
			cacheDir = AppData.getCacheDirPath(context);

		info = null;
		// The first core that handles the game's system type wins, built-ins before plugins. The
		// selected core is used when there is no game or no such core. The result is
		// <cache>/roms/<checksum or name>, created before it is returned.
		if (gameItem != null) {
			List<RomInfo> selectedCores = getCoresByType(gameItem.getSystemKey());
			if (!selectedCores.isEmpty())
				info = selectedCores.get(0);
		}
		if (info == null)
			info = getSelectedCore();
		String checkName = info.checksum;
		if (checkName == null)
			checkName = info.romPath;
		String path = StringUtils.newBuilder(cacheDir).append(File.separator).append("roms").append(File.separator).append(checkName).toString();
		File dir = new File(path);
		dir.mkdirs();

		return path;
	}

	public String getExternalRomDirectory(Context context)
	{
		String path = null;
		// Before Android 10, or with legacy storage, the external storage root is returned.
		// Otherwise it is the selected core's roms subdirectory, which is not created here.
		if ((AppData.isAndroid10OrLater == false) || Environment.isExternalStorageLegacy()) {
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			path = getSelectedSubDirectory(context, "roms");
		}
		return path;
	}

	public String getUriDirectory(Context context)
	{
		boolean useOldRomsCacheDir = settings.myFakeRomsCacheEnabled;

		String cacheDir;

		if (useOldRomsCacheDir)
			cacheDir = AppData.getCacheRomsDir(context);
		else
			cacheDir = AppData.getCacheDirPath(context);

		// Uses the same root choice as getRomDirectory, but with a "uri" segment:
		// <cache>/uri/<checksum or name>, created before it is returned.
		RomInfo info = getSelectedCore();
		String checkName = info.checksum;
		if (checkName == null)
			checkName = getSelectedName();
		String path = StringUtils.newBuilder(cacheDir).append(File.separator).append("uri").append(File.separator).append(checkName).toString();
		File dir = new File(path);
		dir.mkdirs();

		return path;
	}

	/**
	 *
	 * @param context
	 * @return
	 */
	public String getTempDirectory(Context context)
	{
		// Builds <cache>/temp/<core name> from the name rather than the checksum. It returns null
		// when the cache path is null or the directory is still missing after mkdirs.
		String dataDirPath = AppData.getCacheDirPath(context);

		if (dataDirPath == null)
			return null;
		dataDirPath = dataDirPath + "/" + "temp" + "/" + getSelectedName();
		File dataDir = new File(dataDirPath);
		dataDir.mkdirs();
		if (!dataDir.isDirectory())
			return null;
		return dataDirPath;
	}

	/**
	 *
	 * @param context
	 * @param index
	 * @return
	 */
	public String getCoreTempDirectory(Context context, int index)
	{
		String dataDirPath = AppData.getCacheDirPath(context);
		
		if (dataDirPath == null)
			return null;

		// getCoreName returns null for an index at or past coreCount, which puts the literal
		// "null" into the path.
		dataDirPath = dataDirPath + "/" + "temp" + "/" + getCoreName(index);

		File dataDir = new File(dataDirPath);
		dataDir.mkdirs();
		if (!dataDir.isDirectory())
			return null;
		return dataDirPath;
	}

	/**
	 *
	 * @param context
	 * @return
	 */
	public boolean ensureDirectories(Context context)
	{
		String dirpath;
		File path;
		int i;

		// Creates the profile and debug roots, then the roms, saves, bios, screenshots, data, temp
		// and cheats directories of each core under its core directory. It returns true whatever
		// mkdirs reports.
		dirpath = AppData.getProfileRoot(context);
		path = new File(dirpath);
		path.mkdirs();
		dirpath = AppData.getDebugRoot(context);
		path = new File(dirpath);
		path.mkdirs();

		for (i = 0; i < coreCount; i++) {
			dirpath = getCoreSubDirectory(context, i, "roms");
			path = new File(dirpath);
			path.mkdirs();
			dirpath = getCoreSubDirectory(context, i, "saves");
			path = new File(dirpath);
			path.mkdirs();
			dirpath = getCoreSubDirectory(context, i, "bios");
			path = new File(dirpath);
			path.mkdirs();
			dirpath = getCoreSubDirectory(context, i, "screenshots");
			path = new File(dirpath);
			path.mkdirs();
			dirpath = getCoreSubDirectory(context, i, "data");
			path = new File(dirpath);
			path.mkdirs();
			dirpath = getCoreSubDirectory(context, i, "temp");
			path = new File(dirpath);
			path.mkdirs();
			dirpath = getCoreSubDirectory(context, i, "cheats");
			path = new File(dirpath);
			path.mkdirs();
		}
		return true;
	}

	/**
	 *
	 * @param index
	 * @return
	 */
	public String getCoreName(int index)
	{
		// Only the upper bound is checked; a negative index reaches cores.get and is caught,
		// returning null.
		if (index < coreCount) {
			try {
				RomInfo info = cores.get(index);
				return info.romPath;
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 *
	 * @param index
	 * @return
	 */
	public String getCoreTitle(int index)
	{
		if (index < coreCount) {
			try {
				RomInfo info = cores.get(index);
				// Returns RomInfo.getDisplayName(), whereas getCoreTitleAt returns the fileName
				// field.
				return info.getDisplayName();
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 *
	 * @param index
	 * @return
	 */
	public String getCoreTitleAt(int index)
	{
		String title;
		if (index < coreCount) {
			try {
				RomInfo info = cores.get(index);
				title = info.fileName;
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
				title = null;
			}
		} else {
			title = null;
		}
		return title;
	}

	/**
	 *
	 * @param index
	 * @return
	 */
	public String getCoreSummary(int index)
	{
		if (index < coreCount) {
			try {
				// Returns the RomInfo directory field for the index, or null when the index is out
				// of range.
				RomInfo info = cores.get(index);
				return info.directory;
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 *
	 * @param index
	 * @param libIndex
	 * @return
	 */
	public int getCoreLibVersion(int index, int libIndex)
	{
		try {
			RomInfo info = cores.get(index);
			// Returns the lib_eatzipN value of library libIndex; the entry comes from the states
			// map that parseCores fills with keys 0 to lib_num-1.
			LibraryEntry state = info.states.get(libIndex);
			return state.eatZip;
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 *
	 * @param index
	 * @return
	 */
	public int getCoreLibraryCount(int index)
	{
		try {
			RomInfo info = cores.get(index);
			// Returns the core's itemCount, which installCoreLibraries also uses as the number of
			// library entries to visit.
			return info.itemCount;
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public int getCoreCount()
	{
		return coreCount;
	}

	/**
	 *
	 * @param name
	 * @return
	 */
	public int getCoreVersion(String name)
	{
		// Scans built-ins before plugins and returns the "ver" value of the first core with that
		// name, or -1 when none matches.
		for (RomInfo info: cores) {
			if (info.romPath.equals(name))
				return info.rating;
		}
		return -1;
	}

	public int getSelectedIndex()
	{
		return selectedIndex;
	}

	/**
	 *
	 * @param index
	 * @return old selected index
	 */
	public int selectCore(int index)
	{
		// An index outside 0 to coreCount-1 is ignored. The previous index is returned either way,
		// so with coreCount 5 a call to selectCore(7) returns the current index and keeps it.
		int oldIndex = selectedIndex;
		if (index >= 0 && index < coreCount)
			selectedIndex = index;
		return oldIndex;
	}

	/**
	 *
	 * @param name
	 * @return
	 */
	public int indexOfCore(String name)
	{
		// Returns the first matching position, so a built-in core shadows a plugin core with the
		// same name.
		for (int i = 0; i < cores.size(); i++) {
			RomInfo info = cores.get(i);
			if (info.romPath.equals(name))
				return i;
		}
		return -1;
	}

	/**
	 *
	 * @param name
	 * @return
	 */
	public RomInfo findCore(String name)
	{
		for (RomInfo info: cores) {
			if (info.romPath.equals(name))
				return info;
		}
		return null;
	}

	/**
	 * Index of the first core whose selected library takes the extension (given without the dot,
	 * case ignored), or -1. Extensions listed in ambiguous (such as "bin") are shared by several
	 * systems and pick no core.
	 */
	public int findCoreIdFromExtensions(String[] ambiguous, String extension)
	{
		if (TextUtils.isEmpty(extension))
			return -1;
		for (String ext : ambiguous) {
			if (ext.equalsIgnoreCase(extension))
				return -1;
		}
		for (int i = 0; i < coreCount; i++) {
			LibraryEntry entry = getCore(i).getSelectedItem();
			if (entry == null)
				continue;
			for (String ext : entry.targetFiles) {
				if (ext.equalsIgnoreCase(extension))
					return i;
			}
		}
		return -1;
	}

	public boolean isBuiltinCore(String name)
	{
		// Checks only the built-in list; removeDuplicateExternalCores uses it to find plugin cores
		// that repeat a built-in name.
		for (RomInfo info: builtinCores) {
			if (info.romPath.equals(name))
				return true;
		}
		return false;
	}

	/**
	 * Loads the "strings" resource bundle from the directory of the core at index.
	 */
	public ResourceBundle getCoreResourceBundle(int index, String basePath, Locale locale, Locale fallbackLocale)
	{
		ResourceBundle bundle = null;
		String coreName;
		try {
			coreName = cores.get(index).romPath;
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			return null;
		}
		// basePath and the core name are concatenated with no separator, so basePath must end with
		// one. The class loader then looks for strings*.properties under that directory.
		File file = new File(StringUtils.concat(basePath, coreName));
		URLClassLoader loader;
		ResourceBundle localized;
		try {
			URL[] urls = {file.toURI().toURL()};
			loader = new URLClassLoader(urls);
			localized = null;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		// The requested locale is tried first, then fallbackLocale. Each getBundle call follows
		// the standard candidate list, down to the base bundle. The method returns null when both
		// calls find nothing.
		try {
			localized = ResourceBundle.getBundle("strings", locale, loader);
		} catch (MissingResourceException e) { }
		try {
			bundle = localized == null ? ResourceBundle.getBundle("strings", fallbackLocale, loader) : localized;
		} catch (MissingResourceException e) { }
		return bundle;
	}

	/**
	 * Loads the "strings" resource bundle from the directory of the selected core.
	 */
	public ResourceBundle getSelectedResourceBundle(String basePath, Locale locale, Locale fallbackLocale)
	{
		ResourceBundle bundle = null;
		String coreName;
		try {
			// Same lookup as getCoreResourceBundle, using the core at selectedIndex.
			coreName = cores.get(selectedIndex).romPath;
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			return null;
		}
		File file = new File(StringUtils.concat(basePath, coreName));
		URLClassLoader loader;
		ResourceBundle localized;
		try {
			URL[] urls = {file.toURI().toURL()};
			loader = new URLClassLoader(urls);
			localized = null;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		try {
			localized = ResourceBundle.getBundle("strings", locale, loader);
		} catch (MissingResourceException e) { }
		try {
			bundle = localized == null ? ResourceBundle.getBundle("strings", fallbackLocale, loader) : localized;
		} catch (MissingResourceException e) { }
		return bundle;
	}

	public Drawable loadCoreIcon(Context context, AppData appData, String coreName, String filename)
	{
		Drawable drawable;
		// A bundled drawable mapped to the file name in CoreOptionLabels.iconResIds takes priority
		// over any file on disk.
		Integer resId = CoreOptionLabels.iconResIds.get(filename);
		if (resId != null) {
			drawable = ContextCompat.getDrawable(context, resId);
		} else {
			drawable = null;
		}
		if (drawable != null)
			return drawable;

		boolean done = false;
		StringBuilder builder = new StringBuilder();

		// The fallback path is <baseDataPath>/data/<core>/images/drawable-xhdpi/<filename>, loaded
		// scaled to at most 480. The method returns null when that file does not exist.
		StringUtils.appendAndBuild(builder, appData.baseDataPath, "/", "data", "/");
		StringUtils.appendAndBuild(builder, coreName, "/images/", "drawable-xhdpi", "/");
		builder.append(filename);
		String path = builder.toString();

		if (StringUtils.fileExists(path)) {
			int maxSize = 480;
			drawable = DeviceInfoUtils.loadScaledDrawable(context, path, maxSize);
			done = true;
		}
		if (done == false) {
			drawable = null;
		}
		return drawable;
	}

	/***
	 *
	 * @param context
	 * @param appConfig
	 * @param index
	 * @return
	 */
	public Drawable getCoreIcon(Context context, AppSettings appConfig, int index)
	{
		AppConfig config = AppConfig.getInstance();
		// With high-resolution icons disabled, one of four bundled icons is chosen from
		// extendedImages and whether it is locked (license 1).
		if (config.highResCoreIconDisabled) {
			if (getCore(index).extendedImages) {
				if (isExternalCore(index))
					return ContextCompat.getDrawable(context, R.drawable.ic_core_ext_free);
				return ContextCompat.getDrawable(context, R.drawable.ic_core_ext);
			}
			if (isExternalCore(index))
				return ContextCompat.getDrawable(context, R.drawable.ic_core_int_free);
			return ContextCompat.getDrawable(context, R.drawable.ic_core_int);
		}
		Drawable drawable = null;
		String iconName;

		// The icon is chosen in order. When isGestureEnabled is false and the core is locked,
		// "_free.png" is tried first, so "core.png" becomes "core_free.png". Then "_ext.png" is
		// tried for extendedImages cores, then the plain name, and finally a dummy drawable.
		AppData appData = appConfig.romConfig;
		String coreName = getCoreName(index);

		try {
			RomInfo info = cores.get(index);
			iconName = info.imagePath;
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			iconName = null;
		}
		if (appConfig.isGestureEnabled() == false && isExternalCore(index)) {
			String default_rom3 = iconName.replace(".png", "_free.png");
			Drawable tempDrawable = loadCoreIcon(context, appData, coreName, default_rom3);
			if (tempDrawable != null)
				return tempDrawable;
		}
		if (getCore(index).extendedImages) {
			String default_rom3 = iconName.replace(".png", "_ext.png");
			Drawable tempDrawable = loadCoreIcon(context, appData, coreName, default_rom3);
			if (tempDrawable != null)
				return tempDrawable;
		}
		drawable = loadCoreIcon(context, appData, coreName, iconName);
		if (drawable == null) {
			drawable = ContextCompat.getDrawable(context, R.drawable.ic_screen_dummy);
		}
		return drawable;
	}

	/***
	 *
	 * @param context
	 * @param version
	 * @return
	 */
	public Map getCoreFilterMap(Context context, AppSettings appConfig, int version)
	{
		Map map;
		String summary;
		String oldDefaultRom;
		String history;

		// Version 0 yields null without reading anything, and so does a bundled config without
		// INFO "his".
		if (version == 0)
			return null;
		ConfigFile config = new ConfigFile(context.getAssets(), "classicboy.cfg");
		history = config.getValue("INFO", "his");
		if (history == null)
			return null;
		map = new HashMap();
		// Only history entries whose appver_code is non-zero and greater than version are
		// processed. For example, with version 120, entries with codes 100 and 130 lead to only
		// the 130 entry being used.
		for (String val: history.split(",")) {
			int updateVersionCode;
			updateVersionCode = FileUtil.parseIntOr(config.getValue(val, "appver_code"), 0);
			if (updateVersionCode == 0)
				continue;
			if (version >= updateVersionCode)
				continue;
			summary = config.getValue(val, "core_list");
			if (summary != null) {
				// A listed core is reported only when it is neither built in nor a plugin, the
				// entry's ABI list (if any) contains the device ABI, and a non-empty value exists
				// for its formatted recent-game key. The map goes from its plugin_name label, or
				// its name, to its localized title.
				for (String name : summary.split(",")) {
					if (internalCoreNames != null && internalCoreNames.contains(name))
						continue;
					if (externalCoreNames != null && externalCoreNames.contains(name))
						continue;
					oldDefaultRom = config.getValue(val, "abi");
					boolean patchCheckOk = oldDefaultRom == null
							? true
							: Arrays.asList(oldDefaultRom.split(",")).contains(AbiUtils.getAbi());
					if (!patchCheckOk)
						continue;
					String format = "%1$s_recentGame%2$d";
					String infoStore = appConfig.getFormattedString(format, name, 0, "");
					if (TextUtils.isEmpty(infoStore))
						continue;
					String n2 = config.getValue(name, "plugin_name");
					n2 = CoreOptionLabels.lookupLabel(context, n2);
					if (TextUtils.isEmpty(n2))
						n2 = name;
					String n3 = config.getValue(name, "title");
					map.put(n2, appConfig.getLocalizedStringOrDefault(n3, n3));
				}
			}
			// Reassigning history here does not affect the outer loop, which already holds the
			// split array. In key_list, "*suffix" removes <core>suffix for every built-in and
			// plugin core, and a plain key is removed as is.
			history = config.getValue(val, "key_list");
			SharedPreferences prefs = appConfig.prefs;
			if (history != null && prefs != null) {
				for (String history1 : history.split(",")) {
					if (history1.startsWith("*")) {
						String val1 = history1.substring(1);
						ArrayList<String> tempList = new ArrayList<>(internalCoreNames);
						tempList.addAll(externalCoreNames);
						for (String name: tempList) {
							String key = name + val1;
							prefs.edit().remove(key).apply();
						}
					} else {
						prefs.edit().remove(history1).apply();
					}
				}
			}
		}
		// An empty map is returned as null, so callers only see a map when at least one core
		// qualifies.
		if (map.isEmpty())
			return null;
		return map;
	}

	/***
	 *
	 * @param context
	 * @param oldVersion
	 * @return
	 */
	public boolean migrateLegacyCore(Context context, int oldVersion)
	{
		// Returns true with no work for oldVersion 53 or more, and false when no core named
		// "Stella" is loaded. The source directory is deleted only after a successful copy into
		// the core's directory.
		if (oldVersion >= 53)
			return true;
		int legacy_index = indexOfCore("Stella");
		if (legacy_index < 0)
			return false;
		boolean result = false;

		String basePath = AppData.getGameDataBase(context);

		File oldCore = new File(basePath + "/Atria");
		File newCore = new File(getCoreDirectory(context, legacy_index));

		if (oldCore.exists()) {
			result = FileUtil.copyFile(oldCore, newCore);
			if (result)
				FileUtil.deleteRecursive(oldCore);
		}

		return result;
	}

	/***
	 * Moves the libraries of the internal-to-external cores to the plugin directory.
	 * @param context
	 * @param appConfig
	 * @param data
	 * @return count of moved cores
	 */
	public int installCoreLibraries(Context context, AppSettings appConfig, AppData data)
	{
		if (i2eCores == null || i2eCores.isEmpty())
			return 0;

		boolean flagNotOk;
		String[] gameDirs;
		int result = 0;
		ArrayList<String> list = new ArrayList<>();
		File src;
		File dst;
		String internalPluginDir = AppData.getPluginLibDir(context, false);
		String externalPluginDir = AppData.getPluginLibDir(context, true);
		String subdir = AppData.getDataRootPath(context);
		gameDirs = AppData.getSubdirs(context, subdir);
		ConfigFile fileConfig = new ConfigFile(context.getAssets(), "classicboy.cfg");
		boolean full = Extractor.checkFullVersionState();

		new ArrayList<>();
		new ArrayList<>();
		new ArrayList<>();
		new ArrayList<>();

		CoreRegistry.getInstance();
		GameLibrary.getInstance(context);
		AppConfig.getInstance();
		boolean localName = appConfig.isUserNameMatched();
		File pluginFile = new File(data.pluginsCfgFile);
		appConfig.getSettingsSuffix(localName);
		pluginFile.getParentFile().mkdirs();
		S3PluginDownloader.ConfigBackup plugins = new S3PluginDownloader.ConfigBackup(pluginFile, data);

		CloudDefs.getInstance(context);
		String libList;

		// For each i2e core, the first check requires a directory named after the core in every
		// game data directory. flagNotOk stays true while the checks pass, and any missing
		// directory skips the core.
		for (RomInfo core : i2eCores) {
			list.clear();
			flagNotOk = true;
			for (String gameDir : gameDirs) {
				src = new File(gameDir, core.romPath);
				if (!src.exists() || !src.isDirectory()) {
					flagNotOk = false;
					break;
				}
			}
			if (!flagNotOk)
				continue;
			flagNotOk = true;
			long itemCount = 0;
			// Every library lib<name>.so must exist in the internal plugin directory, and their
			// sizes are summed. Libraries "a" and "b" give "liba.so,libb.so" and a size of
			// length(a) + length(b).
			for (int i = 0; i < core.itemCount; i++) {
				LibraryEntry state = core.getStateAt(i);
				String fname = StringUtils.newBuilder("lib").append(state.name).append(".so").toString();
				src = new File(internalPluginDir, fname);
				if (!src.exists()) {
					flagNotOk = false;
					break;
				}
				itemCount += src.length();
				list.add(fname);
			}
			if (!flagNotOk)
				continue;
			flagNotOk = true;
			// Each library is copied and then its source is deleted, one at a time. If a copy
			// fails, the core is skipped, but the libraries moved before it stay in the external
			// directory.
			for (String fname : list) {
				src = new File(internalPluginDir, fname);
				dst = new File(externalPluginDir, fname);
				if ((flagNotOk = FileUtil.copyFile(src, dst)) == false) {
					break;
				}
				src.delete();
			}
			if (flagNotOk == false)
				continue;
			// The bundled section gets the new lib_list and size before updateEntry writes it into
			// the plugins config. result counts only the cores whose entry was updated and
			// flushed.
			ConfigSection section = fileConfig.getSection(core.romPath);
			if (section == null) {
				Logger.log("CBLOG_ERROR", core.romPath + " is not found in internal config!");
				continue;
			}
			libList = TextUtils.join(",", list.toArray(new String[list.size()]));
			section.put("lib_list", libList);
			section.put("size", itemCount + "");
			flagNotOk = plugins.updateEntry(section);
			if (flagNotOk) {
				if (plugins.flush()) {
					result++;
				} else {
					Logger.log("CBLOG_ERROR", "Modified config file failed!");
				}
			} else {
				Logger.log("CBLOG_ERROR", "Modified config file failed!");
			}
		}

		return result;
	}

	/**
	 * Removes the external cores that are also built in, then reloads the config.
	 * @return count of removed cores
	 */
	public int removeDuplicateExternalCores(Context context, AppSettings appConfig, AppData data)
	{
		ArrayList<RomInfo> pluginCores = this.pluginCores;
		ArrayList<RomInfo> builtinCores = this.builtinCores;
		ArrayList<String> duplicates = new ArrayList<>();
		// A plugin core is a duplicate when a built-in core has the same name. Each duplicate is
		// uninstalled, and any removal triggers a full reload, which rebuilds every list and
		// count.
		if (!pluginCores.isEmpty() && !builtinCores.isEmpty()) {
			for (RomInfo info : pluginCores) {
				if (isBuiltinCore(info.romPath))
					duplicates.add(info.romPath);
			}
		}
		int count = 0;
		if (!duplicates.isEmpty()) {
			S3PluginDownloader installer = new S3PluginDownloader(context, appConfig, data, true);
			for (String name : duplicates) {
				Logger.log("CBLOG_WARNING", "Duplicate external core: " + name + ", remove it!");
				installer.uninstallPlugin(name, null, false, false);
				count++;
			}
			if (count != 0)
				loadConfig(context, "classicboy.cfg");
		}
		return count;
	}

	public boolean isExternalNotPaid()
	{
		boolean stateOk = false;
		boolean external = isSelectedExternal();
		stateOk = Extractor.checkFullVersionState();
		// True only when the selected core is locked (license 1) and the full version state check fails.
		return external && !stateOk;
	}

	/**
	 *
	 * @return logic device id
	 */
	public String getDeviceId()
	{
		return deviceId;
	}

	public String getUriConfigPath(Context context)
	{
		StringBuilder builder = new StringBuilder();
		// Path only, no directory creation: <selected core directory>/roms/uri.cfg.
		builder.append(getSelectedSubDirectory(context, "roms"));
		builder.append(File.separator).append("uri.cfg");
		String filePath = builder.toString();
		return filePath;
	}

	public String getCoreUriConfigPath(Context context, int core)
	{
		StringBuilder builder = new StringBuilder();
		// Same layout as getUriConfigPath for the core at the given index.
		builder.append(getCoreSubDirectory(context, core, "roms"));
		builder.append(File.separator).append("uri.cfg");
		String filePath = builder.toString();
		return filePath;
	}

	public boolean isInAppStorage(Context context, String path)
	{
		boolean inAppStorage = false;
		String dataPath;
		// getUriDirectory creates the uri directory as a side effect. The check is a plain string
		// prefix test of path against it.
		dataPath = getUriDirectory(context);
		if (dataPath != null && !TextUtils.isEmpty(path)) {
			inAppStorage = path.startsWith(dataPath);
		}
		return inAppStorage;
	}

	/**
	 *
	 * @param context
	 */
	public void clearRomCaches(Context context)
	{
		String dirPath;
		String cachePath;

		// Deletes the roms tree under both the old roms cache root and the general cache root,
		// since getRomDirectory can produce either one.
		cachePath = AppData.getCacheRomsDir(context);
		dirPath = AppData.getCacheDirPath(context);
		StringBuilder builder = StringUtils.newBuilder(cachePath);
		String separator = File.separator;
		String oldPath1 = StringUtils.appendAndBuild(builder, separator, "roms");
		String oldPath2 = StringUtils.concat(dirPath, separator, "roms");
		File dir = new File(oldPath1);
		FileUtil.deleteRecursive(dir);
		dir = new File(oldPath2);
		FileUtil.deleteRecursive(dir);

		return;
	}

	/**
	 *
	 * @param context
	 */
	public void clearRomFiles(Context context, List<String> validFiles)
	{
		String dirPath;
		String cachePath;

		// Same two roms trees as clearRomCaches, but FileUtil.deleteRecursiveExcept keeps the
		// entries named in validFiles.
		cachePath = AppData.getCacheRomsDir(context);
		dirPath = AppData.getCacheDirPath(context);
		StringBuilder builder = StringUtils.newBuilder(cachePath);
		String separator = File.separator;
		String oldPath1 = StringUtils.appendAndBuild(builder, separator, "roms");
		String oldPath2 = StringUtils.concat(dirPath, separator, "roms");
		File dir = new File(oldPath1);
		FileUtil.deleteRecursiveExcept(dir, validFiles);
		dir = new File(oldPath2);
		FileUtil.deleteRecursiveExcept(dir, validFiles);

		return;
	}

	/**
	 *
	 * @param context
	 */
	public void clearUriCaches(Context context)
	{
		String dirPath;
		String cachePath;

		// Deletes the uri tree under both cache roots, matching the two roots getUriDirectory can
		// use.
		cachePath = AppData.getCacheRomsDir(context);
		dirPath = AppData.getCacheDirPath(context);
		StringBuilder builder = StringUtils.newBuilder(cachePath);
		String separator = File.separator;
		String oldPath1 = StringUtils.appendAndBuild(builder, separator, "uri");
		String oldPath2 = StringUtils.concat(dirPath, separator, "uri");
		File dir = new File(oldPath1);
		FileUtil.deleteRecursive(dir);
		dir = new File(oldPath2);
		FileUtil.deleteRecursive(dir);

		return;
	}

	/**
	 *
	 * @param context
	 */
	public void clearUriFiles(Context context, List<String> validFiles)
	{
		String dirPath;
		String cachePath;

		// Same two uri trees as clearUriCaches, keeping the entries named in validFiles.
		cachePath = AppData.getCacheRomsDir(context);
		dirPath = AppData.getCacheDirPath(context);
		StringBuilder builder = StringUtils.newBuilder(cachePath);
		String separator = File.separator;
		String oldPath1 = StringUtils.appendAndBuild(builder, separator, "uri");
		String oldPath2 = StringUtils.concat(dirPath, separator, "uri");
		File dir = new File(oldPath1);
		FileUtil.deleteRecursiveExcept(dir, validFiles);
		dir = new File(oldPath2);
		FileUtil.deleteRecursiveExcept(dir, validFiles);

		return;
	}

	/**
	 * Deletes the cached roms of every core, or of every core but the selected one.
	 * @param context
	 */
	public void clearCoreRoms(Context context, boolean moreThanSelected)
	{
		String cachedir;
		String cachedir_old;
		File path;

		cachedir_old = AppData.getCacheRomsDir(context);
		cachedir = AppData.getCacheDirPath(context);

		// Each core's directory name is its checksum or name, as in getRomDirectory. Both cache
		// roots are cleared, and the selected core is skipped when moreThanSelected is true.
		for (int i = 0; i < cores.size(); i++) {
			if (moreThanSelected == true && i == selectedIndex)
				continue;
			RomInfo info = getCore(i);
			String checkName = info.checksum;
			if (checkName == null)
				checkName = getCoreName(i);
			StringBuilder builder = StringUtils.newBuilder(cachedir_old);
			String separator = File.separator;
			String oldPath = StringUtils.appendAndBuild(builder, separator, "roms", separator, checkName);
			String path2 = StringUtils.concat(cachedir, separator, "roms", separator, checkName);
			path = new File(oldPath);
			FileUtil.deleteRecursive(path);
			path = new File(path2);
			FileUtil.deleteRecursive(path);
		}

		return;
	}

	/**
	 * Deletes the cached uris of every core, or of every core but the selected one.
	 * @param context
	 */
	public void clearCoreUris(Context context, boolean moreThanSelected)
	{
		String cachedir;
		String cachedir_old;
		File path;

		cachedir_old = AppData.getCacheRomsDir(context);
		cachedir = AppData.getCacheDirPath(context);

		// Same loop as clearCoreRoms over the uri trees of both cache roots.
		for (int i = 0; i < cores.size(); i++) {
			if (moreThanSelected == true && i == selectedIndex)
				continue;
			RomInfo info = getCore(i);
			String checkName = info.checksum;
			if (checkName == null)
				checkName = getCoreName(i);
			StringBuilder builder = StringUtils.newBuilder(cachedir_old);
			String separator = File.separator;
			String oldPath = StringUtils.appendAndBuild(builder, separator, "uri", separator, checkName);
			String path2 = StringUtils.concat(cachedir, separator, "uri", separator, checkName);
			path = new File(oldPath);
			FileUtil.deleteRecursive(path);
			path = new File(path2);
			FileUtil.deleteRecursive(path);
		}

		return;
	}

	/**
	 *
	 * @param context
	 */
	public void clearSelectedRoms(Context context)
	{
		String cachedir;
		String cachedir_old;
		File path;

		cachedir_old = AppData.getCacheRomsDir(context);
		cachedir = AppData.getCacheDirPath(context);

		// Requires a valid selectedIndex. Only the selected core's roms directory is removed,
		// under both cache roots.
		RomInfo info = getSelectedCore();
		String checkName = info.checksum;
		if (checkName == null)
			checkName = getSelectedName();
		StringBuilder builder = StringUtils.newBuilder(cachedir_old);
		String separator = File.separator;
		String oldPath = StringUtils.appendAndBuild(builder, separator, "roms", separator, checkName);
		String path2 = StringUtils.concat(cachedir, separator, "roms", separator, checkName);
		path = new File(oldPath);
		FileUtil.deleteRecursive(path);
		path = new File(path2);
		FileUtil.deleteRecursive(path);

		return;
	}

	/**
	 *
	 * @param context
	 */
	public void clearSelectedUris(Context context)
	{
		String cachedir;
		String cachedir_old;
		File path;

		cachedir_old = AppData.getCacheRomsDir(context);
		cachedir = AppData.getCacheDirPath(context);

		// Requires a valid selectedIndex, and removes the selected core's uri directory under both
		// cache roots.
		RomInfo info = getSelectedCore();
		String checkName = info.checksum;
		if (checkName == null)
			checkName = getSelectedName();
		StringBuilder builder = StringUtils.newBuilder(cachedir_old);
		String separator = File.separator;
		String oldPath = StringUtils.appendAndBuild(builder, separator, "uri", separator, checkName);
		String path2 = StringUtils.concat(cachedir, separator, "uri", separator, checkName);
		path = new File(oldPath);
		FileUtil.deleteRecursive(path);
		path = new File(path2);
		FileUtil.deleteRecursive(path);

		return;
	}

	/**
	 * Extracts the target file of an archive into basePath/extractPath.
	 * @return path of the extracted file, or null
	 */
	public String extractArchive(ArchiveExtractor2 extractor, String basePath, String preiminary,
								 String extractPath)
	{
		boolean verified;
		ArchiveInfo archiveInfo = extractor.archiveInfo;
		ArrayList<String> fileList;

		fileList = new ArrayList<>();
		// With no target given, the first archive entry matching the selected library's
		// targetFiles is chosen, and the method returns null if none matches. A cue path passes a
		// null file list to verifyFiles instead of the single target.
		if (TextUtils.isEmpty(preiminary) && archiveInfo != null) {
			preiminary = archiveInfo.guessFirstTarget(new ArrayList<>(getSelectedCore().getSelectedItem().targetFiles));
			if (preiminary == null) {
				Logger.log("CBLOG_ERROR", "error! target not found");
				return null;
			}
			fileList.add(preiminary);
		}
		if ( FileUtil.isCuePath(preiminary) ) {
			fileList = null;
		} else {
			if (!fileList.contains(preiminary))
				fileList.add(preiminary);
		}
		StringBuilder builder2 = StringUtils.newBuilder(basePath);
		String dstPath = StringUtils.appendAndBuild(builder2, File.separator, extractPath);
		File path = new File(dstPath);
		File dstFile = new File(dstPath, preiminary);
		// When verifyFiles succeeds, the extract directory's modification time is set to now, and
		// the absolute path of basePath/extractPath/target is returned.
		verified = ArchiveExtractor2.verifyFiles(archiveInfo, fileList, dstPath, true);
		if (verified) {
			try {
				path.setLastModified(System.currentTimeMillis());
			} catch (Exception e) {
				e.printStackTrace();
			}

			preiminary = dstFile.getAbsolutePath();
			return dstFile.getAbsolutePath();
		}

		return null;
	}

	/**
	 *
	 * @param context
	 */
	public void clearCoreTempDirs(Context context)
	{
		String dirPath;
		File dir;

		// For each core, getCoreTempDirectory creates <cache>/temp/<name> if it is missing. Every
		// existing directory is then handed, with true, to a native routine.
		for (int i = 0; i < coreCount; i++) {
			dirPath = getCoreTempDirectory(context, i);
			if (dirPath == null)
				continue;
			dir = new File(dirPath);
			if (!dir.exists() || !dir.isDirectory())
				continue;
			EmuFunctionJni.CB4F6699FDC83ED344FB01B81733EA0424(dirPath, true);
		}

		return;
	}

	/**
	 *
	 * @param context
	 * @param coreIndex
	 */
	public void clearCoreBiosAndCheats(Context context, int coreIndex)
	{
		String dirPath;
		File biosdir;
		File cheatdir;
		File[] childFiles;

		// Deletes the contents of the core's bios and cheats directories but keeps the directories
		// themselves; a missing or unlistable directory is skipped.
		dirPath = getCoreSubDirectory(context, coreIndex, "bios");
		biosdir = new File(dirPath);
		dirPath = getCoreSubDirectory(context, coreIndex, "cheats");
		cheatdir = new File(dirPath);

		if (biosdir.exists() && biosdir.isDirectory()) {
			childFiles = biosdir.listFiles();
			if (childFiles != null) {
				for (File file: childFiles) {
					FileUtil.deleteRecursive(file);
				}
			}
		}
		if (cheatdir.exists() && cheatdir.isDirectory()) {
			childFiles = cheatdir.listFiles();
			if (childFiles != null) {
				for (File file: childFiles) {
					FileUtil.deleteRecursive(file);
				}
			}
		}

		return;
	}
}
