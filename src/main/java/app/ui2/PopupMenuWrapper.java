package app.ui2;

import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

/**
 * Holds a menu inflated from a menu resource, so that a host can change it before it is shown in
 * a list dialog.
 */
public class PopupMenuWrapper {

	public final PopupMenu popupMenu;

	public PopupMenuWrapper(Context context, int menuRes) {
		popupMenu = new PopupMenu(context, new View(context));
		popupMenu.inflate(menuRes);
	}

	public Menu getMenu() {
		return popupMenu.getMenu();
	}
}
