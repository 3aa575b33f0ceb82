package com.syrolix.lib_classicboy.file.archive;

import android.text.TextUtils;

import androidx.annotation.Keep;


import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Locale;

@Keep
public class ArchiveInfo {
  public static final int ITEM_TYPE_FILE = 0x01;
  public static final int ITEM_TYPE_FOLDER = 0x02;

  public static class ArchiveItem {
    public String name;
    public int flags;
    public long size;
    public boolean selected;
    public long checksum;

    /**
     * The third argument is not stored. Every item starts unselected.
     */
    public ArchiveItem(String name, int flags, long ignored, long size, long checksum) {
      this.name = name;
      this.flags = flags;
      this.size = size;
      this.selected = false;
      this.checksum = checksum;
    }
  }

  public String archiveName;
  private String firstTarget;
  public String typeName;
  public int targetNumber;
  public int result;
  public String resultMessage;
  public String topDir;
  public long archiveSize;
  public boolean isSolid;
  public int itemNumber;
  public int fileNumber;
  public int folderNumber;
  public int selectedNumber;
  public ArrayList<ArchiveItem> itemList;
  public long createTime;
  public long totalSize;

  public ArchiveInfo(String archiveName) {
    this.archiveName = archiveName;
    itemList = new ArrayList<>();
    itemList.clear();
  }

  /**
   * Items are appended in call order and duplicate names are kept, so the lookups by name below
   * act on the first match only.
   */
  public void addItem(String name, int flags, long ignored, long size, long checksum) {
    Long.toHexString(checksum);
    itemList.add(new ArchiveItem(name, flags, ignored, size, checksum));
  }

  public String getArchiveName() {
    return archiveName;
  }

  public long getArchiveSize() {
    return archiveSize;
  }

  public long getCreateTime() {
    return createTime;
  }

  public int getFileNumber() {
    return fileNumber;
  }

  public String getFirstTarget() {
    return firstTarget;
  }

  public int getFolderNumber() {
    return folderNumber;
  }

  public ArrayList<ArchiveItem> getItemList() {
    return itemList;
  }

  /**
   * Computed from fileNumber and folderNumber, not from itemList or itemNumber, so those counters
   * must be kept in step with the items added.
   */
  public int getItemNumber() {
    return fileNumber + folderNumber;
  }

  /**
   * Exact, case-sensitive match on the full item name. Returns -1 when no item has that name.
   */
  public long getItemSize(String elementPath) {
    for (int i = 0; i < itemList.size(); i++) {
      ArchiveItem element = itemList.get(i);
      if (element.name.equals(elementPath)) {
        return element.size;
      }
    }
    return -1;
  }

  public int getResult() {
    return result;
  }

  public String getResultMessage() {
    return resultMessage;
  }

  public int getSelectedNumber() {
    return selectedNumber;
  }

  public int getTargetNumber() {
    return targetNumber;
  }

  public String getTopDir() {
    return topDir;
  }

  public long getTotalSize() {
    return totalSize;
  }

  /**
   * Picks the file to open from this archive.
   * <ul>
   *   <li>The first ".cue" file whose extension is in the list is preferred.
   *   <li>Otherwise the first file whose extension is in the list is selected.
   *   <li>Otherwise the previously set first target is returned, if there is one.
   *   <li>Otherwise the first file in the archive, recognized or not, is selected.
   * </ul>
   *
   * @param extensions lower-case file extensions to recognize, or null
   * @return the name of the chosen file, or null if none is found
   */
  public String guessFirstTarget(ArrayList<String> extensions) {
    boolean firstTargetFound = false;
    boolean fileFound = false;
    boolean cueFound = false;
    String cueTarget = null;
    String bestTarget = null;
    int firstFileIndex = -1;

    // If there are no files in this archive, return
    // null
    if (fileNumber == 0) return null;

    // Walk through the file items in the archive, skipping folders.
    for (int i = 0; i < itemList.size(); i++) {
      ArchiveItem element = itemList.get(i);
      if ((element.flags & ITEM_TYPE_FOLDER) != 0) continue;
      if (!fileFound) {
        firstFileIndex = i;
        fileFound = true;
      }

      // Skip names without a usable extension. lastIndexOf returns -1
      // when there is no dot, so the start index becomes 0; a leading
      // or trailing dot is skipped as well.
      if (extensions != null) {
        // Start index of the extension: "game.bin" gives 5, "bin" gives 0, ".cue" gives 1 and "a."
        // gives 2, equal to the length; the last three are skipped.
        int parity = element.name.lastIndexOf(".") + 1;
        if (parity <= 1 || parity == element.name.length()) continue;

        // convert the extension to lower case then compare it
        // to the extension list.
        String shortname = element.name.substring(parity).toLowerCase(Locale.US);

        // Remember the first recognized ".cue" file and the first
        // recognized file of any kind.
        if (extensions.contains(shortname)) {
          if (!cueFound && shortname.equals("cue")) {
            cueTarget = element.name;
            cueFound = true;
          }
          if (!firstTargetFound) {
            bestTarget = element.name;
            firstTargetFound = true;
          }
        }
      }
    }

    // Prefer a cue file, then the first recognized file, then the
    // previously set first target, then the first file.
    if (cueFound) {
      return cueTarget;
    }
    if (firstTargetFound) {
      return bestTarget;
    }
    if (!TextUtils.isEmpty(firstTarget)) {
      return firstTarget;
    }
    if (fileFound) {
      return itemList.get(firstFileIndex).name;
    }

    // No file was found
    return null;
  }

  /**
   * True only when topDir is non-empty and every item name starts with it; an empty item list also
   * gives true. On the first mismatch topDir is cleared, so later calls return false at once.
   */
  public boolean ifHasTopDir() {
    if (TextUtils.isEmpty(topDir)) {
      return false;
    } else {
      for (ArchiveItem item : itemList) {
        if (!item.name.startsWith(topDir)) {
          topDir = "";
          return false;
        }
      }
      return true;
    }
  }

  /**
   * A dot is prefixed when missing, so "iso" matches "game.ISO" but not "gamebiso". Only item
   * names are lower-cased; format is compared as passed.
   */
  public boolean isIncludeFormat(String format) {
    if (!format.startsWith(".")) {
      format = StringUtils.concat(".", format);
    }
    for (int i = 0; i < itemList.size(); i++) {
      ArchiveItem element = itemList.get(i);
      if (element.name.toLowerCase(Locale.US).endsWith(format)) {
        return true;
      }
    }
    return false;
  }

  public boolean isSolid() {
    return isSolid;
  }

  /**
   * Index of the first item with exactly this name, or -1.
   */
  public int searchItem(String elementPath) {
    for (int i = 0; i < itemList.size(); i++) {
      ArchiveItem element = itemList.get(i);
      if (element.name.equals(elementPath)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns index on success, or -1 when it is out of range. The exception is printed, not
   * rethrown, and selectedNumber is left unchanged.
   */
  public int selectItem(int index, boolean selection) {
    try {
      itemList.get(index).selected = selection;
    } catch (IndexOutOfBoundsException ex) {
      ex.printStackTrace();
      return -1;
    }
    return index;
  }

  public void setResult(int result) {
    this.result = result;
  }

  public void setResultMessage(String resultMessage) {
    this.resultMessage = resultMessage;
  }

  /**
   * Only the first item with this exact name is changed. Returns its index, or -1 when none
   * matches.
   */
  public int selectItem(String elementPath, boolean selection) {
    for (int i = 0; i < itemList.size(); i++) {
      ArchiveItem element = itemList.get(i);
      if (element.name.equals(elementPath)) {
        element.selected = selection;
        return i;
      }
    }
    return -1;
  }
}
