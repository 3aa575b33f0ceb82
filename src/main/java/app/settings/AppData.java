/*
 * Collects the app's package facts, granted permissions and a tree of storage paths, and serves
 * preference-backed flags and static path helpers. The constructor needs an Activity. It reads
 * version and permission data from PackageManager and builds the per-profile paths from the files
 * directory's parent and the core currently selected in CoreRegistry. It also picks a drawable
 * folder from screen density and sets the static low-RAM flag. The static helpers resolve cache,
 * state, temp, plugin and game-data directories, create them on demand and return null when no
 * cache directory exists. getGameDataBase is the root that the cores-info, debug and profile paths
 * are built from.
 */
package app.settings;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import app.ui.EmulatorApp;
import app.core.CoreRegistry;
import app.gl.AbiUtils;
import app.util.DebugFlags;
import app.util.ErrorHolder;
import app.util.Logger;

import app.util.StringUtils;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.EmuFunctionJni;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class AppData {
    /**
     * These eight are constant true on every device; only the flags below that compare SDK_INT
     * vary at runtime.
     */
    public static final boolean isFroyoOrLater = true;
    public static final boolean isGingerbreadOrLater = true;
    public static final boolean isHoneycombOrLater = true;
    public static final boolean isHoneycombMr1OrLater = true;
    public static final boolean isIceCreamSandwichOrLater = true;
    public static final boolean isJellyBeanOrLater = true;
    public static final boolean isJellyBeanMr1OrLater = true;
    public static final boolean isJellyBeanMr2OrLater = true;

    private static final int SDK_INT = Build.VERSION.SDK_INT;

    /**
     * Each compares the API level number; for example, SDK_INT 28 gives true up to isOreoOrLater
     * and false for isAndroid10OrLater.
     */
    public static final boolean isKitKatOrLater = SDK_INT >= 19;
    public static final boolean isLollipopOrLater = SDK_INT >= 21;
    public static final boolean isMarshmallowOrLater = SDK_INT >= 23;
    public static final boolean isNougatOrLater = SDK_INT >= 24;
    public static final boolean isNougatMr1OrLater = SDK_INT >= 25;
    public static final boolean isOreoOrLater = SDK_INT >= 26;
    public static final boolean isAndroid10OrLater = SDK_INT >= 29;

    // Devices the system reports as low-RAM take the low-spec emulation profiles.
    public static boolean lowSpecProfile;

    public final boolean hasVibratePermission;
    public final boolean hasAudioSettingsPermission;

    public final String packageName;
    public final int versionCode;
    public final String versionName;

    public final String dataParentPath;
    public final String baseDataPath;
    public final String configDir;
    public final String docDir;
    public final String versionDataDir;
    public final String dataDir;
    public final String touchscreensDir;
    public final String dataSaveDir;
    public final String imagesPath;
    public final String controllerImagesPath;
    public final String langDir;
    public final String pluginsDir;
    public final String pluginsCfgFile;
    public final String pluginsCfgTmpFile;
    public final String drawableDirName;
    public final String sourceDir;
    public final String nativeLibDir;
    public final String errorLogPath;
    public final SharedPreferences appPreferences;
    /**
     * Not final, unlike the paths; the paths built from them in the constructor keep the values
     * captured then and do not follow later changes.
     */
    public String profileId;
    public String profileSuffix;

    public static final String[] encodedEntries = {
        "", "", "", ""
    };
    public static final String[] entryKeys = {
        "", "", "", ""
    };
    public static final String[] encodedExtras = {
        "", "", "",
        ""
    };
    public static final String[] extraKeys = {
        "", "", "", ""
    };
    public static final String[] encodedSpares = {
        "", "", "",
        ""
    };
    public static final String[] spareKeys = {
        "", "", "", ""
    };

	/**
	 * The context must be an Activity because it is cast below to read display metrics; a plain
	 * Context throws ClassCastException. Each construction also overwrites the static
	 * lowSpecProfile.
	 */
	public AppData(Context context) {
    	packageName = context.getPackageName();
    	final PackageManager pm = context.getPackageManager();

    	boolean hasPerm;
    	hasPerm = hasPermission(context, "android.permission.VIBRATE");
    	hasVibratePermission = hasPerm;
    	hasPerm = hasPermission(context, "android.permission.MODIFY_AUDIO_SETTINGS");
    	hasAudioSettingsPermission = hasPerm;

    	// Fallbacks kept when the package lookup fails: an empty name and code -1.
    	String name = "";
    	long code = -1;

    	try {
        	final PackageInfo pkgInfo = pm.getPackageInfo(packageName, 0);
    		name = pkgInfo.versionName;
    		// getLongVersionCode exists from API 28; below that the older int field is read.
    		if (SDK_INT >= Build.VERSION_CODES.P) {
				code = pkgInfo.getLongVersionCode();
    		} else {
				code = pkgInfo.versionCode;
    		}
        } catch (PackageManager.NameNotFoundException ex) {
        	Log.e("AppData", ex.getMessage());
        }

    	versionName = name;
    	// The narrowing cast keeps only the low 32 bits of the long code.
    	versionCode = (int) code;

        dataParentPath = context.getFilesDir().getParent();
        baseDataPath = StringUtils.concat(dataParentPath, "/", "data");

        CoreRegistry registry = CoreRegistry.getInstance();
        // With no selected core both profile strings are empty, so configDir, for example, ends in
        // "/config/" with no profile folder.
        if (registry.getSelectedCore() == null) {
        	profileId = "";
        	profileSuffix = "";
        } else {
        	profileId = registry.getSelectedName();
        	profileSuffix = registry.getSelectedPluginName();
        }

        // With dataParentPath "/p" and profileId "gb", this gives "/p/data/config/gb"; docDir and
        // dataDir follow as "/p/data/doc/gb" and "/p/data/data/gb".
        configDir = baseDataPath + "/config/" + profileId;
        docDir = baseDataPath + "/doc/" + profileId;
        versionDataDir = StringUtils.appendAndBuild(new StringBuilder().append(baseDataPath).append("/").append("data").append("/"), profileId, "/", "");
        dataDir = baseDataPath + "/data/" + profileId;
        dataSaveDir = StringUtils.concat(dataDir, "/", "data");
        touchscreensDir = StringUtils.concat(configDir, "/", "touchscreens", "/");

        imagesPath = "res/images";
        controllerImagesPath = imagesPath + "/" + "controller";
        langDir = StringUtils.concat(baseDataPath, "/", "lang", "/");
        String baseName = context.getFilesDir().getParentFile().getAbsolutePath();
        pluginsDir = baseName + "/" + "plugins";
        pluginsCfgFile = StringUtils.concat(pluginsDir, "/", "plugins.cfg");
        pluginsCfgTmpFile = StringUtils.concat(pluginsDir, "/", "plugins.cfg.tmp");

        DisplayMetrics metrics = new DisplayMetrics();
        Activity activity = (Activity) context;
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        // Below 160 dpi picks mdpi, 160 to 239 picks hdpi, 240 and up picks xhdpi; for example,
        // 213 dpi lands in drawable-hdpi.
        int dpi = metrics.densityDpi;
        if (dpi < 160)
            drawableDirName = "drawable-mdpi";
        else if (dpi < 240)
            drawableDirName = "drawable-hdpi";
        else
            drawableDirName = "drawable-xhdpi";
		ApplicationInfo info;
		// This lookup failing is fatal: the exception is rethrown unchecked, so construction
		// aborts without a sourceDir.
		try {
			info = pm.getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException ex) {
			ex.printStackTrace();
			throw new RuntimeException("Unable to locate assets, aborting...");
		}
		sourceDir = info.sourceDir;
        nativeLibDir = getNativeLibPath(context);
        errorLogPath = StringUtils.concat(baseDataPath, "/error.log");
        appPreferences = context.getSharedPreferences(packageName + "_appdata", 0);
        // The && short-circuits, so isLowRamDevice is only called on API 19 and later; below that
        // the flag is false.
        lowSpecProfile = isKitKatOrLater && ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).isLowRamDevice();
    }

	/**
	 * Checks the grant by this app's package name through PackageManager and returns true only for
	 * PERMISSION_GRANTED.
	 */
	public static boolean hasPermission(Context context, String permission) {
		final int result = context.getPackageManager().checkPermission(
				permission, context.getPackageName());
		return result == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Base64-decodes without requiring padding, then XORs each byte with the key bytes taken in a
	 * cycle.
	 */
	public static String xorDecode(String encoded, String key) {
		byte[] data = Base64.decode(encoded, Base64.NO_PADDING);
		int length = data.length;
		byte[] keyBytes = key.getBytes();
		// the last key byte is left out of the cycle
		int keyLength = keyBytes.length - 1;
		byte[] decoded = new byte[length];
		for (int i = 0; i < length; i++) {
			// The key needs at least two bytes, since the cycle length is one less than the key
			// length. For example, with key bytes k0 k1 k2, data bytes 0, 1, 2 and 3 are XORed
			// with k0, k1, k0 and k1.
			decoded[i] = (byte) (data[i] ^ keyBytes[i % keyLength]);
		}
		// The bytes are turned into text with the platform default charset.
		return new String(decoded);
	}

	public int getAssetVersion() {
		// Reads 0 when the key was never stored.
		return appPreferences.getInt("assetVersion", 0);
	}

	public void setAppRunFirstTime(boolean isFirst) {
		StringUtils.putBoolean(appPreferences, "isAppRunFirstTime", isFirst);
	}

	public void setSecResult(int result) {
		StringUtils.putInt(appPreferences, "app:secResult", result);
	}

	public void commitPreferences() {
		if (appPreferences != null) {
			appPreferences.edit().commit();
		}
	}

	public int getLastAppVersion() {
		return appPreferences.getInt("lastAppVersion", 0);
	}

	public String getLastAppVersionName() {
		// A missing name reads as "1.2.0", while getLastAppVersion reads a missing code as 0.
		return appPreferences.getString("lastAppVersionName", "1.2.0");
	}

	public boolean isLegacyStorage() {
		// Reads true until setLegacyStorage stores a value.
		return appPreferences.getBoolean("isLegacyStorage", true);
	}

	public void setLegacyStorage(boolean isLegacyStorage) {
		StringUtils.putBoolean(appPreferences, "isLegacyStorage", isLegacyStorage);
	}

	/**
	 * Search order, where the first existing file wins: <configDir>/<abi>/<suffix>.cfg, then
	 * <configDir>/<abi>/preferences.cfg, then <configDir>/<suffix>.cfg. Otherwise
	 * <configDir>/preferences.cfg is returned without checking that it exists.
	 */
	public String findConfigFile() {
		String cfgFile = StringUtils.appendAndBuild(new StringBuilder().append(configDir).append("/").append(AbiUtils.getAbi()).append("/"), profileSuffix, ".cfg");
		if (StringUtils.fileExists(cfgFile)) {
			return cfgFile;
		}

		cfgFile = configDir + "/" + AbiUtils.getAbi() + "/preferences.cfg";
		if (StringUtils.fileExists(cfgFile)) {
			return cfgFile;
		}

		cfgFile = StringUtils.appendAndBuild(new StringBuilder().append(configDir).append("/"), profileSuffix, ".cfg");
		if (StringUtils.fileExists(cfgFile)) {
			return cfgFile;
		}

		cfgFile = StringUtils.appendAndBuild(new StringBuilder(), configDir, "/", "preferences.cfg");
		return cfgFile;
	}

    public static String getDataRootPath(Context context)
    {
      // A null context falls back to the application-wide context.
      if (context == null) {
        context = EmulatorApp.appContext;
      }
      String parentPath = context.getFilesDir().getParent();
      String separator = File.separator;
      // Same shape as the instance's baseDataPath: the parent of filesDir with any trailing slash
      // trimmed, then a separator and "data".
      return StringUtils.appendAndBuild(StringUtils.stripTrailingSlash(parentPath), separator, "data");
    }

    public static void loadSavedState(Context context) {
        String stateDir = getStateDir(context);

        // getStateDir has already created the folder when it returns non-null, so the native call
        // is skipped only when no cache directory is usable.
        if ((stateDir != null) && StringUtils.fileExists(stateDir)) {
            EmuFunctionJni.CB4F6699FDC83ED344FB01B81733EA0424(stateDir, true);
        }
    }

    public static void loadRomsDir(Context context) {
        String cacheDir = getCacheDirPath(context);
        String romsDir = null;

        if (cacheDir != null) {
            romsDir = StringUtils.concat(cacheDir, "/", "roms");
            File file = new File(romsDir);

            // mkdirs returns false when the folder already exists, so success is judged by
            // isDirectory instead of its result.
            file.mkdirs();
            if (!file.isDirectory()) {
                romsDir = null;
            }
        }

        if ((romsDir != null) && StringUtils.fileExists(romsDir)) {
            EmuFunctionJni.CB4F6699FDC83ED344FB01B81733EA0424(romsDir, true);
        }
    }

    @Nullable
	public static String getSignatureHash(Context context) {
    	String pkgName = context.getPackageName();
        String result = null;
        PackageInfo info;
    	try {
             info = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException ex) {
			return null;
		}
		Signature[] signatures = info.signatures;

		Signature firstSig = signatures.length > 0 ? signatures[0] : null;
		if (firstSig == null) {
			return null;
		}

		String ss = firstSig.toCharsString();
		boolean debugEnabled = DebugFlags.enabled;
		MessageDigest md;

		try {
			md = MessageDigest.getInstance("");
			md.update(ss.getBytes());

			byte[] digest = md.digest();
	        StringBuffer sb = new StringBuffer();
	        String hex;
	        for (int i = 0; i < digest.length; i++) {
	            // The & 0xFF turns a negative byte into 0 to 255 so toHexString gives at most two
	            // digits. For example, byte -6 gives "fa", and byte 10 gives "a", which the loop
	            // pads to "0a".
	            hex = Integer.toHexString(digest[i] & 0xFF);
	            while (hex.length() < 2) {
	            	hex = "0" + hex;
	            }
	            sb.append(hex);
	        }
	        
	        result = sb.toString();
		} catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
			result = "";
		}
		
		return result;
	}

    @Nullable
	public static String getApkSignatureSha(Context context) {
        String result = null;
        PackageInfo packageInfo;
        final String pkgName = context.getPackageName();

		// signingInfo and GET_SIGNING_CERTIFICATES exist only from API 28, so older devices get
		// null.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			return null;
        }
        try {
            packageInfo = context.getPackageManager().getPackageInfo(pkgName,
					PackageManager.GET_SIGNING_CERTIFICATES);
		} catch (PackageManager.NameNotFoundException ex) {
			ex.printStackTrace();
			Logger.log("CBLOG_ERROR", "Get signature failed!");
			return null;
		}
        String mSha;

        // Now retrieve the signatures...
        final Signature[] signatures =
		packageInfo.signingInfo.getApkContentsSigners();
        try {
			// Create and evaluate SHA-1...
			MessageDigest messageDigest = MessageDigest.getInstance("SHA");
			// digest() resets the MessageDigest, so each signer is hashed on its own. The result
			// ends up as the last signer's hash, and stays null if there are no signers.
			for (final Signature signature : signatures) {
				messageDigest.update(signature.toByteArray());
				// retrieve the BASE-64...
				mSha = new String(Base64.encode(messageDigest.digest(),
						Base64.DEFAULT));
				// Base64.DEFAULT wraps lines and ends the output with a newline, so the returned
				// string ends in "\n".
				result = mSha;
				Logger.log("Signature Base64", mSha);
			}
		} catch (NoSuchAlgorithmException ex) {
			ex.printStackTrace();
			Logger.log("CBLOG_ERROR", "Get signature failed!");
			return null;
		}
		return result;
	}

    public static String randomKey() {
    	// One native call gives the buffer length and a second fills it; any nonzero return code
    	// yields null instead of a key.
    	int length = EmuFunctionJni.CB819A7E85291748CB208EF036148CC522(17);
    	byte[] key = new byte[length];
    	int res = EmuFunctionJni.CBC8CDCE9C0B068E0604EC3C658642B9C3(key, 17);

    	if (res == 0) {
    		return new String(key);
    	}
    	
		return null;
	}

    /**
     * Prefers a "lib" folder beside filesDir when it exists, otherwise the installer's
     * nativeLibraryDir.
     */
    public static String getNativeLibPath(Context context) {
        String str = StringUtils.concat(context.getFilesDir().getParentFile().getAbsolutePath(), "/", "lib");
        if (!StringUtils.fileExists(str)) {
        	return context.getApplicationInfo().nativeLibraryDir;
        }
		return str;
    }

    /**
     * A null rootPath defaults to getDataRootPath. The order is fixed as config, data, doc, lang.
     */
    public static String[] getSubdirs(Context context, String rootPath) {
        if (rootPath == null) {
        	rootPath = getDataRootPath(context);
        }

        ArrayList<String> list = new ArrayList<String>();
        list.add(rootPath + "/config");
        list.add(rootPath + "/data");
        list.add(rootPath + "/doc");
        list.add(rootPath + "/lang");

        return list.toArray(new String[list.size()]);
    }

    @Nullable
	public static String getDebugDir(Context context) {
        // Returns null both when no cache directory exists and when "debug" cannot be made a
        // directory.
        String cacheDir = getCacheDirPath(context);
        if (cacheDir == null) {
            return null;
        }

        String debugDir = StringUtils.concat(cacheDir, "/", "debug");
        File file = new File(debugDir);

        file.mkdirs();
        if (!file.isDirectory()) {
            debugDir = null;
        }

        return debugDir;
    }

    @Nullable
	public static String getCacheDirPath(Context context) {
    	File cacheDir = context.getExternalCacheDir();
    	
		if (cacheDir == null) {
			Logger.log("CBLOG_WARNING", "external cache memory error!");
			cacheDir = context.getCacheDir();
			if (cacheDir == null) {
				Logger.log("CBLOG_WARNING", "internal cache memory error too!");
				return null;
			}
		}

		return cacheDir.getAbsolutePath();
	}

    @Nullable
	public static String getStateDir(Context context) {
        String cacheDir = getCacheDirPath(context);
        if (cacheDir == null) {
            return null;
        }

        final String stateDir = StringUtils.appendAndBuild(
                StringUtils.stripTrailingSlash(cacheDir), File.separator, "state");
        
        File file = new File(stateDir);

        file.mkdirs();
        if (!file.isDirectory()) {
            return null;
        }

        return stateDir;
    }

    @Nullable
	public static String getTempDir(Context context) {
        String cacheDir = getCacheDirPath(context);

        if (cacheDir == null) {
            return null;
        }

        final String tempDir = StringUtils.appendAndBuild(
                StringUtils.stripTrailingSlash(cacheDir), File.separator, "temp");
        
        File file = new File(tempDir);

        file.mkdirs();
        if (!file.isDirectory()) {
            return null;
        }
        
        return tempDir;
    }

	/**
	 * A null context falls back to the application context. Plugins always get <filesDir
	 * parent>/plugins/lib unchecked; otherwise the lookup matches getNativeLibPath.
	 */
	public static String getPluginLibDir(Context context, boolean isPlugin)
	{
	  if (context == null) {
	    context = EmulatorApp.appContext;
	  }
	  String baseStr = context.getFilesDir().getParentFile().getAbsolutePath();
	  String result;
	  if (isPlugin)
	  {
	    result = StringUtils.concat(baseStr, "/", "plugins", "/", "lib");
	  }
	  else
	  {
		baseStr = StringUtils.concat(baseStr, "/", "lib");
	    if (!StringUtils.fileExists(baseStr)) {
	      baseStr = context.getApplicationInfo().nativeLibraryDir;
	    }
	    result = baseStr;
	  }
	  return result;
	}

	public static String getCoresInfoFile(Context context) {
        // Built from the game-data base, so it moves with the scoped-storage setting and the
        // gameDataLocation preference.
        return StringUtils.appendAndBuild(new StringBuilder().append(getGameDataBase(context)), File.separator, "cores_info.cfg");
    }
	
	/**
	 * The public external root is used only when storage is mounted and the app-specific external
	 * dir resolves; otherwise it returns the internal parent of filesDir.
	 */
	public static String getStorageRoot(Context context) {
		final String state = Environment.getExternalStorageState();
		File externalFilesDir = context.getExternalFilesDir(null);
		String path = null;

		if (state.equals(Environment.MEDIA_MOUNTED) && externalFilesDir != null) {
			File externalStorageDir = Environment.getExternalStorageDirectory();
			path = externalStorageDir.getAbsolutePath();
		} else {
			path = context.getFilesDir().getParent();
		}

		return path;
	}

	public static String getThumbnailsDir(Context context) {
		// Falls back to the internal files dir when external storage is unavailable.
		File filesDir = context.getExternalFilesDir(null);
		
		if (filesDir == null) {
			filesDir = context.getFilesDir();
		}
		
		return filesDir.getAbsolutePath() + "/Thumbnails";
	}

	/**
	 * Only names game_data.zip inside the temp dir; the file itself is not created. Returns null
	 * when there is no temp dir.
	 */
	public static File getGameDataZip(Context context) {
		File file = null;
		String tempDir = getTempDir(context);

		if (tempDir == null) {
		  return null;
		}

        String filePath = StringUtils.appendAndBuild(StringUtils.stripTrailingSlash(tempDir), File.separator, "game_data.zip");
		file = new File(filePath);

		return file;
	}
	
	public static String getCoresDir(Context context) {
		// The internal cores folder, also used as the fallback base by getGameDataBase.
		return context.getFilesDir().getParent() + "/cores";
	}
	
	public static String getCacheRomsDir(Context context) {
		File parentDir = context.getExternalFilesDir(null);
		if (parentDir == null) {
			parentDir = context.getFilesDir();
		}
		// Sibling of the external (or internal) files dir: <its parent>/cacheRoms.
		return StringUtils.appendAndBuild(new StringBuilder().append(parentDir.getParent()), File.separator, "cacheRoms");
	}

	public static String getDebugRoot(Context context) {
		final String root = getGameDataBase(context);
		String result;
		// Under scoped storage, debug sits beside the base; for example, base "/x/cores" gives
		// "/x/debug". Otherwise it is nested as <base>/common/debug.
		if (AppConfig.getInstance().scopedStorageEnabled) {
			String parent = new File(root).getParent();
			result = parent + "/" + "debug";
		} else {
			result = StringUtils.concat(root, "/", "common", "/", "debug");
		}
		
		return result;
	}

	public static String getProfileRoot(Context context) {
		final String root = getGameDataBase(context);
		String result;
		// Same layout rule as getDebugRoot, with a "profile" folder.
		if (AppConfig.getInstance().scopedStorageEnabled) {
			String parent = new File(root).getParent();
			result = parent + "/" + "profile";
		} else {
			result = StringUtils.concat(root, "/", "common", "/", "profile");
		}
		
		return result;
	}
	
	/**
	 * A null context falls back to the application context. Under scoped storage, the default
	 * "external" choice gives <external files parent>/cores, and "internal" gives the internal
	 * cores dir.
	 */
	public static String getGameDataBase(Context context) {
		if (context == null) {
			context = EmulatorApp.appContext;
		}

		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		final String gameDataLocation = preferences.getString("gameDataLocation", "external");
		
		String base = null;
		if (AppConfig.getInstance().scopedStorageEnabled) {
			if (gameDataLocation.equals("external")) {
				File filesDir = context.getExternalFilesDir(null);
				if (filesDir != null) {
					base = filesDir.getParent() + "/" + "cores";
				}

				if (base == null) {
					// If external storage can not be used (ex. removed), fallback
					// to use internal storage
					ErrorHolder.report(context.getString(R.string.toast_externalStorageFailed));
					// Falling back also stores "internal", so later calls go straight to the
					// internal dir and the error is reported only once.
					base = getCoresDir(context);
					StringUtils.putString(preferences, "gameDataLocation", "internal");
				}
			} else {
				base = getCoresDir(context);
			}
		} else {
			// Without scoped storage, the base is <public external storage root>/classicboy
			// regardless of the preference.
			base = StringUtils.appendAndBuild(new StringBuilder().append(Environment.getExternalStorageDirectory().getAbsolutePath()),
					File.separator, "classicboy");
		}

		return base;
	}
}
