/*
 * Represents one ROM entry in a playlist, with a 64-bit id built from the system id and the CRC or
 * serial, display names, play time and three lists of file paths, and can be passed between
 * Android components as a Parcel. To put art on an ImageView, pickArtUrl chooses a boxart, title
 * or snap URL; the local bitmap loader is tried first, then the in-memory BitmapCache, and after
 * that either Picasso or an ArtDownloadTask fetches it. When no art exists, the fallbacks are a
 * saved-state image from the core's saves/auto directory, then a library core icon, then a
 * placeholder shared through static fields. pickArtUrl and loadSaveScreenshot write imageKey and
 * stateImagePath as side effects. writeToParcel and the Parcel constructor must keep the same
 * field order.
 */
package app.playlist.art;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import app.ui.DeviceInfoUtils;
import app.ui.Extractor;
import app.ui.EmulatorApp;
import app.content.item.GameLibrary;
import app.content.item.ItemInfo;
import app.core.CoreRegistry;
import app.files.RomTypes;
import app.art.ArtEntry;
import app.settings.AppConfig;
import app.settings.AppSettings;
import app.settings.ArtConfig;
import app.ui2.ArtDownloadTask;
import app.ui2.WeakBitmapDrawable;
import app.util.BitmapCache;
import app.util.Logger;

import app.util.StringUtils;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import com.syrolix.classicboypro.R;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The natural ordering (compareTo) is by name, ignoring case, while GameItemComparator orders by
 * lastPlayed; clone is shallow.
 */
public class GameItem implements Parcelable, Cloneable, Comparable
{
    /**
     * Both public constructors derive this from crc or title plus systemId through makeId, and it
     * is 0 when makeId cannot build one; the Parcel constructor restores the written value rather
     * than recomputing it.
     */
    public long itemId;
    public String crc;
    public String title;
    public String name;
    public String displayName;
    /**
     * pickArtUrl overwrites this with each art key it tries, so after loadIntoView or
     * loadArtOrFallback it names the art type that was picked.
     */
    public String imageKey;
    public String systemId;
    public String customName;
    /**
     * loadSaveScreenshot writes this whenever it resolves a core, even when no image exists at
     * that path.
     */
    public String stateImagePath;
    public String artPath;
    public String localArtPath;
    public String cachedName;
    public String preferredSaveId;
    public long lastPlayed;
    public long fileSize;
    public boolean hidden;
    public boolean hasSources;
    public boolean flagged;
    public List<String> primaryPaths;
    /**
     * Entries may carry a tag after " | ". findExistingFile splits at the first separator and
     * stripTag at the last, and pruneMissing and containsSource can compare only the part before
     * the tag.
     */
    public List<String> secondaryPaths;
    public List<String> extraPaths;

    /**
     * Shared by every item and loaded lazily once, by getPreviewBitmap here and by
     * getPlaceholderDrawable for placeholderDrawable; nothing shown resets them, so a later change
     * to artDummyResId does not replace a placeholder that is already loaded.
     */
    public static Bitmap placeholderBitmap;
    public static Drawable placeholderDrawable;

    /**
     * These are indexes into pickArtUrl's switch, where 0 is boxart, 1 is title and 2 is snap, so
     * this order tries titles, then boxarts, then snaps, and boxartFirstOrder starts with boxarts.
     */
    public static final int[] titleFirstOrder = { 1, 0, 2 };
    public static final int[] boxartFirstOrder = { 0, 1, 2 };

    /**
     * Parcelable requires this creator, which rebuilds items through the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<GameItem> CREATOR =
            new Parcelable.Creator<GameItem>()
            {
                 @Override
                 public GameItem createFromParcel(Parcel in)
                 {
                     return new GameItem(in);
                 }

                 @Override
                 public GameItem[] newArray(int size) {
                     return new GameItem[size];
                 }
            };

    public interface GameItemListener
    {
        void onRomSelected(GameItem item, String source);

        boolean onRomMenuItemSelected(GameItem item, int itemId);

        boolean onRomLongSelected(GameItem item, String source);
    }

    // Sorts the most recently played items first
    public static class GameItemComparator implements Comparator
    {
        @Override
        public int compare(Object o1, Object o2)
        {
            GameItem item1 = (GameItem) o1;
            GameItem item2 = (GameItem) o2;
            // Times are cut to seconds before subtracting; for example, lastPlayed values 5000 and
            // 9000 give 9 - 5 = 4, which is positive, so the item played at 9000 sorts ahead, and
            // 5100 and 5900 both become 5 and compare equal.
            return (int) (item2.lastPlayed / 1000L - item1.lastPlayed / 1000L);
        }
    }

    /**
     * The serial is stored in title and arts in displayName, where makeId, pickArtUrl and toString
     * read them; hasSources starts true even though all three path lists start empty.
     */
    public GameItem(String crc, String serial, String name, String arts, String sysName, long size)
    {
        this.crc = crc;
        this.title = serial;
        this.name = name;
        this.displayName = arts;
        this.systemId = sysName;
        this.fileSize = size;
        this.hasSources = true;

        this.primaryPaths = new ArrayList<String>();
        this.secondaryPaths = new ArrayList<String>();
        this.extraPaths = new ArrayList<String>();

        this.itemId = makeId(crc, serial, sysName);
        this.localArtPath = null;
    }

    // Upper 32 bits: hash of the system id, lower 32 bits: CRC or serial hash
    public static long makeId(String hash, String serial, String systemId)
    {
        long itemId = 0;
        long lower = 0;
        // A system id and at least one of hash or serial are required, otherwise the id stays 0.
        if ((hash != null || serial != null) && systemId != null)
        {
            if (hash != null)
            {
                try
                {
                    // The hash is parsed as hexadecimal and masked to 32 bits, so "1A2B" gives
                    // 0x1A2B; a hash that is not hex, or too large for a long, lands in the catch
                    // and leaves lower at 0.
                    lower = Long.parseLong(hash, 16) & 0xFFFFFFFFL;
                }
                catch (NumberFormatException ignored)
                {
                    Logger.w("CBLOG_WARNING",
                            "Generating PlayItem ID failed! CRC = " + hash);
                }
            }
            // A zero here, whether from a failed parse, a null hash or an all-zero hash, falls
            // back to the serial's hashCode; if that is also 0 or the serial is null, 0 is
            // returned instead of an id with only the system part.
            if (lower == 0)
            {
                if (serial != null)
                {
                    lower = serial.hashCode();
                }

                if (lower == 0)
                {
                    return 0;
                }
            }
            // For example, with lower = 0x1A2B the id has systemId.hashCode() shifted into the
            // upper 32 bits, ORed with 0x1A2B.
            itemId = ((long) systemId.hashCode()) << 32 | lower;
        }
        return itemId;
    }

    public static String stripTag(String path)
    {
        // lastIndexOf splits at the final separator, so "a.zip | x | y" gives "a.zip | x"; because
        // sep must be greater than 0, a string that starts with the separator comes back
        // unchanged.
        int sep = path.lastIndexOf(" | ");
        if (sep > 0)
        {
            return path.substring(0, sep);
        }
        return path;
    }

    @Override
    public int compareTo(Object object) {
        return name.compareToIgnoreCase(((GameItem) object).name);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies the field values, so the clone holds the same three list objects,
        // and a list changed through one item changes for the other.
        return (GameItem) super.clone();
    }

    public long getId() {
        return this.itemId;
    }

    public String getIdHex() {
        // Formats the id as 16 uppercase hex digits, zero-padded, so an id of 255 gives
        // 00000000000000FF.
        return String.format("%016X", this.itemId);
    }

    public RomTypes.RomType getSystemKey() {
        return RomTypes.fromId(systemId);
    }

    /**
     * Returns cachedName when the library still has an entry with that name. Otherwise it returns
     * the settings save-map value for this system, or the key of the first library entry for the
     * system when that value is empty, and null when the library has no entries for the system.
     */
    public String resolveSaveName(Context context, AppSettings settings)
    {
        GameLibrary library = GameLibrary.getInstance(context);
        String selectedKey = this.cachedName;
        boolean useCachedKey = false;

        if (!TextUtils.isEmpty(selectedKey))
        {
            if (library.findByName(selectedKey) != null)
            {
                useCachedKey = true;
            }
        }

        if (!useCachedKey)
        {
            ArrayList<ItemInfo> entries = (ArrayList<ItemInfo>) library.getEntriesForType(getSystemKey());
            if (entries.isEmpty())
            {
                return null;
            }
            Map<RomTypes.RomType, String> savePaths = settings.getRomSaveMap();
            RomTypes.RomType dbKey = getSystemKey();
            String preferredKey = ((LinkedHashMap<RomTypes.RomType, String>) savePaths).get(dbKey);
            selectedKey = TextUtils.isEmpty(preferredKey) ? entries.get(0).key : preferredKey;
        }

        return selectedKey;
    }

    /**
     * Returns the first existing file in primaryPaths with an empty tag, then checks
     * secondaryPaths, splitting each entry at the first " | " into path and tag, so "/roms/a.cue |
     * disc1" gives file /roms/a.cue and tag disc1. extraPaths are not checked, and null means no
     * listed file exists.
     */
    public Pair<File, String> findExistingFile()
    {
        if (this.primaryPaths.size() >= 1)
        {
            for (String path : this.primaryPaths)
            {
                File file = new File(path);
                if (file.exists())
                {
                    return new Pair<File, String>(file, "");
                }
            }
        }

        if (this.secondaryPaths.size() >= 1)
        {
            for (String entry : this.secondaryPaths)
            {
                String path = entry;
                String tag = "";

                int sep = path.indexOf(" | ");
                if (sep > 0)
                {
                    tag = path.substring(sep + 3);
                    path = path.substring(0, sep);
                }

                File file = new File(path);
                if (file.exists())
                {
                    return new Pair<File, String>(file, tag);
                }
            }
        }

        return null;
    }

    /**
     * Tries title art, then boxart, then snap. Returns false, after showing the preview bitmap if
     * there is one, when no art URL exists or downloads are limited to scan time. Returns true
     * when a stored bitmap is shown or a remote load is handed off, and also when
     * cancelPreviousLoad returns false and no task starts.
     */
    public boolean loadIntoView(Context context, ImageView target)
    {
        // Ensures the configuration singleton is created
        AppConfig.getInstance();

        if (context == null)
        {
            context = EmulatorApp.appContext;
        }

        int[] order = titleFirstOrder;
        String target_str = pickArtUrl(order);
        Bitmap bitmap;

        // pickArtUrl returns null when the art map is empty or has none of the three keys.
        if (target_str == null)
        {
            bitmap = this.getPreviewBitmap();
            if (bitmap != null)
            {
                target.setImageBitmap(bitmap);
            }
            return false;
        }

        // The local loader is tried first, with this item passed in, and then the in-memory cache
        // keyed by the URL string.
        bitmap = ArtEntry.loadBitmap(context, target_str, this);
        if (bitmap == null)
        {
            bitmap = BitmapCache.getInstance().get(target_str);
        }
        boolean returnCode = true;
        if (bitmap != null)
        {
            target.setImageBitmap(bitmap);
        }
        else
        {
            // With artDownloadAtScanOnly set, a missing image is not fetched from here; the
            // preview bitmap stands in.
            if (AppConfig.getInstance().artDownloadAtScanOnly)
            {
                bitmap = getPreviewBitmap();
                if (bitmap != null)
                {
                    target.setImageBitmap(bitmap);
                }
                returnCode = false;
            }
            else
            {
                // Picasso shows the placeholder until the URL loads. Without Picasso, a new
                // ArtDownloadTask starts only when cancelPreviousLoad returns true for this id and
                // view.
                if (AppConfig.getInstance().artLibPicassoEnabled)
                {
                    RequestCreator request = Picasso.get().load(target_str);
                    request.placeholder(this.getPlaceholderDrawable());
                    request.into(target, null);
                    returnCode = true;
                }
                else if (DeviceInfoUtils.cancelPreviousLoad(this.itemId, target))
                {
                    ArtDownloadTask task = new ArtDownloadTask(target, this);
                    // The task is held by a WeakBitmapDrawable set on the view, and it is started
                    // with the item id as a string and the URL.
                    WeakBitmapDrawable drawable = new WeakBitmapDrawable(context.getResources(),
                            null, task);
                    target.setImageDrawable(drawable);
                    task.execute(String.valueOf(this.itemId), target_str);
                    returnCode = true;
                }
            }
        }
        return returnCode;
    }

    /**
     * Sets the image for the specified ImageView on the basis of its key. Key can be one of
     * these: Named_Boxarts, Named_Titles, or Named_Snaps.
     *
     * @param c      Context.
     * @param target ImageView on which the image is loaded.
     * @param key    The art type's key.
     * @return Whether the loading process from local cache succeeded.
     */
    public boolean loadIntoViewFor(Context c, ImageView target, String key)
    {
        String target_str;
        Bitmap bitmap = null;
        boolean returnCode = true;

        if (c == null)
        {
            c = EmulatorApp.appContext;
        }

        // Only the requested key is looked up, with no fallback to the other art types, so an
        // unknown key or a missing URL hides the view.
        HashMap artMap = (HashMap) RomTypes.getArtUrls(this.displayName, this.name,
                getSystemKey());
        URL serialURL = (URL) artMap.get(key);

        if (serialURL != null)
        {
            target_str = serialURL.toString();
        }
        else { target_str = null; }

        if (!TextUtils.isEmpty(target_str))
        {
            // Unlike loadIntoView, this passes no item to the local loader.
            bitmap = ArtEntry.loadBitmap(c, target_str, null);

            if (bitmap == null && target_str != null)
            {
                bitmap = BitmapCache.getInstance().get(target_str);
            }

            if (bitmap == null)
            {
                ArtConfig artConfig = ArtConfig.getInstance();

                // When nothing is stored locally, each of the three known keys is gated by its own
                // full or lite flag in ArtConfig, picked by Extractor.checkFullVersionState; a
                // false flag hides the view and skips the remote load, and any other key is not
                // gated.
                if (key.equals("Named_Boxarts"))
                {
                    boolean isPurchased = artConfig.artBoxFull;
                    if (Extractor.checkFullVersionState() == false)
                    {
                        isPurchased = artConfig.artBoxLite;
                    }

                    if (!isPurchased)
                    {
                        // 8 is View.GONE, so the view also gives up its layout space.
                        target.setVisibility(8);
                        return false;
                    }
                }
                else if (key.equals("Named_Titles"))
                {
                    boolean isPurchased = artConfig.artTitleFull;
                    if (!Extractor.checkFullVersionState()) {
                        isPurchased = artConfig.artTitleLite;
                    }
                    if (!isPurchased) {
                        target.setVisibility(8);
                        return false;
                    }
                }
                else if (key.equals("Named_Snaps"))
                {
                    boolean isPurchased = artConfig.artSnapFull;
                    if (!Extractor.checkFullVersionState()) {
                        isPurchased = artConfig.artSnapLite;
                    }
                    if (!isPurchased) {
                        target.setVisibility(8);
                        return false;
                    }
                }

                boolean isPicassoEnabled = true;
                if (AppConfig.getInstance().artLibPicassoEnabled) {
                    isPicassoEnabled = true;
                } else {
                    isPicassoEnabled = false;
                }

                if (isPicassoEnabled)
                {
                    RequestCreator request = Picasso.get().load(target_str);
                    request.placeholder(getPlaceholderDrawable());
                    request.into(target, null);
                }
                else if (DeviceInfoUtils.cancelPreviousLoad(this.itemId, target))
                {
                    ArtDownloadTask task = new ArtDownloadTask(target, this);
                    WeakBitmapDrawable drawable = new WeakBitmapDrawable(
                            c.getResources(), null, task);
                    target.setImageDrawable(drawable);
                    task.execute(String.valueOf(this.itemId), target_str);
                }
                // False here only means the image was not available locally; a remote load may
                // already have been started.
                returnCode = false;
            }
            else {
                target.setImageBitmap(bitmap);
            }
        }
        else
        {
            target.setVisibility(8);
            returnCode = false;
        }

        return returnCode;
    }

    /**
     * aliases fill primaryPaths, tags fill secondaryPaths and files fill extraPaths. hidden is
     * copied from artEntry.valid as it stands, and hasSources becomes true only when the primary
     * or secondary list is non-empty, otherwise it stays false.
     */
    public GameItem(ArtEntry artEntry)
    {
        this.crc = artEntry.crc;
        this.title = artEntry.serial;
        this.name = artEntry.name;
        this.displayName = artEntry.arts;
        this.systemId = artEntry.entry.systemName;
        this.fileSize = artEntry.size;
        this.hidden = artEntry.valid;
        this.itemId = makeId(this.crc, this.title, this.systemId);
        this.localArtPath = null;

        this.primaryPaths = new ArrayList<String>();
        this.secondaryPaths = new ArrayList<String>();
        this.extraPaths = new ArrayList<String>();

        if (artEntry.aliases != null)
        {
            this.primaryPaths.addAll(artEntry.aliases);
        }

        if (artEntry.tags != null)
        {
            this.secondaryPaths.addAll(artEntry.tags);
        }

        if (artEntry.files != null)
        {
            this.extraPaths.addAll(artEntry.files);
        }

        if (!this.primaryPaths.isEmpty() || !this.secondaryPaths.isEmpty())
        {
            this.hasSources = true;
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes: the id, twelve strings, lastPlayed,
     * fileSize, three flag bytes and three string lists. A change to one side must be mirrored in
     * the other, or every later field shifts.
     */
    private GameItem(Parcel parcel)
    {
        this.itemId = parcel.readLong();
        this.crc = parcel.readString();
        this.title = parcel.readString();
        this.name = parcel.readString();
        this.displayName = parcel.readString();
        this.imageKey = parcel.readString();
        this.systemId = parcel.readString();
        this.customName = parcel.readString();
        this.stateImagePath = parcel.readString();
        this.artPath = parcel.readString();
        this.localArtPath = parcel.readString();
        this.cachedName = parcel.readString();
        this.preferredSaveId = parcel.readString();
        this.lastPlayed = parcel.readLong();
        this.fileSize = parcel.readLong();

        this.hidden = parcel.readByte() != 0;
        this.hasSources = parcel.readByte() != 0;
        this.flagged = parcel.readByte() != 0;

        // The lists are created first because readStringList fills an existing list.
        this.primaryPaths = new ArrayList<String>();
        this.secondaryPaths = new ArrayList<String>();
        this.extraPaths = new ArrayList<String>();

        parcel.readStringList(this.primaryPaths);
        parcel.readStringList(this.secondaryPaths);
        parcel.readStringList(this.extraPaths);
    }

    @Override
    public int describeContents()
    {
        // 0 means no file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel (Parcel out, int flags)
    {
        out.writeLong(this.itemId);
        out.writeString(this.crc);
        out.writeString(this.title);
        out.writeString(this.name);
        out.writeString(this.displayName);
        out.writeString(this.imageKey);
        out.writeString(this.systemId);
        out.writeString(this.customName);
        out.writeString(this.stateImagePath);
        out.writeString(this.artPath);
        out.writeString(this.localArtPath);
        out.writeString(this.cachedName);
        out.writeString(this.preferredSaveId);
        out.writeLong(this.lastPlayed);
        out.writeLong(this.fileSize);

        // Each boolean goes out as one byte, 1 or 0, and is read back as != 0.
        out.writeByte((byte) (this.hidden ? 1 : 0));
        out.writeByte((byte) (this.hasSources ? 1 : 0));
        out.writeByte((byte) (this.flagged ? 1 : 0));

        out.writeStringList(this.primaryPaths);
        out.writeStringList(this.secondaryPaths);
        out.writeStringList(this.extraPaths);
    }

    /**
     * Returns null when localArtPath is null or the file is missing; otherwise the drawable is
     * decoded from that file path.
     */
    public BitmapDrawable loadLocalArt(Context context) {
        if (this.localArtPath == null || !new File(this.localArtPath).exists()) {
            return null;
        }
        if (context == null) {
            context = EmulatorApp.appContext;
        }
        return new BitmapDrawable(context.getResources(), this.localArtPath);
    }

    public String getDisplayTitle() {
        return customName != null ? customName : name;
    }

    /**
     * This fallback chain runs when no art is available. It tries the saved-state image if
     * artUseHistoryIfNotFound is set, then, if artDummyUseCoreIcon is set, the first library entry
     * for this system whose thumbnail yields a bitmap, and finally the shared placeholder bitmap.
     */
    public Bitmap getPreviewBitmap()
    {
        Context context = EmulatorApp.appContext;
        AppConfig config = AppConfig.getInstance();
        GameLibrary library = GameLibrary.getInstance(context);

        if (config.artUseHistoryIfNotFound)
        {
            Bitmap savedBitmap = this.loadSaveScreenshot();
            if (savedBitmap != null) {
                return savedBitmap;
            }
        }

        if (config.artDummyUseCoreIcon)
        {
            ArrayList<ItemInfo> entries = (ArrayList<ItemInfo>) library.getEntriesForType(RomTypes.fromId(this.systemId));
            if (entries.size() > 0)
            {
                for (ItemInfo item : entries) {
                    ItemInfo.ImageRef dummyImageRef = item.thumbnail;
                    if (dummyImageRef != null)
                    {
                        // A loaded bitmap is cached on the ItemInfo, so later items of the same
                        // system reuse it; resId takes precedence over resolvedPath, and neither
                        // is tried when the thumbnail path is null.
                        if (item.bitmap == null)
                        {
                            BitmapDrawable drawable = null;
                            if (dummyImageRef.path != null)
                            {
                                if (dummyImageRef.resId != 0)
                                {
                                    Bitmap resBitmap = DeviceInfoUtils.loadResourceBitmap(context, dummyImageRef.resId);
                                    drawable = new BitmapDrawable(context.getResources(), resBitmap);
                                }
                                else if (dummyImageRef.resolvedPath != null)
                                {
                                    drawable = new BitmapDrawable(context.getResources(), dummyImageRef.resolvedPath);
                                }
                            }
                            if (drawable != null)
                            {
                                item.bitmap = drawable.getBitmap();
                            }
                        }
                        // An entry whose thumbnail yields no bitmap is skipped, and the loop moves
                        // on.
                        if (item.bitmap != null)
                        {
                            return item.bitmap;
                        }
                    }
                }
            }
        }

        if (placeholderBitmap == null)
        {
            if (config.artDummyResId != 0)
            {
                placeholderBitmap = DeviceInfoUtils.loadResourceBitmap(context, config.artDummyResId);
            }
            else
            {
                placeholderBitmap = DeviceInfoUtils.loadResourceBitmap(context, R.drawable.ic_screen_dummy);
            }
        }

        return placeholderBitmap;
    }

    /**
     * Makes the same choice as getPreviewBitmap, minus the saved-state step, but as a Drawable;
     * loadIntoView and loadIntoViewFor use it as Picasso's placeholder.
     */
    public Drawable getPlaceholderDrawable()
    {
        Context context = EmulatorApp.appContext;
        AppConfig config = AppConfig.getInstance();
        GameLibrary library = GameLibrary.getInstance(context);

        if (config.artDummyUseCoreIcon)
        {
            ArrayList<ItemInfo> entries = (ArrayList<ItemInfo>) library.getEntriesForType(RomTypes.fromId(this.systemId));
            if (entries.size() > 0)
            {
                for (ItemInfo entry : entries) {
                    ItemInfo.ImageRef dummyImageRef = entry.thumbnail;
                    // Unlike getPreviewBitmap, the first entry with a thumbnail ends the search,
                    // and its icon is returned as loaded and cached on the entry.
                    if (dummyImageRef != null)
                    {
                        if (entry.icon == null)
                        {
                            entry.icon = dummyImageRef.loadDrawable(context);
                        }
                        return entry.icon;
                    }
                }
            }
        }

        if (placeholderDrawable == null)
        {
            if (config.artDummyResId != 0)
            {
                placeholderDrawable = ContextCompat.getDrawable(context, config.artDummyResId);
            }
            else
            {
                placeholderDrawable = ContextCompat.getDrawable(context, R.drawable.ic_screen_dummy);
            }
        }

        return placeholderDrawable;
    }

    public String getLabel() {
        return getDisplayTitle();
    }

    /**
     * Returns the first URL found in the given order, or null if the map is empty or no key tried
     * has a URL; indexes outside 0 to 2 are skipped. For example, titleFirstOrder with only a
     * boxart URL returns that URL and leaves imageKey as Named_Boxarts.
     */
    public String pickArtUrl(int[] order) {
        HashMap<String, URL> artMap = (HashMap<String, URL>) RomTypes.getArtUrls(this.displayName, this.name, getSystemKey());

        if (artMap.size() <= 0) {
            return null;
        }
        URL url = null;
        for (int i : order) {
            switch (i) {
                case 0:
                    url = artMap.get("Named_Boxarts");
                    imageKey = "Named_Boxarts";
                    break;
                case 1:
                    url = artMap.get("Named_Titles");
                    imageKey = "Named_Titles";
                    break;
                case 2:
                    url = artMap.get("Named_Snaps");
                    imageKey = "Named_Snaps";
                    break;
            }
            if (url != null) {
                return url.toString();
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString()
    {
        // Uses displayName when it is non-empty; getDisplayTitle and getLabel use customName or
        // name instead.
        if (!TextUtils.isEmpty(this.displayName))
        {
            return this.displayName;
        }
        else
        {
            return this.name;
        }
    }

    /**
     * Picks a core id: preferredSaveId if the registry knows it, else cachedName, else
     * PlayListStore's label for this system. Returns null when the registry has no index for the
     * chosen id.
     */
    public Bitmap loadSaveScreenshot()
    {
        CoreRegistry registry = CoreRegistry.getInstance();
        Map<RomTypes.RomType, String> savePaths = PlayListStore.getInstance().labels;
        Context context = EmulatorApp.appContext;

        String saveIndex = this.preferredSaveId;

        if (registry.findCore(saveIndex) == null) {
            saveIndex = null;
        }

        if (saveIndex == null)
        {
            if (this.cachedName != null)
            {
                saveIndex = this.cachedName;
            }
            else if (savePaths != null)
            {
                RomTypes.RomType dbKey = getSystemKey();
                saveIndex = savePaths.get(dbKey);
            }
        }

        int coreIndex = registry.indexOfCore(saveIndex);
        if (coreIndex < 0)
        {
            return null;
        }

        // <saves dir>/auto/<name>.<core>.sta.png
        this.stateImagePath = StringUtils.concat(
                StringUtils.appendAndBuild(
                        StringUtils.appendAndBuild(new StringBuilder(),
                                registry.getCoreSubDirectory(context, coreIndex, "saves"), "/", "auto"),
                        "/"),
                this.name, ".", saveIndex, ".sta.png");

        // The path is stored in stateImagePath before the existence check; a name "Game" and core
        // id "x" give a file named Game.x.sta.png.
        if (new File(this.stateImagePath).exists())
        {
            Bitmap foundBitmap = BitmapFactory.decodeFile(this.stateImagePath);
            if (foundBitmap != null)
            {
                // The decoded image is scaled without filtering to a width taken from the core's
                // releaseYear field and a height from its mapperType field; a file that does not
                // decode returns null.
                return Bitmap.createScaledBitmap(foundBitmap, registry.getCore(coreIndex).releaseYear,
                        registry.getCore(coreIndex).mapperType, false);
            }
        }

        return null;
    }

    /**
     * Tries the local art file, then the local loader and then the bitmap cache for the
     * title-first URL, then the saved-state image, and finally getPreviewBitmap. Picking the URL
     * first also updates imageKey.
     */
    public Bitmap loadArtOrFallback(Context c)
    {
        Bitmap bitmap = null;
        String target_str = this.pickArtUrl(titleFirstOrder);
        BitmapDrawable bmDrawable = this.loadLocalArt(c);
        if (bmDrawable != null)
        {
            bitmap = bmDrawable.getBitmap();
        }

        if (bitmap == null && target_str != null)
        {
            bitmap = ArtEntry.loadBitmap(c, target_str, null);
        }

        if (bitmap == null && target_str != null)
        {
            bitmap = BitmapCache.getInstance().get(target_str);
        }

        if (bitmap == null)
        {
            bitmap = this.loadSaveScreenshot();
        }

        if (bitmap == null)
        {
            return this.getPreviewBitmap();
        }

        return bitmap;
    }

    public boolean refreshSources()
    {
        boolean pruned = false;
        // |= does not short-circuit, so all three lists are pruned even after one reports a
        // removal; only secondaryPaths are compared with their tags stripped.
        pruned |= this.pruneMissing(this.primaryPaths, false);
        pruned |= this.pruneMissing(this.secondaryPaths, true);
        pruned |= this.pruneMissing(this.extraPaths, false);

        // extraPaths do not count toward hasSources.
        this.hasSources = !this.primaryPaths.isEmpty() || !this.secondaryPaths.isEmpty();
        return pruned;
    }

    /**
     * An exact, case-sensitive match is checked against all three lists; stripTags applies only to
     * secondaryPaths, so a tagged primary or extra entry must match including its tag.
     */
    public boolean containsSource(String sourcePath, boolean stripTags)
    {
        if (!this.primaryPaths.isEmpty())
        {
            for (String path : this.primaryPaths)
            {
                if (path.equals(sourcePath))
                {
                    return true;
                }
            }
        }

        if (!this.secondaryPaths.isEmpty())
        {
            for (String path : this.secondaryPaths)
            {
                if (stripTags)
                {
                    path = stripTag(path);
                }

                if (path.equals(sourcePath))
                {
                    return true;
                }
            }
        }

        if (!this.extraPaths.isEmpty())
        {
            for (String path : this.extraPaths)
            {
                if (path.equals(sourcePath))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Removes, in place, each entry whose path (with the tag stripped if asked) fails
     * StringUtils.fileExists, and returns true if anything was removed.
     */
    public final boolean pruneMissing(List<String> paths, boolean stripTags)
    {
        boolean removed = false;
        Iterator<String> iterator = paths.iterator();

        while (iterator.hasNext())
        {
            String path = iterator.next();
            String compare = stripTags ? stripTag(path) : path;
            if (!StringUtils.fileExists(compare))
            {
                // Removing through the iterator avoids the ConcurrentModificationException that
                // removing from the list during iteration would raise.
                iterator.remove();
                removed = true;
            }
        }

        return removed;
    }
}
