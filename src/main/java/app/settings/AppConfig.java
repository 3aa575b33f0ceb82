/*
 * Holds app-wide feature switches and limits read once from the AppConfig.cfg asset through
 * ConfigFile, each lookup naming a section, a key and a default used when the key is absent.
 * getInstance builds the single shared object on first use, so EmulatorApp.appContext must already
 * be set by then. Final fields are fixed at load time. The few non-final ones, such as the
 * animation "Active" flags, menuFlags and hideSecondaryName, are left for other code to change
 * while the app runs.
 */
package app.settings;

import android.content.Context;

import app.files.ConfigFile;
import app.ui.EmulatorApp;

public class AppConfig {
    /**
     * Shared object filled lazily by getInstance; because it is public, setting it back to null
     * makes the next getInstance call build a new object and read the file again.
     */
    public static AppConfig instance;
    public final boolean artDownloadAtScanOnly;
    public final int artDummyResId;
    public final boolean artDummyUseCoreIcon;
    public final boolean artHostedOnCloud;
    public final boolean artLibPicassoEnabled;
    public final boolean artUrlScatter;
    public final boolean artUseHistoryIfNotFound;
    public final boolean autoRunRomEnabled;
    public final String autoRunRomName;
    public final boolean boxArtProhibited;
    public boolean cfgThemeSelectCoreInCustomListEnabled;
    public boolean circleRevealMainActivityActive;
    public final boolean circleRevealMainActivityEnabled;
    public boolean circleRevealScanActivityActive;
    public final boolean circleRevealScanActivityEnabled;
    public final boolean commonTypesFilterEnabled;
    public final boolean emuGameProcessEnabled;
    public final boolean emuHighThreadPriorityEnabled;
    public final boolean fileCacheEnabled;
    public final boolean fileDeleteEnabled;
    public final boolean fileSingleUriImportedInNativeEnabled;
    public boolean hideSecondaryName;
    public final boolean highResCoreIconDisabled;
    public final boolean ignoreFilesInOldList;
    public final boolean intentRomMoveEnabled;
    public final boolean issueReportEnabled;
    public final boolean lastRomDirDefaultEnabled;
    public final boolean listDetailEnabled;
    public final String listDetailThumbName;
    public final boolean listDialogMenuEnabled;
    public final boolean listFilterEnabled;
    public final boolean listFolderEnabled;
    public final String listFolderThumbName;
    public final boolean listGalleryEnabled;
    public final boolean listGamesLibsEnabled;
    public final boolean listHistoryEnabled;
    public final int listHistoryItemsNumber;
    public final int listRecentItemsNumber;
    public final boolean mainBottomBarEnabled;
    public int menuFlags;
    public final boolean mogaAModeEnabled;
    public final boolean morePluginsItemEnabled;
    public final boolean myFakeRomsCacheEnabled;
    public final boolean netInstallDisabled;
    public final boolean realConsoleNameDisabled;
    public final boolean romFilesFilterEnabled;
    public final boolean romIgnoresRemindDisabled;
    public final boolean romSizesFilterEnabled;
    public final boolean romTypesFilterEnabled;
    public final boolean scopedStorageEnabled;
    public final boolean settingsSwitchEnabled;
    public final int solidArchiveSizeLimitBytes;
    public boolean splashLogoAnimationActive;
    public final boolean splashLogoAnimationEnabled;
    public final boolean standAloneEnabled;
    public final boolean targetAtApi30Enabled;
    public final boolean touchMapAutoLayoutEnabled;
    public final boolean touchMapTypeCustomEnabled;
    public final boolean useEmuCoresEnabled;
    public final boolean webSearchEnabled;

    public AppConfig() {
        // Dereferenced right away for getAssets, so a null appContext here throws
        // NullPointerException before any field is set.
        Context context = EmulatorApp.appContext;
        ConfigFile configFile = new ConfigFile(context.getAssets(), "AppConfig.cfg");
        this.standAloneEnabled = configFile.getBoolean("App", "AppStandAloneEnabled", false);
        this.autoRunRomEnabled = configFile.getBoolean("App", "AppAutoRunRomEnabled", false);
        // getValue takes no default; the same call for the art resource name is null-checked
        // below, and this value is stored as returned.
        this.autoRunRomName = configFile.getValue("App", "AppAutoRunRomName");
        this.scopedStorageEnabled = configFile.getBoolean("App", "AppScopedStorageEnabled", true);
        this.targetAtApi30Enabled = configFile.getBoolean("App", "AppTargetAtApi30Enabled", false);
        this.useEmuCoresEnabled = configFile.getBoolean("App", "AppUseEmuCoresEnabled", false);
        this.webSearchEnabled = configFile.getBoolean("App", "AppWebSearchEnabled", false);
        this.netInstallDisabled = configFile.getBoolean("App", "AppNetInstallDisabled", false);
        this.realConsoleNameDisabled = configFile.getBoolean("App", "AppRealConsoleNameDisabled", false);
        this.highResCoreIconDisabled = configFile.getBoolean("App", "AppHighResCoreIconDisabled", false);
        this.issueReportEnabled = configFile.getBoolean("App", "AppIssueReportEnabled", false);
        this.mainBottomBarEnabled = configFile.getBoolean("Theme", "ThemeMainBottomBarEnabled", true);
        this.settingsSwitchEnabled = configFile.getBoolean("Theme", "ThemeSettingsSwitchEnabled", true);
        this.morePluginsItemEnabled = configFile.getBoolean("Theme", "ThemeMorePluginsItemEnabled", true);
        this.mogaAModeEnabled = configFile.getBoolean("Controller", "ControllerMogaAModeEnabled", true);
        this.touchMapTypeCustomEnabled = configFile.getBoolean("Controller", "TouchMapTypeCustomEnabled", true);
        this.touchMapAutoLayoutEnabled = configFile.getBoolean("Controller", "TouchMapAutoLayoutEnabled", true);
        this.emuGameProcessEnabled = configFile.getBoolean("Emulation", "EmuGameProcessEnabled", true);
        this.emuHighThreadPriorityEnabled = configFile.getBoolean("Emulation", "EmuHighThreadPriorityEnabled", false);
        this.intentRomMoveEnabled = configFile.getBoolean("Misc", "MiscIntentRomMoveEnabled", false);
        this.lastRomDirDefaultEnabled = configFile.getBoolean("Misc", "MiscLastRomDirDefaultEnabled", true);
        // One config value seeds both the final Enabled flag and the mutable Active flag, so
        // Active can be switched off at runtime while Enabled keeps the configured value; the same
        // pattern follows for both circle-reveal flags.
        boolean b = configFile.getBoolean("Theme", "ThemeSplashLogoAnimationEnabled", true);
        this.splashLogoAnimationActive = b;
        this.splashLogoAnimationEnabled = b;
        boolean b2 = configFile.getBoolean("Theme", "ThemeCircleRevealMainActivityEnabled", true);
        this.circleRevealMainActivityActive = b2;
        this.circleRevealMainActivityEnabled = b2;
        boolean b3 = configFile.getBoolean("Theme", "ThemeCircleRevealScanActivityEnabled", true);
        this.circleRevealScanActivityActive = b3;
        this.circleRevealScanActivityEnabled = b3;
        this.cfgThemeSelectCoreInCustomListEnabled = configFile.getBoolean("Theme", "cfgThemeSelectCoreInCustomListEnabled", true);
        this.listFolderEnabled = configFile.getBoolean("List", "ListFolderEnabled", false);
        this.listDetailEnabled = configFile.getBoolean("List", "ListDetailEnabled", false);
        this.listGalleryEnabled = configFile.getBoolean("List", "ListGalleryEnabled", true);
        this.listHistoryEnabled = configFile.getBoolean("List", "ListHistoryEnabled", true);
        this.listDialogMenuEnabled = configFile.getBoolean("List", "ListDialogMenuEnabled", true);
        this.listGamesLibsEnabled = configFile.getBoolean("List", "ListGamesLibsEnabled", false);
        this.listFilterEnabled = configFile.getBoolean("List", "ListFilterEnabled", true);
        // Both art-mode strings fall back to "icon" when their keys are missing.
        this.listFolderThumbName = configFile.getString("List", "ListFolderArtMode", "icon");
        this.listDetailThumbName = configFile.getString("List", "ListDetailArtMode", "icon");
        // History defaults to 0 items and recent to 10 when the keys are absent.
        this.listHistoryItemsNumber = configFile.getInt("List", "ListHistoryItemsNumber", 0);
        this.listRecentItemsNumber = configFile.getInt("List", "ListRecentItemsNumber", 10);
        this.boxArtProhibited = configFile.getBoolean("Arts", "BoxArtIsProhibited", false);
        this.artUseHistoryIfNotFound = configFile.getBoolean("Arts", "ArtUseHistoryIfNotFound", false);
        this.artLibPicassoEnabled = configFile.getBoolean("Arts", "ArtLibPicassoEnabled", false);
        this.artUrlScatter = configFile.getBoolean("Arts", "ArtUrlScatter", false);
        this.artDownloadAtScanOnly = configFile.getBoolean("Arts", "ArtDownloadAtScanOnly", true);
        this.artHostedOnCloud = configFile.getBoolean("Arts", "ArtHostedOnCloud1", true);
        this.artDummyUseCoreIcon = configFile.getBoolean("Arts", "ArtDummyUseCoreIcon", false);
        String artDummyResName = configFile.getValue("Arts", "ArtDummyResName");
        // Turns the configured drawable name into a resource id within this package. A missing
        // name gives 0, and getIdentifier also returns 0 when no drawable has that name, so 0
        // means no dummy art resource in both cases.
        this.artDummyResId = artDummyResName != null ? context.getResources().getIdentifier(artDummyResName, "drawable", context.getPackageName()) : 0;
        this.commonTypesFilterEnabled = configFile.getBoolean("Scan", "ScanCommonTypesFilterEnabled", true);
        this.romTypesFilterEnabled = configFile.getBoolean("Scan", "ScanRomTypesFilterEnabled", true);
        this.romSizesFilterEnabled = configFile.getBoolean("Scan", "ScanRomSizesFilterEnabled", true);
        this.romFilesFilterEnabled = configFile.getBoolean("Scan", "ScanRoomFilesFilterEnabled", false);
        this.romIgnoresRemindDisabled = configFile.getBoolean("Scan", "ScanRomIgnoresRemindDisabled", true);
        configFile.getBoolean("Scan", "ScanRomAddedByFileSuffixName", false);
        // The config value is in megabytes and is stored in bytes. With the default 64 that is 64
        // * 1024 * 1024 = 67,108,864. The product is computed in int, so a configured value of
        // 2048 or more overflows.
        this.solidArchiveSizeLimitBytes = configFile.getInt("Scan", "ScanSolidArchiveSizeLimit", 64) * 1024 * 1024;
        this.ignoreFilesInOldList = configFile.getBoolean("Scan", "ScanIgnoreFilesInOldList", true);
        this.myFakeRomsCacheEnabled = configFile.getBoolean("File", "FileMyFakeRomsCacheEnabled", false);
        this.fileDeleteEnabled = configFile.getBoolean("File", "FolderDeleteEnabled", false);
        this.fileCacheEnabled = configFile.getBoolean("File", "FileUriSingleCacheEnabled", false);
        this.fileSingleUriImportedInNativeEnabled = configFile.getBoolean("File", "FileUriImportedInNative", false);
    }

    /**
     * The first call runs the constructor and reads the asset file; every later call returns that
     * same object without reading it again.
     */
    public static AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }
}
