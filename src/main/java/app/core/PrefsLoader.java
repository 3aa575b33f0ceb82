/*
 * Loads a per-core configuration file and turns its sections into stored preference defaults and
 * static settings objects, and also resolves icon drawables. loadSettings walks every section of
 * the file named by data.findConfigFile(). Preference sections write a default into AppSettings
 * and record the raw key's type in prefTypes. CheatSettings, MemCardSettings and IntentFile
 * sections fill the static cheatSettings, memCardSettings and biosFiles. Storage keys come from
 * prefKey, which reads the core registry's selected name, so that selection must be made before
 * loading. isHardwareSupported gates each preference section on CPU flags read through AbiUtils;
 * loadSettings clears only part of the static state, while reset clears all of it.
 */
package app.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.ui.FileUtil;
import app.files.FileSearch;
import app.ui.DeviceInfoUtils;
import app.settings.AppSettings;
import app.settings.AppData;
import app.settings.MemCardConfig;
import app.files.ConfigFile;
import app.parcel.ConfigState;
import app.gl.AbiUtils;
import app.util.StringUtils;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.EmuFunctionJni;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Every member is static, so the loaded state is global to the process and is shared by all
 * callers.
 */
public class PrefsLoader {

    /**
     * Keyed by the raw key from the file, not the prefixed storage key. Values are "boolean",
     * "String", "int", or "int|" followed by the section's floatScale.
     */
    public static final HashMap<String, String> prefTypes = new HashMap<String, String>();
    /**
     * prefValues, prefKeys, prefKeyNames and attributes are cleared in reset only; loadSettings
     * does not touch them.
     */
    public static final HashMap<String, String> prefValues = new HashMap<String, String>();
    public static final List<String> prefKeys = new ArrayList<String>();
    public static final HashMap<String, String> prefKeyNames = new HashMap<String, String>();
    /**
     * Stays null until a CheatSettings section parses without a NumberFormatException.
     */
    public static ConfigState cheatSettings = null;
    public static MemCardConfig memCardSettings = null;
    /**
     * Holds one FileSearch for each section named in an IntentFile section's intentBios list, and
     * stays null when that list is missing or empty.
     */
    public static ArrayList<FileSearch> biosFiles = null;
    public static AttributeSet attributes;
    /**
     * Maps asset-style file names to bundled drawable ids. loadIcon uses it for "$"-prefixed names
     * and as its first try for plain names.
     */
    public static final HashMap<String, Integer> iconResIds = new HashMap<String, Integer>();
    static
    {
        iconResIds.put("ic_file.png", R.drawable.ic_file);
        iconResIds.put("ic_folder.png", R.drawable.ic_folder);
        iconResIds.put("ic_picture.png", R.drawable.ic_picture);
        iconResIds.put("ic_speaker.png", R.drawable.ic_speaker);
        iconResIds.put("ic_system.png", R.drawable.ic_system);
        iconResIds.put("ic_location.png", R.drawable.ic_location);
        iconResIds.put("ic_gamepad.png", R.drawable.ic_gamepad);
        iconResIds.put("ic_controller.png", R.drawable.ic_controller);
        iconResIds.put("ic_dpad.png", R.drawable.ic_dpad);
        iconResIds.put("ic_joystick.png", R.drawable.ic_joystick);
        iconResIds.put("ic_pointer.png", R.drawable.ic_pointer);
        iconResIds.put("ic_vibration.png", R.drawable.ic_vibration);
        iconResIds.put("ic_mouse.png", R.drawable.ic_mouse);
        iconResIds.put("ic_wb_sunny.png", R.drawable.ic_wb_sunny);
        iconResIds.put("ic_turbo.png", R.drawable.ic_turbo);
    }

    /**
     * Returns false without reading anything when the config file is absent. In that case
     * prefTypes is empty and the three settings objects are null, because they are cleared first.
     * Sections are handled in file order, so a later CheatSettings or MemCardSettings section
     * replaces an earlier one.
     */
    public static boolean loadSettings(Context context, AppData data, AppSettings appSettings)
    {
        prefTypes.clear();
        cheatSettings = null;
        memCardSettings = null;
        biosFiles = null;
        CoreRegistry coreRegistry = CoreRegistry.getInstance();
        String prefsFilePath = data.findConfigFile();
        File prefsFile = new File(prefsFilePath);
        if(prefsFile.isFile() && prefsFile.exists())
        {
            ConfigFile cf = new ConfigFile(prefsFilePath);
            Iterator<ConfigFile.ConfigSection> iterator = cf.sections.iterator();
            while (iterator.hasNext())
            {
                ConfigFile.ConfigSection section = iterator.next();
                String sectionName = section.name;
                // "@ignore:" is 8 characters long, so "@ignore:ListPreference" is handled exactly
                // like "ListPreference".
                if(sectionName.startsWith("@ignore:"))
                {
                    sectionName = sectionName.substring(8);
                }
                if(sectionName.equals("TogglePreference"))
                {
                    // A section whose hardware list matches none of the device's flags is skipped
                    // entirely: no stored default and no prefTypes entry.
                    boolean isHardwareSupported = isHardwareSupported(section);
                    if(isHardwareSupported)
                    {
                        String prefKey = section.get("key");
                        final String key = prefKey(prefKey);
                        String dv = section.get("defaultValue");
                        // Only the exact lowercase "true" yields true. A missing value, "True" or
                        // anything else yields false.
                        boolean defaultValue = dv != null && dv.equals("true");
                        // The value is read with the file's default and then written back
                        // unconditionally, so after loading the key is always present in storage.
                        boolean value = appSettings.getBooleanPref(key, defaultValue);
                        //new value, manually set it
                        appSettings.setBooleanPref(key, value);
                        //update type
                        prefTypes.put(prefKey, "boolean");
                    }
                }
                else if(sectionName.equals("ListPreference"))
                {
                    boolean isHardwareSupported = isHardwareSupported(section);
                    if(isHardwareSupported)
                    {
                        String prefKey = section.get("key");
                        final String key = prefKey(prefKey);
                        // A missing defaultEntryValue falls back to the option "0".
                        String defaultOption = section.get("defaultEntryValue");
                        if(defaultOption == null)
                            defaultOption = "0";
                        String value = appSettings.getStringSafe(key, defaultOption);
                        // A write happens only when the read returned the default. That either
                        // fills a missing key or rewrites the same value; a different stored
                        // choice is left as it is.
                        if(value.equals(defaultOption))
                        {
                            //new value, manually set it
                            appSettings.setStringPref(key, value);
                        }
                        //update type
                        prefTypes.put(prefKey, "String");
                    }
                }
                else if(sectionName.equals("MultiSelectListPreference"))
                {
                    boolean isHardwareSupported = isHardwareSupported(section);
                    if(isHardwareSupported)
                    {
                        String prefKey = section.get("key");
                        final String key = prefKey(prefKey);
                        String defaultOptions = section.get("defaultEntryValue");
                        if(defaultOptions == null)
                            defaultOptions = "";
                        // The comma list is re-joined with "~", so "a,b,c" is stored as "a~b~c". A
                        // missing default splits to one empty string and joins back to "".
                        List<String> options = Arrays.asList(defaultOptions.split(","));
                        String defaultValue = "";
                        if(options != null)
                            defaultValue = TextUtils.join("~", options);
                        String value = appSettings.getStringSafe(key, defaultValue);
                        if(value.equals(defaultValue))
                        {
                            //new value, manually set it
                            appSettings.setStringPref(key, value);
                        }
                        //update type
                        prefTypes.put(prefKey, "String");
                    }
                }
                else if(sectionName.equals("CheckboxPreference"))
                {
                    // Handled the same way as TogglePreference.
                    boolean isHardwareSupported = isHardwareSupported(section);
                    if(isHardwareSupported)
                    {
                        String prefKey = section.get("key");
                        final String key = prefKey(prefKey);
                        String dv = section.get("defaultValue");
                        boolean defaultValue = dv != null && dv.equals("true");
                        boolean value = appSettings.getBooleanPref(key, defaultValue);
                        //new value, manually set it
                        appSettings.setBooleanPref(key, value);
                        //update type
                        prefTypes.put(prefKey, "boolean");
                    }
                }
                else if(sectionName.equals("SeekBarPreference"))
                {
                    boolean isHardwareSupported = isHardwareSupported(section);
                    if(isHardwareSupported)
                    {
                        String prefKey = section.get("key");
                        // floatScale is carried into the type string: a section with floatScale
                        // "0.1" is recorded as "int|0.1".
                        String floatScale = section.get("floatScale");
                        final String key = prefKey(prefKey);
                        String dv = section.get("defaultValue");
                        // 50 is passed to parseIntOr as the fallback default for this slider.
                        int defaultValue = FileUtil.parseIntOr(dv, 50);
                        int value = appSettings.getSafeInt(key, defaultValue);
                        if(value == defaultValue)
                        {
                            //new value, manually set it
                            appSettings.setIntPref(key,value);
                        }
                        //update type
                        if(!TextUtils.isEmpty(floatScale))
                            prefTypes.put(prefKey, "int" + "|" + floatScale);
                        else
                            prefTypes.put(prefKey, "int");
                    }
                }
                else if(sectionName.equals("PathPreference"))
                {
                    boolean isHardwareSupported = isHardwareSupported(section);
                    if(isHardwareSupported)
                    {
                        String prefKey = section.get("key");
                        final String key = prefKey(prefKey);
                        String defaultValue = section.get("defaultValue");
                        String path = section.get("path");// additional subfolder
                        // The default path starts at the selected core's directory. For "bios" or
                        // "cheats" on Lollipop or later, it is replaced by that core's
                        // sub-directory when that path is non-empty. The optional path entry is
                        // then appended: sub-directory D with path "x" gives "D/x".
                        String current_path = coreRegistry.getSelectedCoreDirectory(context);
                        if((defaultValue.equals("bios") || defaultValue.equals("cheats")) && AppData.isLollipopOrLater)
                        {
                            String dd = coreRegistry.getSelectedSubDirectory(context, defaultValue);
                            // mkdirs runs before the emptiness check, so the directory is created
                            // whenever the registry returns one.
                            new File(dd).mkdirs();//create directory
                            if (!TextUtils.isEmpty(dd))
                                current_path = dd;
                        }
                        if (!TextUtils.isEmpty(path)) {
                            current_path = StringUtils.concat(current_path, "/", path);
                        }

                        // As with the list preferences, only a missing or default value is
                        // written.
                        String value = appSettings.getStringSafe(key, current_path);
                        if (value.equals(current_path)) {
                            //new value, manually set it
                            appSettings.setStringPref(key, value);
                        }
                        //update type
                        prefTypes.put(prefKey, "String");
                    }
                }
                else if(sectionName.equals("CheatSettings"))
                {
                    // The object is assigned before parsing. Any NumberFormatException from the
                    // integer keys discards it, and Integer.parseInt throws that on a missing key
                    // (null) as well. The result is that a partly filled object is never kept.
                    cheatSettings = new ConfigState();
                    try{
                        cheatSettings.mode = Integer.parseInt(section.get("profile"));
                        cheatSettings.count = Integer.parseInt(section.get("builtInProfile"));
                        cheatSettings.level = Integer.parseInt(section.get("cheatTypeBits"));
                        cheatSettings.speed = Integer.parseInt(section.get("cheatTypeDef"));
                        // rawSizeDef maps to score as 32 -> 2, 16 -> 1, and any other number -> 0.
                        int s = Integer.parseInt(section.get("rawSizeDef"));
                        int fmt = 0;
                        if (s == 32) {
                            fmt = 2;
                        } else if (s == 16) {
                            fmt = 1;
                        }
                        cheatSettings.score = fmt;
                        cheatSettings.lives = Integer.parseInt(section.get("rawFmtDef"));
                        // Boolean.parseBoolean never throws. It is true only for "true" in any
                        // letter case, so missing flags read as false.
                        cheatSettings.paused = Boolean.parseBoolean(section.get("hasBuiltIn"));
                        cheatSettings.soundEnabled = Boolean.parseBoolean(section.get("hasRamWritter"));
                        cheatSettings.looping = Boolean.parseBoolean(section.get("hasCreater"));
                        cheatSettings.visible = Boolean.parseBoolean(section.get("isAutoSave"));
                        cheatSettings.darkTheme = Boolean.parseBoolean(section.get("isCheckCode"));
                        cheatSettings.vibrate = Boolean.parseBoolean(section.get("hasGameSharkButton"));
                        String builtInFile = section.get("builtInFile");
                        section.get("autoSavedFile");
                        String filePath = null;
                        // A built-in file path is kept only when hasBuiltIn is true and
                        // builtInFile is non-empty. It is joined onto data.dataSaveDir; otherwise
                        // title stays null.
                        if (cheatSettings.paused && !TextUtils.isEmpty(builtInFile)) {
                            filePath = data.dataSaveDir + "/" + section.get("builtInFile");
                        }
                        cheatSettings.title = filePath;
                    }catch (NumberFormatException e)
                    {
                        cheatSettings = null;
                    }
                }
                else if(sectionName.equals("MemCardSettings"))
                {
                    //Settings for memory card
                    memCardSettings = new MemCardConfig();
                    try{
                        memCardSettings.type = section.get("type");
                        memCardSettings.card1Name = section.get("card1Name");
                        memCardSettings.card2Name = section.get("card2Name");
                        memCardSettings.card2EnabledKey = section.get("card2EnabledKey");
                        memCardSettings.sharedCore = section.get("sharedCore");
                        memCardSettings.sharedCoreCard1Name = section.get("sharedCoreCard1Name");
                        memCardSettings.sharedCoreCard2Name = section.get("sharedCoreCard2Name");
                    }catch (Exception e)
                    {
                        memCardSettings = null;
                    }
                }
                else if(sectionName.equals("IntentFile"))
                {
                    //Settings for bios file
                    String[] names = null;
                    // intentBios is a comma list of other section names in the same file. Each is
                    // looked up through cf.getSection, and names without a matching section are
                    // skipped.
                    String intentBios = section.get("intentBios");
                    if(!TextUtils.isEmpty(intentBios)){
                        names = intentBios.split(",");
                    }
                    if(names != null)
                    {
                        // biosFiles becomes a list, possibly empty, as soon as intentBios has any
                        // entry, even if none of its names resolve.
                        biosFiles = new ArrayList<FileSearch>();
                        String name = coreRegistry.getSelectedName();
                        // The core name and BIOS directory are read once and shared by every
                        // FileSearch built below.
                        String currentBiosDir = coreRegistry.getSelectedSubDirectory(context, "bios");
                        for (String s : names) {
                            ConfigFile.ConfigSection sub_section = cf.getSection(s);
                            if(sub_section != null)
                            {
                                String prefKey = sub_section.get("key");
                                final String key = prefKey(prefKey);
                                String title = sub_section.get("title");
                                // When no localized title is found, the fallback reads "Select
                                // BIOS for " followed by the selected core's name.
                                title = appSettings.getLocalizedStringOrDefault(title, "Select BIOS for " + name);
                                boolean isArchive = FileUtil.parseBooleanOr(sub_section.get("isArchive"), false);
                                boolean isSearch = FileUtil.parseBooleanOr(sub_section.get("isSearch"), false);
                                int choice = FileUtil.parseIntOr(sub_section.get("choice"), 0);
                                int nameMode = FileUtil.parseIntOr(sub_section.get("nameMatchMode"), 0);
                                boolean isRun = FileUtil.parseBooleanOr(sub_section.get("isRun"), false);
                                FileSearch fileSearch = new FileSearch(1, nameMode, isArchive, choice, isSearch, isRun, key, title, currentBiosDir);
                                int fileNum = FileUtil.parseIntOr(sub_section.get("fileNum"), 0);
                                // Each rule reads keys suffixed _0 to _(fileNum-1): fileNum 2
                                // reads fileName_0 and fileName_1. A missing fileNum falls back to
                                // 0, which adds no rules.
                                for (int k = 0; k < fileNum; k++) {
                                    String[] archiveNames = null;
                                    String archiveNameValue = sub_section.get("archiveName_" + k);
                                    // The archive names, file names and checksums are comma lists;
                                    // each stays null when its key is missing or empty.
                                    if(!TextUtils.isEmpty(archiveNameValue)){
                                        archiveNames = archiveNameValue.split(",");
                                    }
                                    String targetName = sub_section.get("targetName_" + k);
                                    String[] names1 = null;
                                    String v = sub_section.get("fileName_" + k);
                                    if(!TextUtils.isEmpty(v)){
                                        names1 = v.split(",");
                                    }
                                    int fileSize = FileUtil.parseIntOr(sub_section.get("fileSize_" + k), 0);
                                    int cmpSize = FileUtil.parseIntOr(sub_section.get("fileCmpSize_" + k), 0);
                                    String[] checksum = null;
                                    String cs = sub_section.get("fileChecksum_" + k);
                                    if(!TextUtils.isEmpty(cs)){
                                        checksum = cs.split(",");
                                    }
                                    // The size widens to long for the FilterRule, but it comes from an
                                    // int, so fileSize_k cannot express sizes beyond int range.
                                    long size = fileSize;
                                    // FilterRule is an inner class, so each rule is created bound
                                    // to this fileSearch.
                                    fileSearch.rules.add(fileSearch.new FilterRule(archiveNames, names1, size, cmpSize, checksum, targetName));
                                }
                                biosFiles.add(fileSearch);
                            }
                        }
                    }
                }
            }
            cf.close();
            // Returns true once the file has been walked, even if no section was recognised.
            return true;
        }
        return false;
    }

    /**
     * Returns null when no config has been loaded, when the last load found no CheatSettings
     * section, or when that section failed to parse.
     */
    public static ConfigState getCheatSettings()
    {
        return cheatSettings;
    }

    /**
     * Load an icon
     */
    public static Drawable loadIcon(Context context, AppData data, String iconName)
    {
        // Sources are tried in a fixed order: the bundled drawable map, the asset path, the same
        // path on storage, then the images folder under dataDir. The first one that produces a
        // drawable wins, and null means every source failed.
        if(iconName == null)
            return null;
        if(iconName.startsWith("$"))
        {
            // "$ic_file.png" looks up "ic_file.png". A "$" name that is unknown or fails to load
            // returns null with no asset or file fallback.
            String name = iconName.substring(1);
            Integer resId = iconResIds.get(name);
            if(resId != null)
            {
                try{
                    Drawable dr = ContextCompat.getDrawable(context, resId);
                    return dr;
                }catch (Resources.NotFoundException e){}
            }
            return null;
        }
        //You may define a drawable icon in project's res directory
        Integer resId = iconResIds.get(iconName);
        if(resId != null)
        {
            // A missing resource is swallowed so the lookup falls through to the asset and file
            // sources.
            try{
                Drawable dr = ContextCompat.getDrawable(context, resId);
                return dr;
            }catch (Resources.NotFoundException e){}
        }
        //Load from assets
        StringBuilder iconPathBuilder = new StringBuilder();
        // imagesPath "img", drawableDirName "drawable-hdpi" and iconName "a.png" give
        // "img/icon/drawable-hdpi/a.png".
        iconPathBuilder.append(data.imagesPath).append("/").append("icon").append("/").append(data.drawableDirName).append("/").append(iconName);
        String iconPath = iconPathBuilder.toString();
        //Get density based on drawable dir name
        int targetDpi = 160;
        // Density comes from the folder name: xhdpi 320, hdpi 240, and any other name 160.
        if(data.drawableDirName.equals("drawable-xhdpi"))
            targetDpi = 320;
        else if(data.drawableDirName.equals("drawable-hdpi"))
            targetDpi = 240;
        //Decode
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inDensity set to the source density and inTargetDensity set to the screen's,
        // BitmapFactory scales while decoding: a 240 dpi image on a 480 dpi screen comes out at
        // twice its pixel size.
        options.inDensity = targetDpi;
        options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
        Drawable drawableResult = null;
        AssetManager assetManager = context.getAssets();
        try{
            InputStream s = assetManager.open(iconPath);
            // The inner finally closes the stream even when decoding throws. An IOException from
            // open or close is only logged, and an undecodable stream leaves the result null.
            try{
                Bitmap bitmap = BitmapFactory.decodeStream(s, null, options);
                if(bitmap != null)
                    drawableResult = new BitmapDrawable(context.getResources() , bitmap);
            }finally {
                if(s != null)
                    s.close();
            }
        }catch(IOException e)
        {
            Log.e("loadImageFromAssets", "Reading icon from asset failed!");
        }
        if(drawableResult != null)
            return drawableResult;
        //Try loading from storage
        if(StringUtils.fileExists(iconPath))
        {
            drawableResult = DeviceInfoUtils.loadScaledDrawable(context, iconPath, targetDpi);
        }
        if(drawableResult != null)
            return drawableResult;
        StringBuilder iconPathBuilder1 = new StringBuilder();
        // The last fallback uses dataDir/images/<drawableDirName>/<iconName>, which has no "icon"
        // folder, unlike the asset path.
        iconPathBuilder1.append(data.dataDir).append("/").append("images").append("/").append(data.drawableDirName).append("/").append(iconName);
        iconPath = iconPathBuilder1.toString();
        if(StringUtils.fileExists(iconPath))
        {
            drawableResult = DeviceInfoUtils.loadScaledDrawable(context, iconPath, targetDpi);
        }
        return drawableResult;
    }

    /**
     * With selected core name C, "shared_x" becomes "C_shared_x" and "volume" becomes
     * "C_PREF_volume", so non-shared keys are kept apart per core. A null key returns null.
     */
    public static String prefKey(String originalKey)
    {
        CoreRegistry registry = CoreRegistry.getInstance();
        if(originalKey != null)
        {
            if(originalKey.startsWith("shared_"))
                return registry.getSelectedName() + "_" + originalKey;
            return registry.getSelectedName() + "_" + "PREF" + "_" + originalKey;
        }
        return null;
    }

    /**
     * Returns true when the section has no hardware entry. Otherwise it returns true as soon as
     * any listed token matches a device flag, ignores unknown tokens, and returns false when
     * nothing matches.
     */
    public static boolean isHardwareSupported(ConfigFile.ConfigSection section)
    {
        boolean isArm = AbiUtils.isArm();
        int isArm64 = 0;//arm64
        // A cpuFamily of 0 is treated as not yet fetched. The value is then read once from native
        // code and cached in AbiUtils's static field, and cpuFeatures is cached the same way.
        if(AbiUtils.cpuFamily == 0)
        {
            AbiUtils.cpuFamily = EmuFunctionJni.CB5A21FD48A68C50E974ECDB885760A8CD();
        }
        // From the checks below, family 4 sets the arm64 and 64-bit flags, family 2 sets x86, and
        // family 5 sets x86_64 and 64-bit.
        if(AbiUtils.cpuFamily == 4)
        {
            isArm64 = 1;
        }
        boolean isArmNeon = AbiUtils.hasArmNeon();//arm-neon
        int isArm64Neon = 0;//arm64-neon
        if(AbiUtils.cpuFamily == 0)
        {
            AbiUtils.cpuFamily = EmuFunctionJni.CB5A21FD48A68C50E974ECDB885760A8CD();
        }
        if(AbiUtils.cpuFeatures == 0)
        {
            AbiUtils.cpuFeatures = EmuFunctionJni.CB963D8CD7480C265293C959D2E3B777FE();
        }
        {
            // arm64-neon needs family 4 together with feature bit 1 (mask value 2).
            if(AbiUtils.cpuFamily == 4 && ((AbiUtils.cpuFeatures & (1 << 1)) != 0))
            {
                isArm64Neon = 1;//arm64-neon
            }
        }
        int isX86 = 0;//x86
        if(AbiUtils.cpuFamily == 0)
        {
            AbiUtils.cpuFamily = EmuFunctionJni.CB5A21FD48A68C50E974ECDB885760A8CD();
        }
        if(AbiUtils.cpuFamily == 2)
        {
            isX86 = 1;
        }
        int isX86_64 = 0;//x86_64
        if(AbiUtils.cpuFamily == 0)
        {
            AbiUtils.cpuFamily = EmuFunctionJni.CB5A21FD48A68C50E974ECDB885760A8CD();
        }
        if(AbiUtils.cpuFamily == 5)
        {
            isX86_64 = 1;
        }
        boolean is32Bits = AbiUtils.is32Bits();// 32-bits
        int is64Bits = 0;//64-bits
        if(AbiUtils.cpuFamily == 0)
        {
            AbiUtils.cpuFamily = EmuFunctionJni.CB5A21FD48A68C50E974ECDB885760A8CD();
        }
        if(AbiUtils.cpuFamily == 5)
        {
            is64Bits = 1;
        }
        if(AbiUtils.cpuFamily == 4)
        {
            is64Bits = 1;
        }
        String v = section.get("hardware");
        if(TextUtils.isEmpty(v))
        {
            return true;
        }
        // Tokens must match exactly. "arm, x86" splits into "arm" and " x86", and " x86" matches
        // no case because of its leading space.
        String[] datas = v.split(",");
        for (String data : datas) {
            switch (data) {
                case "arm":
                    if (isArm) {
                        return true;
                    }
                    break;
                case "arm64":
                    if (isArm64 != 0) {
                        return true;
                    }
                    break;
                case "arm-neon":
                    if (isArmNeon) {
                        return true;
                    }
                    break;
                case "arm64-neon":
                    if (isArm64Neon != 0) {
                        return true;
                    }
                    break;
                case "x86":
                    if (isX86 != 0) {
                        return true;
                    }
                    break;
                case "x86_64":
                    if (isX86_64 != 0) {
                        return true;
                    }
                    break;
                case "32-bits":
                    if (is32Bits) {
                        return true;
                    }
                    break;
                case "64-bits":
                    if (is64Bits != 0) {
                        return true;
                    }
                    break;
            }
        }
        return false;
    }
    /**
     * Clears every static collection and settings object, including the ones loadSettings leaves
     * alone. iconResIds is kept.
     */
    public static void reset()
    {
        prefTypes.clear();
        prefValues.clear();
        prefKeys.clear();
        prefKeyNames.clear();
        attributes = null;
        cheatSettings = null;
        memCardSettings = null;
        biosFiles = null;
    }
}
