/*
 * Records in expandedState that the expanded group's RomType is open; GroupItemLongClickListener
 * reads that map to count flat rows.
 */
package app.ui;

import android.widget.ExpandableListView;

import app.files.RomTypes;
import app.util.Logger;

public class GroupExpandListener implements ExpandableListView.OnGroupExpandListener {
    public final FolderListFragment listFragment;
    public GroupExpandListener(FolderListFragment listFragment){
        this.listFragment = listFragment;
    }

    @Override
    public void onGroupExpand(int groupPosition) {

        String messageString = "group position: " + groupPosition + ", type = " + listFragment.folderKeys.get(groupPosition);
        Logger.log(messageString);
        RomTypes.RomType type = listFragment.folderKeys.get(groupPosition);
        // Only expansion is recorded here; this listener never sets a type back to false.
        listFragment.expandedState.put(type, true);
    }
}
