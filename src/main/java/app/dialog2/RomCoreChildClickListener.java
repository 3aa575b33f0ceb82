/*
 * Handles a tap on a core row in the ConfirmationDialog list. It maps the group position to a ROM
 * type through owner.types, finds the tapped core in the adapter's coresByType list, stores that
 * core's key as the type's selection and refreshes the list. It returns false, leaving the click
 * unhandled, before the dialog has state or for a group past the types list, and returns true
 * otherwise, even when no core matched.
 */
package app.dialog2;

import android.view.View;
import android.widget.ExpandableListView;

import app.content.item.ItemInfo;
import app.files.RomTypes.RomType;

import java.util.List;
import java.util.Map;

public class RomCoreChildClickListener implements ExpandableListView.OnChildClickListener {
    public final ConfirmationDialog owner;

    public RomCoreChildClickListener(ConfirmationDialog dialog) {
        owner = dialog;
    }

    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
        if (owner.selections == null) { // not initialized
            return false;
        }
        if (owner.types.size() <= groupPosition) { // index out of range
            return false;
        }

        Map<RomType,List<ItemInfo>> coresByType = owner.adapter.coresByType;

        RomType type = owner.types.get(groupPosition); // column type clicked

        ItemInfo info = null;
        List<ItemInfo> cores = coresByType.get(type);
        if (cores != null) {
            if (cores.size() > childPosition) {
                info = cores.get(childPosition); // core row clicked
            }
        }

        if (info != null) {
            // Update active choice for given type
            owner.selections.put(type, info.key);
            owner.adapter.notifyDataSetChanged();
        }

        return true;
    }
}
