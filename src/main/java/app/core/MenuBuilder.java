/*
 * Builds the emulator's in-game options menu from the selected core's menu.cfg and routes the
 * user's picks back to the native core. populateMenu reads each config section, adds a menu item
 * or submenu for it, and records the item's type and raw key by menu id in itemTypes and itemKeys.
 * Group, file, text and seek-bar sections also get a state object, stored under the core-prefixed
 * key. onMenuItemSelected later looks up these static maps by item id, pauses the game for
 * dialogs, and saves persistent choices to preferences before calling the native callback.
 * populateMenu must therefore run before any selection is handled, and reset clears every shared
 * static.
 */
package app.core;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import androidx.appcompat.app.AlertDialog;

import app.util.StringUtils;

import app.files.ConfigFile;
import app.files.SupportedFileFilter;
import app.archive.ArchiveExtractor2;
import app.playlist.art.CoreInfo;
import app.playlist.art.GameItem;
import app.settings.AppData;
import app.settings.AppSettings;
import app.ui.Extractor;
import app.ui.FileUtil;
import app.dialog2.DialogHelper;
import app.dialog2.DialogUtils;
import app.ui2.Messages;
import app.util.Utility;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.EmuFunctionJni;
import com.syrolix.lib_classicboy.GameActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MenuBuilder
{
	// カスタムメニュー用に予約されたメニューID
	public static final int[] customMenuIds = new int[]
	{
		R.id.emuCustomMenuId0, R.id.emuCustomMenuId1, R.id.emuCustomMenuId2, R.id.emuCustomMenuId3, R.id.emuCustomMenuId4,
		R.id.emuCustomMenuId5, R.id.emuCustomMenuId6, R.id.emuCustomMenuId7, R.id.emuCustomMenuId8, R.id.emuCustomMenuId9,
		R.id.emuCustomMenuId10, R.id.emuCustomMenuId11, R.id.emuCustomMenuId12, R.id.emuCustomMenuId13, R.id.emuCustomMenuId14,
		R.id.emuCustomMenuId15, R.id.emuCustomMenuId16, R.id.emuCustomMenuId17, R.id.emuCustomMenuId18, R.id.emuCustomMenuId19,
		R.id.emuCustomMenuId20, R.id.emuCustomMenuId21, R.id.emuCustomMenuId22, R.id.emuCustomMenuId23, R.id.emuCustomMenuId24,
		R.id.emuCustomMenuId25, R.id.emuCustomMenuId26, R.id.emuCustomMenuId27, R.id.emuCustomMenuId28, R.id.emuCustomMenuId29,

		R.id.emuCustomMenuId30, R.id.emuCustomMenuId31, R.id.emuCustomMenuId32, R.id.emuCustomMenuId33, R.id.emuCustomMenuId34,
		R.id.emuCustomMenuId35, R.id.emuCustomMenuId36, R.id.emuCustomMenuId37, R.id.emuCustomMenuId38, R.id.emuCustomMenuId39,
		R.id.emuCustomMenuId40, R.id.emuCustomMenuId41, R.id.emuCustomMenuId42, R.id.emuCustomMenuId43, R.id.emuCustomMenuId44,
		R.id.emuCustomMenuId45, R.id.emuCustomMenuId46, R.id.emuCustomMenuId47, R.id.emuCustomMenuId48, R.id.emuCustomMenuId49,
		R.id.emuCustomMenuId50, R.id.emuCustomMenuId51, R.id.emuCustomMenuId52, R.id.emuCustomMenuId53, R.id.emuCustomMenuId54,
		R.id.emuCustomMenuId55, R.id.emuCustomMenuId56, R.id.emuCustomMenuId57, R.id.emuCustomMenuId58, R.id.emuCustomMenuId59,

		R.id.customMenuGroup
	};
	/**
	 * Position of the next reserved id in customMenuIds; populateMenu sets it back to 0 and
	 * nextMenuId advances it.
	 */
	public static int nextIdIndex;

	// メニューアイテムタイプ
	// MenuItem = 普通のメニュー
	// MenuGroup = 単一選択のサブメニュー
	// MenuGroupMultiSelect = 複数選択のサブメニュー
	// MenuFile = ファイル選択ダイアログを出すアイテム
	// MenuText = テキスト入力ダイアログを出すアイテム
	// MenuSeekBar = SeekBarで値を入力するアイテム
	public static final SparseArray<String> itemTypes = new SparseArray<>();
	/**
	 * Maps each menu item id to the section's raw key, without the core prefix. Selection handlers
	 * prefix it to find saved state and pass it unprefixed to the native callback.
	 */
	public static final SparseArray<String> itemKeys = new SparseArray<>();

	/**
	 * Keyed by the prefixed key from prefixKey rather than the raw key, so lookups must go through
	 * prefixKey.
	 */
	public static final HashMap<String, GroupState> groupStates = new HashMap<>();
	public static final HashMap<String, FileState> fileStates = new HashMap<>();
	public static final HashMap<String, TextState> textStates = new HashMap<>();
	public static final HashMap<String, SeekBarState> seekBarStates = new HashMap<>();

	/**
	 * Set by populateMenu and used later by the selection handlers and dialogs; the cast to
	 * GameActivity in populateMenu requires this to be that activity.
	 */
	public static Context context;
	public static AppData settings;
	public static AppSettings prefs;
	public static Menu menu;
	/**
	 * Next id to hand out after the reserved ids run out; it starts 1000 above customMenuIds[59]
	 * and counts up.
	 */
	public static int nextOverflowId;

	/**
	 * State for a single-select or multi-select submenu.
	 */
	public static class GroupState
	{
		/**
		 * Maps each entry's menu item id to its position in the entries list; the selection
		 * handlers read it to get the index they store and send.
		 */
		public final SparseIntArray indexByItemId;
		public final boolean persistent;

		public GroupState(String key, int id, boolean isIndex, SparseIntArray indexByItemId,
				   int defaultIndex, String valString, boolean persistent)
		{
			this.indexByItemId = indexByItemId;
			this.persistent = persistent;
		}
	}

	/**
	 * State for an item that opens a file chooser.
	 */
	public static class FileState
	{
		/**
		 * Holds the starting directory built in populateMenu (game folder plus optional sub-path),
		 * not the chosen file; onMenuItemSelected opens the chooser there.
		 */
		public final String romPath;
		public final boolean persistent;

		public FileState(String key, int id, String defaultPath, String defaultPath2, boolean persistent, boolean isRomPath)
		{
			this.romPath = defaultPath;
			this.persistent = persistent;
		}
	}

	public static class TextState
	{
		public final String hint;
		public final boolean persistent;

		public TextState(String key, int id, String hint, String defaultText, boolean persistent)
		{
			this.hint = hint;
			this.persistent = persistent;
		}
	}

	/**
	 * State for a number-picker item; value is mutable so the last confirmed number is the
	 * picker's start value next time.
	 */
	public static class SeekBarState
	{
		public final int min;
		public final int max;
		public final String unit;
		public final boolean persistent;
		public int value;

		public SeekBarState(String key, int id, int min, int max, int step, String unit, int value, boolean persistent)
		{
			this.min = min;
			this.max = max;
			this.unit = unit;
			this.persistent = persistent;
			this.value = value;
		}
	}

	// 設定保存用のキーにコア名の接頭辞を付ける
	public static String prefixKey(String inputStr)
	{
		// A null input gives a null result, which the selection handlers treat as "ignore this
		// item".
		String outputStr = null;
		if (inputStr != null)
		{
			CoreRegistry coreInterface = CoreRegistry.getInstance();
			// Shared keys only get the core name, while others also get "_PREF_". With core name
			// A, "shared_x" becomes "A_shared_x" and "vol" becomes "A_PREF_vol".
			if(inputStr.startsWith("shared_"))
			{
				outputStr = coreInterface.getSelectedName() + "_" + inputStr;
			}
			else
			{
				outputStr = coreInterface.getSelectedName() + "_PREF_" + inputStr;
			}
		}
		return outputStr;
	}

	private static final String TYPE_MENU_ITEM = "MenuItem";
	private static final String TYPE_MENU_GROUP = "MenuGroup";
	private static final String TYPE_MENU_GROUP_MULTI = "MenuGroupMultiSelect";
	private static final String TYPE_MENU_FILE = "MenuFile";
	private static final String TYPE_MENU_TEXT = "MenuText";
	private static final String TYPE_MENU_SEEKBAR = "MenuSeekBar";

	// コアのmenu.cfgからメニューを組み立てる
	public static boolean populateMenu(Context ctx, AppData appData, AppSettings appSettings, Menu menuObj)
	{
		CoreRegistry coreInterface = CoreRegistry.getInstance();

		// All maps are cleared and ids restart, so ids from an earlier build of the menu no longer
		// resolve to any type.
		itemTypes.clear();
		itemKeys.clear();
		groupStates.clear();
		fileStates.clear();
		textStates.clear();
		seekBarStates.clear();

		nextIdIndex = 0;
		// Overflow ids start well above the reserved range so they do not reuse a reserved custom
		// id.
		nextOverflowId = customMenuIds[59] + 1000;

		context = ctx;
		settings = appData;
		prefs = appSettings;
		menu = menuObj;

		String menuFile = StringUtils.appendAndBuild(new StringBuilder(), settings.configDir, "/", "menu.cfg");
		File informConfig = new File(menuFile);
		// When there is no menu.cfg the method returns false, but the context, settings and menu
		// fields have already been replaced and the maps emptied.
		if(!informConfig.isFile() || !informConfig.exists())
		{
			return false;
		}

		// 設定ファイルにアイコンが無い場合のデフォルトアイコン
		HashMap<String, Integer> menuIconMap = new HashMap<>();
		menuIconMap.put("menuCheats", R.drawable.ic_cheat);
		menuIconMap.put("menuReset", R.drawable.ic_action_replay);
		menuIconMap.put("menuSystemMenu", R.drawable.ic_system_menu);
		menuIconMap.put("menuSelectCDImage", R.drawable.ic_disk_select);
		menuIconMap.put("menuSelectCDIndex", R.drawable.ic_disk_select);
		menuIconMap.put("menuNextMultiDisk", R.drawable.ic_disk_next);
		menuIconMap.put("menuPrevMultiDisk", R.drawable.ic_disk_prev);
		menuIconMap.put("shared_solarSensorLevel", R.drawable.ic_wb_sunny);
		menuIconMap.put("mame_current_turbo_button", R.drawable.ic_gamepad);
		menuIconMap.put("mame_current_turbo_delay", R.drawable.ic_gamepad);

		ConfigFile menuCfg = new ConfigFile(menuFile);

		for(ConfigFile.ConfigSection section : menuCfg.sections)
		{
			String itemType = section.name;
			String key = section.get("key");
			int id;

			// ディスク関連のメニューはディスクの状態に応じて除外する
			if(itemType != null && key != null)
			{
				GameActivity gameActivity = (GameActivity)context;
				boolean visible = key.equals("menuSelectCDImage") ? !gameActivity.hasDiskImages
					: key.equals("menuSelectCDIndex") ? gameActivity.hasDiskImages && gameActivity.diskCount >= 2
					: !key.equals("menuNextMultiDisk") && !key.equals("menuPrevMultiDisk");

				if(!visible) continue;
			}

			// Each section name is checked against all six types in turn; a name that matches none
			// adds nothing.
			if(itemType.equals(TYPE_MENU_ITEM))
			{
				key = prefixKey(key);

				String title = appSettings.getLocalizedString(section.get("title"));
				Drawable icon = loadIcon(section.get("icon"));
				int showAsAction = parseShowAsAction(section.get("showAsAction"));

				id = nextMenuId();
				MenuItem mi = menu.add(Menu.NONE, id, Menu.NONE, title);
				// parseShowAsAction gives 0 when the KitKat flag is off, and the call is skipped
				// then too.
				if(AppData.isKitKatOrLater) mi.setShowAsAction(showAsAction);
				if(icon != null)
				{
					mi.setIcon(icon);
				}
				else if(menuIconMap.get(section.get("key")) != null) {
					mi.setIcon(menuIconMap.get(section.get("key")));
				}

				itemTypes.put(id, TYPE_MENU_ITEM);
				// Plain items get no state object; selecting one only needs the raw key.
				itemKeys.put(id, section.get("key"));
			}

			if(itemType.equals(TYPE_MENU_GROUP))
			{
				key = prefixKey(key);

				String title = appSettings.getLocalizedString(section.get("title"));
				Drawable icon = loadIcon(section.get("icon"));
				int showAsAction = parseShowAsAction(section.get("showAsAction"));
				// Single-select groups are not saved unless the section asks for it, while the
				// other types default to persistent.
				boolean persistent = FileUtil.parseBooleanOr(section.get("persistent"), false);

				SubMenu sm = menu.addSubMenu(title);
				sm.setHeaderTitle(title);
				if(icon != null)
				{
					sm.setIcon(icon);
				}
				else if(menuIconMap.get(section.get("key")) != null) {
					sm.setIcon(menuIconMap.get(section.get("key")));
				}

				int index;
				String[] entries;
				SparseIntArray indexByItemId = new SparseIntArray();

				// The disk-index group is built from the activity's disk count and current disk
				// instead of config entries, and no saved value is read for it.
				if(section.get("key").equals("menuSelectCDIndex"))
				{
					GameActivity gameActivity = (GameActivity)context;
					index = gameActivity.diskIndex;
					String[] entryArr = new String[gameActivity.diskCount];
					for(int i = 0; i < entryArr.length; i++)
					{
						entryArr[i] = "CD #" + (i + 1);
					}

					entries = entryArr;
				} else {
					String rawEntries = section.get("entries");
					entries = rawEntries.split(",");

					index = FileUtil.parseIntOr(section.get("checked"), 0);
					if(persistent)
					{
						// The saved string takes the place of the config's "checked"; an
						// unparsable saved value becomes 0.
						index = FileUtil.parseIntOr(appSettings.getStringSafe(key, "" + index), 0);
					}

					// A stored index past the last entry falls back to the first entry.
					if(index >= entries.length)
					{
						index = 0;
					}
					for(int i = 0; i<entries.length; i++)
					{
						entries[i] = appSettings.getLocalizedString(entries[i]);
					}
				}

				for(int i = 0; i<entries.length; i++)
				{
					id = nextMenuId();

					MenuItem mi = sm.add(Menu.NONE, id, Menu.NONE, entries[i]);

					// Only the current entry is checked; the others are made not checkable here,
					// and setGroupCheckable below then turns the whole group into exclusive radio
					// items.
					if(index == i)
					{
						mi.setChecked(true);
					} else {
						mi.setCheckable(false);
					}

					indexByItemId.put(id, i);

					itemTypes.put(id, TYPE_MENU_GROUP);
					itemKeys.put(id, section.get("key"));
				}

				sm.setGroupCheckable(Menu.NONE, true, true);

				// Stored under the prefixed key, while itemKeys keeps the raw key for each entry
				// id.
				GroupState gs = new GroupState(section.get("key"), Menu.NONE, true, indexByItemId, index, null, persistent);
				groupStates.put(key, gs);
			}


			if(itemType.equals(TYPE_MENU_GROUP_MULTI))
			{
				key = prefixKey(key);

				String title = appSettings.getLocalizedString(section.get("title"));
				Drawable icon = loadIcon(section.get("icon"));
				int showAsAction = parseShowAsAction(section.get("showAsAction"));
				boolean persistent = FileUtil.parseBooleanOr(section.get("persistent"), true);

				SubMenu sm = menu.addSubMenu(title);
				sm.setHeaderTitle(title);
				if(icon != null)
				{
					sm.setIcon(icon);
				}
				else if(menuIconMap.get(section.get("key")) != null) {
					sm.setIcon(menuIconMap.get(section.get("key")));
				}
				
				SparseIntArray indexByItemId = new SparseIntArray();

				String[] entries = section.get("entries").split(",");
				String[] entryArr = new String[entries.length];

				// 選択済みの項目はカンマ区切りのインデックス ("0,1" など)
				String rawChecked = section.get("checked");
				// An absent "checked" is treated as empty, so split yields one empty token that
				// fails to parse and is skipped.
				if(rawChecked == null) rawChecked = "";
				String values = persistent ? appSettings.getStringSafe(key, rawChecked) : rawChecked;
				boolean[] checkedList = new boolean[entries.length];
				// Each token is an entry index: with three entries, "0,2,7" checks entries 0 and 2
				// and skips 7 as out of range; tokens that are not numbers parse to -1 and are
				// skipped.
				for(String index : values.split(","))
				{
					int ii = FileUtil.parseIntOr(index, -1);
					if(ii < 0 || ii >= entries.length) continue;

					checkedList[ii] = true;
				}

				for(int i = 0; i<entries.length; i++)
				{
					entryArr[i] = appSettings.getLocalizedString(entries[i]);

					id = nextMenuId();

					MenuItem mi = sm.add(Menu.NONE, id, Menu.NONE, entryArr[i]);

					if(checkedList[i])
					{
						mi.setChecked(true);
					} else {
						mi.setChecked(false);
					}

					indexByItemId.put(id, i);

					itemTypes.put(id, TYPE_MENU_GROUP_MULTI);
					itemKeys.put(id, section.get("key"));
				}

				// Non-exclusive checking lets each entry be toggled on its own.
				sm.setGroupCheckable(Menu.NONE, true, false);

				GroupState gs = new GroupState(section.get("key"), Menu.NONE, false, indexByItemId, 0, values, persistent);
				groupStates.put(key, gs);
			}


			if(itemType.equals(TYPE_MENU_FILE))
			{
				key = prefixKey(key);

				String title = appSettings.getLocalizedString(section.get("title"));
				Drawable icon = loadIcon(section.get("icon"));
				int showAsAction = parseShowAsAction(section.get("showAsAction"));
				boolean persistent = FileUtil.parseBooleanOr(section.get("persistent"), true);
				boolean isRomPath = FileUtil.parseBooleanOr(section.get("isRom"), false);
				section.get("parent");
				String subDir = section.get("path");
				String default_file = section.get("file");
				if(default_file == null) default_file = "";

				// ゲームフォルダが未設定なら外部ROMフォルダを基準にする
				String path = appSettings.getGameDir();
				if(TextUtils.isEmpty(path)) path = coreInterface.getExternalRomDirectory(ctx);

				if(!TextUtils.isEmpty(subDir)) path = StringUtils.concat(path, "/", subDir);

				String default_path = "";
				// The saved path is read only for persistent items, but FileState keeps the folder
				// from above as romPath.
				if(persistent) default_path = appSettings.getStringSafe(key, default_file);

				id = nextMenuId();
				MenuItem mi = menu.add(Menu.NONE, id, Menu.NONE, title);

				if(AppData.isKitKatOrLater) mi.setShowAsAction(showAsAction);
				if(icon != null)
				{
					mi.setIcon(icon);
				}
				else if(menuIconMap.get(section.get("key")) != null) {
					mi.setIcon(menuIconMap.get(section.get("key")));
				}

				itemTypes.put(id, TYPE_MENU_FILE);
				itemKeys.put(id, section.get("key"));

				FileState fs = new FileState(section.get("key"), id, path, default_path, persistent, isRomPath);
				fileStates.put(key, fs);
			}


			if(itemType.equals(TYPE_MENU_TEXT))
			{
				key = prefixKey(key);

				String title = appSettings.getLocalizedString(section.get("title"));
				Drawable icon = loadIcon(section.get("icon"));
				int showAsAction = parseShowAsAction(section.get("showAsAction"));
				boolean persistent = FileUtil.parseBooleanOr(section.get("persistent"), true);
				String hint = section.get("hint");
				if(hint == null) hint = "";

				// The hint doubles as the default text when nothing is saved.
				String default_text = persistent ? appSettings.getStringSafe(key, hint) : hint;

				id = nextMenuId();

				MenuItem mi = menu.add(Menu.NONE, id, Menu.NONE, title);

				if(AppData.isKitKatOrLater) mi.setShowAsAction(showAsAction);
				if(icon != null)
				{
					mi.setIcon(icon);
				}
				else if(menuIconMap.get(section.get("key")) != null) {
					mi.setIcon(menuIconMap.get(section.get("key")));
				}

				itemTypes.put(id, TYPE_MENU_TEXT);
				itemKeys.put(id, section.get("key"));

				TextState ts = new TextState(section.get("key"), id, hint, default_text, persistent);
				textStates.put(key, ts);
			}


			if(itemType.equals(TYPE_MENU_SEEKBAR))
			{
				key = prefixKey(key);

				String title = appSettings.getLocalizedString(section.get("title"));
				Drawable icon = loadIcon(section.get("icon"));
				int showAsAction = parseShowAsAction(section.get("showAsAction"));
				boolean persistent = FileUtil.parseBooleanOr(section.get("persistent"), true);
				String unit = section.get("unit");
				if(unit == null) unit = "";
				int min = FileUtil.parseIntOr(section.get("min"), 0);
				int max = FileUtil.parseIntOr(section.get("max"), 100);
				int step = FileUtil.parseIntOr(section.get("step"), 1);

				int value = FileUtil.parseIntOr(section.get("value"), 0);
				// A saved int overrides the config "value" only for persistent items; min and max
				// do not clamp it here.
				if(persistent) value = appSettings.getSafeInt(key, value);

				id = nextMenuId();
				MenuItem mi = menu.add(Menu.NONE, id, Menu.NONE, title);

				if(AppData.isKitKatOrLater) mi.setShowAsAction(showAsAction);
				if(icon != null)
				{
					mi.setIcon(icon);
				}
				else if(menuIconMap.get(section.get("key")) != null) {
					mi.setIcon(menuIconMap.get(section.get("key")));
				}

				itemTypes.put(id, TYPE_MENU_SEEKBAR);
				itemKeys.put(id, section.get("key"));

				SeekBarState sbs = new SeekBarState(section.get("key"), id, min, max, step, unit, value, persistent);
				seekBarStates.put(key, sbs);
			}
		}
		return true;
	}

	// 予約IDを使い切った後は連番のIDを払い出す
	public static int nextMenuId()
	{
		// Reserved ids come from indices 0 to 58, then sequential overflow ids follow; each call
		// advances exactly one counter.
		return nextIdIndex < 59 ?
			customMenuIds[nextIdIndex++] : nextOverflowId++;
	}

	public static Drawable loadIcon(String name)
	{
		Drawable d = null;

		if(name != null)
		{
			// Icon file path is dataDir + "/images/" + drawableDirName + "/" + name; a missing
			// file gives null, so the caller falls back to menuIconMap.
			String iconPath = StringUtils.appendAndBuild(
					new StringBuilder().append(settings.dataDir).append("/images/"),
					settings.drawableDirName,
					"/",
					name
			);

			if(StringUtils.fileExists(iconPath))
			{
				d = Drawable.createFromPath(iconPath);
			}
		}

		return d;
	}

	// カンマ区切りのshowAsAction指定をMenuItemのフラグに変換する
	@TargetApi(14)
	public static int parseShowAsAction(String sa)
	{
		int value = 0;

		if(sa == null) return value;

		if(AppData.isKitKatOrLater)
		{
			// Tokens are compared exactly, so "ifRoom,withText" gives IF_ROOM | WITH_TEXT (1 | 4 =
			// 5), while a space after a comma makes the token not match. Unknown tokens are
			// ignored.
			for(String item : sa.split(","))
			{
				if(item != null && item.equals("ifRoom")) value |= MenuItem.SHOW_AS_ACTION_IF_ROOM;
				if(item != null && item.equals("withText")) value |= MenuItem.SHOW_AS_ACTION_WITH_TEXT;
				if(item != null && item.equals("always")) value |= MenuItem.SHOW_AS_ACTION_ALWAYS;
				if(item != null && item.equals("collapse") && AppData.isIceCreamSandwichOrLater) value |= MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW;
			}
		}

		return value;
	}

	public static void onMenuItemSelected(final GameActivity gameActivity, MenuItem item, GameItem currentGameItem, List<GameItem> gameItemList)
	{
		final int id = item.getItemId();
		// A submenu header added with addSubMenu(title) has id Menu.NONE, so opening a group
		// submenu marks the game as paused by the UI.
		if(id == Menu.NONE && item.hasSubMenu())
		{
			gameActivity.isPausedByUi = true;
		}

		String type = itemTypes.get(id, null);
		// Ids not made by populateMenu, or made before the last clear, have no type and are
		// ignored here.
		if(type==null) return;


		if(type.equals(TYPE_MENU_ITEM))
		{
			String key = itemKeys.get(id, null);
			if(prefixKey(key) == null) return;

			// Plain items only notify the core, with code 1 and the raw key; nothing is saved.
			EmuFunctionJni.CB015000AC099BCB5F4D4B943346E11458(1, key, 0, null, null);
			return;
		}

		if(type.equals(TYPE_MENU_GROUP))
		{
			String key = itemKeys.get(id, null);
			String prefKey = prefixKey(key);
			if(prefKey == null) return;

			GroupState gs = groupStates.get(prefKey);
			SparseIntArray indexByItemId = gs.indexByItemId;
			if(indexByItemId == null) return;

			// The index that is stored and sent is the item's entry index from indexByItemId.
			int index = indexByItemId.get(id, -1);
			if(index < 0) return;

			item.setChecked(true);

			if(gs.persistent) StringUtils.putString(prefs.prefs, prefKey, "" + index);

			EmuFunctionJni.CB015000AC099BCB5F4D4B943346E11458(2, key, index, null, null);

			return;
		}



		if(type.equals(TYPE_MENU_GROUP_MULTI))
		{
			String key = itemKeys.get(id, null);
			String prefKey = prefixKey(key);
			if(prefKey == null) return;

			GroupState gs = groupStates.get(prefKey);
			SparseIntArray indexByItemId = gs.indexByItemId;
			if(indexByItemId == null) return;

			// The item's check mark is flipped first, and the full checked set is then read back
			// from the menu.
			if(item.isChecked())
			{
				item.setChecked(false);
			} else {
				item.setChecked(true);
			}

			int minSize = indexByItemId.size();
			if(minSize > 1024) return;
			boolean[] checkedList = new boolean[minSize];

			ArrayList<String> allKeys = new ArrayList<>();

			if(menu == null) return;

			// For each position i, the item id whose entry index is i is found through
			// indexOfValue and keyAt. With entries a, b, c and a, c checked, val is "0,2" and
			// checkedList is [true, false, true].
			for(int i = 0; i < minSize; i++)
			{
				final MenuItem mi = menu.findItem(indexByItemId.keyAt(indexByItemId.indexOfValue(i)));
				if(mi != null && mi.isChecked())
				{
					allKeys.add("" + i);
					checkedList[i] = true;
				}
			}

			String val = TextUtils.join(",", allKeys);

			// Saved as the same comma-separated index string that populateMenu parses on the next
			// build.
			if(gs.persistent) StringUtils.putString(prefs.prefs, prefKey, val);

			EmuFunctionJni.CB015000AC099BCB5F4D4B943346E11458(3, key, 0, null, checkedList);

			return;
		}

		if(type.equals(TYPE_MENU_FILE))
		{
			String key = itemKeys.get(id, null);
			String prefKey = prefixKey(key);
			if(prefKey == null) return;

			FileState fs = fileStates.get(prefKey);
			String path = fs.romPath;
			String title = item.getTitle().toString();
			// The game stays paused with a dialog flagged open until one of the branches below
			// resumes it.
			gameActivity.isPausedByUi = true;
			gameActivity.isDialogOpen = true;
			Extractor.pauseEmulator();

			// ディスクイメージの切り替え
			if(key.equals("menuSelectCDImage") && currentGameItem != null)
			{
				final ArrayList<GameItem> filteredList = new ArrayList<>();
				// Candidates for disk swapping are the other list items that have sources; the
				// current game is left out.
				for(GameItem gameItem : gameItemList)
				{
					if(gameItem.itemId != currentGameItem.itemId && gameItem.hasSources)
					{
						filteredList.add(gameItem);
					}
				}

				// With no candidates the game resumes at once and no dialog is shown.
				if(filteredList.isEmpty())
				{
					gameActivity.isDialogOpen = false;
					Extractor.resumeEmulator();
					gameActivity.isPausedByUi = false;
				} else {
					int listCount = filteredList.size();
					final ImageEntry[] imageEntries = new ImageEntry[listCount];
					final int INFO_MAX_WIDTH = 50;

					int maxWidth = Utility.dpToPx(gameActivity, INFO_MAX_WIDTH);
					int step2 = INFO_MAX_WIDTH;

					Drawable d;
					String giTitle;
					for(int i = 0; i < listCount; i++)
					{
						giTitle = filteredList.get(i).getDisplayTitle();

						Bitmap tmpBmp = filteredList.get(i).loadArtOrFallback(gameActivity);
						if(tmpBmp != null)
						{
							d = new BitmapDrawable(gameActivity.getResources(), tmpBmp);
							// Art height in dp keeps the image's aspect ratio at 50 dp width: a
							// 200x300 bitmap gives 300 * 50 / 200 = 75. Items without art keep
							// step2 from the item before, or 50 for the first.
							step2 = d.getIntrinsicHeight() * INFO_MAX_WIDTH / d.getIntrinsicWidth();
						} else {
							d = null;
						}

						// Items without art get a transparent drawable with the same bounds, so
						// every row has an icon of the set width.
						if(d == null) d = new ColorDrawable(0x00000000);
						int height = Utility.dpToPx(gameActivity, step2);
						int artMaxHeight = maxWidth * 2;
						// Tall art is clamped to twice the width in pixels.
						if(height > artMaxHeight) height = artMaxHeight;
						d.setBounds(0, 0, maxWidth, height);
						imageEntries[i] = new ImageEntry(giTitle, d);
					}

					DrawableListAdapter adapter = new DrawableListAdapter(
							gameActivity,
							android.R.layout.select_dialog_item, android.R.id.text1,
							imageEntries,
							imageEntries,
							gameActivity
					);

					AlertDialog.Builder builder = new AlertDialog.Builder(gameActivity);
					builder.setTitle(title);
					RomSelectListener romSelectListener = new RomSelectListener(filteredList, gameActivity, key);
					builder.setAdapter(adapter, romSelectListener);
					builder.setNegativeButton(android.R.string.cancel, new ResumeOnClickListener(gameActivity));
					final Dialog romSelectDialog = builder.create();
					romSelectDialog.setOnDismissListener(new NoOpDismissListener());
					// Cancelling with back or outside touch undoes the pause flags set above.
					romSelectDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							gameActivity.isDialogOpen = false;
							Extractor.resumeEmulator();
							gameActivity.isPausedByUi = false;
						}
					});
					romSelectDialog.show();
				}
			} else {
				CoreRegistry coreInterface = CoreRegistry.getInstance();
				String gamePath = gameActivity.gameSettings.getCurrentGame();

				// アプリ内ストレージのゲームはSAFでディスクイメージを選ばせる
				if(key.equals("menuSelectCDImage") &&
				   coreInterface.isInAppStorage(gameActivity, gamePath))
				{

					final Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					i.addCategory(Intent.CATEGORY_OPENABLE);
					i.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
							   Intent.FLAG_GRANT_READ_URI_PERMISSION);
					i.setType("*/*");
					i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

					if(i.resolveActivity(gameActivity.getPackageManager()) != null)
					{
						gameActivity.startActivityForResult(
							Intent.createChooser(i, gameActivity.getString(R.string.importGameBySAF_title)),
							20
						);
					} else {
						// When no app can handle the intent, a toast is shown and the game resumes.
						Messages.showToast(gameActivity, gameActivity.getString(R.string.toast_message_NoFileManagerFound));
						gameActivity.isDialogOpen = false;
						Extractor.resumeEmulator();
						gameActivity.isPausedByUi = false;
					}
				} else {
					// All other file items open the in-app chooser at the directory stored in
					// FileState.
					File defaultDir = new File(path);
					openRomFile(defaultDir, gameActivity, title, fs, key, prefKey);
				}
			}

			return;
		}

		if(type.equals(TYPE_MENU_TEXT))
		{
			String key = itemKeys.get(id, null);
			final String prefKey = prefixKey(key);
			if(prefKey == null) return;

			final TextState ts = textStates.get(prefKey);

			Extractor.getGameActivity().isPausedByUi = true;
			Extractor.pauseEmulator();
			final CharSequence fti = item.getTitle();
			final String fhint = prefs.getLocalizedString(ts.hint);
			final MenuBuilder.TextState tsFinal = ts;
			final String keyFinal = key;

			DialogUtils.showTextInput(context, fti, null, fhint, 1, false, new DialogUtils.TextInputCallback() {
				@Override
				public void onInput(CharSequence value, int result) {
					if(result == DialogInterface.BUTTON_POSITIVE) {
						// A confirmed value is saved when persistent even if it is too long to
						// send; the game resumes on every outcome.
						if(tsFinal.persistent) prefs.setStringPref(prefKey, value.toString());

						if(value.length() < 1024) {
							EmuFunctionJni.CB015000AC099BCB5F4D4B943346E11458(5, keyFinal, 0, value.toString(), null);
						}
					}
					Extractor.resumeEmulator();
					Extractor.getGameActivity().isPausedByUi = false;
				}
			});

			return;
		}

		if(type.equals(TYPE_MENU_SEEKBAR))
		{
			String key = itemKeys.get(id, null);
			final String prefKey = prefixKey(key);
			if(prefKey == null) return;

			final SeekBarState sbs = seekBarStates.get(prefKey);
			Extractor.getGameActivity().isPausedByUi = true;
			Extractor.pauseEmulator();
			final CharSequence fti = item.getTitle();
			final MenuBuilder.SeekBarState sbsFinal = sbs;
			final String keyFinal = key;
			// A "%" or null unit gives "%1$d %%", shown as "50 %"; another unit such as "ms" gives
			// "%1$d ms".
			final String isFormattedFinal = sbs.unit != null && !sbs.unit.equals("%") ? StringUtils.newBuilder("%1$d ").append(sbs.unit).toString() : "%1$d %%";

			DialogUtils.showNumberPicker(context, fti, isFormattedFinal, sbs.value, sbs.min, sbs.max, new DialogUtils.ConfirmCallback() {
				@Override
				public void onButtonClicked(int progress) {
					DialogHelper.apply(this, progress);
				}

				@Override
				public void onValueSelected(Integer result, int id) {
					if(id == DialogInterface.BUTTON_POSITIVE) {
						if(sbsFinal.persistent) prefs.setIntPref(prefKey, result);
						// The in-memory value is updated even for non-persistent items, so the
						// picker reopens at the last confirmed number during this session.
						sbsFinal.value = result;
						EmuFunctionJni.CB015000AC099BCB5F4D4B943346E11458(6, keyFinal, result, null, null);
					}
					Extractor.resumeEmulator();
					Extractor.getGameActivity().isPausedByUi = false;
				}
			});

			return;
		}
	}

	public static boolean isMenuItemOf(MenuItem item, String itemType, String itemKey)
	{
		if(itemTypes == null) return false;

		int id = item.getItemId();
		String type = itemTypes.get(id, null);
		if(type != null && type.equals(itemType))
		{
			String key = itemKeys.get(id, null);
			if(key != null && key.equals(itemKey)) return true;
		}

		return false;
	}

	// ファイル選択ダイアログを開き、選ばれたファイルをコアに渡す (フォルダなら開き直す)
	public static void openRomFile(File defaultDir, final GameActivity gameActivity, final String title, final FileState fs, final String key, final String prefKey)
	{
	DialogUtils.showFileChooser(context, title, null, defaultDir,
		true,
		true,
		true,
		false,
		new SupportedFileFilter(),
		new DialogUtils.FileLoadCallback()
		{
			@Override
			public void onFileSelected(File  selectedFile, int id)
			{
				// A negative id means the chooser was dismissed without a pick and falls through
				// to resume the game.
				if(id >= 0)
				{
					// Picking a folder reopens the chooser inside it and returns before the resume
					// steps below, so the game stays paused.
					if(!selectedFile.isFile())
					{
						openRomFile(selectedFile, gameActivity, title, fs, key, prefKey);
						return;
					}

					String path = selectedFile.toString();
					if(fs.persistent) prefs.setStringPref(prefKey, path);

					// Paths of 1024 characters or more are saved when persistent but not passed
					// on.
					if(path.length() < 1024)
					{
						final ArchiveExtractor2 archiveExtractor = new ArchiveExtractor2(gameActivity, prefs, new File(path));
						// A file that ArchiveExtractor2 does not accept as an archive is handed to
						// the core as it is.
						if(!archiveExtractor.valid)
						{
							gameActivity.diskReplacePath = path;
							FileUtil.runWithSaveState(key, path, prefs, true);
							Extractor.resumeEmulator();
							gameActivity.isPausedByUi = false;
						} else {
							// アーカイブは展開してから渡す
							final String fExtractedPath = FileUtil.getBaseNameFromPath(path);
							CoreRegistry coreInterface = CoreRegistry.getInstance();
							String romDir = coreInterface.getRomDirectory(gameActivity, null);
							// A non-null result is the path of the extracted content, which is
							// passed on instead of the archive path.
							String pathDone = coreInterface.extractArchive(
								archiveExtractor,
								romDir,
								null,
								fExtractedPath);

							if(pathDone != null)
							{
								gameActivity.diskReplacePath = path;
								FileUtil.runWithSaveState(key, pathDone, prefs, true);
								Extractor.resumeEmulator();
								gameActivity.isPausedByUi = false;
							} else {
								// When direct extraction gives nothing, the ROM folder is pruned
								// first and extraction runs in the background only if there is
								// room; otherwise a storage error is shown and the game resumes.
								FileUtil.pruneDirectories(new File(romDir), 2);
								if(archiveExtractor.ensureSpaceForPaths(1, gameActivity.romPath, true))
								{
									final CoreInfo coreInfo = new CoreInfo(true, false, false, false, null, 0, key, path);

									gameActivity.isDiskExtracting = true;
									gameActivity.romExtractFragment.beginExtraction(
											path,
											romDir,
											fExtractedPath,
											null,
											coreInfo,
											5);
								} else {
									gameActivity.notifier.text.setValue(gameActivity.getString(R.string.error_storage_lack));
									Extractor.resumeEmulator();
									gameActivity.isPausedByUi = false;
								}
							}
						}
					}
				}
				// Reached after every pick that is not a folder and after a dismissal, so the
				// dialog flag is cleared and the game resumes then.
				gameActivity.isDialogOpen = false;
				Extractor.resumeEmulator();
				gameActivity.isPausedByUi = false;
			}
		});
	}

	public static boolean removeMenuItemByKey(Menu menu, String key)
	{
		if(itemKeys == null) return false;

		// Matches the raw key and removes only the first item found with it; for a group that is
		// one entry id, not the whole submenu.
		for(int i = 0; i < itemKeys.size(); i++)
		{
			final int key_i = itemKeys.keyAt(i);
			String name = itemKeys.get(key_i);
			if(name.equals(key))
			{
				menu.removeItem(key_i);
				return true;
			}
		}
		
		return false;
	}


	public static void reset()
	{
		context = null;
		settings = null;
		prefs = null;
		menu = null;

		itemTypes.clear();
		itemKeys.clear();
		groupStates.clear();
		fileStates.clear();
		textStates.clear();
		seekBarStates.clear();
	}

	/**
	 * Row model for the disk-image list: the adapter shows toString, which returns the label, next
	 * to the icon.
	 */
	public static class ImageEntry
	{
		public final String label;
		public final Drawable icon;

		public ImageEntry(String label, Drawable icon)
		{
			this.label = label;
			this.icon = icon;
		}

		@Override
		public String toString()
		{
			return this.label;
		}
	}
}
