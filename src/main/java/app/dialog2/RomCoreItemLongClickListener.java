/*
 * Returns true for every long press on the core list, marking it as handled so that no further
 * long-click handling runs.
 */
package app.dialog2;

import android.view.View;
import android.widget.AdapterView;

public class RomCoreItemLongClickListener implements AdapterView.OnItemLongClickListener {
    public RomCoreItemLongClickListener(ConfirmationDialog dialog) {

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Consume long clicks
        return true;
    }
}
