package app.files;

import android.text.TextUtils;

import app.settings.ArtConfig;
import app.ui.Extractor;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The systems a ROM can belong to. A system's name (RomType.systemName, the same as the constant's
 * name) is its key everywhere: the table of the ROM database, GameItem.systemId, the rom_type
 * values of the core config, the romTypes attribute of the core manifest and the preference keys.
 * Extensions keep their leading dot and are lowercase.
 */
public final class RomTypes {

    public enum RomType {
        FBA("Arcade (FB Alpha)", 2012, ".zip"),
        MAME_2003("Arcade (MAME 2003)", 2003, ".zip"),
        MAME_2010("Arcade (MAME 2010)", 2010, ".zip"),
        ATARI_2600("Atari 2600", 1977, ".a26"),
        NEC_PCE("NEC PC Engine", 1987, ".pce"),
        NEC_PCE_CD("NEC PC Engine CD", 1988, ".cue"),
        NEOGEO_CD("SNK Neo Geo CD", 1994, ".cue"),
        NEOGEO_POCKET("SNK Neo Geo Pocket", 1998, ".ngp"),
        NEOGEO_POCKET_COLOR("SNK Neo Geo Pocket Color", 1999, ".ngc"),
        NINTENDO_NES("Nintendo Entertainment System", 1983, ".nes", ".fds", ".unf", ".unif"),
        NINTENDO_SNES("Super Nintendo", 1990, ".smc", ".sfc", ".swc", ".fig"),
        NINTENDO_N64("Nintendo 64", 1996, ".n64", ".v64", ".z64"),
        NINTENDO_GB("Nintendo Game Boy", 1989, ".gb"),
        NINTENDO_GBC("Nintendo Game Boy Color", 1998, ".gbc"),
        NINTENDO_GBA("Nintendo Game Boy Advance", 2001, ".gba"),
        NINTENDO_DS("Nintendo DS", 2004, ".nds"),
        NINTENDO_POKEMINI("Nintendo Pokemon Mini", 2001, ".min"),
        SEGA_MASTERSYSTEM("Sega Master System", 1985, ".sms"),
        SEGA_GG("Sega Game Gear", 1990, ".gg"),
        SEGA_MD("Sega Mega Drive", 1988, ".md", ".gen", ".smd", ".bin"),
        SEGA_32X("Sega 32X", 1994, ".32x"),
        SEGA_CD("Sega CD", 1991, ".cue", ".iso"),
        SEGA_SATURN("Sega Saturn", 1994, ".cue", ".iso"),
        SONY_PS1("Sony PlayStation", 1994, ".cue", ".bin", ".img", ".pbp"),
        SONY_PSP("Sony PSP", 2004, ".iso", ".cso", ".pbp"),
        WONDERSWAN("Bandai WonderSwan", 1999, ".ws"),
        WONDERSWAN_COLOR("Bandai WonderSwan Color", 2000, ".wsc");

        public final String systemName;
        public final String title;
        public final int year;
        public final String[] extensions;

        RomType(String title, int year, String... extensions) {
            this.systemName = name();
            this.title = title;
            this.year = year;
            this.extensions = extensions;
        }
    }

    /**
     * Every system, in declaration order.
     */
    public static final List<RomType> allRomTypes = Collections.unmodifiableList(Arrays.asList(RomType.values()));

    /**
     * Sorted known ROM sizes in bytes, for Utility.binarySearch. GameLibrary fills the arcade,
     * Saturn and GBA tables from the raw resources; the other systems ship no table, so their
     * files are only recognised by extension.
     */
    public static int[] fbaSizes, mame2003Sizes, mame2010Sizes, segaSaturnSizes, nintendoGbaSizes;
    public static final int[] atari2600Sizes = {}, necPceSizes = {}, necPceCdSizes = {}, neoGeoCdSizes = {},
            neoGeoPocketSizes = {}, neoGeoPocketColorSizes = {}, nintendoDsSizes = {}, nintendoGbSizes = {},
            nintendoGbcSizes = {}, nintendoN64Sizes = {}, nintendoNesSizes = {}, nintendoPokeminiSizes = {},
            nintendoSnesSizes = {}, sega32xSizes = {}, segaCdSizes = {}, segaGgSizes = {},
            segaMasterSystemSizes = {}, segaMdSizes = {}, wonderswanSizes = {}, wonderswanColorSizes = {};

    /**
     * Sizes of the arcade sets' _EXT tables, filled by ScanRomsService from the raw resources.
     */
    public static int[] fbaExtSizes, mame2003ExtSizes, mame2010ExtSizes;
    public static HashMap<RomType, int[]> extSizesMap;

    private static final String[] ART_KINDS = {"Named_Boxarts", "Named_Titles", "Named_Snaps"};

    /**
     * The system whose systemName is given, or null.
     */
    public static RomType fromId(String systemName) {
        if (systemName == null) return null;
        for (RomType type : RomType.values()) {
            if (type.systemName.equals(systemName)) return type;
        }
        return null;
    }

    /**
     * The system of a database table; the companion tables end in "_EXT" (FBA_EXT is FBA).
     */
    public static RomType forTable(String tableName) {
        if (tableName != null && tableName.endsWith("_EXT")) {
            tableName = tableName.substring(0, tableName.length() - 4);
        }
        return fromId(tableName);
    }

    /**
     * Every system that takes the file's extension, matched case-insensitively. An empty list when
     * there is none.
     */
    public static List<RomType> findTypesByName(String fileName) {
        List<RomType> list = new ArrayList<>();
        if (fileName == null) return list;
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) return list;
        String ext = fileName.substring(dot).toLowerCase(Locale.US);
        for (RomType type : RomType.values()) {
            for (String e : type.extensions) {
                if (e.equals(ext)) {
                    list.add(type);
                    break;
                }
            }
        }
        return list;
    }

    /**
     * The first system that takes the file's extension, or null.
     */
    public static RomType findRomType(String fileName) {
        List<RomType> list = findTypesByName(fileName);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The name shown for a system; null for no system.
     */
    public static String getTypeName(RomType type) {
        return type == null ? null : type.title;
    }

    /**
     * Art URLs by kind (Named_Boxarts, Named_Titles, Named_Snaps), built as
     * "base/system/kind/name.png" from the art server's base URL, the system name, the kind and the
     * art name (the database's arts value, else the game name, with the characters that can't
     * stand in a file name replaced by '_'). A kind is listed only when the art config enables it
     * for the full or the lite version; the map is empty without a base URL, system or name.
     */
    public static Map<String, URL> getArtUrls(String arts, String name, RomType type) {
        HashMap<String, URL> urls = new HashMap<>();
        ArtConfig config = ArtConfig.getInstance();
        String artName = !TextUtils.isEmpty(arts) ? arts : name;
        if (type == null || TextUtils.isEmpty(config.baseUrl) || TextUtils.isEmpty(artName)) {
            return urls;
        }
        boolean[] enabled = Extractor.checkFullVersionState()
                ? new boolean[]{config.artBoxFull, config.artTitleFull, config.artSnapFull}
                : new boolean[]{config.artBoxLite, config.artTitleLite, config.artSnapLite};
        String base = config.baseUrl.endsWith("/") ? config.baseUrl : config.baseUrl + "/";
        try {
            String file = URLEncoder.encode(artName.replaceAll("[&*/:`<>?\\\\|]", "_"), "UTF-8").replace("+", "%20");
            for (int i = 0; i < ART_KINDS.length; i++) {
                if (enabled[i]) {
                    urls.put(ART_KINDS[i], new URL(base + type.systemName + "/" + ART_KINDS[i] + "/" + file + ".png"));
                }
            }
        } catch (UnsupportedEncodingException | MalformedURLException e) {
            urls.clear();
        }
        return urls;
    }

    /**
     * Orders systems by release year, then by name; no system goes last.
     */
    public static class PlatformTimeComparator implements Comparator<RomType> {
        @Override
        public int compare(RomType a, RomType b) {
            if (a == null || b == null) return a == b ? 0 : a == null ? 1 : -1;
            return a.year != b.year ? Integer.compare(a.year, b.year) : a.title.compareToIgnoreCase(b.title);
        }
    }

    /**
     * Orders systems by the name shown; no system goes last.
     */
    public static class PlatformNameComparator implements Comparator<RomType> {
        @Override
        public int compare(RomType a, RomType b) {
            if (a == null || b == null) return a == b ? 0 : a == null ? 1 : -1;
            return a.title.compareToIgnoreCase(b.title);
        }
    }

    /**
     * The detail columns of one game in the ROM database (see GameDetailsLoader).
     */
    public static class GameDetails {
        public String description, crc, md5, genre, origin, developer, publisher, crc64, franchise, esrbRating;
        public int releaseYear, rumble, analog, users, coop, mempak, edgeRating, famitsuRating, tgdbRating,
                elspaRating, transferpak;
    }
}
