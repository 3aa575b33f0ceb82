/*
 * Keeps FolderListFragment's expandedState in step with the list by marking the collapsed group's
 * platform key as false.
 */
package app.ui;

import android.widget.ExpandableListView;

import app.files.RomTypes.RomType;

public class FolderCollapseListener implements ExpandableListView.OnGroupCollapseListener {
    public final FolderListFragment folderFragment;

    public FolderCollapseListener(FolderListFragment parent) {
        this.folderFragment = parent;
    }

    @Override
    public void onGroupCollapse(int groupPosition) {
        // groupPosition is used as an index into folderKeys, which loadFolders also hands to the
        // adapter, so positions and keys line up.
        RomType folderKey = this.folderFragment.folderKeys.get(groupPosition);
        String str2 = "group position: " + groupPosition + ", type = " + folderKey;
        this.folderFragment.expandedState.put(folderKey, Boolean.valueOf(false));
    }
}
