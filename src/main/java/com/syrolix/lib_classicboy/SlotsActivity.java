/*
 * Shows the save-state slots of the current game as a list and returns the chosen slot number to
 * the caller, in save or load mode as the launching intent asks. onCreate builds SlotItem objects
 * and a parallel list of maps that the adapter binds, so any change to the items needs
 * refreshSlotList and notifyDataSetChanged before it appears. Menu listeners edit ratings in
 * gameConfig.parsedSlotRates, and finish writes them to the config file and sets the result. Each
 * selection is stored per game in preferences as soon as it is made.
 */
package com.syrolix.lib_classicboy;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.ui.ExtraKeys;
import app.ui.FileUtil;
import app.dialog2.DialogUtils;
import app.input.controller.ControllerInputListener;
import app.core.CoreRegistry;
import app.playlist.art.GameItem;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.AppSettings;
import app.settings.SlotRateConfig;
import app.ui2.Messages;
import app.ui2.RomTypeSpinnerAdapter;
import app.files.ConfigFile;
import app.util.LocaleWrapper;
import app.slots.SlotItem;
import app.slots.SlotListAdapter;

import com.bda.controller.Controller;
import com.syrolix.classicboypro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SlotsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, SlotListAdapter.Listener {

	public static final int QUICK_SAVE_SLOT = 0;

	public AppData slotHelper = null;
	public AppSettings slotManager = null;
	public ListView listView = null;
	public LinearLayout listPanel = null;
	public View infoView = null;
	/**
	 * Row maps bound by the adapter, one per entry of slots and in the same order; refreshSlotList
	 * rebuilds them.
	 */
	public List<Map<String, Object>> slotItems = new ArrayList<Map<String, Object>>();
	public SlotListAdapter adapter = null;
	/**
	 * Slots shown in the list; in load mode empty slots are left out, so a list position can
	 * differ from SlotItem.index.
	 */
	public ArrayList<SlotItem> slots = new ArrayList<SlotItem>();
	/**
	 * After finish this holds the chosen slot number on confirm and -1 otherwise; onItemClick
	 * briefly stores a list position here.
	 */
	public int selectedIndex = -1;
	public boolean isSaveMode = false;
	// 0 confirms the selected slot, any other value cancels
	public int result = 1;
	/**
	 * finish compares slotRates with parsedSlotRates for slots 0 to 9 to decide whether the file
	 * must be rewritten.
	 */
	public SlotRateConfig gameConfig;

	public Controller controller = null;
	public CoreRegistry romInfo;
	public AppConfig settings;

	/**
	 * Deletes the slot's state file and the '.png' screenshot beside it and turns the item into an
	 * empty entry with a dimmed placeholder image. It then either drops the entry from the list or
	 * reselects it. index is a list position, and the method always returns true.
	 */
	public static boolean clearSlot(SlotsActivity activity, int index, boolean removeFromList) {
		SlotItem item = activity.slots.get(index);
		if (!item.empty) {
			File screenshot = new File(item.file.getAbsolutePath() + ".png");
			if (screenshot.exists()) {
				screenshot.delete();
			}
			if (item.file.exists()) {
				item.file.delete();
			}
			(item.screenshot = ContextCompat.getDrawable(item.context, R.drawable.ic_screen_dummy)).setAlpha(128);
			item.timeStamp = item.context.getResources().getString(R.string.slot_empty);
			item.empty = true;
		}
		if (removeFromList) {
			Iterator<SlotItem> items = activity.slots.iterator();
			int newSelection = -1;
			// Walks the list with an iterator so the entry at index can be removed in place;
			// slotItems still matches slots in size before the removal.
			for (int i = 0; i < activity.slotItems.size() && items.hasNext(); i++) {
				SlotItem slot = items.next();
				if (i == index) {
					// a removed selected slot passes the selection to the previous one
					if (slot.selected) {
						// Example: removing a selected slot at position 3 selects position 2; at
						// position 0 the next slot moves into position 0 and is selected.
						if (i > 0) {
							newSelection = i - 1;
						}
						else {
							newSelection = 0;
						}
					}
					items.remove();
				}
			}
			if (newSelection >= 0) {
				activity.selectSlot(newSelection);
			}
			// An emptied list shows the information view again in place of the rows.
			if (activity.slots.isEmpty()) {
				activity.infoView.setVisibility(View.VISIBLE);
			}
		}
		else {
			activity.selectSlot(index);
		}
		// Needed when no slot was reselected after a removal, since selectSlot is then not called
		// to rebuild the maps.
		activity.refreshSlotList();
		activity.adapter.notifyDataSetChanged();
		return true;
	}

	@Override
	public void attachBaseContext(Context newBase) {
		// When LocaleWrapper is enabled, resources are read through the wrapped base context.
		if (LocaleWrapper.isEnabled()) {
			super.attachBaseContext(LocaleWrapper.wrap(newBase));
		}
		else {
			super.attachBaseContext(newBase);
		}
	}

	/**
	 * Returns the first selected slot, or null when the list is empty or nothing is selected.
	 */
	public final SlotItem getSelectedSlot() {
		if (slots == null) {
			return null;
		}
		else if (slots.isEmpty()) {
			return null;
		}
		for (SlotItem slot : slots) {
			if (slot.selected) return slot;
		}
		return null;
	}

	/**
	 * Builds the title from the slot number. 0 is the quick save, 1 to 9 are numbered slots, 10 to
	 * 12 are auto saves counted from 0 (index 11 gives auto save 1), and 13 or more show the
	 * quoted state file name, which is never lowercased.
	 */
	public final String getSlotTitle(SlotItem slot, boolean lowerCase) {
		if (slot.index == 0) {
			if (lowerCase) return getString(R.string.quick_save_title).toLowerCase();
			return getString(R.string.quick_save_title);
		}
		else if (slot.index < 10) {
			if (lowerCase) return getString(R.string.slot_title, slot.index).toLowerCase();
			return getString(R.string.slot_title, slot.index);
		}
		else if (slot.index >= 10 + 3) {
			return "'"+ slot.file.getName() +"'";
		}
		else {
			if (lowerCase) return getString(R.string.auto_save_title, slot.index - 10).toLowerCase();
			return getString(R.string.auto_save_title, slot.index - 10);
		}
	}

	@Override
	public void finish() {
		// The caller always receives slotIndex: the selected slot number on confirm, and -1 on
		// cancel or when no slot is selected.
		Intent resultData = new Intent();
		if (result == 0) {
			selectedIndex = -1;
			if (slots != null) {
				if (!slots.isEmpty()) {
					for (SlotItem slot : slots) {
						if (slot.selected) {
							selectedIndex = slot.index;
							break;
						}
					}
				}
			}
			if (isSaveMode) {
				// In save mode the chosen slot's rating is reset to 0.
				if (gameConfig.getSlotRate(selectedIndex) != 0) {
					gameConfig.parsedSlotRates[selectedIndex] = 0;
				}
			}
			resultData.putExtra("slotIndex", selectedIndex);
			setResult(RESULT_OK, resultData);
		}
		else {
			selectedIndex = -1;
			resultData.putExtra("slotIndex", selectedIndex);
			setResult(Activity.RESULT_CANCELED, resultData);
		}
		// write the slot ratings back to the config file
		boolean modified = false;
		// Only slots 0 to 9 carry ratings; modified becomes true when any of them differs between
		// slotRates and parsedSlotRates.
		for (int i = 0; i < 10; i++) {
			if (gameConfig.slotRates[i] != gameConfig.parsedSlotRates[i]) {
				modified = true;
				break;
			}
		}
		boolean hasRating = false;
		for (int i = 0; i < 10; i++) {
			if (gameConfig.parsedSlotRates[i] != 0) {
				hasRating = true;
			}
		}
		// With no rating left, the SlotRate section is removed, but only from an existing file, so
		// no new file is created.
		if (!hasRating) {
			if (new File(gameConfig.configName).exists()) {
				ConfigFile configFile = new ConfigFile(gameConfig.configName);
				configFile.removeSection("SlotRate");
				configFile.save();
			}
		}
		else if (modified) {
			// The section is rebuilt from scratch with one key per nonzero rating; a rating of 2
			// on slot 3 becomes key slot3 with value "2".
			ConfigFile configFile = new ConfigFile(gameConfig.configName);
			configFile.removeSection("SlotRate");
			for (int i = 0; i < 10; i++) {
				if (gameConfig.parsedSlotRates[i] != 0) {
					configFile.put("SlotRate", "slot" + i, "" + gameConfig.parsedSlotRates[i]);
				}
			}
			configFile.save();
		}
		super.finish();
	}

	/**
	 * Resets result and the selection before finishing, so the caller gets RESULT_CANCELED with
	 * -1.
	 */
	public void onButtonCancelClick(View v) {
		result = 1;
		selectedIndex = -1;
		finish();
	}

	/**
	 * In save mode an empty slot is taken at once, and an occupied one, the quick save included,
	 * only after the overwrite is confirmed. With no selection in save mode nothing happens. In
	 * load mode the selected slot is returned without asking.
	 */
	public void onButtonOkClick(View v) {
		if (isSaveMode) {
			SlotItem s = getSelectedSlot();
			if (s == null) return;
			if (s.empty) {
				result = 0;
				finish();
			}
			else {
				DialogUtils.showConfirmDialog(this,
						getText(R.string.confirm_title),
						getString(
								R.string.confirmOverwriteSlot_message,
								getSlotTitle(s, true)
						),
						new DialogUtils.ButtonCallback() {

					@Override
					public void onButtonClicked(int resultCode) {
						// Any other button leaves the activity open.
						if (resultCode == DialogInterface.BUTTON_POSITIVE) {
							result = 0;
							finish();
						}
					}
				});
			}
		}
		else {
			result = 0;
			finish();
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		settings = AppConfig.getInstance();
		romInfo = CoreRegistry.getInstance();

		// When this option is enabled, the controller is set up here and then resumed, paused and
		// released along with the activity.
		if (settings.mogaAModeEnabled) {
			controller = Controller.getInstance(this);
			FileUtil.rebindMogaController(controller, this);
			new ControllerInputListener(null, controller);
		}

		Bundle extra = getIntent().getExtras();
		// A missing isSlotSave extra defaults to save mode.
		isSaveMode = extra.getBoolean("isSlotSave", true);
		GameItem currentPlayItem = getIntent().getParcelableExtra(ExtraKeys.currentPlayItemKey);

		slotHelper = new AppData(this);
		slotManager = new AppSettings(this, slotHelper);

		this.setContentView(R.layout.slots_activity);
		infoView = findViewById(R.id.slotInformation);
		listView = (ListView)findViewById(R.id.slotsListView);
		listPanel = (LinearLayout)findViewById(R.id.slotsListPanel);
		if (isSaveMode) {
			this.setTitle(R.string.menuItem_slotSave);
			listPanel.setBackgroundColor(
				ContextCompat.getColor(this, R.color.gray5));
		}
		else {
			this.setTitle(R.string.menuItem_slotLoad);
		}
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Orientation values 1 and 9 give a full-width window; any other value gives a window 80%
		// of the screen width, e.g. 864 of 1080 pixels.
		if ((slotManager.videoOrientation == 1)
			|| (slotManager.videoOrientation == 9)) {
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		}
		else {
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			boolean immersiveMode = slotManager.immersiveMode;
			DisplayMetrics metrics = new DisplayMetrics();
			// With immersive mode on KitKat or later, the full display size is measured; otherwise
			// the size reported for the app area is used.
			if ((AppData.isKitKatOrLater) && (immersiveMode)) {
				getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
			}
			else {
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
			}
			lp.width = (int)(metrics.widthPixels * 0.8f);
		}
		getWindow().setAttributes(lp);

		// A recreated activity restores the config from the saved state, which keeps rating edits
		// that finish has not yet written.
		if (icicle == null) {
			gameConfig = new SlotRateConfig(slotManager.autoSaveConfigPath);
		}
		else {
			gameConfig = icicle.getParcelable("game_config");
		}

		if (slots != null) {
			if (slotItems != null) {
				slotItems.clear();
				slots.clear();
				if (isSaveMode) {
					// The preferred slot is stored per game under the key '<game index>_SaveSlot';
					// all of slots 0 to 9 are listed, empty or not.
					int saveSlot = slotManager.prefs.getInt(romInfo.selectedIndex + "_SaveSlot", 0);
					for (int i = 0; i < 10; i++) {
						SlotItem item = new SlotItem(slotManager,
								i,
								gameConfig.getSlotRate(i),
								isSaveMode,
								null);
						if (i == saveSlot) item.selected = true;
						else item.selected = false;
						slots.add(item);
					}
				}
				else {
					int loadSlot = slotManager.prefs.getInt(romInfo.selectedIndex + "_LoadSlot", 0);
					// Load mode tries slots 0 to 9 followed by autoSaveNum auto saves and keeps
					// only those with data; with 3 auto saves, slot numbers run from 0 to 12.
					int num = slotManager.autoSaveNum;
					boolean hasSelected = false;
					SlotItem selected = null;
					for (int i = 0; i < 10 + num; i++) {
						SlotItem item = new SlotItem(
								slotManager,
								i,
								gameConfig.getSlotRate(i),
								isSaveMode,
								null);
						if (!(item.empty)) {
							slots.add(item);
							// Only the slot whose number matches the stored load slot is marked
							// selected.
							if (loadSlot == i) {
								selected = item;
								hasSelected = true;
								selected.selected = true;
							}
							else {
								selected = item;
								selected.selected = false;
							}
						}
					}
					if (AppData.isLollipopOrLater) {
						// state files in the manual save folder follow the numbered slots
						int count = 10 + 3;
						File baseSlotsDir = new File(slotManager.manualSavePath);
						ArrayList<File> stateFiles = new ArrayList<File>();
						if (baseSlotsDir.exists()) {
							if (baseSlotsDir.isDirectory()) {
								File[] files = baseSlotsDir.listFiles();
								if (files != null) {
									for (File f : files) {
										if (f.getName().endsWith(".sta")) {
											stateFiles.add(f);
										}
									}
								}
							}
						}
						for (File file : stateFiles) {
							SlotItem item = new SlotItem(
									slotManager,
									count,
									0,
									false,
									file);
							if (!(item.empty)) {
								slots.add(item);
								if (loadSlot == count) {
									hasSelected = true;
									item.selected = true;
								}
								else {
									item.selected = false;
								}
								count++;
							}
						}
					}
					// Without a match, the first listed slot is selected and stored as the load
					// slot.
					if ((!slots.isEmpty()) && (!hasSelected)) {
						selected = slots.get(0);
						selected.selected = true;
						slotManager.setLoadSlot(romInfo.selectedIndex, selected.index);
					}
				}
				// Each map carries the fields the adapter binds to the row views; the key order
				// below matches the view id order given to the adapter.
				for (SlotItem item : slots) {
					HashMap<String, Object> itemMap = new HashMap<String, Object>();
					itemMap.put("selected", item.selected);
					itemMap.put("rating", item.rating);
					itemMap.put("title", item.title);
					itemMap.put("timeStamp", item.timeStamp);
					itemMap.put("screen", item.screenshot);
					slotItems.add(itemMap);
				}
			}
		}

		// The adapter and click handlers are set up only when at least one slot exists.
		if (!(slots.isEmpty())) {
			infoView.setVisibility(View.GONE);
			adapter = new SlotListAdapter(this,
					slotItems,
					R.layout.list_item_slot,
					new String[]{
						"selected",
						"rating",
						"title",
						"timeStamp",
						"screen"
					},
					new int[]{
						R.id.slotSelected,
						R.id.slotRating,
						R.id.slotTitle,
						R.id.slotSummary,
						R.id.slotScreenshot
					}, slots);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			listView.setOnItemLongClickListener(this);
			adapter.listener = this;
			Messages.showToast(this,
				getString(R.string.toast_longPressForOperation));
		}
	}

	/**
	 * Selects by list position: clears every flag, marks the slot, rebuilds the row maps and
	 * stores the slot number as this game's save or load slot. Returns false for an empty list or
	 * a position past the end. Callers must notify the adapter themselves.
	 */
	public final boolean selectSlot(int index) {
		if (slots.isEmpty()) return false;
		if (slots.size() > index) {
			SlotItem selected = slots.get(index);
			if (selected == null) return false;
			Iterator<SlotItem> items = slots.iterator();
			while (items.hasNext()) {
				SlotItem item = items.next();
				item.selected = false;
			}
			selected.selected = true;
			refreshSlotList();
			if (isSaveMode) {
				slotManager.setSaveSlot(romInfo.selectedIndex, selected.index);
			}
			else {
				slotManager.setLoadSlot(romInfo.selectedIndex, selected.index);
			}
			return true;
		}
		else return false;
	}

	/**
	 * Rebuilds every row map from slots but does not notify the adapter.
	 */
	public final void refreshSlotList() {
		slotItems.clear();
		for (SlotItem item : slots) {
			HashMap<String, Object> itemMap = new HashMap<String, Object>();
			itemMap.put("selected", item.selected);
			itemMap.put("rating", item.rating);
			itemMap.put("title", item.title);
			itemMap.put("timeStamp", item.timeStamp);
			itemMap.put("screen", item.screenshot);
			slotItems.add(itemMap);
		}
	}

	@Override
	public void onDestroy() {
		// Closes open dialogs so none outlives the activity, then releases the controller.
		DialogUtils.dismissAll();
		if (controller != null) controller.exit();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, final int index, long id) {
		// selectSlot stores the choice in preferences before any confirmation, so cancelling an
		// overwrite still keeps the new selection.
		selectSlot(index);
		selectedIndex = index;
		adapter.notifyDataSetChanged();
		if (isSaveMode) {
			SlotItem s = getSelectedSlot();
			if (s == null) return;
			// The quick save slot and empty slots are saved into without confirmation; any other
			// slot asks first.
			if (s.empty || s.index == 0) {
				result = 0;
				finish();
			}
			else {
				DialogUtils.showConfirmDialog(this,
						getText(R.string.confirm_title),
						getString(
								R.string.confirmOverwriteSlot_message,
								getSlotTitle(s, true)
						),
						new DialogUtils.ButtonCallback() {

					@Override
					public void onButtonClicked(int resultCode) {
						if (resultCode == DialogInterface.BUTTON_POSITIVE) {
							result = 0;
							finish();
						}
					}
				});
			}
		}
		else {
			result = 0;
			finish();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, final int index, long id) {
		// An empty slot only shows a toast. The quick save and slots 10 and above offer removal
		// directly. Numbered slots 1 to 9 get a menu with remove and mark entries.
		SlotItem item = slots.get(index);
		String slotTitle = "";
		if (item.empty) {
			slotTitle = getSlotTitle(item, true);
			Messages.showToast(this,
					getString(R.string.toast_slotFail,
							slotTitle
					));
		}
		else if ((item.index == 0) || (item.index >= 10)) {
			DialogUtils.showConfirmDialog(this,
					getText(R.string.confirm_title),
					getString(
							R.string.confirm_removeSlot,
							getSlotTitle(item, true)
					),
					new DialogUtils.ButtonCallback() {

				@Override
				public void onButtonClicked(int resultCode) {
					if (resultCode == DialogInterface.BUTTON_POSITIVE) {
						// In load mode the slot leaves the list; in save mode it stays as an empty
						// entry.
						clearSlot(SlotsActivity.this, index, !isSaveMode);
					}
				}
			});
		}
		else {
			String[] items = new String[] {
				getString(R.string.slot_remove),
				getString(R.string.slot_mark)
			};
			// On Honeycomb or later the menu shows icons beside the entries and uses the themed
			// listeners; both paths rely on entry 0 being removal and entry 1 being marking.
			if (AppData.isHoneycombOrLater) {
				Integer[] icons = new Integer[] {
					R.drawable.ic_action_discard,
					R.drawable.ic_action_half_important
				};
				RomTypeSpinnerAdapter iconAdapter =
						new RomTypeSpinnerAdapter(this, items, icons);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getSlotTitle(item, false));
				builder.setAdapter(iconAdapter, new ThemedSlotMenuListener(this, item, index, items));
				builder.create().show();
			}
			else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getSlotTitle(item, false));
				builder.setItems(items, new SlotMenuListener(this, item, index, items));
				builder.create().show();
			}
		}
		
		// Returning true consumes the long press, so no click event follows it.
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Pending ratings survive recreation because onCreate reads the config back under the same
		// key.
		outState.putParcelable("game_config", gameConfig);
		super.onSaveInstanceState(outState);
	}

	@Override
    public void onStop () {
		super.onStop();
    }

	@Override
	public void onResume() {
		super.onResume();
		// The controller follows the activity's resume and pause.
		if (controller != null) controller.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (controller != null) controller.onPause();
	}
}
