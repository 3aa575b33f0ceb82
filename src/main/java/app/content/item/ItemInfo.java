package app.content.item;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import app.ui.DeviceInfoUtils;
import app.ui.EmulatorApp;
import app.core.RomInfo;
import app.files.RomTypes;
import app.settings.AppData;
import app.settings.AppSettings;
import app.util.Logger;
import app.util.Utility;
import app.core.options.CoreOptionLabels;
import app.util.StringUtils;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Represents an item in the content list, with its localized strings and images.
 */
public class ItemInfo implements Comparable
{
    // item key, also names the item's data and language folders
    public final String key;

    // rom types of this item
    public List<RomTypes.RomType> sources;

    //-----
    // METADATA
    //-----

    // priority value
    public int priority;

    // visibility and state flags
    public boolean visible, enabled;

    // tags
    public List<String> tags;

    //-----
    // STRINGS
    //-----

    public TextRef title, summary;

    //-----
    // IMAGES
    //-----

    // drawables
    public ImageRef thumbnail, image;

    // bitmap and icon
    public Bitmap bitmap;
    public Drawable icon;

    // start and count range
    public Range bounds;

    /**
     * Plain holder; the rom constructor fills start from sizeKb and count from mapperType.
     */
    public class Range {
        public int start, count;
    }

    /***
     * Creates an item with the given key.
     */
    public ItemInfo(String key, String label)
    {
        // Only the key is set; label is ignored and every other field keeps its default of null,
        // zero or false.
        this.key = key;
    }

    /***
     * Creates an item from a rom entry.
     */
    public ItemInfo(RomInfo rom)
    {
        // The rom path becomes the key, which is appended unescaped to the data and language
        // folder paths.
        this.key = rom.romPath;
        this.sources = rom.cheats;
        this.priority= rom.rating;
        this.tags = rom.getSelectedItem().tags;

        // titles
        this.title   = new TextRef(rom.fileName, this);

        // the caption is resolved like a TextRef, but the result is not kept
        String captionRef = rom.displayName;
        Context c = EmulatorApp.appContext;
        String captionId = null;
        // Same prefix rule as TextRef: "@string/name" yields "name"; with no slash after the
        // prefix the whole reference is kept.
        if (captionRef.startsWith("@string")) {
            int s = captionRef.indexOf('/');
            if (s > 0) captionId = captionRef.substring(s + 1);
        }
        if (captionId != null) captionRef = captionId;

        String caption;
        // A "$" prefix marks literal text, so "$Hello" gives "Hello" with no lookup.
        if (captionRef.startsWith("$")) {
            caption = captionRef.substring(1);
        }
        else {
            caption = CoreOptionLabels.lookupLabel(c, captionRef);
        }
        // Each later source is tried only while caption is still null: option labels, app string
        // resources, then the item's bundle.
        if (caption == null) {
            int resId = c.getResources().getIdentifier(captionRef, "string", c.getPackageName());
            if (resId != 0) {
                caption = c.getString(resId);
            }
        }
        if (caption == null) {
            // This reads preferences and builds a class loader over the language folder on every
            // call.
            ResourceBundle bundle = loadBundle(null);
            if (bundle != null) {
                try {
                    caption = bundle.getString(captionRef);
                }
                catch (Exception er) {
                    Logger.log("CBLOG_ERROR", "Bundle string resource not found: "+captionRef);
                }
            }
        }
        // Unlike TextRef, an unresolved caption stays null rather than falling back to the id.
        if (caption == null) {
            Logger.log("CBLOG_ERROR", "Core string not found: "+captionRef);
        }

        this.summary = new TextRef(rom.getDisplayName(), this);

        // images
        this.thumbnail = this.image = new ImageRef(rom.getCoverPath(), this);

        // settings
        this.visible = rom.extendedImages;
        this.enabled = rom.hidden;

        // range
        this.bounds = new Range();
        this.bounds.start = rom.releaseYear;
        this.bounds.count = rom.mapperType;
    }

    /***
     * Get the directory containing cached images associated with this item.
     * @return Filesystem path.
     */
    public String getImageDirectory()
    {
        // For key "k" this gives <data root>/data/k/images; the key is not escaped.
        return AppData.getDataRootPath(null)
                + "/data/"
                + this.key
                + "/images";
    }

    /***
     * Get the summary text of this item.
     * @return Summary text, or an empty string if there is none.
     */
    public String getSummary()
    {
        return (this.summary != null) ? this.summary.text : "";
    }

    /***
     * Get the localized string bundle associated with this item
     * @param layout Settings (not used, may be null).
     * @return The resource bundle.
     */
    public ResourceBundle loadBundle(AppSettings layout)
    {
        // The layout argument is never read; language comes from the LocaleCode preference or the
        // device default.
        Context c = EmulatorApp.appContext;
        String externalDir = AppSettings.externalStorageDir;

        // resolve language
        Locale         locale   = null;
        Locale         fallback = Utility.parseLocale("en");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

        String localeCode = prefs.getString("LocaleCode", "");
        // An empty or missing LocaleCode means the device locale is used.
        if (TextUtils.isEmpty(localeCode)) {
            locale = Locale.getDefault();
        }
        else {
            locale = Utility.parseLocale(localeCode);
        }

        if (locale != null) {
            // Chinese collapses to two bundles: TW, HK and MO regions use zh_TW, any other region
            // or none uses zh_CN.
            if (locale.getLanguage().equals("zh")) {
                String region = locale.getCountry();
                if (region.equals("TW") || region.equals("HK") || region.equals("MO")) {
                    locale = Utility.parseLocale("zh_TW");
                }
                else {
                    locale = Utility.parseLocale("zh_CN");
                }
            }
        }
        else {
            // use default locale
            locale = fallback;
        }

        // load bundle
        File   langDir = new File(AppData.getDataRootPath(null) + "/lang/" + this.key);
        URL[]  urls    = null;
        URLClassLoader ucl = null;
        try
        {
            // The language folder is the class loader root, so getBundle looks there for files
            // such as strings_fr.properties.
            urls = new URL[] { langDir.toURI().toURL() };
            ucl = new URLClassLoader(urls);
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
            Log.e("getResourceBundle", this.key + ": get bundle failed!");
            // Callers must handle a null bundle.
            return null;
        }

        ResourceBundle b = null;
        try {
            // getBundle also tries the device default locale and the base strings file before
            // throwing.
            b = ResourceBundle.getBundle("strings", locale, ucl);
        } catch (MissingResourceException e) {
            // will try fallback
        }

        try {
            // Runs only when the first lookup failed; if English is also missing, null is
            // returned.
            if (b == null) b = ResourceBundle.getBundle("strings", fallback, ucl);
        } catch (MissingResourceException e) {
            // no bundle
        }

        return b;
    }

    /**
     * Compares this item with the specified item for order.
     * @param other The item to be compared.
     * @return A negative integer, zero, or a positive integer as this item is less than, equal
     * to, or greater than the specified item.
     */
    @Override
    public int compareTo(Object other)
    {
        // Throws ClassCastException for a non-ItemInfo argument; keys differing only in case
        // compare as equal.
        ItemInfo that = (ItemInfo)other;
        return this.key.compareToIgnoreCase(that.key);
    }

    /***
     * Helper to resolve localized strings from a string identifier.
     */
    public static class TextRef
    {
        public String text;

        /**
         * Order: literal "$", option labels, app string resources, then the item's bundle. After
         * construction text is never null; a null ref throws.
         */
        public TextRef(String ref, ItemInfo item)
        {
            Context c = EmulatorApp.appContext;

            //------
            // resolve string
            //------

            final String prefix = "@string";
            String id = null;

            if (ref.startsWith(prefix)) {
                int s = ref.indexOf('/');
                // "@string/title" resolves to "title"; "@string" with no slash after it leaves id
                // as the full ref.
                if (s > 0) id = ref.substring(s + 1);
            }

            // use unprefixed value as default
            if (id == null) id = ref;

            // resolve as direct reference
            if (id.startsWith("$")) {
                this.text = id.substring(1);
            }
            // resolve from core option labels
            else {
                this.text = CoreOptionLabels.lookupLabel(c, id);

                // resolve as R.java string resource
                if (this.text == null) {
                    String packageName = c.getPackageName();
                    Resources r = c.getResources();
                    int resId = r.getIdentifier(id, "string", packageName);
                    if (resId != 0) {
                        this.text = c.getString(resId);
                    }
                }

                // resolve from the item's language bundle
                if ((this.text != null) || (item == null)) {}
                else {
                    ResourceBundle bundle = item.loadBundle(null);
                    if (bundle != null) {
                        try {
                            this.text = bundle.getString(id);
                        }
                        catch (Exception er) {
                            Logger.log("CBLOG_ERROR", "Bundle string resource not found: "+id);
                        }
                    }
                }

                // pass through unresolved
                if (this.text == null) {
                    Logger.log("CBLOG_ERROR", "Core string not found: "+id);
                    // The raw id is shown so the entry still has a label.
                    this.text = id;
                }
            }
        }
    }

    /***
     * Helper to resolve image drawables from a resource identifier. Similar to TextRef
     */
    public static class ImageRef
    {
        //------
        // state shortcuts
        //------

        // the original reference
        public String path;

        // used to resolve file paths by density
        public ItemInfo owner;

        // file path of the image when no resource was found
        public String resolvedPath;

        // drawable resource id, 0 if none
        public int resId;

        //------
        // initializers
        //------

        /**
         * ImageRef
         * @param ref drawable reference or file name
         * @param item owning item
         */
        public ImageRef(String ref, ItemInfo item)
        {
            Context c = EmulatorApp.appContext;
            String packageName = c.getPackageName();
            Resources r = c.getResources();

            this.path = ref;
            this.owner = item;

            // strip prefix
            String path = ref;
            if (path.startsWith("@drawable")) {
                // With no slash, indexOf gives -1 and the substring starts at 0, leaving the
                // reference unchanged; "@drawable/cover" gives "cover".
                path = path.substring(path.indexOf('/') + 1);
            }

            // resolve from the core option icon table
            Integer resId = CoreOptionLabels.iconResIds.get(path);
            // The icon table takes precedence over a drawable resource of the same name.
            this.resId = (resId != null) ? resId : 0;

            // resolve from R.java by name
            if (this.resId == 0) {
                this.resId = r.getIdentifier(path, "drawable", packageName);
            }

            // resolve path
            if (this.resId == 0) {
                // Kept unless the context is an Activity whose display density can be read.
                String folder = "drawable-xhdpi";
                if (c instanceof Activity) {
                    // get screen density
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    ((Activity)c).getWindowManager()
                            .getDefaultDisplay()
                            .getMetrics(displayMetrics);

                    int dpi = displayMetrics.densityDpi;
                    // Below 160 dpi picks mdpi, 160 to 239 picks hdpi, 240 and up picks xhdpi.
                    if (dpi < DisplayMetrics.DENSITY_MEDIUM) {
                        folder = "drawable-mdpi";
                    }
                    else if (dpi < DisplayMetrics.DENSITY_HIGH) {
                        folder = "drawable-hdpi";
                    }
                    else {
                        folder = "drawable-xhdpi";
                    }
                }

                // resolvedPath is set only when no drawable resource id was found.
                this.resolvedPath = owner.getImageDirectory() + "/" + folder + "/" +  path;

                if (! StringUtils.fileExists(this.resolvedPath)) {
                    // Falls back to the xhdpi folder without checking that this file exists.
                    this.resolvedPath = owner.getImageDirectory() + "/drawable-xhdpi/" + path;
                }
            }
        }

        /***
         * Return the reference as a Drawable object.
         * @return Drawable (or null if unassigned).
         */
        public Drawable loadDrawable(Context c)
        {
            // A resource id wins over a file path; with neither, null is returned.
            if (this.path == null) return null;

            if (this.resId != 0) return ContextCompat.getDrawable(c, this.resId);
            if (this.resolvedPath != null) return DeviceInfoUtils.loadScaledDrawable(
                            c,
                            this.resolvedPath,
                            320);

            return null;
        }
    }

    /***
     * Layout specification.
     */
    public class Layout
    {
        public class Spec
        {
            /**
             * All constructor arguments are discarded.
             */
            public Spec(String aspect, String baseLayout, long crc, String version) { }
        }
    }

    /***
     * Tag names.
     */
    public class Tags
    {
        public List<String> names;
    }
}
