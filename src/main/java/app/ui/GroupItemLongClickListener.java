/*
 * Maps a long press at a flat list position back to a GameItem by replaying the row layout. Each
 * group is one row, followed by its children only while expandedState marks it open. A found item
 * goes to the activity's onRomLongSelected, whose result is returned.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import app.files.RomTypes;
import app.playlist.art.GameItem;

public class GroupItemLongClickListener implements AdapterView.OnItemLongClickListener {
    public final FolderListFragment listFragment;
    public GroupItemLongClickListener(FolderListFragment listFragment){
        this.listFragment = listFragment;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        GameItem selectedItem = null;
        int count = 0;
        // count is the flat index of the current group's row, and walking keySet assumes it lists
        // groups in displayed order. Example: A open with two children, then B: A is 0, its
        // children 1 and 2, B is 3; a press at 2 picks A's second child, and a press at 0 or 3
        // matches nothing and returns false.
        for(RomTypes.RomType type : listFragment.romsByFolder.keySet()){
            if(listFragment.expandedState.get(type)){
                // children follow their group row in the flat list
                for(GameItem item : listFragment.romsByFolder.get(type)){
                    if(++count == position){
                        selectedItem = item;
                        break;
                    }
                }
                if(selectedItem != null)break;
            }
            // Steps past this group, so count lands on the next group's row.
            ++count;
        }
        if(selectedItem != null && listFragment.getActivity() instanceof GameItem.GameItemListener){
            return ((GameItem.GameItemListener)listFragment.getActivity()).onRomLongSelected(selectedItem, listFragment.launchSource);
        }
        return false;
    }
}
