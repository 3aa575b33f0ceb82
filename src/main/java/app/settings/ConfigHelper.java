package app.settings;

import app.ui.FileUtil;

import com.syrolix.lib_classicboy.EmuFunctionJni;
import com.syrolix.lib_classicboy.GameActivity;

/**
 * The N64 (mupen64plus) launch configuration, built before the core starts: where its libraries
 * and config live, the two string arguments of the start call and whether the input plugin is
 * used.
 */
public class ConfigHelper
{
	/**
	 * Whether the core's own input plugin drives the controllers; InputSetup.setup decides it.
	 */
	public static class FeatureConfig
	{
		public boolean active;
	}

	public final FeatureConfig featureConfig = new FeatureConfig();
	/**
	 * The folder the native libraries load from.
	 */
	public final String libraryPath;
	public final String coreLibPath;
	public final String configDir;
	/**
	 * True keeps the frame limiter on at start (no "--nospeedlimit" argument); the speed control
	 * switches it while the game runs.
	 */
	public final boolean speedLimit;
	public final String emuWidth;
	public final String emuHeight;
	/**
	 * True when the core could read the ROM header, so the touch layout follows the game.
	 */
	public final boolean touchConfig;

	public ConfigHelper(GameActivity activity, String romPath, AppData appData, AppSettings settings)
	{
		libraryPath = appData.nativeLibDir;
		coreLibPath = libraryPath + "/libmupen64plus-core.so";
		configDir = appData.configDir;
		speedLimit = true;
		emuWidth = String.valueOf(settings.videoWidth);
		emuHeight = String.valueOf(settings.videoHeight);
		touchConfig = romPath != null && EmuFunctionJni.getHeaderCRC(romPath) != null;
	}

	/**
	 * The value under key read by FileUtil.parseIntOr (decimal or 0x hex), or def.
	 */
	public static int getInt(ConfigSource source, String key, int def)
	{
		return FileUtil.parseIntOr(source.get(key, null), def);
	}
}
