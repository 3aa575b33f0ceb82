/*
 * Backs an expandable list whose groups are ROM types and whose children are GameItem rows.
 * folders and romsByFolder start empty and are public, so what the list shows is whatever callers
 * put in them. A group appears once its type is in folders, and its rows once its list is stored
 * under that type. Child rows use a layout chosen from AppConfig.listFolderThumbName and fill more
 * fields as the mode widens. "none" fills only the title, other values also fill size and type,
 * and "thumb" also loads a thumbnail. libraryMode switches the group icons and keeps titles in the
 * normal colour.
 */
package app.ui2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.files.RomTypes;
import app.playlist.art.GameItem;
import app.settings.AppConfig;
import app.ui.EmulatorApp;
import app.util.StringUtil;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.view.CustomImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FolderListAdapter extends BaseExpandableListAdapter {
    public final WeakReference<Context> contextRef;
    /**
     * When true, a saved-state screenshot is tried before local art for thumbnails.
     */
    public final boolean showThumbnails;
    public final boolean libraryMode;
    public Map<RomTypes.RomType, List<GameItem>> romsByFolder;
    public List<RomTypes.RomType> folders;

    public class FolderViewHolder {
        public TextView title;
        public TextView size;
        public TextView type;
        public CustomImageView thumbnail;
    }

    public FolderListAdapter(Context context, boolean loadBitmaps, boolean advMode, boolean library) {
        super();
        contextRef = new WeakReference<>(context);
        Bitmap placeholder = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);

        romsByFolder = new HashMap<>();
        folders = new ArrayList<>();
        showThumbnails = loadBitmaps;
        libraryMode = library;
    }

    @Override
    public Object getChild(int itemPosition, int childPosition) {
        List<GameItem> childList = romsByFolder.get(folders.get(itemPosition));
        // Returns null when the group has no list or the position is past its end.
        if (childList == null || childList.size() <= childPosition) return null;
        return childList.get(childPosition);
    }

    @Override
    public long getChildId(int itemPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int itemPosition, int position, boolean isLastChild, View inView,
                             ViewGroup parent) {
        Context context;
        if (contextRef.get() != null) {
            context = contextRef.get();
        } else {
            context = EmulatorApp.appContext;
        }

        View view;
        FolderViewHolder holder;
        AppConfig cfg = AppConfig.getInstance();

        if (inView == null) {
            int layoutId = R.layout.folder_list_child;
            // The layout is picked only at inflation, so a recycled row keeps the layout of the
            // setting in force when it was built.
            if (cfg.listFolderThumbName.equals("thumb")) {
                layoutId = R.layout.folder_list_thumb_child;
            }
            else if (cfg.listFolderThumbName.equals("icon")) {
                layoutId = R.layout.folder_list_icon_child;
            }
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(layoutId, parent, false);

            holder = new FolderViewHolder();
            holder.title = view.findViewById(R.id.romListTitle);
            holder.size = view.findViewById(R.id.romListSize);
            holder.type = view.findViewById(R.id.romListType);
            // The thumbnail exists only in thumb mode; the returns for the other modes below must
            // stay ahead of its use.
            if (cfg.listFolderThumbName.equals("thumb")) {
                holder.thumbnail = view.findViewById(R.id.romListThumbnail);
            }
            view.setTag(holder);
        }
        else {
            view = inView;
            holder = (FolderViewHolder) view.getTag();
        }

        GameItem rom = (GameItem)getChild(itemPosition, position);

        Resources res = context.getResources();
        // Normal title colour for rows not greyed out.
        int secondaryTextColor = ContextCompat.getColor(context, android.R.color.secondary_text_dark);

        // Titles are greyed only outside library mode and only for items without sources.
        if (! (libraryMode || (rom.hasSources))) {
            holder.title.setTextColor(Color.GRAY);
        } else {
            holder.title.setTextColor(secondaryTextColor);
        }
        holder.title.setText(rom.getDisplayTitle());

        // In "none" mode only the title is filled.
        if (cfg.listFolderThumbName.equals("none")) {
            return view;
        }
        // The size text comes from StringUtil.formatCount, which receives the localized
        // unknown-title string as its second argument.
        String s = StringUtil.formatCount(rom.fileSize, res.getString(R.string.title_unknown));
        holder.size.setText(s);
        // The type label is looked up from the item's system id.
        RomTypes.RomType type = RomTypes.fromId(rom.systemId);
        holder.type.setText(RomTypes.getTypeName(type));
        if (!cfg.listFolderThumbName.equals("thumb")) {
            return view;
        }
        // Folder thumbnails always use FIT_CENTER.
        holder.thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Thumbnail source order: save screenshot if showThumbnails, then the local art bitmap,
        // and otherwise rom.loadIntoView fills the view itself.
        Bitmap bm = null;
        if (showThumbnails)
            bm = rom.loadSaveScreenshot();
        if (bm == null) {
            // These calls pass contextRef.get() directly, which is null once the context is
            // cleared, rather than the fallback context chosen above.
            BitmapDrawable bmd = rom.loadLocalArt(contextRef.get());
            if (bmd != null) {
                bm = bmd.getBitmap();
            }
        }

        if (bm != null) {
            holder.thumbnail.setImageBitmap(bm);
        } else {
            rom.loadIntoView(contextRef.get(), holder.thumbnail);
        }

        return view;
    }

    @Override
    public int getChildrenCount(int itemPosition) {
        // Group positions past the end report no children.
        if (itemPosition >= folders.size()) {
            return 0;
        }
        List<GameItem> childList = romsByFolder.get(folders.get(itemPosition));
        return childList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns null past the end, shown as an empty group name.
        return folders.size() > groupPosition ? folders.get(groupPosition) : null;
    }

    @Override
    public int getGroupCount() {
        return folders.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int itemPosition, boolean isExpanded, View inView, ViewGroup parent) {
        Context context;
        if (contextRef.get() != null) {
            context = contextRef.get();
        } else {
            context = EmulatorApp.appContext;
        }
        RomTypes.RomType type = (RomTypes.RomType) getGroup(itemPosition);
        String tempGroupName = null;

        if (type != null) {
            tempGroupName = RomTypes.getTypeName(type);
        }
        String groupName = tempGroupName != null ? tempGroupName : "";
        int count = getChildrenCount(itemPosition);
        View view;

        if (inView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.folder_list_parent, parent, false);
        } else {
            view = inView;
        }

        ImageView folderImage = view.findViewById(R.id.folderImage);
        TextView folderName = view.findViewById(R.id.folderName);
        TextView romsCount = view.findViewById(R.id.romsCount);

        // Library mode uses library icons, folder mode uses open or closed folders.
        if (isExpanded) {
            if (libraryMode) {
                folderImage.setImageResource(R.drawable.ic_local_lib);
            } else {
                folderImage.setImageResource(R.drawable.ic_folder_open);
            }
        } else {
            if (libraryMode) {
                folderImage.setImageResource(R.drawable.ic_library);
            } else {
                folderImage.setImageResource(R.drawable.ic_folder_close);
            }
        }
        folderName.setText(groupName);
        // The count is turned into text by string concatenation.
        romsCount.setText(""+count);

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
