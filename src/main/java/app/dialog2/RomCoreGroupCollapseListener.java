/*
 * Reads the type at the collapsed group position from the owner's types list into a local text; a
 * position past the list throws IndexOutOfBoundsException, so types must cover every group.
 */
package app.dialog2;

import android.widget.ExpandableListView;

public class RomCoreGroupCollapseListener implements ExpandableListView.OnGroupCollapseListener {
    public final ConfirmationDialog owner;

    public RomCoreGroupCollapseListener(ConfirmationDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        String msg = "group position: " + groupPosition + ", type = " + owner.types.get(groupPosition);
    }
}
