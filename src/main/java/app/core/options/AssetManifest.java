package app.core.options;

/**
 * Manifest of the bundled asset files, their timestamps and the core names.
 */
public final class AssetManifest {

    /**
     * Parallel to assetPaths: fileTimestamps[i] belongs to assetPaths[i], so both arrays must keep
     * the same length and order. For example, index 0 pairs with "data/config/FBA/menu.cfg" and
     * index 43 pairs with "data/doc/VBA/about.txt". Adding or removing a path without adding or
     * removing its timestamp at the same position shifts every later pairing.
     */
    public static final long[] fileTimestamps = new long[]{
            1630248705977L, 1630248705981L, 1630248705983L,
            1630248705955L, 1630248705955L,
            1630248705972L,
            1630248705934L, 1630248705934L, 1630248705934L,
            1630248705902L, 1630248705902L,
            1630248705902L, 1630248705902L,
            1630248705918L, 1630248705918L, 1630248705918L,
            1630248705955L, 1630248705955L,
            1630248705955L, 1633942188230L,
            1630248705899L, 1633069111296L, 1630248705902L,
            1633942188232L, 1630248705902L,
            1630248705949L, 1630248705949L, 1630248705949L,
            1630248705988L, 1630248705990L, 1630248705992L,
            1630248705934L, 1630248705934L,
            1630248705934L,
            1630248706295L, 1630248706288L, 1630248706276L,
            1630248706255L, 1630248706255L, 1630248706284L, 1630248706255L, 1630248706280L,
            1630248706300L, 1630248706272L,
            1633942188240L
    };

    /**
     * There are 45 entries, grouped in this order: 34 config files, 10 about.txt docs and the
     * N64 core's built-in cheat list, the files the app reads itself; 34 + 10 + 1 = 45, which
     * matches the timestamp count. Within each group the entries are sorted by core directory
     * name, then by file name, and the timestamps follow that same order.
     */
    public static final String[] assetPaths = new String[]{
            "data/config/FBA/menu.cfg", "data/config/FBA/preferences.cfg",
            "data/config/FBA/touch.cfg",
            "data/config/GEN/menu.cfg",
            "data/config/GEN/preferences.cfg",
            "data/config/GEN/touch.cfg",
            "data/config/mGBA/menu.cfg",
            "data/config/mGBA/preferences.cfg", "data/config/mGBA/touch.cfg",
            "data/config/N64/input.cfg",
            "data/config/N64/menu.cfg",
            "data/config/N64/preferences.cfg", "data/config/N64/touch.cfg",
            "data/config/NDS/menu.cfg",
            "data/config/NDS/preferences.cfg", "data/config/NDS/touch.cfg",
            "data/config/NES/menu.cfg",
            "data/config/NES/preferences.cfg",
            "data/config/NES/touch.cfg",
            "data/config/PlayStation/armeabi-v7a/preferences.cfg",
            "data/config/PlayStation/gestures.cfg", "data/config/PlayStation/input.cfg",
            "data/config/PlayStation/menu.cfg",
            "data/config/PlayStation/preferences.cfg", "data/config/PlayStation/touch.cfg",
            "data/config/SNES/menu.cfg",
            "data/config/SNES/preferences.cfg", "data/config/SNES/touch.cfg",
            "data/config/Stella/menu.cfg",
            "data/config/Stella/preferences.cfg", "data/config/Stella/touch.cfg",
            "data/config/VBA/menu.cfg",
            "data/config/VBA/preferences.cfg", "data/config/VBA/touch.cfg",
            "data/doc/FBA/about.txt", "data/doc/GEN/about.txt",
            "data/doc/mGBA/about.txt", "data/doc/N64/about.txt",
            "data/doc/NDS/about.txt", "data/doc/NES/about.txt",
            "data/doc/PlayStation/about.txt", "data/doc/SNES/about.txt",
            "data/doc/Stella/about.txt", "data/doc/VBA/about.txt",
            "data/data/N64/data/cheats.ini"
    };

    /**
     * These ten names match the core directory names used in assetPaths, including the lower-case
     * "mGBA". Matching is by exact spelling and case. This list is in its own order, not the
     * directory order of assetPaths, so nothing here may be looked up by shared index with the
     * other two arrays.
     */
    public static final String[] systemNames = new String[]{
            "PlayStation",
            "N64",
            "NDS",
            "VBA",
            "mGBA",
            "SNES",
            "NES",
            "GEN",
            "FBA",
            "Stella"
    };
}
