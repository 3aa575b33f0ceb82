package app.core;

import java.util.ArrayList;
import java.util.List;

/**
 * One library block of a core (the lib_*N keys of its config section): the library name, its
 * summary, the ROM files it takes and its flags.
 */
public class LibraryEntry {
    public String name;
    public String summary;
    public int memoryMode;
    /**
     * File extensions without the dot, as the config lists them.
     */
    public final List<String> targetFiles = new ArrayList<>();
    /**
     * The same extensions with the leading dot.
     */
    public final ArrayList<String> extensions = new ArrayList<>();
    public int exitFlag, saveDisable, eatZip, fexFlag, cheatFlag;
    public final List<String> keywords = new ArrayList<>();
    public final List<String> tags = new ArrayList<>();

    public LibraryEntry(String name, String summary, int memoryMode) {
        this.name = name;
        this.summary = summary;
        this.memoryMode = memoryMode;
    }
}
