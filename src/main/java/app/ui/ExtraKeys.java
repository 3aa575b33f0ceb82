/*
 * Holds string keys as constants, each made of the class's canonical name, a dot and a fixed
 * upper-case suffix. For example, romPathKey is "app.ui.ExtraKeys.ROM_PATH". Because the prefix is
 * built from the class name, renaming the class or moving its package changes every key. Anything
 * stored or passed under the old keys would then no longer match.
 */
package app.ui;

import app.util.StringUtils;

public class ExtraKeys
{
	/**
	 * Must stay above every other field, because static initialisers run in source order and the
	 * keys below would otherwise read it while it is still null.
	 */
	public static final String keyPrefix = ExtraKeys.class.getCanonicalName() + '.';
	/**
	 * Each key is the prefix joined with its suffix, so every key here is distinct as long as the
	 * suffixes stay distinct.
	 */
	public static final String playItemIdLaunchKey = StringUtils.concat(keyPrefix, "PLAY_ITEM_ID_LAUNCH");
	public static final String circularRevealXKey = StringUtils.concat(keyPrefix, "CIRCULAR_REVEAL_X");
	public static final String circularRevealYKey = StringUtils.concat(keyPrefix, "CIRCULAR_REVEAL_Y");
	public static final String romPathKey = StringUtils.concat(keyPrefix, "ROM_PATH");
	public static final String userLaunchKey = StringUtils.concat(keyPrefix, "USER_LAUNCH");
	public static final String cachePathKey = StringUtils.concat(keyPrefix, "CACHE_PATH");
	public static final String verifyReportKey = StringUtils.concat(keyPrefix, "VERIFY_REPORT");
	public static final String currentPlayItemKey = StringUtils.concat(keyPrefix, "CURRENT_PLAYITEM");
	public static final String swapPlayItemKey = StringUtils.concat(keyPrefix, "SWAP_PLAYITEM");
	public static final String appVerStateKey = StringUtils.concat(keyPrefix, "APP_VER_STATE");
	public static final String serviceReqCodeKey = StringUtils.concat(keyPrefix, "SERVICE_REQCODE");
	/**
	 * The scan keys share the SCAN_ suffix stem; SEARCH_SEL_FILE below is a separate key, not part
	 * of that stem.
	 */
	public static final String scanPathKey = StringUtils.concat(keyPrefix, "SCAN_PATH");
	public static final String scanSelFileKey = StringUtils.concat(keyPrefix, "SCAN_SEL_FILE");
	public static final String searchSelFileKey = StringUtils.concat(keyPrefix, "SEARCH_SEL_FILE");
	public static final String scanListKey = StringUtils.concat(keyPrefix, "SCAN_LIST");
	public static final String scanSubdirKey = StringUtils.concat(keyPrefix, "SCAN_SUBDIR");
	public static final String scanSolidArchKey = StringUtils.concat(keyPrefix, "SCAN_SOLIDARCH");
	public static final String scanClrAddKey = StringUtils.concat(keyPrefix, "SCAN_CLRADD");
	public static final String scanChangedKey = StringUtils.concat(keyPrefix, "SCAN_CHANGED");
	public static final String scanDirRootKey = StringUtils.concat(keyPrefix, "SCAN_DIR_ROOT");
	public static final String extractSourcePathKey = StringUtils.concat(keyPrefix, "EXTRACT_SOURCE_PATH");
	public static final String extractTargetPathKey = StringUtils.concat(keyPrefix, "EXTRACT_TARGET_PATH");
	/**
	 * extractItemKey and extractItemsKey differ only by the trailing S, so take care not to swap
	 * them.
	 */
	public static final String extractItemKey = StringUtils.concat(keyPrefix, "EXTRACT_ITEM");
	public static final String extractItemsKey = StringUtils.concat(keyPrefix, "EXTRACT_ITEMS");
	/**
	 * The custom list keys form one group with the CUSTOM_LIST_ stem: selection mode, items,
	 * title, description, button, value and result.
	 */
	public static final String customListSelModeKey = StringUtils.concat(keyPrefix, "CUSTOM_LIST_SEL_MODE");
	public static final String customListItemsKey = StringUtils.concat(keyPrefix, "CUSTOM_LIST_ITEMS");
	public static final String customListTitleKey = StringUtils.concat(keyPrefix, "CUSTOM_LIST_TITLE");
	public static final String customListDescKey = StringUtils.concat(keyPrefix, "CUSTOM_LIST_DESC");
	public static final String customListButtonKey = StringUtils.concat(keyPrefix, "CUSTOM_LIST_BUTTON");
	public static final String customListValueKey = StringUtils.concat(keyPrefix, "CUSTOM_LIST_VALUE");
	public static final String customListResultKey = StringUtils.concat(keyPrefix, "CUSTOM_LIST_RESULT");
	/**
	 * The core launch keys carry an index, a tag and a settings flag as three separate entries.
	 */
	public static final String coreLaunchIndexKey = StringUtils.concat(keyPrefix, "CORE_LAUNCH_INDEX");
	public static final String coreLaunchTagKey = StringUtils.concat(keyPrefix, "CORE_LAUNCH_TAG");
	public static final String coreIsSettingsHackKey = StringUtils.concat(keyPrefix, "CORE_IS_SETTINGS_HACK");
}
