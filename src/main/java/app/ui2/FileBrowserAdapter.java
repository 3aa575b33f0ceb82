/*
 * Supplies rows for a file browser list and a fast-scroll section index. The constructor takes the
 * upper-cased first letter of every entry name and keeps the first position at which each letter
 * occurs. It then sorts the letters into sections, which getPositionForSection maps back through
 * sectionIndexMap. getView chooses an icon and a description per row. Rows labelled "Parent
 * Directory" or "Folder" get fixed ones. Other rows are checked on disk, against the extension
 * list of the selected item of the core at coreIndex in CoreRegistry, and with
 * FileTypes.isArchive.
 */
package app.ui2;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.core.CoreRegistry;
import app.files.FileTypes;

import com.syrolix.classicboypro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class FileBrowserAdapter extends ArrayAdapter implements SectionIndexer {
    public Context context;
    public int layoutId;
    public List<FileEntry> entries;
    /**
     * Index into CoreRegistry; values below zero or at least coreCount skip extension matching in
     * getView.
     */
    public int coreIndex;
    public String[] sections;
    public HashMap<String, Integer> sectionIndexMap;

    public FileBrowserAdapter(Context context, int layoutId, List<FileEntry> entries, int coreIndex) {
        super(context, layoutId, entries);
        this.context = context;
        this.layoutId = layoutId;
        this.entries = entries;
        this.coreIndex = coreIndex;

        sectionIndexMap = new HashMap<String, Integer>();
        // Only the first position of each letter is kept, so the index jumps to the start of a
        // letter's run only when entries are already sorted by name; for "apple", "Banana",
        // "avocado" the map is A to 0 and B to 1.
        for (int i = 0; i < entries.size(); i++){
            String key = entries.get(i).name.substring(0,1).toUpperCase();
            if(!sectionIndexMap.containsKey(key))//map first alphabet of entry to index
                sectionIndexMap.put(key, i);
        }
        Set<String> keys = sectionIndexMap.keySet();
        ArrayList<String> keyList = new ArrayList<String>(keys);
        // Letters are sorted in natural String order, giving sections A, B for the example above.
        Collections.sort(keyList);
        sections = new String[keyList.size()];
        keyList.toArray(sections);
    }

    public FileEntry getEntry(int index) {
        return entries.get(index);
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public int getSectionForPosition(int pos) {
        return 1;
    }
    @Override
    public int getPositionForSection(int sectionIndex) {
        // Section indexes past the end scroll to the top.
        if( sectionIndex >= sections.length)
            return 0;
        return sectionIndexMap.get(sections[sectionIndex]);
    }
    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated only when there is no recycled view to reuse.
            view = inflater.inflate(layoutId, null);
        }

        FileEntry fe = entries.get(position);

        if (fe != null) {
            TextView name = view.findViewById(R.id.BrowserTextView01);
            TextView desc = view.findViewById(R.id.BrowserTextView02);
            ImageView icon = view.findViewById(R.id.fileIcon);

            // Labels are compared as literal text; only the description shown to the user is
            // localized.
            if (fe.label.equals("Parent Directory")) {
                if (icon != null) {
                    icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_browser_up));
                }
                desc.setText(context.getString(R.string.browser_parentDirectory));
            }
            else if (fe.label.equals("Folder")) {
                if (icon != null) {
                    icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_folder));
                }
                desc.setText(context.getString(R.string.browser_folder));
            }
            else {
                if (icon != null) {

                    File file = new File(fe.path);
                    int iconId = 0;

                    // An existing directory gets the folder icon even when its label is not
                    // "Folder".
                    if (file.exists() && file.isDirectory()) {
                        iconId = 8; // Folder
                    } else {
                        CoreRegistry cr = CoreRegistry.getInstance();
                        boolean isCoreType = false;
                        // a name without a dot skips the archive check when the core has extensions
                        boolean noExtension = false;

                        // The index is range-checked before getCore so an unset or stale coreIndex
                        // cannot reach the registry.
                        if (coreIndex >= 0 && coreIndex < cr.coreCount) {
                            ArrayList<String> romExt = cr.getCore(coreIndex).getSelectedItem().extensions;
                            if (romExt != null && !romExt.isEmpty()) {
                                String name2 = file.getName();
                                int lastDot = name2.lastIndexOf(".");
                                if (lastDot >= 0) {
                                    // The text after the last dot is lower-cased with Locale.US,
                                    // so "x.BIN" gives "bin" whatever the device locale.
                                    String ext = name2.substring(lastDot + 1).toLowerCase(Locale.US);
                                    if (!(TextUtils.isEmpty(ext)) &&
                                            (ext.equals("bin") || ext.equals("rom") || romExt.contains(ext))) {
                                        isCoreType = true;
                                        iconId = 5; // Game file
                                    }
                                } else {
                                    noExtension = true;
                                }
                            }
                        }
                        // The archive check runs only when no game extension matched and the name
                        // is not dotless with a core extension list present.
                        if (! isCoreType && ! noExtension) {
                            if (FileTypes.isArchive(file.getAbsolutePath())) {
                                iconId = 4; // Archive
                            }
                        }
                    }
                    // Icon codes map to drawables; code 0, where nothing matched, gets the generic
                    // file icon.
                    if (iconId == 8) {
                        icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_folder));
                    } else if (iconId == 4) {
                        icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file_zip));
                    } else if (iconId == 5) {
                        icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file_game));
                    } else {
                        icon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_file));
                    }
                }
                // For plain files the label is appended to the file-size caption.
                desc.setText(context.getString(R.string.browser_fileSize) + fe.label);
            }

            // The name is set for every row kind, including parent and folder rows.
            if (name != null)
                name.setText(fe.name);
        }

        return view;
    }
}
