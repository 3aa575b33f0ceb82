/*
 * Mutable record for one ROM: its paths and names, metadata counters and flags, tags, a list of
 * RomTypes and saved entries keyed by position. The constructor sets defaults for most fields and
 * then applies the path, name, folder, item count and library-view flag. The getters derive the
 * display name, cover path and selected entry from those fields. findStateIndex and
 * getSelectedItem both read positions up to itemCount from the states array.
 */
package app.core;

import android.text.TextUtils;
import android.util.SparseArray;

import app.files.RomTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RomInfo {
    public String romPath, fileName, displayName, directory, imagePath, description, pendingError;
    public int releaseYear, loadCount, itemCount, selectedIndex, rating, mapperType, saveSlot, version, colorMask;
    public ArrayList<String> tags;
    public List<RomTypes.RomType> cheats;
    public SparseArray<LibraryEntry> states;
    public boolean hasCheat, hasSave, wide, extendedImages, broken, locked, modified, hidden, loaded, starred;
    public String checksum, lastError, rawThumbnail;
    public int pageIndex;
    public String directionMode, buttonImages, loader;
    // has_touch_input, kept as the int the config gives
    public int touchInput;

    public RomInfo(String path, String fileName, String systemFolder, int itemCount, boolean isLibraryView) {
        this.broken = false; this.modified = false; this.hidden = false; this.description = null; this.rawThumbnail = null;
        this.mapperType = 0; this.hasCheat = false; this.saveSlot = 0; this.loadCount = 0; this.hasSave = false; this.releaseYear = 0;
        this.itemCount = 0; this.selectedIndex = 0; this.starred = false; this.rating = 0; this.pageIndex = 0;
        this.tags = new ArrayList<>(); this.lastError = null; this.version = 0;
        this.cheats = new ArrayList<>(); this.states = new SparseArray<>();

        this.romPath = path; this.fileName = fileName; this.directory = systemFolder;
        this.itemCount = itemCount;
        this.pendingError = null; this.colorMask = 32767;
        this.extendedImages = isLibraryView;
    }

    public String getThumbnail() { return rawThumbnail; }
    /**
     * imagePath must be set first, since the constructor leaves it null. With extendedImages on,
     * "a/b.png" becomes "a/b_ext.png", while "a/b_ext.png" is kept. replace rewrites every ".png"
     * in the path.
     */
    public String getCoverPath() { return (extendedImages && !imagePath.endsWith("_ext.png")) ? imagePath.replace(".png", "_ext.png") : imagePath; }
    /**
     * Returns null when selectedIndex is at or past itemCount, or when no entry is stored at that
     * key.
     */
    public LibraryEntry getSelectedItem() { return (selectedIndex < itemCount) ? states.get(selectedIndex) : null; }
    public LibraryEntry getStateAt(int pos) { return states.get(pos); }
    public int getMapperType() { return mapperType; }
    public String getDescription() { return description; }
    /**
     * Falls back to fileName when displayName is null or empty.
     */
    public String getDisplayName() { return !TextUtils.isEmpty(displayName) ? displayName : fileName; }
    public List<RomTypes.RomType> getCheats() { return cheats; }
    public String getFileName() { return fileName; }
    public int getRating() { return rating; }
    public int getReleaseYear() { return releaseYear; }
    /**
     * Matches only the exact, case-sensitive tag ".rtc".
     */
    public boolean hasRtcTag() { for (String tag : tags) if (tag.equals(".rtc")) return true; return false; }

    /**
     * Scans positions 0 to itemCount-1 and returns the first whose entry's keywords contain the
     * keyword lowercased in the US locale, or -1. A missing entry or failed lookup counts as no
     * match.
     */
    public int findStateIndex(String keyword) {
        for (int i = 0; i < itemCount; i++) {
            LibraryEntry entry = getStateAt(i);
            boolean found = false;
            try {
                found = entry.keywords.contains(keyword.toLowerCase(Locale.US));
            } catch (ClassCastException | NullPointerException e) {}
            if (found) return i;
        }
        return -1;
    }

    public String getDirectionMode() { return directionMode; }
    /**
     * A core that serves several platforms (rom_type lists more than one) runs each game under a
     * subsystem, which its saved states record.
     */
    public boolean isStateful() { return cheats.size() > 1; }
    public boolean isLocked() { return locked; }
    /**
     * No range check here; getSelectedItem returns null for an index out of range.
     */
    public void setSelectedIndex(int idx) { this.selectedIndex = idx; }
}
