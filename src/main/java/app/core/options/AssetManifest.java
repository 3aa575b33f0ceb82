/*
 * Holds three fixed tables about bundled data: 125 relative asset paths under data/ (per-system
 * config files, support files such as images and binaries, about texts, string tables for three
 * locales, and one readme), 125 long timestamp values, and ten system names. The two 125-entry
 * arrays have the same length, so an index i picks one path and its value together. The class has
 * no methods and needs no instance; callers read the public static arrays directly. The order of
 * systemNames is independent of how the paths are grouped.
 */
package app.core.options;

/**
 * Manifest of the bundled asset files, their timestamps and the core names.
 */
public final class AssetManifest {

    /**
     * Each entry goes with the assetPaths entry at the same position; for example, the first five
     * values go with the five FBA config files. Values repeat across files and are not sorted, so
     * a value cannot be used to find a file, and only the shared index links the two arrays. If a
     * path is added, removed or moved, the value at that position must change with it, or every
     * later path pairs with the wrong value. final fixes only the array reference, so any code
     * that reaches the field can still reassign its elements.
     */
    public static final long[] fileTimestamps = new long[]{
            1630248705977L, 1630248705979L, 1630248705981L, 1630248705982L, 1630248705983L,
            1630248705955L, 1630248705955L, 1630248705955L,
            1630248705970L, 1630248705972L,
            1630248705934L, 1630248705934L, 1630248705934L, 1630248705934L,
            1630248705902L, 1630248705902L, 1630248705902L, 1630248705902L,
            1630248705902L, 1630248705902L,
            1630248705918L, 1630248705918L, 1630248705918L, 1630248705918L,
            1630248705955L, 1630248705955L, 1630248705955L, 1630248705955L,
            1630248705955L, 1633942188230L,
            1630248705899L, 1633069111296L, 1630248705902L, 1630248705902L,
            1633942188232L, 1630248705902L,
            1630248705949L, 1630248705949L, 1630248705949L, 1630248705949L,
            1630248705988L, 1630248705989L, 1630248705990L, 1630248705992L,
            1630248705918L, 1630248705934L, 1630248705934L, 1630248705934L, 1630248705934L,
            1630248705934L,
            1630248706250L, 1614003029474L, 1614003029479L,
            1614003029481L, 1614003029454L, 1614003029454L, 1614003029455L,
            1614003029457L, 1614003029458L, 1614003029459L, 1614003029462L,
            1614003029468L, 1614003029469L, 1614003029443L, 1614003029417L,
            1630248706119L, 1630248706119L, 1630248706119L, 1630248706119L,
            1630248706134L, 1630248706134L, 1630248706134L, 1630248706134L,
            1614003029435L,
            1626086070313L,
            1614003029449L, 1614003029451L,
            1630248706055L, 1614003029410L, 1614003029411L, 1614003029414L,
            1614003029447L, 1614003029484L, 1614003029439L,
            1630248706295L, 1630248706288L, 1630248706276L,
            1630248706255L, 1630248706255L, 1630248706284L, 1630248706255L, 1630248706280L,
            1630248706300L, 1630248706272L,
            1630248706402L, 1630248706402L, 1630248706402L,
            1630248706386L, 1630248706390L, 1630248706399L,
            1630248706350L, 1630248706355L, 1630248706355L,
            1630248706303L, 1630248706319L, 1630248706319L, 1630248706319L,
            1630248706334L, 1630248706334L,
            1630248706375L, 1630248706377L, 1630248706379L,
            1630248706303L, 1630248706303L, 1630248706303L,
            1630248706355L, 1630248706355L, 1630248706355L,
            1630248706418L, 1630248706418L, 1630248706418L,
            1630248706334L, 1630248706334L, 1630248706334L,
            1625841970882L
    };

    /**
     * Paths use forward slashes and are grouped first by kind (config, data, doc, lang) and then
     * by system folder. The folders run in case-insensitive alphabetical order (FBA, GEN, mGBA,
     * N64, ...), and data/readme comes last. Each of the ten systems has strings_en, strings_zh_CN
     * and strings_zh_TW files, which gives 30 lang entries. Config sets differ per system: N64 has
     * six files, including emulation.cfg and input.cfg, while mGBA has four. The only config path
     * with an extra folder level is PlayStation/armeabi-v7a/preferences.cfg.
     */
    public static final String[] assetPaths = new String[]{
            "data/config/FBA/menu.cfg", "data/config/FBA/path.cfg", "data/config/FBA/preferences.cfg",
            "data/config/FBA/subsystem.cfg", "data/config/FBA/touch.cfg",
            "data/config/GEN/menu.cfg", "data/config/GEN/path.cfg",
            "data/config/GEN/preferences.cfg", "data/config/GEN/subsystem.cfg",
            "data/config/GEN/touch.cfg",
            "data/config/mGBA/menu.cfg", "data/config/mGBA/path.cfg",
            "data/config/mGBA/preferences.cfg", "data/config/mGBA/touch.cfg",
            "data/config/N64/emulation.cfg", "data/config/N64/input.cfg",
            "data/config/N64/menu.cfg", "data/config/N64/path.cfg",
            "data/config/N64/preferences.cfg", "data/config/N64/touch.cfg",
            "data/config/NDS/menu.cfg", "data/config/NDS/path.cfg",
            "data/config/NDS/preferences.cfg", "data/config/NDS/touch.cfg",
            "data/config/NES/core_nes.cfg", "data/config/NES/menu.cfg",
            "data/config/NES/path.cfg", "data/config/NES/preferences.cfg",
            "data/config/NES/touch.cfg",
            "data/config/PlayStation/armeabi-v7a/preferences.cfg",
            "data/config/PlayStation/gestures.cfg", "data/config/PlayStation/input.cfg",
            "data/config/PlayStation/menu.cfg", "data/config/PlayStation/path.cfg",
            "data/config/PlayStation/preferences.cfg", "data/config/PlayStation/touch.cfg",
            "data/config/SNES/menu.cfg", "data/config/SNES/path.cfg",
            "data/config/SNES/preferences.cfg", "data/config/SNES/touch.cfg",
            "data/config/Stella/menu.cfg", "data/config/Stella/path.cfg",
            "data/config/Stella/preferences.cfg", "data/config/Stella/touch.cfg",
            "data/config/VBA/emu_vba.cfg", "data/config/VBA/emu_vba.ini",
            "data/config/VBA/menu.cfg", "data/config/VBA/path.cfg",
            "data/config/VBA/preferences.cfg", "data/config/VBA/touch.cfg",
            "data/data/FBA/fba/hiscore.dat", "data/data/FBA/fba/neocdz.zip",
            "data/data/FBA/fba/neogeo.zip", "data/data/FBA/images/drawable-xhdpi/ic_core_fba.png",
            "data/data/GEN/areplay.bin", "data/data/GEN/bios.gg",
            "data/data/GEN/bios_CD_E.bin", "data/data/GEN/bios_CD_J.bin",
            "data/data/GEN/bios_CD_U.bin", "data/data/GEN/ggenie.bin",
            "data/data/GEN/images/drawable-xhdpi/ic_core_gen.png",
            "data/data/GEN/sk.bin", "data/data/GEN/sk2chip.bin",
            "data/data/mGBA/images/drawable-xhdpi/ic_core_mgba.png",
            "data/data/N64/data/font.ttf", "data/data/N64/data/Glide64mk2.ini",
            "data/data/N64/data/GLideN64.custom.ini",
            "data/data/N64/data/gln64.conf", "data/data/N64/data/gln64rom.conf",
            "data/data/N64/data/mupen64plus.cht", "data/data/N64/data/mupen64plus.ini",
            "data/data/N64/data/mupencheat.txt", "data/data/N64/data/RiceVideoLinux.ini",
            "data/data/N64/images/drawable-xhdpi/ic_core_n64.png",
            "data/data/NDS/images/drawable-xhdpi/ic_core_nds.png",
            "data/data/NES/disksys.rom",
            "data/data/NES/images/drawable-xhdpi/ic_core_nes.png",
            "data/data/PlayStation/data/cheatpops.db",
            "data/data/PlayStation/images/drawable-xhdpi/ic_core_playstation.png",
            "data/data/PlayStation/images/drawable-xhdpi/ic_disk_select.png",
            "data/data/PlayStation/scph5501.bin",
            "data/data/SNES/images/drawable-xhdpi/ic_core_snes.png",
            "data/data/Stella/images/drawable-xhdpi/ic_core_stella.png",
            "data/data/VBA/images/drawable-xhdpi/ic_core_vba.png",
            "data/doc/FBA/about.txt", "data/doc/GEN/about.txt",
            "data/doc/mGBA/about.txt", "data/doc/N64/about.txt",
            "data/doc/NDS/about.txt", "data/doc/NES/about.txt",
            "data/doc/PlayStation/about.txt", "data/doc/SNES/about.txt",
            "data/doc/Stella/about.txt", "data/doc/VBA/about.txt",
            "data/lang/FBA/strings_en.properties", "data/lang/FBA/strings_zh_CN.properties",
            "data/lang/FBA/strings_zh_TW.properties", "data/lang/GEN/strings_en.properties",
            "data/lang/GEN/strings_zh_CN.properties", "data/lang/GEN/strings_zh_TW.properties",
            "data/lang/mGBA/strings_en.properties", "data/lang/mGBA/strings_zh_CN.properties",
            "data/lang/mGBA/strings_zh_TW.properties", "data/lang/N64/strings_en.properties",
            "data/lang/N64/strings_zh_CN.properties", "data/lang/N64/strings_zh_TW.properties",
            "data/lang/NDS/strings_en.properties", "data/lang/NDS/strings_zh_CN.properties",
            "data/lang/NDS/strings_zh_TW.properties", "data/lang/NES/strings_en.properties",
            "data/lang/NES/strings_zh_CN.properties", "data/lang/NES/strings_zh_TW.properties",
            "data/lang/PlayStation/strings_en.properties",
            "data/lang/PlayStation/strings_zh_CN.properties",
            "data/lang/PlayStation/strings_zh_TW.properties",
            "data/lang/SNES/strings_en.properties", "data/lang/SNES/strings_zh_CN.properties",
            "data/lang/SNES/strings_zh_TW.properties", "data/lang/Stella/strings_en.properties",
            "data/lang/Stella/strings_zh_CN.properties", "data/lang/Stella/strings_zh_TW.properties",
            "data/lang/VBA/strings_en.properties", "data/lang/VBA/strings_zh_CN.properties",
            "data/lang/VBA/strings_zh_TW.properties",
            "data/readme"
    };

    /**
     * Each name matches a system folder segment in assetPaths exactly, including case, as with
     * mGBA. The order here starts with PlayStation and differs from the alphabetical folder order
     * there, so a position in this array is not a position in those path groups; the folder name
     * is what links the two.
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
