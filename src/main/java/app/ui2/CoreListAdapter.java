/*
 * Backs an expandable list in which each group is a ROM type from the game library and each child
 * is a library entry of that type, with a check box on the selected entry. The constructor asks
 * GameLibrary once for all types and, for each one, its entry list, and stores them in
 * coresByType. Every view and count method later reads that snapshot by position. selectedCores
 * maps a type to the key of its chosen entry. When that key names no entry the library can find,
 * the type's first entry is drawn as checked instead.
 */
package app.ui2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.content.item.GameLibrary;
import app.content.item.ItemInfo;
import app.files.RomTypes;
import app.ui.EmulatorApp;

import com.syrolix.classicboypro.R;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CoreListAdapter extends BaseExpandableListAdapter {
    /**
     * Held weakly so the adapter does not keep the context alive; each view method falls back to
     * EmulatorApp.appContext once it is cleared.
     */
    public final WeakReference<Context> contextRef;
    public List<RomTypes.RomType> types;
    public GameLibrary coreDatabase;
    public Map<RomTypes.RomType, List<ItemInfo>> coresByType;
    /**
     * Type to key of the chosen entry; the caller's map is stored as given, so changes the caller
     * makes show up on the next redraw.
     */
    public Map<RomTypes.RomType, String> selectedCores;

    /**
     * Cached in the row's tag so a recycled row skips the findViewById lookups.
     */
    public class CoreViewHolder {
        public TextView title;
        public TextView version;
        public TextView type;
        public ImageView icon;
        public CheckBox check;
    }

    public CoreListAdapter(Context context, Map<RomTypes.RomType, String> selected) {
        super();
        contextRef = new WeakReference<>(context);
        coreDatabase = GameLibrary.getInstance(context);
        selectedCores = selected;
        // LinkedHashMap keeps iteration in the same order as types.
        coresByType = new LinkedHashMap<>();
        types = coreDatabase.getAllTypes();
        List<ItemInfo> coresList;
        for (RomTypes.RomType t : types) {
            coresList = coreDatabase.getEntriesForType(t);
            coresByType.put(t, coresList);
        }
    }

    @Override
    public Object getChild(int itemPosition, int childPosition) {
        List<ItemInfo> childList = coresByType.get(types.get(itemPosition));
        // Returns null when the type has no list or the position is past its end.
        if (childList == null || childList.size() <= childPosition) return null;
        return childList.get(childPosition);
    }

    @Override
    public long getChildId(int itemPosition, int childPosition) {
        // Ids are plain child positions, which is why hasStableIds reports false.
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

        CoreViewHolder holder;
        View outView;
        // A new row is inflated only when there is nothing to recycle; otherwise the holder stored
        // in the recycled row's tag is reused.
        if (inView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the list view attaches the row itself.
            outView = inflater.inflate(R.layout.core_list_icon_child, parent, false);

            holder = new CoreViewHolder();
            holder.icon = outView.findViewById(R.id.coreIcon);
            holder.title = outView.findViewById(R.id.coreTitle);
            holder.version = outView.findViewById(R.id.coreVer);
            holder.type = outView.findViewById(R.id.coreType);
            holder.check = outView.findViewById(R.id.coreCheck);
            outView.setTag(holder);
        } else {
            outView = inView;
            holder = (CoreViewHolder) outView.getTag();
        }

        ItemInfo entry = (ItemInfo)getChild(itemPosition, position);
        RomTypes.RomType type = (RomTypes.RomType)getGroup(itemPosition);

        // The priority digits become a version string, for example 123 gives v1.2.3 and 1045 gives
        // 10, 4 and 5, so v10.4.5.
        int num = entry.priority;
        String ver = "v" + num / 100 + "." + num % 100 / 10 + "." + num % 10;

        holder.title.setText(entry.summary.text);
        holder.version.setText(ver);
        // Non-visible entries get an empty string so a recycled row does not keep an earlier
        // label.
        holder.type.setText(entry.visible?context.getString(R.string.menuItem_plugins):"");
        holder.icon.setImageDrawable(entry.image.loadDrawable(context));
        holder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        // Any exception here, such as get(0) on an empty list for this type, is printed and leaves
        // the check box in whatever state the recycled row had.
        try {
            String id = selectedCores.get(type);
            // Falls back to the first entry of the type when the stored key is missing or unknown,
            // so exactly one row per type appears checked.
            if (coreDatabase.findByName(id) == null) {
                id = coresByType.get(type).get(0).key;
            }
            holder.check.setChecked(entry.key.equals(id));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return outView;
    }

    @Override
    public int getChildrenCount(int itemPosition) {
        // Group positions past the end report no children.
        if (itemPosition >= types.size()) {
            return 0;
        }
        List<ItemInfo> childList = coresByType.get(types.get(itemPosition));
        return childList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns null past the end; getGroupView then shows an empty name.
        return types.size() > groupPosition ? types.get(groupPosition) : null;
    }

    @Override
    public int getGroupCount() {
        return types.size();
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
        RomTypes.RomType type = (RomTypes.RomType)getGroup(itemPosition);
        String tempGroupName = null;

        if (type != null) {
            tempGroupName = RomTypes.getTypeName(type);
        }
        // An empty name is used when the type is null or has no name.
        String groupName = tempGroupName != null ? tempGroupName : "";

        // The header shows how many entries the snapshot holds for this type.
        int count = getChildrenCount(itemPosition);
        View view;

        if (inView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.core_list_parent, parent, false);
        } else {
            view = inView;
        }

        TextView type_name = view.findViewById(R.id.romTypeName);
        TextView counts = view.findViewById(R.id.coreCount);
        type_name.setText(groupName);
        counts.setText(String.valueOf(count));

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
