package app.slots;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import app.core.CoreRegistry;
import app.settings.AppSettings;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.SlotsActivity;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * One state slot of the current game as the slot list shows it: its state file (the slot path of
 * the selected core, or a given state file), whether that file exists, the file date, the
 * screenshot saved next to it (file name + ".png") and the user's rating.
 */
public class SlotItem {
	public final Context context;
	public final int index;
	public int rating;
	public final File file;
	public boolean empty;
	public boolean selected;
	public String title;
	public String timeStamp;
	public Drawable screenshot;

	public SlotItem(AppSettings settings, int index, int rating, boolean saveMode, File file) {
		this.context = settings.activity;
		this.index = index;
		this.rating = rating;
		// The game saves slots under the game's id; a slot saved under the ROM's base name (as the
		// auto saves are) is found as GameActivity.loadSlot finds it.
		File slotFile = new File(settings.getSlotPathRoot(CoreRegistry.getInstance().selectedIndex, index));
		this.file = file != null ? file : slotFile.isFile() ? slotFile
				: new File(settings.getSaveSlotPath(CoreRegistry.getInstance().selectedIndex, index));
		this.empty = !this.file.isFile();
		if (empty) {
			timeStamp = context.getResources().getString(R.string.slot_empty);
			(screenshot = ContextCompat.getDrawable(context, R.drawable.ic_screen_dummy).mutate()).setAlpha(128);
		} else {
			timeStamp = DateFormat.getDateTimeInstance().format(new Date(this.file.lastModified()));
			screenshot = Drawable.createFromPath(this.file.getAbsolutePath() + ".png");
			if (screenshot == null) {
				screenshot = ContextCompat.getDrawable(context, R.drawable.ic_screen_dummy);
			}
		}
		title = context instanceof SlotsActivity ? ((SlotsActivity) context).getSlotTitle(this, false)
				: this.file.getName();
	}
}
