/*
 * Shows a list of items passed in the launching Intent and returns which of them the user checked.
 * onCreate reads the title, description, selection mode, button flag, item list and total size
 * from the extras, builds a CustomListAdapter over the items list, and wires item clicks and the
 * two buttons. Clicks flip each CustomListItem's checked field in place and then refresh the
 * adapter. That one items list is read by the adapter, the memory text, onSaveInstanceState and
 * finishWithSelection. A mode of 1 or more gives multi-select checkboxes, a lower mode gives
 * single-select radio buttons, and mode 2 also shows a running total of the checked items' sizes
 * against totalSize.
 */
package com.syrolix.lib_classicboy;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.ExtraKeys;
import app.ui.DeviceInfoUtils;
import app.ui2.Messages;
import app.util.LocaleWrapper;
import app.util.Logger;
import app.util.StringUtil;
import app.util.Utility;

import com.syrolix.classicboypro.R;

import java.util.ArrayList;
import java.util.List;

public class CustomListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
    /**
     * Renders CustomListItems from the list the activity passes in, so checked flags the activity
     * changes show up after notifyDataSetChanged.
     */
    public static class CustomListAdapter extends BaseAdapter
    {
        public List<CustomListItem> items;
        public int mode;
        public int dropDownLayout;
        public int itemLayout;
        public LayoutInflater inflater;
        public Context context;
        
        public CustomListAdapter(Context context, List<CustomListItem> items, int mode)
        {
            this.items = items;
            this. mode = mode;
            // The list rows and the drop-down rows use the same layout, so bindView finds the same
            // child ids in either case.
            dropDownLayout = R.layout.list_item_custom_list;
            itemLayout = R.layout.list_item_custom_list;
            inflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            this.context = context;
        }
        
        /**
         * Inflates a new row only when no recycled view is given, then shows either the checkbox
         * or the radio button according to mode and sets it from item.checked. The icon uses
         * iconResId when it is non-zero, else loads iconPath through
         * DeviceInfoUtils.loadScaledDrawable, else it is hidden. The info and subInfo rows are
         * hidden when null. Every branch sets visibility explicitly because a recycled row may
         * still carry another item's state.
         */
        public final View bindView(int position, View previousView, ViewGroup parent,
                                 int layout)
        {
            if (previousView == null) {
                previousView = inflater.inflate(layout, parent, false);
            }
            CustomListItem item = items.get(position);
            // A null entry leaves the inflated or recycled row unchanged.
            if (item != null) {
                ImageView imageView;
                TextView titleView, summaryView, versionView;
                
                CheckBox selectBox = previousView.findViewById(R.id.checkBox);
                RadioButton radioBox = previousView.findViewById(R.id.radioBox);
                if (mode >= 1) {
                    selectBox.setVisibility(View.VISIBLE);
                    radioBox.setVisibility(View.GONE);
                    if (item.checked) {
                        selectBox.setChecked(true);
                    } else {
                        selectBox.setChecked(false);
                    }
                } else {
                    selectBox.setVisibility(View.GONE);
                    radioBox.setVisibility(View.VISIBLE);
                    if (item.checked) {
                        radioBox.setChecked(true);
                    } else {
                        radioBox.setChecked(false);
                    }
                }
                
                imageView = previousView.findViewById(R.id.itemIcon);
                titleView = previousView.findViewById(R.id.itemTitle);
                summaryView = previousView.findViewById(R.id.itemInfo1);
                versionView = previousView.findViewById(R.id.itemInfo2);
                
                titleView.setText(item.title);
                if (item.iconResId != 0) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(item.iconResId);
                } else if (item.iconPath != null) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageDrawable(DeviceInfoUtils.loadScaledDrawable(context, item.iconPath, 320));
                } else{
                    imageView.setVisibility(View.GONE);
                }
                if (item.info != null) {
                    summaryView.setVisibility(View.VISIBLE);
                    summaryView.setText(item.info);
                } else {
                    summaryView.setVisibility(View.GONE);
                }
                if (item.subInfo != null) {
                    versionView.setVisibility(View.VISIBLE);
                    versionView.setText(item.subInfo);
                } else {
                    versionView.setVisibility(View.GONE);
                }
            }
            return previousView;
        }
        
        @Override
        public int getCount()
        {
            return items.size();
        }
        
        @Override
        public View getDropDownView(int position, View previousView,
                                    ViewGroup parent)
        {
            return bindView(position, previousView, parent, dropDownLayout);
        }
        
        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }
        
        @Override
        public long getItemId(int position)
        {
            // The position doubles as the row id.
            return position;
        }
        
        @Override
        public View getView(int position, View previousView, ViewGroup parent)
        {
            return bindView(position, previousView, parent, itemLayout);
        }
    }
    
    public ListView listView;
    public CustomListAdapter adapter;
    public TextView descText;
    public Button cancelButton;
    public Button okButton;
    
    public String title;
    public String description;
    public long totalSize;
    /**
     * Defaults to true, which keeps the OK/Cancel bar in single-select mode; when false in
     * single-select mode the bar is hidden and a tap returns the choice at once.
     */
    public boolean closeOnSelect;
    /**
     * Shared with the adapter; checked flags are edited in place and saved across recreation.
     */
    public ArrayList<CustomListItem> items;
    /**
     * 1 or more means multi-select with checkboxes, 2 also adds the size total, and anything lower
     * means single-select radio rows.
     */
    public int mode;
    @Override
    public void attachBaseContext(Context context) {
        // Get locale wrapped base context and pass to the super.
        if (LocaleWrapper.isEnabled())
            super.attachBaseContext(LocaleWrapper.wrap(context));
        else
            super.attachBaseContext(context);
    }
    /**
     * Back counts as a cancel and returns no data.
     */
    @Override
    public void onBackPressed()
    {
        if (BuildConfig.DEBUG) Logger.debug();
        setResult(RESULT_CANCELED, null);
        finish();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        if (BuildConfig.DEBUG) Logger.debug();
        super.onCreate(savedInstanceState);
        
        Intent intent = getIntent();
        title = intent.getStringExtra(ExtraKeys.customListTitleKey);
        description = intent.getStringExtra(ExtraKeys.customListDescKey);
        mode = intent.getIntExtra(ExtraKeys.customListSelModeKey, 0);
        closeOnSelect = intent.getBooleanExtra(ExtraKeys.customListButtonKey, true);
        // Read with getParcelableArrayListExtra, so the caller must put CustomListItem parcels
        // under this key; the rest of the activity expects the list to be present.
        items = intent.getParcelableArrayListExtra(ExtraKeys.customListItemsKey);
        totalSize = intent.getLongExtra(ExtraKeys.customListValueKey, 0);
        
        if (title != null) setTitle(title);
        
        setContentView(R.layout.activity_custom_list);
        
        listView = findViewById(R.id.listView);
        descText = findViewById(R.id.descText);
        
        // On recreation the saved list replaces the Intent's list, so checks made before a
        // rotation are kept.
        if (savedInstanceState != null) {
            // 恢复全局数据
            items = savedInstanceState.getParcelableArrayList(ExtraKeys.customListItemsKey);
        }
        
        // The adapter gets mode once here, and mode is not changed afterwards.
        adapter = new CustomListAdapter(this, items, mode);
        listView.setAdapter(adapter);
        
        // 分割线
        Drawable divider = getResources().getDrawable(android.R.drawable.divider_horizontal_dark);
        listView.setDivider(divider);
        // dpToPx converts 2 dp into pixels for the current screen density.
        listView.setDividerHeight(Utility.dpToPx(this, 2));
        
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        
        cancelButton = findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (BuildConfig.DEBUG) Logger.debug();
                setResult(RESULT_CANCELED, null);
                finish();
            }
        });
        
        okButton = findViewById(R.id.buttonOk);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                boolean valid = false;
                
                // 根据 modo 类型去判断
                if (mode >= 1) {
                    // 非强制必选
                    valid = true;
                } else {
                    for (CustomListItem item : items) {
                        if (item.checked) {
                            valid = true;
                            break;
                        }
                    }
                }
                // In single-select mode with nothing checked, a prompt snackbar is shown and the
                // activity stays open.
                if (!valid) {
                    Messages.makeSnackbar(listView,
                            getString(R.string.toast_listItemSelect_prompt), -1);
                    return;
                }
                
                finishWithSelection();
            }
        });
        // In single-select mode with closeOnSelect false, onItemClick finishes on the first tap,
        // so the buttons are not needed.
        if (mode < 1 && !closeOnSelect) {
            findViewById(R.id.buttonsLayout).setVisibility(View.GONE);
        }
        
        // Sums size over the checked items. For example, sizes 100, 200 and 300 with the first and
        // last checked give 400, which is shown beside totalSize through the dialogExtract_memory
        // string.
        if (mode == 2) {
            long totalExtracted = 0;
            for (CustomListItem item : items) {
                if (item.checked) totalExtracted += item.size;
            }
            String memoryText = getString(R.string.dialogExtract_memory,
                    StringUtil.formatCount(totalSize, null),
                    StringUtil.formatCount(totalExtracted, null));
            findViewById(R.id.description).setVisibility(View.VISIBLE);
            descText.setText(memoryText);
        } else if (description != null) {
            findViewById(R.id.description).setVisibility(View.VISIBLE);
            descText.setText(description);
        } else {
            findViewById(R.id.description).setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onDestroy()
    {
        if (BuildConfig.DEBUG) Logger.debug();
        super.onDestroy();
    }
    
    public void onItemClick(AdapterView<?> a, View v, int position, long id)
    {
        if (BuildConfig.DEBUG) Logger.debug();
        if (position >= items.size()) {
        }
        
        // Multi-select toggles only the tapped item and, in mode 2, recomputes the checked total
        // the same way onCreate does.
        if (mode >= 1) {
            CustomListItem item = items.get(position);
            item.checked = !item.checked;
            if (mode == 2) {
                long totalExtracted = 0;
                for (CustomListItem item1 : items) {
                    if (item1.checked) totalExtracted += item1.size;
                }
                String memoryText = getString(R.string.dialogExtract_memory,
                        StringUtil.formatCount(totalSize, null),
                        StringUtil.formatCount(totalExtracted, null));
                descText.setText(memoryText);
            }
            adapter.notifyDataSetChanged();
        } else {
            // Single-select unchecks every other item so that only the tapped one stays checked;
            // for example, tapping position 2 of 4 leaves only index 2 true.
            for (int i = 0; i < items.size(); i++) {
                CustomListItem listItem = items.get(i);
                if (i == position) {
                    listItem.checked = true;
                } else {
                    listItem.checked = false;
                }
            }
            adapter.notifyDataSetChanged();
            // Returns right away only when closeOnSelect is false; otherwise the user confirms
            // with OK.
            if (!closeOnSelect) {
                finishWithSelection();
            }
        }
    }
    
    @Override
    public boolean onItemLongClick(AdapterView<?> a, View v, int index, long id)
    {
        if (BuildConfig.DEBUG) Logger.debug();
        // Returning true consumes the long press, so it does not also fire as a click.
        return true;
    }
    
    @Override
    public void onPause()
    {
        if (BuildConfig.DEBUG) Logger.debug();
        super.onPause();
        
    }
    
    @Override
    public void onResume()
    {
        if (BuildConfig.DEBUG) Logger.debug();
        super.onResume();
        
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        if (BuildConfig.DEBUG) Logger.debug();
        // Saving the items list keeps the checked flags for the restore path in onCreate.
        outState.putParcelableArrayList(ExtraKeys.customListItemsKey, items);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onStop()
    {
        if (BuildConfig.DEBUG) Logger.debug();
        super.onStop();
    }
    
    /**
     * Copies each item's checked flag into a boolean array in list order and passes it, with "~"
     * as the separator, to StringUtil.formatFlags. The resulting string and the description extra
     * are returned with RESULT_OK. For example, three items with only the middle one checked give
     * flags false, true, false.
     */
    public void finishWithSelection()
    {
        Intent data = new Intent();
        boolean[] flags = new boolean[items.size()];
        
        for (int i = 0; i < items.size(); i++) {
            CustomListItem listItem = items.get(i);
            if (listItem.checked) {
                flags[i] = true;
            } else {
                flags[i] = false;
            }
        }
        String result = StringUtil.formatFlags(flags, "~");
        data.putExtra(ExtraKeys.customListResultKey, result);
        data.putExtra(ExtraKeys.customListDescKey, description);
        
        setResult(RESULT_OK, data);
        finish();
    }
    
    /**
     * The Parcel constructor reads fields in exactly the order writeToParcel writes them
     * (iconResId, title, info, subInfo, checked, size, iconPath), so adding or moving a field
     * needs the same change in both places.
     */
    public static class CustomListItem implements Parcelable
    {
        public int iconResId;
        public String iconPath;
        public String title;
        public String info;
        public String subInfo;
        public boolean checked;
        public long size;
        
        public static final Creator<CustomListItem> CREATOR
                = new Creator<CustomListItem>() {
            public CustomListItem createFromParcel(Parcel in) {
                return new CustomListItem(in);
            }
            
            public CustomListItem[] newArray(int size) {
                return new CustomListItem[size];
            }
        };
        
        public CustomListItem() {}
        
        public CustomListItem(Parcel in) {
            iconResId = in.readInt();
            title = in.readString();
            info = in.readString();
            subInfo = in.readString();
            // checked travels as one byte: 1 for true, 0 for false.
            checked = in.readByte() != 0;
            size = in.readLong();
            iconPath = in.readString();
        }
        
        @Override
        public int describeContents() {
            return 0;
        }
        
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(iconResId);
            dest.writeString(title);
            dest.writeString(info);
            dest.writeString(subInfo);
            dest.writeByte((byte) (checked ? 1 : 0));
            dest.writeLong(size);
            dest.writeString(iconPath);
        }
    }
}
