/*
 * Flat list adapter over the GameItem rows in roms. It follows the same layout and fill rules as
 * the folder list, but reads AppConfig.listDetailThumbName. The thumbnail scale type comes from
 * the activity preference listArtScaleType. getCount and getView both read roms instead of
 * ArrayAdapter's internal storage, so rows come only from what callers place in roms.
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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.files.RomTypes;
import app.playlist.art.GameItem;
import app.settings.AppConfig;
import app.ui.EmulatorApp;
import app.util.StringUtil;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.BaseMainActivity;
import com.syrolix.lib_classicboy.view.CustomImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RomThumbnailAdapter extends ArrayAdapter {
    public final WeakReference<Context> contextRef;
    public final boolean loadBitmaps;
    public List<GameItem> roms;
    /**
     * Scale mode: 1 CENTER_INSIDE, 2 CENTER_CROP, 3 CENTER, 4 FIT_XY, any other value FIT_CENTER.
     */
    public int displayMode = 0;

    public class RomViewHolder {
        public TextView title;
        public TextView size;
        public TextView type;
        public CustomImageView thumbnail;
    }

    public RomThumbnailAdapter(Context context, boolean loadScreenshot, boolean loadLocalArt) {
        super(context, R.layout.folder_list_thumb_child);
        contextRef = new WeakReference<>(context);
        // The cast means the adapter can only be built with a BaseMainActivity; any other context
        // throws ClassCastException.
        displayMode = ((BaseMainActivity)context).prefs.listArtScaleType;
        Bitmap placeholder = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);

        // Starts empty; callers fill it.
        roms = new ArrayList();
        loadBitmaps = loadScreenshot;
    }

    @Override
    public int getCount() {
        return roms.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Read first, so position must be below roms.size().
        GameItem rom = roms.get(position);
        Context context;
        if (contextRef.get() != null) {
            context = contextRef.get();
        }
        else {
            context = EmulatorApp.appContext;
        }

        View view;
        RomViewHolder holder;
        AppConfig cfg = AppConfig.getInstance();

        if (convertView == null) {
            int layoutId = R.layout.folder_list_child;
            // The layout is fixed at inflation; a recycled row keeps the layout chosen when it was
            // created.
            if (cfg.listDetailThumbName.equals("thumb")) {
                layoutId = R.layout.folder_list_thumb_child;
            }
            else if (cfg.listDetailThumbName.equals("icon")) {
                layoutId = R.layout.folder_list_icon_child;
            }

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(layoutId, parent, false);

            holder = new RomViewHolder();
            holder.title = view.findViewById(R.id.romListTitle);
            holder.size = view.findViewById(R.id.romListSize);
            holder.type = view.findViewById(R.id.romListType);
            // The thumbnail is bound only in thumb mode. The early returns for the other modes
            // must stay ahead of any thumbnail use.
            if (cfg.listDetailThumbName.equals("thumb")) {
                holder.thumbnail = view.findViewById(R.id.romListThumbnail);
            }
            view.setTag(holder);
        }
        else {
            view = convertView;
            holder = (RomViewHolder) view.getTag();
        }

        Resources res = context.getResources();
        int secondaryTextColor = ContextCompat.getColor(context, android.R.color.secondary_text_dark);

        // Unlike the folder list, there is no library-mode exception: any item without sources is
        // greyed.
        if (!(rom.hasSources)) {
            holder.title.setTextColor(Color.GRAY);
        } else {
            holder.title.setTextColor(secondaryTextColor);
        }
        holder.title.setText(rom.getDisplayTitle());

        // "none" mode fills only the title.
        if (cfg.listDetailThumbName.equals("none")) {
            return view;
        }
        String s = StringUtil.formatCount(rom.fileSize, res.getString(R.string.title_unknown));
        holder.size.setText(s);
        RomTypes.RomType type = RomTypes.fromId(rom.systemId);
        holder.type.setText(RomTypes.getTypeName(type));
        // Non-thumb modes stop after size and type; holder.thumbnail is set only in thumb mode.
        if (!cfg.listDetailThumbName.equals("thumb")) {
            return view;
        }

        // scale type of the thumbnail
        int i = displayMode;
        // For example, displayMode 2 crops the art to fill the view, and 0 or 5 both fall through
        // to FIT_CENTER.
        if (i == 1) {
            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        else if (i == 2) {
            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        else if (i == 3) {
            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER);
        }
        else if (i != 4) {
            holder.thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        else {
            holder.thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        Bitmap bm = null;

        // The saved screenshot is tried only when loadBitmaps is set; local art is the next
        // fallback.
        if (loadBitmaps)
            bm = rom.loadSaveScreenshot();

        if (bm == null) {
            BitmapDrawable bmd = rom.loadLocalArt(contextRef.get());
            if (bmd != null) {
                bm = bmd.getBitmap();
            }
        }

        if (bm != null) {
            holder.thumbnail.setImageBitmap(bm);
        } else {
            // With no bitmap from either source, the item loads its art into the view itself.
            rom.loadIntoView(contextRef.get(), holder.thumbnail);
        }

        return view;
    }
}
