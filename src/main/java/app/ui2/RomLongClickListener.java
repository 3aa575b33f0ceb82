package app.ui2;

import android.content.Context;
import android.view.View;

import com.syrolix.lib_classicboy.BaseMainActivity;

/**
 * Long click on a gallery item: stores its position for the context menu,
 * or hands the item to the activity when the dialog menu is enabled.
 */

public class RomLongClickListener implements View.OnLongClickListener {
    public final GalleryAdapter owner;
    public final GalleryAdapter.GalleryViewHolder item;
    /**
     * position is fixed when the listener is created; the item's own position is read again at
     * click time.
     */
    public final int position;

    public RomLongClickListener(GalleryAdapter adapter, GalleryAdapter.GalleryViewHolder item, int position) {
        owner = adapter;
        this.item = item;
        this.position = position;
    }

    @Override
    public boolean onLongClick(View v) {
        Context ctx;
        // With the dialog menu off, only the position is stored and false is returned, so the long
        // click is not consumed. Otherwise the activity's result decides, and a missing or
        // non-BaseMainActivity context returns false.
        if(!owner.mConfig.listDialogMenuEnabled)
            owner.selectedPosition = item.getAdapterPosition();
        else if((ctx = owner.contextRef.get()) instanceof BaseMainActivity)
            return ((BaseMainActivity)ctx).onRomLongSelected(owner.items.get(position).info, owner.sourcePath);

        return false;
    }
}
