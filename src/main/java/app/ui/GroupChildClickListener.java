/*
 * Turns a child click in the folder-grouped ROM list into a ROM selection. The group index picks a
 * RomType through folderKeys, the child index picks a GameItem from romsByFolder, and the item
 * goes to the activity if it is a GameItemListener.
 */
package app.ui;

import android.view.View;
import android.widget.ExpandableListView;

import app.files.RomTypes;
import app.playlist.art.GameItem;

public class GroupChildClickListener implements ExpandableListView.OnChildClickListener {

    public final FolderListFragment listFragment;
    public GroupChildClickListener(FolderListFragment listFragment){
        this.listFragment = listFragment;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent,
                                View v,  int groupPosition, int childPosition,
                                long id) {
        // With no map, or a group index at or past the map's size, the click is not consumed.
        if(listFragment.romsByFolder == null || listFragment.romsByFolder.size() <= groupPosition)return false;
        RomTypes.RomType type = listFragment.folderKeys.get(groupPosition);
        GameItem item = listFragment.romsByFolder.get(type).get(childPosition);
        if(listFragment.getActivity() instanceof GameItem.GameItemListener){
            ((GameItem.GameItemListener)listFragment.getActivity()).onRomSelected(item, listFragment.launchSource);
        }
        // The click counts as consumed even when the activity is not a listener.
        return true;
    }
}
