/*
 * Keeps two static lookup tables from string keys to Android resource ids, and turns a label key
 * into its localized text. Both maps start empty. registerLabels fills labelResIds with the labels
 * not tied to one core. registerAllLabels runs registerLabels, then adds the per-core labels and
 * every iconResIds entry. lookupLabel reads only labelResIds and resolves the id through the
 * Context it is given, returning null for any key not yet registered, so registration has to run
 * before any lookup can succeed.
 */
package app.core.options;

import android.content.Context;

import com.syrolix.classicboypro.R;

import java.util.HashMap;

/**
 * Has only static members, so no instance is ever needed. All of its state lives in the two maps
 * below, which persist for as long as the class stays loaded. Entries added by one registration
 * call stay visible to every later lookup made from any Context.
 */
public class CoreOptionLabels {

    /**
     * Maps a label key to an R.string id, and each key is spelled like its resource field. For
     * example, "core_itemAuto" maps to R.string.core_itemAuto. The core_pidr_biosSel keys are the
     * only ones that point at ids from another prefix. Matching is by exact, case-sensitive String
     * equality, so "core_itemauto" finds nothing. The field is public and non-final, so code
     * outside this class can also add or replace entries.
     */
    public static HashMap<String, Integer> labelResIds = new HashMap<>();
    /**
     * Maps an icon file name, including its ".png" suffix, to an R.drawable id. "ic_core_nes.png"
     * yields R.drawable.ic_core_nes, while "ic_core_nes" yields null. No method in this class
     * reads this map; it is used only through the field itself. It stays empty unless
     * registerAllLabels has run, because registerLabels adds no icons.
     */
    public static HashMap<String, Integer> iconResIds = new HashMap<>();

    /**
     * Returns the text of the string resource registered under key, resolved through the given
     * context, or null when the key has no entry. Before any register call the map is empty, so
     * every key yields null. A null key also yields null, because no null key is ever put. For
     * example, after registerLabels, lookupLabel(ctx, "core_regionPAL") returns
     * ctx.getString(R.string.core_regionPAL).
     */
    public static String lookupLabel(Context context, String key) {
        // HashMap.get returns null both for an unregistered key and for a null key, so resId is
        // null in either case and the caller cannot tell the two apart.
        Integer resId = labelResIds.get(key);
        // This null check has to come before intValue. Unboxing a null Integer throws
        // NullPointerException, so without the check an unknown key would end in an exception
        // instead of a null return.
        if(resId != null)
            return context.getString(resId.intValue());
        else
            return null;
    }

    /**
     * Fills labelResIds with the keys that belong to no single core, each key named after the
     * R.string field it maps to. HashMap.put replaces the value of a key already present, so
     * running this twice, or after registerAllLabels, leaves the same pairs and the same map size.
     * It touches neither the icon map nor any core_<name>_ key, so when only this method has run,
     * a lookup of "core_nes_title" still returns null.
     */
    public static void registerLabels() {
        // --- labels ---
        labelResIds.put("core_categoryEmulation", R.string.core_categoryEmulation);
        // These are the category keys. lookupLabel(ctx, "core_categoryVideo") resolves to
        // R.string.core_categoryVideo. Each value is a compile-time reference to a generated R
        // field, so a new key can only be added together with a matching string resource;
        // otherwise the build fails.
        labelResIds.put("core_categoryInput", R.string.core_categoryInput);
        labelResIds.put("core_categoryVideo", R.string.core_categoryVideo);
        labelResIds.put("core_categoryAudio", R.string.core_categoryAudio);
        labelResIds.put("core_categorySystem", R.string.core_categorySystem);
        labelResIds.put("core_categoryPath", R.string.core_categoryPath);

        // The generic item keys start with core_item with no underscore after it. That keeps them
        // apart from the core_item_ keys that registerAllLabels adds, for example "core_itemNone"
        // versus "core_item_sysCard1". A later put with exactly the same string would replace the
        // value stored here instead of adding a second entry.
        labelResIds.put("core_itemAuto", R.string.core_itemAuto);
        labelResIds.put("core_itemDefault", R.string.core_itemDefault);
        labelResIds.put("core_itemNone", R.string.core_itemNone);
        labelResIds.put("core_itemEnable", R.string.core_itemEnable);
        labelResIds.put("core_itemDisable", R.string.core_itemDisable);
        labelResIds.put("core_itemNative", R.string.core_itemNative);
        labelResIds.put("core_itemSynch", R.string.core_itemSynch);
        labelResIds.put("core_itemAsynch", R.string.core_itemAsynch);
        labelResIds.put("core_itemPrecache", R.string.core_itemPrecache);
        // Each key is one opaque string. "core_itemPort12" is not built from the Port1 and Port2
        // entries; it resolves only through its own resource id, so removing it does not fall back
        // to either of the other two.
        labelResIds.put("core_itemPort1", R.string.core_itemPort1);
        labelResIds.put("core_itemPort2", R.string.core_itemPort2);
        labelResIds.put("core_itemPort12", R.string.core_itemPort12);
        // The colour items follow the same key-equals-resource-name pattern. The text shown for
        // "core_itemColorRed" therefore comes only from R.string.core_itemColorRed, and
        // Context.getString picks the variant for the context's current configuration, so this
        // table stays the same across locales.
        labelResIds.put("core_itemColorWhite", R.string.core_itemColorWhite);
        labelResIds.put("core_itemColorBlack", R.string.core_itemColorBlack);
        labelResIds.put("core_itemColorRed", R.string.core_itemColorRed);
        labelResIds.put("core_itemColorBlue", R.string.core_itemColorBlue);
        labelResIds.put("core_itemColorYellow", R.string.core_itemColorYellow);

        // A key repeated anywhere in this method or in registerAllLabels would quietly replace the
        // earlier value, because put overwrites. As written, the keys in this method do not repeat
        // any of the core_<name>_ or core_item_ keys added later, so every lookup gets the id
        // shown beside its key.
        labelResIds.put("core_cpuEmuModeType", R.string.core_cpuEmuModeType);
        labelResIds.put("core_cpuEmuModeJIT", R.string.core_cpuEmuModeJIT);
        labelResIds.put("core_cpuEmuModeInterp", R.string.core_cpuEmuModeInterp);

        // Title and Summary keys are independent entries, and having one does not give you the
        // other. lookupLabel returns text for "core_videoRatioTitle", but an invented
        // "core_videoRatioSummary" returns null, because that key is never put.
        labelResIds.put("core_videoFrameSkipForbidTitle", R.string.core_videoFrameSkipForbidTitle);
        labelResIds.put("core_videoFrameSkipForbidSummary", R.string.core_videoFrameSkipForbidSummary);
        labelResIds.put("core_videoRemoveSpriteLimitTitle", R.string.core_videoRemoveSpriteLimitTitle);
        labelResIds.put("core_videoRemoveSpriteLimitSummary", R.string.core_videoRemoveSpriteLimitSummary);
        labelResIds.put("core_videoRatioTitle", R.string.core_videoRatioTitle);
        labelResIds.put("core_videoRatioItemForce4v3", R.string.core_videoRatioItemForce4v3);
        labelResIds.put("core_videoRatioItemForce16v9", R.string.core_videoRatioItemForce16v9);

        // Value keys resolve exactly like title keys. The table records nothing about which value
        // belongs to which title, so the grouping lives only in the key names. The order written
        // here is not kept either, since HashMap iteration order does not follow insertion order.
        labelResIds.put("core_ntscFilterTitle", R.string.core_ntscFilterTitle);
        labelResIds.put("core_ntscFilterCompo", R.string.core_ntscFilterCompo);
        labelResIds.put("core_ntscFilterSvid", R.string.core_ntscFilterSvid);
        labelResIds.put("core_ntscFilterRGB", R.string.core_ntscFilterRGB);
        labelResIds.put("core_ntscFilterRF", R.string.core_ntscFilterRF);
        labelResIds.put("core_ntscFilterMono", R.string.core_ntscFilterMono);

        // Shared region keys such as "core_regionNTSC" are separate from per-core keys like
        // "core_nes_regionTitle" or "core_gen_regionPAL". Each of these resolves through its own
        // resource id, so editing one string resource changes only the key mapped to it.
        labelResIds.put("core_regionTitle", R.string.core_regionTitle);
        labelResIds.put("core_regionPAL", R.string.core_regionPAL);
        labelResIds.put("core_regionNTSC", R.string.core_regionNTSC);
        labelResIds.put("core_regionJapan", R.string.core_regionJapan);
        labelResIds.put("core_regionUSA", R.string.core_regionUSA);
        labelResIds.put("core_regionEurope", R.string.core_regionEurope);

        // These are four separate scanline entries. lookupLabel(ctx,
        // "core_videoLastScanlinePalTitle") returns the text of
        // R.string.core_videoLastScanlinePalTitle. The similarly named "core_bpsx_lastPalScanline"
        // added later is a different key mapped to a different id.
        labelResIds.put("core_videoInitialScanlineTitle", R.string.core_videoInitialScanlineTitle);
        labelResIds.put("core_videoLastScanlineTitle", R.string.core_videoLastScanlineTitle);
        labelResIds.put("core_videoInitialScanlinePalTitle", R.string.core_videoInitialScanlinePalTitle);
        labelResIds.put("core_videoLastScanlinePalTitle", R.string.core_videoLastScanlinePalTitle);

        // lookupLabel does one exact get and has no fallback. A per-core key that was never
        // registered does not fall back to this shared "core_audioSampleRate" entry; it returns
        // null.
        labelResIds.put("core_audioSampleRate", R.string.core_audioSampleRate);

        // These are value keys for the interpolation choice. Adding another choice needs one more
        // put here plus the matching R.string entry. The next registration call then makes it
        // reachable through lookupLabel with no other change in this class.
        labelResIds.put("core_audioIntpolaTitle", R.string.core_audioIntpolaTitle);
        labelResIds.put("core_audioIntpolaSimple", R.string.core_audioIntpolaSimple);
        labelResIds.put("core_audioIntpolaGaussian", R.string.core_audioIntpolaGaussian);
        labelResIds.put("core_audioIntpolaCubic", R.string.core_audioIntpolaCubic);
        labelResIds.put("core_audioIntpolaSinc", R.string.core_audioIntpolaSinc);
        labelResIds.put("core_audioIntpolaLinear", R.string.core_audioIntpolaLinear);

        // Nothing checks an id when it is inserted. lookupLabel passes it straight to
        // Context.getString, which throws Resources.NotFoundException if the id does not name a
        // string resource. Only R.string ids belong in this map, never R.drawable or other
        // resource types.
        labelResIds.put("core_audioLowPassEnabledTitle", R.string.core_audioLowPassEnabledTitle);
        labelResIds.put("core_audioLowPassEnabledSummary", R.string.core_audioLowPassEnabledSummary);
        labelResIds.put("core_audioLowPassRangeSelect", R.string.core_audioLowPassRangeSelect);

        // These are the input-type keys. Because the map is static, these entries remain after the
        // first registration and every later lookup sees them. getString resolves the text against
        // whichever Context is passed in on that call.
        labelResIds.put("core_inputTouch", R.string.core_inputTouch);
        labelResIds.put("core_inputMouse", R.string.core_inputMouse);
        labelResIds.put("core_inputPointer", R.string.core_inputPointer);
        labelResIds.put("core_inputLightgun", R.string.core_inputLightgun);
        labelResIds.put("core_inputStylus", R.string.core_inputStylus);
        labelResIds.put("core_inputGamepad", R.string.core_inputGamepad);
        labelResIds.put("core_inputAnalog", R.string.core_inputAnalog);

        // This shared key is separate from the per-core "core_pce_mouseSensitivityTitle" and
        // "core_bpsx_mouseSensitivity". Each of the three resolves through its own id, so the
        // three labels can carry different text.
        labelResIds.put("core_mouseSensitivityTitle", R.string.core_mouseSensitivityTitle);

        // A title and its summary take two lookups. Code that shows both calls lookupLabel once
        // with "core_dpadOppAllowTitle" and once with "core_dpadOppAllowSummary". Either result
        // can be null on its own if its put is removed.
        labelResIds.put("core_dpadOppAllowTitle", R.string.core_dpadOppAllowTitle);
        labelResIds.put("core_dpadOppAllowSummary", R.string.core_dpadOppAllowSummary);

        labelResIds.put("core_vibratorEnableTitle", R.string.core_vibratorEnableTitle);

        labelResIds.put("core_solarSensorIntensity", R.string.core_solarSensorIntensity);

        // The cheat and BIOS import and select keys below are put by this shared method. They
        // therefore resolve even when only registerLabels has been called, which is not true of
        // any core_<name>_ key.
        labelResIds.put("core_cheatImportTitle", R.string.core_cheatImportTitle);
        labelResIds.put("core_cheatImportSummary", R.string.core_cheatImportSummary);
        labelResIds.put("core_cheatSelectTitle", R.string.core_cheatSelectTitle);

        // The shared CD image cache pair is separate from the later "core_pce_cdImageCacheTitle"
        // and "core_pce_cdImageCacheSummary" entries. Each pair maps to its own ids, so either
        // pair can change text without touching the other.
        labelResIds.put("core_diskCdImageCacheTitle", R.string.core_diskCdImageCacheTitle);
        labelResIds.put("core_diskCdImageCacheSummary", R.string.core_diskCdImageCacheSummary);

        labelResIds.put("core_biosSkipTitle", R.string.core_biosSkipTitle);
        labelResIds.put("core_biosSkipSummary", R.string.core_biosSkipSummary);
        labelResIds.put("core_biosImportTitle", R.string.core_biosImportTitle);
        labelResIds.put("core_biosImportSummary", R.string.core_biosImportSummary);
        labelResIds.put("core_biosSelectTitle", R.string.core_biosSelectTitle);

        // Menu keys live in the same map as option labels. The map has no namespaces, so a menu
        // key and an option key must differ as strings, or whichever is put later takes the key.
        labelResIds.put("core_menuDiskChange", R.string.core_menuDiskChange);
        labelResIds.put("core_menuDiskNext", R.string.core_menuDiskNext);
        labelResIds.put("core_menuCheats", R.string.core_menuCheats);
        labelResIds.put("core_menuGameReset", R.string.core_menuGameReset);

        // These are the last shared entries. When registerAllLabels runs, its own puts come after
        // this point, so if a shared key were ever repeated there, the per-core value written
        // later would be the one kept.
        labelResIds.put("core_test_title", R.string.core_test_title);
        labelResIds.put("core_test_summary", R.string.core_test_summary);
    }

    /**
     * Builds the full tables in four steps: the shared labels via registerLabels, then the
     * core_<name>_ labels, then the core_item_ values, and finally the icon map. The maps are
     * never cleared, so entries added through the public fields survive. Running this again
     * re-puts identical pairs and leaves both map sizes unchanged.
     */
    public static void registerAllLabels() {
        // Calling registerLabels first means a single call to this method fills everything.
        // Without this line, shared keys such as "core_itemEnable" would return null when this
        // method is the only one used.
        registerLabels();

        // Per-core keys put the core name between core_ and the next underscore, as in
        // "core_bpsx_title". lookupLabel(ctx, "core_bpsx_title") returns the text of
        // R.string.core_bpsx_title, but only after this method has run.
        labelResIds.put("core_bpsx_title", R.string.core_bpsx_title);
        labelResIds.put("core_bpsx_summary", R.string.core_bpsx_summary);
        labelResIds.put("core_bpsx_pluginName", R.string.core_bpsx_pluginName);
        labelResIds.put("core_bpsx_port0Title", R.string.core_bpsx_port0Title);
        labelResIds.put("core_bpsx_port1Title", R.string.core_bpsx_port1Title);
        labelResIds.put("core_bpsx_portStandard", R.string.core_bpsx_portStandard);
        labelResIds.put("core_bpsx_portAnalog", R.string.core_bpsx_portAnalog);
        labelResIds.put("core_bpsx_portMouse", R.string.core_bpsx_portMouse);
        labelResIds.put("core_bpsx_port1MultitapTitle", R.string.core_bpsx_port1MultitapTitle);
        labelResIds.put("core_bpsx_port1MultitapSummary", R.string.core_bpsx_port1MultitapSummary);
        labelResIds.put("core_bpsx_mouseSensitivity", R.string.core_bpsx_mouseSensitivity);
        labelResIds.put("core_bpsx_analogCalibTitle", R.string.core_bpsx_analogCalibTitle);
        labelResIds.put("core_bpsx_analogCalibSummary", R.string.core_bpsx_analogCalibSummary);
        // Each multiplier value has its own key and resource id. Nothing parses the digits inside
        // a key, so "core_bpsx_gpuOverclock8x" is matched only as a whole string, and a key that
        // was never put, such as "core_bpsx_gpuOverclock64x", returns null.
        labelResIds.put("core_bpsx_gpuOverclock", R.string.core_bpsx_gpuOverclock);
        labelResIds.put("core_bpsx_gpuOverclock1x", R.string.core_bpsx_gpuOverclock1x);
        labelResIds.put("core_bpsx_gpuOverclock2x", R.string.core_bpsx_gpuOverclock2x);
        labelResIds.put("core_bpsx_gpuOverclock4x", R.string.core_bpsx_gpuOverclock4x);
        labelResIds.put("core_bpsx_gpuOverclock8x", R.string.core_bpsx_gpuOverclock8x);
        labelResIds.put("core_bpsx_gpuOverclock16x", R.string.core_bpsx_gpuOverclock16x);
        labelResIds.put("core_bpsx_gpuOverclock32x", R.string.core_bpsx_gpuOverclock32x);
        labelResIds.put("core_bpsx_widescreenHackTitle", R.string.core_bpsx_widescreenHackTitle);
        labelResIds.put("core_bpsx_widescreenHackSummary", R.string.core_bpsx_widescreenHackSummary);
        labelResIds.put("core_bpsx_palOverrideTitle", R.string.core_bpsx_palOverrideTitle);
        labelResIds.put("core_bpsx_palOverrideSummary", R.string.core_bpsx_palOverrideSummary);
        labelResIds.put("core_bpsx_dither", R.string.core_bpsx_dither);
        labelResIds.put("core_bpsx_dither1x", R.string.core_bpsx_dither1x);
        labelResIds.put("core_bpsx_ditherInternal", R.string.core_bpsx_ditherInternal);
        labelResIds.put("core_bpsx_pgxpTitle", R.string.core_bpsx_pgxpTitle);
        labelResIds.put("core_bpsx_pgxpMemoryOnly", R.string.core_bpsx_pgxpMemoryOnly);
        labelResIds.put("core_bpsx_pgxpMemoryCPU", R.string.core_bpsx_pgxpMemoryCPU);
        labelResIds.put("core_bpsx_vertexTitle", R.string.core_bpsx_vertexTitle);
        labelResIds.put("core_bpsx_vertexSummary", R.string.core_bpsx_vertexSummary);
        labelResIds.put("core_bpsx_pgxpTextureTitle", R.string.core_bpsx_pgxpTextureTitle);
        labelResIds.put("core_bpsx_pgxpTextureSummary", R.string.core_bpsx_pgxpTextureSummary);
        labelResIds.put("core_bpsx_lineRenderTitle", R.string.core_bpsx_lineRenderTitle);
        labelResIds.put("core_bpsx_lineRenderAggress", R.string.core_bpsx_lineRenderAggress);
        labelResIds.put("core_bpsx_initialScanline", R.string.core_bpsx_initialScanline);
        labelResIds.put("core_bpsx_lastScanline", R.string.core_bpsx_lastScanline);
        labelResIds.put("core_bpsx_initialPalScanline", R.string.core_bpsx_initialPalScanline);
        labelResIds.put("core_bpsx_lastPalScanline", R.string.core_bpsx_lastPalScanline);
        labelResIds.put("core_bpsx_frameDupingTitle", R.string.core_bpsx_frameDupingTitle);
        labelResIds.put("core_bpsx_frameDupingSummary", R.string.core_bpsx_frameDupingSummary);
        labelResIds.put("core_bpsx_overscanCropTitle", R.string.core_bpsx_overscanCropTitle);
        labelResIds.put("core_bpsx_overscanCropSummary", R.string.core_bpsx_overscanCropSummary);
        labelResIds.put("core_bpsx_cropOffsetTitle", R.string.core_bpsx_cropOffsetTitle);
        // The offset value keys differ only in their last characters. HashMap compares the whole
        // key, so each suffix is its own entry with its own id; a lookup has to give the full key
        // exactly as it is spelled here.
        labelResIds.put("core_bpsx_cropOffsetN4", R.string.core_bpsx_cropOffsetN4);
        labelResIds.put("core_bpsx_cropOffsetN3", R.string.core_bpsx_cropOffsetN3);
        labelResIds.put("core_bpsx_cropOffsetN2", R.string.core_bpsx_cropOffsetN2);
        labelResIds.put("core_bpsx_cropOffsetN1", R.string.core_bpsx_cropOffsetN1);
        labelResIds.put("core_bpsx_cropOffsetP1", R.string.core_bpsx_cropOffsetP1);
        labelResIds.put("core_bpsx_cropOffsetP2", R.string.core_bpsx_cropOffsetP2);
        labelResIds.put("core_bpsx_cropOffsetP3", R.string.core_bpsx_cropOffsetP3);
        labelResIds.put("core_bpsx_cropOffsetP4", R.string.core_bpsx_cropOffsetP4);
        // These keys are spelled "croping" exactly as written. A lookup with another spelling,
        // such as "core_bpsx_croppingTitle", returns null, so any code that builds these keys must
        // use this same spelling.
        labelResIds.put("core_bpsx_cropingTitle", R.string.core_bpsx_cropingTitle);
        labelResIds.put("core_bpsx_croping1", R.string.core_bpsx_croping1);
        labelResIds.put("core_bpsx_croping2", R.string.core_bpsx_croping2);
        labelResIds.put("core_bpsx_croping3", R.string.core_bpsx_croping3);
        labelResIds.put("core_bpsx_croping4", R.string.core_bpsx_croping4);
        labelResIds.put("core_bpsx_croping5", R.string.core_bpsx_croping5);
        labelResIds.put("core_bpsx_croping6", R.string.core_bpsx_croping6);
        labelResIds.put("core_bpsx_croping7", R.string.core_bpsx_croping7);
        labelResIds.put("core_bpsx_croping8", R.string.core_bpsx_croping8);
        labelResIds.put("core_bpsx_dynarecTitle", R.string.core_bpsx_dynarecTitle);
        labelResIds.put("core_bpsx_dynarecExecute", R.string.core_bpsx_dynarecExecute);
        labelResIds.put("core_bpsx_dynarecExecuteOne", R.string.core_bpsx_dynarecExecuteOne);
        labelResIds.put("core_bpsx_dynarecInvalTitle", R.string.core_bpsx_dynarecInvalTitle);
        labelResIds.put("core_bpsx_dynarecInvalFull", R.string.core_bpsx_dynarecInvalFull);
        labelResIds.put("core_bpsx_dynarecInvalDMA", R.string.core_bpsx_dynarecInvalDMA);
        labelResIds.put("core_bpsx_dmaCyclesTitle", R.string.core_bpsx_dmaCyclesTitle);
        // As with the overclock keys, the numbers here are only part of each key string, and this
        // class never reads them as values. Adding a value needs its own put.
        labelResIds.put("core_bpsx_dmaCycles128", R.string.core_bpsx_dmaCycles128);
        labelResIds.put("core_bpsx_dmaCycles256", R.string.core_bpsx_dmaCycles256);
        labelResIds.put("core_bpsx_dmaCycles384", R.string.core_bpsx_dmaCycles384);
        labelResIds.put("core_bpsx_dmaCycles512", R.string.core_bpsx_dmaCycles512);
        labelResIds.put("core_bpsx_dmaCycles640", R.string.core_bpsx_dmaCycles640);
        labelResIds.put("core_bpsx_dmaCycles768", R.string.core_bpsx_dmaCycles768);
        labelResIds.put("core_bpsx_dmaCycles896", R.string.core_bpsx_dmaCycles896);
        labelResIds.put("core_bpsx_dmaCycles1024", R.string.core_bpsx_dmaCycles1024);
        labelResIds.put("core_bpsx_memCard1Title", R.string.core_bpsx_memCard1Title);
        labelResIds.put("core_bpsx_memCard1Summary", R.string.core_bpsx_memCard1Summary);
        labelResIds.put("core_bpsx_cpuFreqScaleTitle", R.string.core_bpsx_cpuFreqScaleTitle);
        labelResIds.put("core_bpsx_gteOverclockTitle", R.string.core_bpsx_gteOverclockTitle);
        labelResIds.put("core_bpsx_gteOverclockSummary", R.string.core_bpsx_gteOverclockSummary);
        labelResIds.put("core_bpsx_cdAccessTitle", R.string.core_bpsx_cdAccessTitle);
        labelResIds.put("core_bpsx_cdAccessSync", R.string.core_bpsx_cdAccessSync);
        labelResIds.put("core_bpsx_cdAccessAsync", R.string.core_bpsx_cdAccessAsync);
        labelResIds.put("core_bpsx_cdAccessPrecache", R.string.core_bpsx_cdAccessPrecache);
        labelResIds.put("core_bpsx_cdLoadingSpeedTitle", R.string.core_bpsx_cdLoadingSpeedTitle);

        // Some keys in this block, such as "core_pcsx_CtrlTypeStandard", have an upper-case letter
        // right after the prefix. Lookup is case-sensitive, so a caller has to use that exact
        // casing to get a result.
        labelResIds.put("core_pcsx_title", R.string.core_pcsx_title);
        labelResIds.put("core_pcsx_summary", R.string.core_pcsx_summary);
        labelResIds.put("core_pcsx_pluginName", R.string.core_pcsx_pluginName);
        labelResIds.put("core_pcsx_fstCtrlTitle", R.string.core_pcsx_fstCtrlTitle);
        labelResIds.put("core_pcsx_sndCtrlTitle", R.string.core_pcsx_sndCtrlTitle);
        labelResIds.put("core_pcsx_CtrlTypeStandard", R.string.core_pcsx_CtrlTypeStandard);
        labelResIds.put("core_pcsx_CtrlTypeAnalog", R.string.core_pcsx_CtrlTypeAnalog);
        labelResIds.put("core_pcsx_interlaceEnable", R.string.core_pcsx_interlaceEnable);
        labelResIds.put("core_pcsx_resolEnhanced", R.string.core_pcsx_resolEnhanced);
        labelResIds.put("core_pcsx_enhancedSpeedHack", R.string.core_pcsx_enhancedSpeedHack);
        labelResIds.put("core_pcsx_ditherPatternTitle", R.string.core_pcsx_ditherPatternTitle);
        labelResIds.put("core_pcsx_ditherPatternSummary", R.string.core_pcsx_ditherPatternSummary);
        labelResIds.put("core_pcsx_interpEnableTitle", R.string.core_pcsx_interpEnableTitle);
        labelResIds.put("core_pcsx_interpEnableSummary", R.string.core_pcsx_interpEnableSummary);
        labelResIds.put("core_pcsx_pad1TypeTitle", R.string.core_pcsx_pad1TypeTitle);
        labelResIds.put("core_pcsx_pad2TypeTitle", R.string.core_pcsx_pad2TypeTitle);
        labelResIds.put("core_pcsx_pad3TypeTitle", R.string.core_pcsx_pad3TypeTitle);
        labelResIds.put("core_pcsx_pad4TypeTitle", R.string.core_pcsx_pad4TypeTitle);
        labelResIds.put("core_pcsx_padTypeStandard", R.string.core_pcsx_padTypeStandard);
        labelResIds.put("core_pcsx_padTypeDualshock", R.string.core_pcsx_padTypeDualshock);
        labelResIds.put("core_pcsx_padTypeNegcon", R.string.core_pcsx_padTypeNegcon);
        labelResIds.put("core_pcsx_padTypeGuncon", R.string.core_pcsx_padTypeGuncon);
        labelResIds.put("core_pcsx_multitapEnable", R.string.core_pcsx_multitapEnable);
        labelResIds.put("core_pcsx_dynarecEnTitle", R.string.core_pcsx_dynarecEnTitle);
        labelResIds.put("core_pcsx_dynarecEnSummary", R.string.core_pcsx_dynarecEnSummary);
        labelResIds.put("core_pcsx_emu_icache_title", R.string.core_pcsx_emu_icache_title);
        labelResIds.put("core_pcsx_emu_icache_summary", R.string.core_pcsx_emu_icache_summary);
        labelResIds.put("core_pcsx_psxClockSet", R.string.core_pcsx_psxClockSet);
        labelResIds.put("core_pcsx_cdAccessMethod", R.string.core_pcsx_cdAccessMethod);
        labelResIds.put("core_pcsx_memCard2EnTitle", R.string.core_pcsx_memCard2EnTitle);
        labelResIds.put("core_pcsx_memCard2EnSummary", R.string.core_pcsx_memCard2EnSummary);
        labelResIds.put("core_pcsx_biosImpTitle", R.string.core_pcsx_biosImpTitle);
        labelResIds.put("core_pcsx_biosImpHLE", R.string.core_pcsx_biosImpHLE);

        // These keys all begin core_nds1_. The later core_nds2_ block is separate, so
        // "core_nds1_title" and "core_nds2_title" resolve through two different ids, and each can
        // change without touching the other.
        labelResIds.put("core_nds1_title", R.string.core_nds1_title);
        labelResIds.put("core_nds1_summary", R.string.core_nds1_summary);
        labelResIds.put("core_nds1_pluginName", R.string.core_nds1_pluginName);
        labelResIds.put("core_nds1_mousePointerTitle", R.string.core_nds1_mousePointerTitle);
        labelResIds.put("core_nds1_pointerTypeTitle", R.string.core_nds1_pointerTypeTitle);
        labelResIds.put("core_nds1_mouseSpeedTitle", R.string.core_nds1_mouseSpeedTitle);
        labelResIds.put("core_nds1_pointerRotateTitle", R.string.core_nds1_pointerRotateTitle);
        labelResIds.put("core_nds1_pointerModeLeftTitle", R.string.core_nds1_pointerModeLeftTitle);
        labelResIds.put("core_nds1_pointerModeRightTitle", R.string.core_nds1_pointerModeRightTitle);
        labelResIds.put("core_nds1_pointerModeEmulated", R.string.core_nds1_pointerModeEmulated);
        labelResIds.put("core_nds1_pointerModeAbsolute", R.string.core_nds1_pointerModeAbsolute);
        labelResIds.put("core_nds1_pointerModePressed", R.string.core_nds1_pointerModePressed);
        labelResIds.put("core_nds1_pointerDeadzoneSet", R.string.core_nds1_pointerDeadzoneSet);
        labelResIds.put("core_nds1_pointerAccelerationSet", R.string.core_nds1_pointerAccelerationSet);
        labelResIds.put("core_nds1_pointerPressureSet", R.string.core_nds1_pointerPressureSet);
        labelResIds.put("core_nds1_pointerColourTitle", R.string.core_nds1_pointerColourTitle);
        labelResIds.put("core_nds1_soft3DHighRes", R.string.core_nds1_soft3DHighRes);
        labelResIds.put("core_nds1_soft3DLineHack", R.string.core_nds1_soft3DLineHack);
        labelResIds.put("core_nds1_soft3DTextureHack", R.string.core_nds1_soft3DTextureHack);
        labelResIds.put("core_nds1_edgeMarking", R.string.core_nds1_edgeMarking);
        labelResIds.put("core_nds1_textureScaleTitle", R.string.core_nds1_textureScaleTitle);
        labelResIds.put("core_nds1_textureDeposter", R.string.core_nds1_textureDeposter);
        labelResIds.put("core_nds1_screenLayoutTitle", R.string.core_nds1_screenLayoutTitle);
        // These layout value keys sit in the same flat map as everything else. Nothing ties them
        // to "core_nds1_screenLayoutTitle" except the shared prefix, so a value key that is
        // missing returns null even though its title key exists.
        labelResIds.put("core_nds1_screenLayoutTB", R.string.core_nds1_screenLayoutTB);
        labelResIds.put("core_nds1_screenLayoutBT", R.string.core_nds1_screenLayoutBT);
        labelResIds.put("core_nds1_screenLayoutLR", R.string.core_nds1_screenLayoutLR);
        labelResIds.put("core_nds1_screenLayoutRL", R.string.core_nds1_screenLayoutRL);
        labelResIds.put("core_nds1_screenLayoutT", R.string.core_nds1_screenLayoutT);
        labelResIds.put("core_nds1_screenLayoutB", R.string.core_nds1_screenLayoutB);
        labelResIds.put("core_nds1_screenLayoutHT", R.string.core_nds1_screenLayoutHT);
        labelResIds.put("core_nds1_screenLayoutHB", R.string.core_nds1_screenLayoutHB);
        labelResIds.put("core_nds1_screenGapSet", R.string.core_nds1_screenGapSet);
        labelResIds.put("core_nds1_hybLayoutRatioTitle", R.string.core_nds1_hybLayoutRatioTitle);
        labelResIds.put("core_nds1_hybLayoutRatio3v1", R.string.core_nds1_hybLayoutRatio3v1);
        labelResIds.put("core_nds1_hybLayoutRatio2v1", R.string.core_nds1_hybLayoutRatio2v1);
        labelResIds.put("core_nds1_hybLayoutTitle", R.string.core_nds1_hybLayoutTitle);
        labelResIds.put("core_nds1_hybScaleSummary", R.string.core_nds1_hybScaleSummary);
        labelResIds.put("core_nds1_hybBothSummary", R.string.core_nds1_hybBothSummary);
        labelResIds.put("core_nds1_hybCursorSummary", R.string.core_nds1_hybCursorSummary);
        labelResIds.put("core_nds1_micButtonTypeTitle", R.string.core_nds1_micButtonTypeTitle);
        labelResIds.put("core_nds1_micButtonPattern", R.string.core_nds1_micButtonPattern);
        labelResIds.put("core_nds1_micButtonRandom", R.string.core_nds1_micButtonRandom);
        labelResIds.put("core_nds1_jitBlockSize", R.string.core_nds1_jitBlockSize);
        labelResIds.put("core_nds1_busTimingTitle", R.string.core_nds1_busTimingTitle);
        labelResIds.put("core_nds1_bootInBiosTitle", R.string.core_nds1_bootInBiosTitle);
        labelResIds.put("core_nds1_bootInBiosSummary", R.string.core_nds1_bootInBiosSummary);
        labelResIds.put("core_nds1_loadGameInMemory", R.string.core_nds1_loadGameInMemory);
        labelResIds.put("core_nds1_cpuCoresNumber", R.string.core_nds1_cpuCoresNumber);
        // Each language value is a separate entry. Adding another language value needs a new put
        // and a new string resource; lookupLabel has no pattern matching that could supply it from
        // the keys already present.
        labelResIds.put("core_nds1_fmLangTitle", R.string.core_nds1_fmLangTitle);
        labelResIds.put("core_nds1_fmLangEnglish", R.string.core_nds1_fmLangEnglish);
        labelResIds.put("core_nds1_fmLangJapanese", R.string.core_nds1_fmLangJapanese);
        labelResIds.put("core_nds1_fmLangFrench", R.string.core_nds1_fmLangFrench);
        labelResIds.put("core_nds1_fmLangGerman", R.string.core_nds1_fmLangGerman);
        labelResIds.put("core_nds1_fmLangItalian", R.string.core_nds1_fmLangItalian);
        labelResIds.put("core_nds1_fmLangSpanish", R.string.core_nds1_fmLangSpanish);

        labelResIds.put("core_nds2_title", R.string.core_nds2_title);
        labelResIds.put("core_nds2_summary", R.string.core_nds2_summary);
        labelResIds.put("core_nds2_pluginName", R.string.core_nds2_pluginName);
        labelResIds.put("core_nds2_pointerTitle", R.string.core_nds2_pointerTitle);
        labelResIds.put("core_nds2_bootGameDirectly", R.string.core_nds2_bootGameDirectly);
        labelResIds.put("core_nds2_swThreadRender", R.string.core_nds2_swThreadRender);

        // The "core_fba_sys_" keys further down are ordinary entries as well. The map holds no
        // hierarchy, so "core_fba_sys_md" is found only by that full string, never by a partial
        // prefix such as "core_fba_sys".
        labelResIds.put("core_fba_title", R.string.core_fba_title);
        labelResIds.put("core_fba_summary", R.string.core_fba_summary);
        labelResIds.put("core_fba_pluginName", R.string.core_fba_pluginName);
        labelResIds.put("core_fba_analogSpeed", R.string.core_fba_analogSpeed);
        labelResIds.put("core_fba_use32bitsColor", R.string.core_fba_use32bitsColor);
        labelResIds.put("core_fba_HoriMode", R.string.core_fba_HoriMode);

        labelResIds.put("core_fba_audSampleRate", R.string.core_fba_audSampleRate);
        labelResIds.put("core_fba_audInterpTitle", R.string.core_fba_audInterpTitle);
        labelResIds.put("core_fba_audInterp4Point", R.string.core_fba_audInterp4Point);
        labelResIds.put("core_fba_audInterp2Point", R.string.core_fba_audInterp2Point);
        labelResIds.put("core_fba_audFmInterpTitle", R.string.core_fba_audFmInterpTitle);
        labelResIds.put("core_fba_cpuOverclock", R.string.core_fba_cpuOverclock);
        labelResIds.put("core_fba_hiscores", R.string.core_fba_hiscores);
        labelResIds.put("core_fba_ngoModeTitle", R.string.core_fba_ngoModeTitle);
        labelResIds.put("core_fba_ngoMVS", R.string.core_fba_ngoMVS);
        labelResIds.put("core_fba_ngoAES", R.string.core_fba_ngoAES);
        labelResIds.put("core_fba_ngoUnibios", R.string.core_fba_ngoUnibios);
        labelResIds.put("core_fba_ngoDipswitch", R.string.core_fba_ngoDipswitch);
        labelResIds.put("core_fba_sys_cv", R.string.core_fba_sys_cv);
        labelResIds.put("core_fba_sys_msx", R.string.core_fba_sys_msx);
        labelResIds.put("core_fba_sys_pce", R.string.core_fba_sys_pce);
        labelResIds.put("core_fba_sys_sgx", R.string.core_fba_sys_sgx);
        labelResIds.put("core_fba_sys_tg16", R.string.core_fba_sys_tg16);
        labelResIds.put("core_fba_sys_gg", R.string.core_fba_sys_gg);
        labelResIds.put("core_fba_sys_sms", R.string.core_fba_sys_sms);
        labelResIds.put("core_fba_sys_md", R.string.core_fba_sys_md);
        labelResIds.put("core_fba_sys_sg1k", R.string.core_fba_sys_sg1k);
        labelResIds.put("core_fba_sys_spec", R.string.core_fba_sys_spec);
        labelResIds.put("core_fba_sys_neocd", R.string.core_fba_sys_neocd);

        // lookupLabel(ctx, "core_nes_paletteCustom") resolves to R.string.core_nes_paletteCustom.
        // Every palette name in this block is its own key, so adding a palette needs both a put
        // and the matching string resource.
        labelResIds.put("core_nes_title", R.string.core_nes_title);
        labelResIds.put("core_nes_summary", R.string.core_nes_summary);
        labelResIds.put("core_nes_pluginName", R.string.core_nes_pluginName);
        labelResIds.put("core_nes_zapperTitle", R.string.core_nes_zapperTitle);
        labelResIds.put("core_nes_zapper_tolerance", R.string.core_nes_zapper_tolerance);
        labelResIds.put("core_nes_showCrossTitle", R.string.core_nes_showCrossTitle);
        labelResIds.put("core_nes_showCrossSummary", R.string.core_nes_showCrossSummary);
        labelResIds.put("core_nes_paletteTitle", R.string.core_nes_paletteTitle);
        labelResIds.put("core_nes_paletteAsqrealc", R.string.core_nes_paletteAsqrealc);
        labelResIds.put("core_nes_paletteNinvc", R.string.core_nes_paletteNinvc);
        labelResIds.put("core_nes_paletteRGB", R.string.core_nes_paletteRGB);
        labelResIds.put("core_nes_paletteYUV", R.string.core_nes_paletteYUV);
        labelResIds.put("core_nes_paletteUnsat", R.string.core_nes_paletteUnsat);
        labelResIds.put("core_nes_paletteSony", R.string.core_nes_paletteSony);
        labelResIds.put("core_nes_palettePal", R.string.core_nes_palettePal);
        labelResIds.put("core_nes_paletteBMF2", R.string.core_nes_paletteBMF2);
        labelResIds.put("core_nes_paletteBMF3", R.string.core_nes_paletteBMF3);
        labelResIds.put("core_nes_paletteSmoFbx", R.string.core_nes_paletteSmoFbx);
        labelResIds.put("core_nes_paletteComFbx", R.string.core_nes_paletteComFbx);
        labelResIds.put("core_nes_palettePvmFbx", R.string.core_nes_palettePvmFbx);
        labelResIds.put("core_nes_paletteNtscFbx", R.string.core_nes_paletteNtscFbx);
        labelResIds.put("core_nes_paletteNesFbx", R.string.core_nes_paletteNesFbx);
        labelResIds.put("core_nes_paletteNescap", R.string.core_nes_paletteNescap);
        labelResIds.put("core_nes_paletteWave", R.string.core_nes_paletteWave);
        labelResIds.put("core_nes_paletteRaw", R.string.core_nes_paletteRaw);
        labelResIds.put("core_nes_paletteCustom", R.string.core_nes_paletteCustom);
        labelResIds.put("core_nes_cropHoriTitle", R.string.core_nes_cropHoriTitle);
        labelResIds.put("core_nes_cropVertTitle", R.string.core_nes_cropVertTitle);
        labelResIds.put("core_nes_audVolume", R.string.core_nes_audVolume);
        labelResIds.put("core_nes_audQualityTitle", R.string.core_nes_audQualityTitle);
        labelResIds.put("core_nes_audQualityLow", R.string.core_nes_audQualityLow);
        labelResIds.put("core_nes_audQualityHigh", R.string.core_nes_audQualityHigh);
        labelResIds.put("core_nes_audQualityVeryHigh", R.string.core_nes_audQualityVeryHigh);
        labelResIds.put("core_nes_dutySwapTitle", R.string.core_nes_dutySwapTitle);
        labelResIds.put("core_nes_dutySwapSummary", R.string.core_nes_dutySwapSummary);
        labelResIds.put("core_nes_regionTitle", R.string.core_nes_regionTitle);
        labelResIds.put("core_nes_turboTitle", R.string.core_nes_turboTitle);
        labelResIds.put("core_nes_turboPlayer1", R.string.core_nes_turboPlayer1);
        labelResIds.put("core_nes_turboPlayer2", R.string.core_nes_turboPlayer2);
        labelResIds.put("core_nes_turboBoth", R.string.core_nes_turboBoth);
        labelResIds.put("core_nes_turboDelaySet", R.string.core_nes_turboDelaySet);
        // The three value keys below end in FF, 00 and Random exactly as written. Those endings
        // are only part of each key and are never parsed or converted by this class.
        labelResIds.put("core_nes_ramFilledTitle", R.string.core_nes_ramFilledTitle);
        labelResIds.put("core_nes_ramFilledFF", R.string.core_nes_ramFilledFF);
        labelResIds.put("core_nes_ramFilled00", R.string.core_nes_ramFilled00);
        labelResIds.put("core_nes_ramFilledRandom", R.string.core_nes_ramFilledRandom);

        // These are the core_gen_ labels. The three core_gen_biosSel ids registered at the end of
        // this block are the same ids that the core_pidr_biosSel keys reuse in the next block.
        labelResIds.put("core_gen_title", R.string.core_gen_title);
        labelResIds.put("core_gen_summary", R.string.core_gen_summary);
        labelResIds.put("core_gen_pluginName", R.string.core_gen_pluginName);
        labelResIds.put("core_gen_mouseYInvertTitle", R.string.core_gen_mouseYInvertTitle);
        labelResIds.put("core_gen_lcdFilterTitle", R.string.core_gen_lcdFilterTitle);
        labelResIds.put("core_gen_videoBorderTitle", R.string.core_gen_videoBorderTitle);
        labelResIds.put("core_gen_videoBorderTB", R.string.core_gen_videoBorderTB);
        labelResIds.put("core_gen_videoBorderLR", R.string.core_gen_videoBorderLR);
        labelResIds.put("core_gen_videoBorderFull", R.string.core_gen_videoBorderFull);
        labelResIds.put("core_gen_ggExtTitle", R.string.core_gen_ggExtTitle);
        labelResIds.put("core_gen_msLeftBorder", R.string.core_gen_msLeftBorder);
        labelResIds.put("core_gen_coreVideoRatioTitle", R.string.core_gen_coreVideoRatioTitle);
        labelResIds.put("core_gen_coreVideoRatioNTSC", R.string.core_gen_coreVideoRatioNTSC);
        labelResIds.put("core_gen_coreVideoRatioPAL", R.string.core_gen_coreVideoRatioPAL);
        labelResIds.put("core_gen_interOutputTitle", R.string.core_gen_interOutputTitle);
        labelResIds.put("core_gen_interOutputSingle", R.string.core_gen_interOutputSingle);
        labelResIds.put("core_gen_interOutputDouble", R.string.core_gen_interOutputDouble);
        labelResIds.put("core_gen_showCrossHairTitle", R.string.core_gen_showCrossHairTitle);
        labelResIds.put("core_gen_MSFMOptionsTitle", R.string.core_gen_MSFMOptionsTitle);
        labelResIds.put("core_gen_MSFMCoreTitle", R.string.core_gen_MSFMCoreTitle);
        labelResIds.put("core_gen_MSFMCoreMAME", R.string.core_gen_MSFMCoreMAME);
        labelResIds.put("core_gen_MSFMCoreNuked", R.string.core_gen_MSFMCoreNuked);
        labelResIds.put("core_gen_MDFMCoreTitle", R.string.core_gen_MDFMCoreTitle);
        labelResIds.put("core_gen_MDFMCoreMY2612", R.string.core_gen_MDFMCoreMY2612);
        labelResIds.put("core_gen_MDFMCoreMAY3438", R.string.core_gen_MDFMCoreMAY3438);
        labelResIds.put("core_gen_MDFMCoreMEY3438", R.string.core_gen_MDFMCoreMEY3438);
        labelResIds.put("core_gen_MDFMCoreNY2612", R.string.core_gen_MDFMCoreNY2612);
        labelResIds.put("core_gen_MDFMCoreNY3438", R.string.core_gen_MDFMCoreNY3438);
        labelResIds.put("core_gen_audChannelsTitle", R.string.core_gen_audChannelsTitle);
        labelResIds.put("core_gen_audChannelsStereo", R.string.core_gen_audChannelsStereo);
        labelResIds.put("core_gen_audChannelsMono", R.string.core_gen_audChannelsMono);
        labelResIds.put("core_gen_audLowPassLow", R.string.core_gen_audLowPassLow);
        labelResIds.put("core_gen_audLowPassMid", R.string.core_gen_audLowPassMid);
        labelResIds.put("core_gen_audLowPassHig", R.string.core_gen_audLowPassHig);
        labelResIds.put("core_gen_sysHwTitle", R.string.core_gen_sysHwTitle);
        labelResIds.put("core_gen_sysHwSg1000", R.string.core_gen_sysHwSg1000);
        labelResIds.put("core_gen_sysHwSg1000II", R.string.core_gen_sysHwSg1000II);
        labelResIds.put("core_gen_sysHwMark", R.string.core_gen_sysHwMark);
        labelResIds.put("core_gen_sysHwMS", R.string.core_gen_sysHwMS);
        labelResIds.put("core_gen_sysHwMSII", R.string.core_gen_sysHwMSII);
        labelResIds.put("core_gen_sysHwGG", R.string.core_gen_sysHwGG);
        labelResIds.put("core_gen_sysHwMD", R.string.core_gen_sysHwMD);
        labelResIds.put("core_gen_regionTitle", R.string.core_gen_regionTitle);
        labelResIds.put("core_gen_regionUSA", R.string.core_gen_regionUSA);
        labelResIds.put("core_gen_regionPAL", R.string.core_gen_regionPAL);
        labelResIds.put("core_gen_regionJapan", R.string.core_gen_regionJapan);
        labelResIds.put("core_gen_sysLockupTitle", R.string.core_gen_sysLockupTitle);
        labelResIds.put("core_gen_bootInBiosTitle", R.string.core_gen_bootInBiosTitle);
        labelResIds.put("core_gen_cdBramTitle", R.string.core_gen_cdBramTitle);
        labelResIds.put("core_gen_cdBramPerBios", R.string.core_gen_cdBramPerBios);
        labelResIds.put("core_gen_cdBramPerGame", R.string.core_gen_cdBramPerGame);
        labelResIds.put("core_gen_68KAddrError", R.string.core_gen_68KAddrError);
        labelResIds.put("core_gen_cartLockTitle", R.string.core_gen_cartLockTitle);
        labelResIds.put("core_gen_cartLockGG", R.string.core_gen_cartLockGG);
        labelResIds.put("core_gen_cartLockARP", R.string.core_gen_cartLockARP);
        labelResIds.put("core_gen_cartLockSK", R.string.core_gen_cartLockSK);
        labelResIds.put("core_gen_biosSelUSA", R.string.core_gen_biosSelUSA);
        labelResIds.put("core_gen_biosSelEurope", R.string.core_gen_biosSelEurope);
        labelResIds.put("core_gen_biosSelJapan", R.string.core_gen_biosSelJapan);

        // These are the core_pidr_ labels. Like every per-core block, none of these keys is put by
        // registerLabels, so they exist only after registerAllLabels.
        labelResIds.put("core_pidr_title", R.string.core_pidr_title);
        labelResIds.put("core_pidr_summary", R.string.core_pidr_summary);
        labelResIds.put("core_pidr_pluginName", R.string.core_pidr_pluginName);
        labelResIds.put("core_pidr_input1Title", R.string.core_pidr_input1Title);
        labelResIds.put("core_pidr_input2Title", R.string.core_pidr_input2Title);
        labelResIds.put("core_pidr_input3Buttons", R.string.core_pidr_input3Buttons);
        labelResIds.put("core_pidr_input6Buttons", R.string.core_pidr_input6Buttons);
        labelResIds.put("core_pidr_overscanShowTitle", R.string.core_pidr_overscanShowTitle);
        labelResIds.put("core_pidr_regionJapNTSC", R.string.core_pidr_regionJapNTSC);
        labelResIds.put("core_pidr_regionJapPal", R.string.core_pidr_regionJapPal);
        labelResIds.put("core_pidr_cpuOverclockTitle", R.string.core_pidr_cpuOverclockTitle);
        labelResIds.put("core_pidr_CDRAMCart", R.string.core_pidr_CDRAMCart);
        labelResIds.put("core_pidr_SH2Dynarec", R.string.core_pidr_SH2Dynarec);
        // the BIOS selection labels are shared with the gen core
        labelResIds.put("core_pidr_biosSelUSA", R.string.core_gen_biosSelUSA);
        // Because two keys share one id, editing R.string.core_gen_biosSelEurope changes what both
        // "core_gen_biosSelEurope" and "core_pidr_biosSelEurope" return. Renaming or deleting that
        // resource makes both puts fail to compile.
        labelResIds.put("core_pidr_biosSelEurope", R.string.core_gen_biosSelEurope);
        labelResIds.put("core_pidr_biosSelJapan", R.string.core_gen_biosSelJapan);

        // These are the core_mame03_ labels, put one by one like the other blocks. The keys mix
        // casing, for example "core_mame03_NVRAMBootstraps" next to "core_mame03_cheatInputPort",
        // so lookups must match each key exactly.
        labelResIds.put("core_mame03_title", R.string.core_mame03_title);
        labelResIds.put("core_mame03_summary", R.string.core_mame03_summary);
        labelResIds.put("core_mame03_pluginName", R.string.core_mame03_pluginName);
        labelResIds.put("core_mame03_4wayEmuTitle", R.string.core_mame03_4wayEmuTitle);
        labelResIds.put("core_mame03_4wayEmuSummary", R.string.core_mame03_4wayEmuSummary);
        labelResIds.put("core_mame03_mouseTitle", R.string.core_mame03_mouseTitle);
        labelResIds.put("core_mame03_showCrosshairTitle", R.string.core_mame03_showCrosshairTitle);
        labelResIds.put("core_mame03_dialSharedTitle", R.string.core_mame03_dialSharedTitle);
        labelResIds.put("core_mame03_dialSharedSummary", R.string.core_mame03_dialSharedSummary);
        labelResIds.put("core_mame03_analogDeadzoneSet", R.string.core_mame03_analogDeadzoneSet);
        labelResIds.put("core_mame03_cheatInputPort", R.string.core_mame03_cheatInputPort);
        labelResIds.put("core_mame03_brightnessTitle", R.string.core_mame03_brightnessTitle);
        labelResIds.put("core_mame03_gammaTitle", R.string.core_mame03_gammaTitle);
        labelResIds.put("core_mame03_artworkDisplayTitle", R.string.core_mame03_artworkDisplayTitle);
        labelResIds.put("core_mame03_artworkResMultiTitle", R.string.core_mame03_artworkResMultiTitle);
        labelResIds.put("core_mame03_vecGameResolution", R.string.core_mame03_vecGameResolution);
        labelResIds.put("core_mame03_vecGameAntiAlia", R.string.core_mame03_vecGameAntiAlia);
        labelResIds.put("core_mame03_vecGameBeamWidth", R.string.core_mame03_vecGameBeamWidth);
        labelResIds.put("core_mame03_vecGameTranslucency", R.string.core_mame03_vecGameTranslucency);
        labelResIds.put("core_mame03_vecGameFlickerSet", R.string.core_mame03_vecGameFlickerSet);
        labelResIds.put("core_mame03_vecGameIntensitySet", R.string.core_mame03_vecGameIntensitySet);
        labelResIds.put("core_mame03_cdSoundTrackEnable", R.string.core_mame03_cdSoundTrackEnable);
        labelResIds.put("core_mame03_mameMenuDisplay", R.string.core_mame03_mameMenuDisplay);
        labelResIds.put("core_mame03_disclaimerSkip", R.string.core_mame03_disclaimerSkip);
        labelResIds.put("core_mame03_warningsSkip", R.string.core_mame03_warningsSkip);
        labelResIds.put("core_mame03_ngoBiosTypeTitle", R.string.core_mame03_ngoBiosTypeTitle);
        labelResIds.put("core_mame03_segaBiosTypeTitle", R.string.core_mame03_segaBiosTypeTitle);
        labelResIds.put("core_mame03_NVRAMBootstraps", R.string.core_mame03_NVRAMBootstraps);
        labelResIds.put("core_mame03_DCSSpeedHackTitle", R.string.core_mame03_DCSSpeedHackTitle);
        labelResIds.put("core_mame03_DCSSpeedHackSummary", R.string.core_mame03_DCSSpeedHackSummary);
        labelResIds.put("core_mame03_legacyRemapping", R.string.core_mame03_legacyRemapping);
        labelResIds.put("core_mame03_audioSkewBypass", R.string.core_mame03_audioSkewBypass);

        // The core_mame10_ keys are separate from the core_mame03_ keys above. A title looked up
        // with the wrong prefix returns null and is not redirected to the other block.
        labelResIds.put("core_mame10_title", R.string.core_mame10_title);
        labelResIds.put("core_mame10_summary", R.string.core_mame10_summary);
        labelResIds.put("core_mame10_pluginName", R.string.core_mame10_pluginName);
        labelResIds.put("core_mame10_mouseEnabledTitle", R.string.core_mame10_mouseEnabledTitle);
        labelResIds.put("core_mame10_frameSkipSetting", R.string.core_mame10_frameSkipSetting);
        labelResIds.put("core_mame10_videoApproach1EnabledTitle", R.string.core_mame10_videoApproach1EnabledTitle);
        labelResIds.put("core_mame10_brightnessSetting", R.string.core_mame10_brightnessSetting);
        labelResIds.put("core_mame10_contrastSetting", R.string.core_mame10_contrastSetting);
        labelResIds.put("core_mame10_gammaSetting", R.string.core_mame10_gammaSetting);
        labelResIds.put("core_mame10_hideNagScreenTitle", R.string.core_mame10_hideNagScreenTitle);
        labelResIds.put("core_mame10_hideGameInfoScreenTitle", R.string.core_mame10_hideGameInfoScreenTitle);
        labelResIds.put("core_mame10_hideWarningScreenTitle", R.string.core_mame10_hideWarningScreenTitle);
        labelResIds.put("core_mame10_useExternalHiscoreTitle", R.string.core_mame10_useExternalHiscoreTitle);
        labelResIds.put("core_mame10_enableAutoFireTitle", R.string.core_mame10_enableAutoFireTitle);
        labelResIds.put("core_mame10_autoFireButtonA", R.string.core_mame10_autoFireButtonA);
        labelResIds.put("core_mame10_autoFireButtonB", R.string.core_mame10_autoFireButtonB);
        labelResIds.put("core_mame10_autoFireButtonZ2A", R.string.core_mame10_autoFireButtonZ2A);
        labelResIds.put("core_mame10_autoFireButtonZ2B", R.string.core_mame10_autoFireButtonZ2B);
        labelResIds.put("core_mame10_autoFireSpeedTitle", R.string.core_mame10_autoFireSpeedTitle);
        labelResIds.put("core_mame10_autoFireSpeedSlow", R.string.core_mame10_autoFireSpeedSlow);
        labelResIds.put("core_mame10_autoFireSpeedMedium", R.string.core_mame10_autoFireSpeedMedium);
        labelResIds.put("core_mame10_autoFireSpeedFast", R.string.core_mame10_autoFireSpeedFast);

        // The model value "core_mgba_modelAuto" is separate from the shared "core_itemAuto". Each
        // returns text from its own resource, so the lookup key chosen decides which text appears.
        labelResIds.put("core_mgba_title", R.string.core_mgba_title);
        labelResIds.put("core_mgba_summary", R.string.core_mgba_summary);
        labelResIds.put("core_mgba_pluginName", R.string.core_mgba_pluginName);
        labelResIds.put("core_mgba_SGBBorderTitle", R.string.core_mgba_SGBBorderTitle);
        labelResIds.put("core_mgba_SGBBorderSummary", R.string.core_mgba_SGBBorderSummary);
        labelResIds.put("core_mgba_colorCorrectTitle", R.string.core_mgba_colorCorrectTitle);
        labelResIds.put("core_mgba_colorCorrectGBA", R.string.core_mgba_colorCorrectGBA);
        labelResIds.put("core_mgba_colorCorrectGBC", R.string.core_mgba_colorCorrectGBC);
        labelResIds.put("core_mgba_modelTitle", R.string.core_mgba_modelTitle);
        labelResIds.put("core_mgba_modelAuto", R.string.core_mgba_modelAuto);
        labelResIds.put("core_mgba_modelGB", R.string.core_mgba_modelGB);
        labelResIds.put("core_mgba_modelSGB", R.string.core_mgba_modelSGB);
        labelResIds.put("core_mgba_modelGBC", R.string.core_mgba_modelGBC);
        labelResIds.put("core_mgba_modelGBA", R.string.core_mgba_modelGBA);
        labelResIds.put("core_mgba_idleOptimTitle", R.string.core_mgba_idleOptimTitle);
        labelResIds.put("core_mgba_idleOptimRemoveKnown", R.string.core_mgba_idleOptimRemoveKnown);
        labelResIds.put("core_mgba_idleOptimDetRemove", R.string.core_mgba_idleOptimDetRemove);
        labelResIds.put("core_mgba_idleOptimNotRemove", R.string.core_mgba_idleOptimNotRemove);
        labelResIds.put("core_mgba_biosGBA", R.string.core_mgba_biosGBA);
        labelResIds.put("core_mgba_biosGBC", R.string.core_mgba_biosGBC);
        labelResIds.put("core_mgba_biosSGB", R.string.core_mgba_biosSGB);
        labelResIds.put("core_mgba_biosGB", R.string.core_mgba_biosGB);

        // Numbered keys from "core_vba_bgLayer1Show" to "core_vba_bgLayer8Show" are each put
        // separately. Code that builds these keys by appending a number must stay within that
        // range, because "core_vba_bgLayer9Show" is never put and returns null.
        labelResIds.put("core_vba_title", R.string.core_vba_title);
        labelResIds.put("core_vba_summary", R.string.core_vba_summary);
        labelResIds.put("core_vba_pluginName", R.string.core_vba_pluginName);
        labelResIds.put("core_vba_lcdColorEmuTitle", R.string.core_vba_lcdColorEmuTitle);
        labelResIds.put("core_vba_lcdColorEmuSummary", R.string.core_vba_lcdColorEmuSummary);
        labelResIds.put("core_vba_gbPaletteTitle", R.string.core_vba_gbPaletteTitle);
        labelResIds.put("core_vba_gbPaletteStandard", R.string.core_vba_gbPaletteStandard);
        labelResIds.put("core_vba_gbPaletteBlueSea", R.string.core_vba_gbPaletteBlueSea);
        labelResIds.put("core_vba_gbPaletteDarkKn", R.string.core_vba_gbPaletteDarkKn);
        labelResIds.put("core_vba_gbPaletteGreenFo", R.string.core_vba_gbPaletteGreenFo);
        labelResIds.put("core_vba_gbPaletteHotDes", R.string.core_vba_gbPaletteHotDes);
        labelResIds.put("core_vba_gbPalettePinkDr", R.string.core_vba_gbPalettePinkDr);
        labelResIds.put("core_vba_gbPaletteWeird", R.string.core_vba_gbPaletteWeird);
        labelResIds.put("core_vba_gbPaletteOriginal", R.string.core_vba_gbPaletteOriginal);
        labelResIds.put("core_vba_gbPaletteGBA", R.string.core_vba_gbPaletteGBA);
        labelResIds.put("core_vba_lcdFilterTitle", R.string.core_vba_lcdFilterTitle);
        labelResIds.put("core_vba_interFrameBlendTitle", R.string.core_vba_interFrameBlendTitle);
        labelResIds.put("core_vba_iFrameBlendSmart", R.string.core_vba_iFrameBlendSmart);
        labelResIds.put("core_vba_iFrameBlendBlur", R.string.core_vba_iFrameBlendBlur);
        labelResIds.put("core_vba_gbColorizerHackTitle", R.string.core_vba_gbColorizerHackTitle);
        labelResIds.put("core_vba_gbColorizerHackSummary", R.string.core_vba_gbColorizerHackSummary);
        labelResIds.put("core_vba_gbBorderShowTitle", R.string.core_vba_gbBorderShowTitle);
        labelResIds.put("core_vba_gbColorCorrectTitle", R.string.core_vba_gbColorCorrectTitle);
        labelResIds.put("core_vba_gbColorCorrectSummary", R.string.core_vba_gbColorCorrectSummary);
        labelResIds.put("core_vba_bgLayer1Show", R.string.core_vba_bgLayer1Show);
        labelResIds.put("core_vba_bgLayer2Show", R.string.core_vba_bgLayer2Show);
        labelResIds.put("core_vba_bgLayer3Show", R.string.core_vba_bgLayer3Show);
        labelResIds.put("core_vba_bgLayer4Show", R.string.core_vba_bgLayer4Show);
        labelResIds.put("core_vba_bgLayer5Show", R.string.core_vba_bgLayer5Show);
        labelResIds.put("core_vba_bgLayer6Show", R.string.core_vba_bgLayer6Show);
        labelResIds.put("core_vba_bgLayer7Show", R.string.core_vba_bgLayer7Show);
        labelResIds.put("core_vba_bgLayer8Show", R.string.core_vba_bgLayer8Show);
        labelResIds.put("core_vba_audInterpolTitle", R.string.core_vba_audInterpolTitle);
        labelResIds.put("core_vba_filterAmountSet", R.string.core_vba_filterAmountSet);
        // The channel pairs run from 1 to 6, with a Title key and a Summary key for each number.
        // "core_vba_audChannel7Title" is not registered and returns null.
        labelResIds.put("core_vba_audChannel1Title", R.string.core_vba_audChannel1Title);
        labelResIds.put("core_vba_audChannel1Summary", R.string.core_vba_audChannel1Summary);
        labelResIds.put("core_vba_audChannel2Title", R.string.core_vba_audChannel2Title);
        labelResIds.put("core_vba_audChannel2Summary", R.string.core_vba_audChannel2Summary);
        labelResIds.put("core_vba_audChannel3Title", R.string.core_vba_audChannel3Title);
        labelResIds.put("core_vba_audChannel3Summary", R.string.core_vba_audChannel3Summary);
        labelResIds.put("core_vba_audChannel4Title", R.string.core_vba_audChannel4Title);
        labelResIds.put("core_vba_audChannel4Summary", R.string.core_vba_audChannel4Summary);
        labelResIds.put("core_vba_audChannel5Title", R.string.core_vba_audChannel5Title);
        labelResIds.put("core_vba_audChannel5Summary", R.string.core_vba_audChannel5Summary);
        labelResIds.put("core_vba_audChannel6Title", R.string.core_vba_audChannel6Title);
        labelResIds.put("core_vba_audChannel6Summary", R.string.core_vba_audChannel6Summary);
        labelResIds.put("core_vba_hwEmuTitle", R.string.core_vba_hwEmuTitle);
        labelResIds.put("core_vba_hwEmuGBC", R.string.core_vba_hwEmuGBC);
        labelResIds.put("core_vba_hwEmuSGB", R.string.core_vba_hwEmuSGB);
        labelResIds.put("core_vba_hwEmuGB", R.string.core_vba_hwEmuGB);
        labelResIds.put("core_vba_hwEmuGBA", R.string.core_vba_hwEmuGBA);
        labelResIds.put("core_vba_hwEmuSGB2", R.string.core_vba_hwEmuSGB2);
        labelResIds.put("core_vba_forceRTCTitle", R.string.core_vba_forceRTCTitle);
        labelResIds.put("core_vba_forceRTCSummary", R.string.core_vba_forceRTCSummary);
        labelResIds.put("core_vba_turboEnableTitle", R.string.core_vba_turboEnableTitle);
        labelResIds.put("core_vba_turboEnableSummary", R.string.core_vba_turboEnableSummary);
        labelResIds.put("core_vba_turboDelaySet", R.string.core_vba_turboDelaySet);
        labelResIds.put("core_vba_extBiosFirst", R.string.core_vba_extBiosFirst);
        labelResIds.put("core_vba_biosDIRSelect", R.string.core_vba_biosDIRSelect);

        // This core registers only a title, a summary and a pluginName. Any other core_n64_ key
        // returns null from lookupLabel.
        labelResIds.put("core_n64_title", R.string.core_n64_title);
        labelResIds.put("core_n64_summary", R.string.core_n64_summary);
        labelResIds.put("core_n64_pluginName", R.string.core_n64_pluginName);

        // The two CD keys here follow the same pattern as every other block: one put per key. They
        // are reachable only after registerAllLabels has run.
        labelResIds.put("core_neocd_title", R.string.core_neocd_title);
        labelResIds.put("core_neocd_summary", R.string.core_neocd_summary);
        labelResIds.put("core_neocd_pluginName", R.string.core_neocd_pluginName);
        labelResIds.put("core_neocd_cdSpeedHack", R.string.core_neocd_cdSpeedHack);
        labelResIds.put("core_neocd_cdLoadingSkip", R.string.core_neocd_cdLoadingSkip);

        // The system mode values are separate from the "core_fba_ngo" values above. Two keys that
        // look alike still map to different ids.
        labelResIds.put("core_ngo_title", R.string.core_ngo_title);
        labelResIds.put("core_ngo_summary", R.string.core_ngo_summary);
        labelResIds.put("core_ngo_pluginName", R.string.core_ngo_pluginName);
        labelResIds.put("core_ngo_videoModeTitle", R.string.core_ngo_videoModeTitle);
        labelResIds.put("core_ngo_systemModeTitle", R.string.core_ngo_systemModeTitle);
        labelResIds.put("core_ngo_systemModeArcade", R.string.core_ngo_systemModeArcade);
        labelResIds.put("core_ngo_systemModeHome", R.string.core_ngo_systemModeHome);
        labelResIds.put("core_ngo_systemModeUnibios", R.string.core_ngo_systemModeUnibios);

        // The palette value keys in this block use their own prefix. Nothing here connects them to
        // the palette keys of other cores, so each block can be edited independently.
        labelResIds.put("core_poke_title", R.string.core_poke_title);
        labelResIds.put("core_poke_summary", R.string.core_poke_summary);
        labelResIds.put("core_poke_pluginName", R.string.core_poke_pluginName);
        labelResIds.put("core_poke_ctrlRumbleTitle", R.string.core_poke_ctrlRumbleTitle);
        labelResIds.put("core_poke_ctrlRumbleSummary", R.string.core_poke_ctrlRumbleSummary);
        labelResIds.put("core_poke_rumbleLevelSet", R.string.core_poke_rumbleLevelSet);
        labelResIds.put("core_poke_screenShakeTitle", R.string.core_poke_screenShakeTitle);
        labelResIds.put("core_poke_screenShakeSummary", R.string.core_poke_screenShakeSummary);
        labelResIds.put("core_poke_videoScaleFactorSet", R.string.core_poke_videoScaleFactorSet);
        labelResIds.put("core_poke_LCDFilterTitle", R.string.core_poke_LCDFilterTitle);
        labelResIds.put("core_poke_LCDFilterDot", R.string.core_poke_LCDFilterDot);
        labelResIds.put("core_poke_LCDFilterLine", R.string.core_poke_LCDFilterLine);
        labelResIds.put("core_poke_LCDModeTitle", R.string.core_poke_LCDModeTitle);
        labelResIds.put("core_poke_LCDModeAnalog", R.string.core_poke_LCDModeAnalog);
        labelResIds.put("core_poke_LCDMode3Shades", R.string.core_poke_LCDMode3Shades);
        labelResIds.put("core_poke_LCDMode2Shades", R.string.core_poke_LCDMode2Shades);
        labelResIds.put("core_poke_LCDPaletteTitle", R.string.core_poke_LCDPaletteTitle);
        labelResIds.put("core_poke_LCDPaletteOld", R.string.core_poke_LCDPaletteOld);
        labelResIds.put("core_poke_LCDPaletteBW", R.string.core_poke_LCDPaletteBW);
        labelResIds.put("core_poke_LCDPaletteGreen", R.string.core_poke_LCDPaletteGreen);
        labelResIds.put("core_poke_LCDPaletteIGreen", R.string.core_poke_LCDPaletteIGreen);
        labelResIds.put("core_poke_LCDPaletteRed", R.string.core_poke_LCDPaletteRed);
        labelResIds.put("core_poke_LCDPaletteIRed", R.string.core_poke_LCDPaletteIRed);
        labelResIds.put("core_poke_LCDPaletteBLCD", R.string.core_poke_LCDPaletteBLCD);
        labelResIds.put("core_poke_LCDPaletteLED", R.string.core_poke_LCDPaletteLED);
        labelResIds.put("core_poke_LCDPaletteGirl", R.string.core_poke_LCDPaletteGirl);
        labelResIds.put("core_poke_LCDPaletteBlue", R.string.core_poke_LCDPaletteBlue);
        labelResIds.put("core_poke_LCDPaletteIBlue", R.string.core_poke_LCDPaletteIBlue);
        labelResIds.put("core_poke_LCDPaletteSepia", R.string.core_poke_LCDPaletteSepia);
        labelResIds.put("core_poke_LCDPaletteIWB", R.string.core_poke_LCDPaletteIWB);
        labelResIds.put("core_poke_LCDContrastSet", R.string.core_poke_LCDContrastSet);
        labelResIds.put("core_poke_LCDBrightnessSet", R.string.core_poke_LCDBrightnessSet);
        labelResIds.put("core_poke_piezoFilterTitle", R.string.core_poke_piezoFilterTitle);
        labelResIds.put("core_poke_piezoFilterSummary", R.string.core_poke_piezoFilterSummary);

        // The CPU overclock values in this block use words rather than numbers in their keys. They
        // are matched as plain strings, just like the numeric keys elsewhere.
        labelResIds.put("core_snes_title", R.string.core_snes_title);
        labelResIds.put("core_snes_summary", R.string.core_snes_summary);
        labelResIds.put("core_snes_pluginName", R.string.core_snes_pluginName);
        labelResIds.put("core_snes_lightgunEmuTitle", R.string.core_snes_lightgunEmuTitle);
        labelResIds.put("core_snes_lightgunEmuSummary", R.string.core_snes_lightgunEmuSummary);
        labelResIds.put("core_snes_lightgunModeTitle", R.string.core_snes_lightgunModeTitle);
        labelResIds.put("core_snes_lightgunModeGun", R.string.core_snes_lightgunModeGun);
        labelResIds.put("core_snes_lightgunModeTouch", R.string.core_snes_lightgunModeTouch);
        labelResIds.put("core_snes_cropOverscanTitle", R.string.core_snes_cropOverscanTitle);
        labelResIds.put("core_snes_cropOverscanSummary", R.string.core_snes_cropOverscanSummary);
        labelResIds.put("core_snes_hiResModeTitle", R.string.core_snes_hiResModeTitle);
        labelResIds.put("core_snes_hiResModeSummary", R.string.core_snes_hiResModeSummary);
        labelResIds.put("core_snes_hiResBlendModeTitle", R.string.core_snes_hiResBlendModeTitle);
        labelResIds.put("core_snes_hiResBlendModeMerge", R.string.core_snes_hiResBlendModeMerge);
        labelResIds.put("core_snes_hiResBlendModeBlur", R.string.core_snes_hiResBlendModeBlur);
        labelResIds.put("core_snes_SuperFXMultiplierTitle", R.string.core_snes_SuperFXMultiplierTitle);
        labelResIds.put("core_snes_CPUOverclockTitle", R.string.core_snes_CPUOverclockTitle);
        labelResIds.put("core_snes_CPUOverclockLight", R.string.core_snes_CPUOverclockLight);
        labelResIds.put("core_snes_CPUOverclockCompat", R.string.core_snes_CPUOverclockCompat);
        labelResIds.put("core_snes_CPUOverclockMax", R.string.core_snes_CPUOverclockMax);
        labelResIds.put("core_snes_memRandomizeTitle", R.string.core_snes_memRandomizeTitle);
        labelResIds.put("core_snes_memRandomizeSummary", R.string.core_snes_memRandomizeSummary);
        labelResIds.put("core_snes_invalidVRAMBlockTitle", R.string.core_snes_invalidVRAMBlockTitle);
        labelResIds.put("core_snes_invalidVRAMBlockSummary", R.string.core_snes_invalidVRAMBlockSummary);
        labelResIds.put("core_snes_echoBufferHackTitle", R.string.core_snes_echoBufferHackTitle);
        labelResIds.put("core_snes_echoBufferHackSummary", R.string.core_snes_echoBufferHackSummary);

        // The region values here are separate keys from the shared core_region ones. A lookup of
        // "core_stella_regionPAL60" resolves only through R.string.core_stella_regionPAL60.
        labelResIds.put("core_stella_title", R.string.core_stella_title);
        labelResIds.put("core_stella_summary", R.string.core_stella_summary);
        labelResIds.put("core_stella_pluginName", R.string.core_stella_pluginName);
        labelResIds.put("core_stella_joypad_sensitivitySet", R.string.core_stella_joypad_sensitivitySet);
        labelResIds.put("core_stella_paletteTitle", R.string.core_stella_paletteTitle);
        labelResIds.put("core_stella_paletteStandard", R.string.core_stella_paletteStandard);
        labelResIds.put("core_stella_paletteZ26", R.string.core_stella_paletteZ26);
        labelResIds.put("core_stella_paletteUser", R.string.core_stella_paletteUser);
        labelResIds.put("core_stella_paletteCustom", R.string.core_stella_paletteCustom);
        labelResIds.put("core_stella_ntscFilterAdjusted", R.string.core_stella_ntscFilterAdjusted);
        labelResIds.put("core_stella_horiOverscanCrop", R.string.core_stella_horiOverscanCrop);
        labelResIds.put("core_stella_ntscAspectTitle", R.string.core_stella_ntscAspectTitle);
        labelResIds.put("core_stella_palAspectTitle", R.string.core_stella_palAspectTitle);
        labelResIds.put("core_stella_phosphorModeTitle", R.string.core_stella_phosphorModeTitle);
        labelResIds.put("core_stella_phosphorBlendSet", R.string.core_stella_phosphorBlendSet);
        labelResIds.put("core_stella_audioStereo", R.string.core_stella_audioStereo);
        labelResIds.put("core_stella_regionSECAM", R.string.core_stella_regionSECAM);
        labelResIds.put("core_stella_regionNTSC50", R.string.core_stella_regionNTSC50);
        labelResIds.put("core_stella_regionPAL60", R.string.core_stella_regionPAL60);
        labelResIds.put("core_stella_regionSECAM60", R.string.core_stella_regionSECAM60);

        // The add-on cart values are separate entries. The numbers in their names are part of the
        // key string, and this class never reads them.
        labelResIds.put("core_yab_title", R.string.core_yab_title);
        labelResIds.put("core_yab_summary", R.string.core_yab_summary);
        labelResIds.put("core_yab_pluginName", R.string.core_yab_pluginName);
        labelResIds.put("core_yab_port1MultiTap", R.string.core_yab_port1MultiTap);
        labelResIds.put("core_yab_port2MultiTap", R.string.core_yab_port2MultiTap);
        labelResIds.put("core_yab_frameSkipTitle", R.string.core_yab_frameSkipTitle);
        labelResIds.put("core_yab_frameSkipSummary", R.string.core_yab_frameSkipSummary);
        labelResIds.put("core_yab_addonCartTitle", R.string.core_yab_addonCartTitle);
        labelResIds.put("core_yab_addonCart1MRAM", R.string.core_yab_addonCart1MRAM);
        labelResIds.put("core_yab_addonCart4MRAM", R.string.core_yab_addonCart4MRAM);
        labelResIds.put("core_yab_forceHLETitle", R.string.core_yab_forceHLETitle);
        labelResIds.put("core_yab_forceHLESummary", R.string.core_yab_forceHLESummary);

        // Like the core_n64_ block, this core registers only a title, a summary and a pluginName.
        labelResIds.put("core_ngp_title", R.string.core_ngp_title);
        labelResIds.put("core_ngp_summary", R.string.core_ngp_summary);
        labelResIds.put("core_ngp_pluginName", R.string.core_ngp_pluginName);

        // This block carries many volume and scanline title keys. Each is its own entry, so adding
        // or removing one affects only lookups of that exact string.
        labelResIds.put("core_pce_title", R.string.core_pce_title);
        labelResIds.put("core_pce_summary", R.string.core_pce_summary);
        labelResIds.put("core_pce_pluginName", R.string.core_pce_pluginName);
        labelResIds.put("core_pce_port0TypeTitle", R.string.core_pce_port0TypeTitle);
        labelResIds.put("core_pce_disableSWResetTitle", R.string.core_pce_disableSWResetTitle);
        labelResIds.put("core_pce_disableSWResetSummary", R.string.core_pce_disableSWResetSummary);
        labelResIds.put("core_pce_turboToggingTitle", R.string.core_pce_turboToggingTitle);
        labelResIds.put("core_pce_turboToggingSummary", R.string.core_pce_turboToggingSummary);
        labelResIds.put("core_pce_turboHotkeyTitle", R.string.core_pce_turboHotkeyTitle);
        labelResIds.put("core_pce_turboHotkeySummary", R.string.core_pce_turboHotkeySummary);
        labelResIds.put("core_pce_turboDelayTitle", R.string.core_pce_turboDelayTitle);
        labelResIds.put("core_pce_mouseSensitivityTitle", R.string.core_pce_mouseSensitivityTitle);
        labelResIds.put("core_pce_colorPaletteTitle", R.string.core_pce_colorPaletteTitle);
        labelResIds.put("core_pce_hOverscanTitle", R.string.core_pce_hOverscanTitle);
        labelResIds.put("core_pce_initialScanlineTitle", R.string.core_pce_initialScanlineTitle);
        labelResIds.put("core_pce_lastScanlineTitle", R.string.core_pce_lastScanlineTitle);
        labelResIds.put("core_pce_cddaVolumeTitle", R.string.core_pce_cddaVolumeTitle);
        labelResIds.put("core_pce_adpcmVolumeTitle", R.string.core_pce_adpcmVolumeTitle);
        labelResIds.put("core_pce_cdpsgVolumeTitle", R.string.core_pce_cdpsgVolumeTitle);
        // The channel volume keys are numbered 0 to 5. Built keys outside that range, such as
        // "core_pce_channel6VolumeTitle", return null.
        labelResIds.put("core_pce_channel0VolumeTitle", R.string.core_pce_channel0VolumeTitle);
        labelResIds.put("core_pce_channel1VolumeTitle", R.string.core_pce_channel1VolumeTitle);
        labelResIds.put("core_pce_channel2VolumeTitle", R.string.core_pce_channel2VolumeTitle);
        labelResIds.put("core_pce_channel3VolumeTitle", R.string.core_pce_channel3VolumeTitle);
        labelResIds.put("core_pce_channel4VolumeTitle", R.string.core_pce_channel4VolumeTitle);
        labelResIds.put("core_pce_channel5VolumeTitle", R.string.core_pce_channel5VolumeTitle);
        labelResIds.put("core_pce_cdImageCacheTitle", R.string.core_pce_cdImageCacheTitle);
        labelResIds.put("core_pce_cdImageCacheSummary", R.string.core_pce_cdImageCacheSummary);
        labelResIds.put("core_pce_cdSpeedTitle", R.string.core_pce_cdSpeedTitle);
        labelResIds.put("core_pce_ocMultiplierTitle", R.string.core_pce_ocMultiplierTitle);
        labelResIds.put("core_pce_cdBiosTitle", R.string.core_pce_cdBiosTitle);

        // These core_item_ keys carry no core name but are ordinary entries added by this method.
        // They are reachable only after registerAllLabels, unlike the core_item keys without the
        // underscore, which registerLabels adds.
        labelResIds.put("core_item_sysCard3", R.string.core_item_sysCard3);
        labelResIds.put("core_item_gamesExpress", R.string.core_item_gamesExpress);
        labelResIds.put("core_item_sysCard1", R.string.core_item_sysCard1);
        labelResIds.put("core_item_sysCard2", R.string.core_item_sysCard2);
        labelResIds.put("core_item_sysCard2US", R.string.core_item_sysCard2US);
        labelResIds.put("core_item_sysCard3US", R.string.core_item_sysCard3US);

        // This core adds one option key beyond its title, summary and pluginName. Any other
        // core_wswan_ key returns null.
        labelResIds.put("core_wswan_title", R.string.core_wswan_title);
        labelResIds.put("core_wswan_summary", R.string.core_wswan_summary);
        labelResIds.put("core_wswan_pluginName", R.string.core_wswan_pluginName);
        labelResIds.put("core_wswan_rotateKeyMapTitle", R.string.core_wswan_rotateKeyMapTitle);

        // This is the largest group of value keys for a single prefix. Every value is its own
        // entry, so the map grows by one for each put here, and the count includes the language
        // items at the end of the block.
        labelResIds.put("core_bsaturn_title", R.string.core_bsaturn_title);
        labelResIds.put("core_bsaturn_summary", R.string.core_bsaturn_summary);
        labelResIds.put("core_bsaturn_pluginName", R.string.core_bsaturn_pluginName);
        labelResIds.put("core_bsaturn_port0TypeTitle", R.string.core_bsaturn_port0TypeTitle);
        labelResIds.put("core_bsaturn_port1TypeTitle", R.string.core_bsaturn_port1TypeTitle);
        labelResIds.put("core_bsaturn_multitap1Title", R.string.core_bsaturn_multitap1Title);
        labelResIds.put("core_bsaturn_multitap1Summary", R.string.core_bsaturn_multitap1Summary);
        labelResIds.put("core_bsaturn_multitap2Title", R.string.core_bsaturn_multitap2Title);
        labelResIds.put("core_bsaturn_multitap2Summary", R.string.core_bsaturn_multitap2Summary);
        labelResIds.put("core_bsaturn_analogDeadzoneTitle", R.string.core_bsaturn_analogDeadzoneTitle);
        labelResIds.put("core_bsaturn_triggerDeadzoneTitle", R.string.core_bsaturn_triggerDeadzoneTitle);
        labelResIds.put("core_bsaturn_crosshairTitle", R.string.core_bsaturn_crosshairTitle);
        labelResIds.put("core_bsaturn_itemCross", R.string.core_bsaturn_itemCross);
        labelResIds.put("core_bsaturn_itemDot", R.string.core_bsaturn_itemDot);
        labelResIds.put("core_bsaturn_itemOff", R.string.core_bsaturn_itemOff);
        labelResIds.put("core_bsaturn_gunInputTitle", R.string.core_bsaturn_gunInputTitle);
        labelResIds.put("core_bsaturn_midsyncTitle", R.string.core_bsaturn_midsyncTitle);
        labelResIds.put("core_bsaturn_midsyncSummary", R.string.core_bsaturn_midsyncSummary);
        labelResIds.put("core_bsaturn_hOverscanTitle", R.string.core_bsaturn_hOverscanTitle);
        labelResIds.put("core_bsaturn_hBlendTitle", R.string.core_bsaturn_hBlendTitle);
        labelResIds.put("core_bsaturn_hBlendSummary", R.string.core_bsaturn_hBlendSummary);
        // "core_bsaturn_itemAuto" and "core_bsaturn_itemNone" are separate from the shared
        // "core_itemAuto" and "core_itemNone". Which key is looked up decides which resource text
        // appears.
        labelResIds.put("core_bsaturn_itemAuto", R.string.core_bsaturn_itemAuto);
        labelResIds.put("core_bsaturn_itemJapan", R.string.core_bsaturn_itemJapan);
        labelResIds.put("core_bsaturn_itemNA", R.string.core_bsaturn_itemNA);
        labelResIds.put("core_bsaturn_itemEU", R.string.core_bsaturn_itemEU);
        labelResIds.put("core_bsaturn_itemKorea", R.string.core_bsaturn_itemKorea);
        labelResIds.put("core_bsaturn_itemNTSC", R.string.core_bsaturn_itemNTSC);
        labelResIds.put("core_bsaturn_itemPAL", R.string.core_bsaturn_itemPAL);
        labelResIds.put("core_bsaturn_itemBrazil", R.string.core_bsaturn_itemBrazil);
        labelResIds.put("core_bsaturn_itemLA", R.string.core_bsaturn_itemLA);
        labelResIds.put("core_bsaturn_cartTitle", R.string.core_bsaturn_cartTitle);
        labelResIds.put("core_bsaturn_itemNone", R.string.core_bsaturn_itemNone);
        labelResIds.put("core_bsaturn_itemBCK", R.string.core_bsaturn_itemBCK);
        labelResIds.put("core_bsaturn_itemR1M", R.string.core_bsaturn_itemR1M);
        labelResIds.put("core_bsaturn_itemR4M", R.string.core_bsaturn_itemR4M);
        labelResIds.put("core_bsaturn_itemKOF", R.string.core_bsaturn_itemKOF);
        labelResIds.put("core_bsaturn_itemUHKD", R.string.core_bsaturn_itemUHKD);
        labelResIds.put("core_bsaturn_autortcTitle", R.string.core_bsaturn_autortcTitle);
        labelResIds.put("core_bsaturn_autortcSummary", R.string.core_bsaturn_autortcSummary);
        labelResIds.put("core_bsaturn_biosLangTitle", R.string.core_bsaturn_biosLangTitle);
        // These are the last label puts. After them, only icon entries follow, and those go into
        // iconResIds, so labelResIds is complete once this line has run.
        labelResIds.put("core_bsaturn_itemEN", R.string.core_bsaturn_itemEN);
        labelResIds.put("core_bsaturn_itemGE", R.string.core_bsaturn_itemGE);
        labelResIds.put("core_bsaturn_itemFR", R.string.core_bsaturn_itemFR);
        labelResIds.put("core_bsaturn_itemSP", R.string.core_bsaturn_itemSP);
        labelResIds.put("core_bsaturn_itemIT", R.string.core_bsaturn_itemIT);
        labelResIds.put("core_bsaturn_itemJP", R.string.core_bsaturn_itemJP);

        // --- icons ---
        iconResIds.put("ic_core_beetlepsx_ext.png", R.drawable.ic_core_beetlepsx_ext);
        // Icon keys keep the ".png" file extension while the drawable ids do not. For example,
        // "ic_core_fba.png" maps to R.drawable.ic_core_fba, and a key built without the extension
        // misses. These puts write to iconResIds, so lookupLabel never returns anything for an
        // icon name.
        iconResIds.put("ic_core_beetlepsx.png", R.drawable.ic_core_beetlepsx);
        iconResIds.put("ic_core_fba_ext.png", R.drawable.ic_core_fba_ext);
        iconResIds.put("ic_core_fba.png", R.drawable.ic_core_fba);
        iconResIds.put("ic_core_gen_ext.png", R.drawable.ic_core_gen_ext);
        iconResIds.put("ic_core_gen.png", R.drawable.ic_core_gen);
        iconResIds.put("ic_core_melon_nds_ext.png", R.drawable.ic_core_melon_nds_ext);
        iconResIds.put("ic_core_melon_nds.png", R.drawable.ic_core_melon_nds);
        iconResIds.put("ic_core_mgba_ext.png", R.drawable.ic_core_mgba_ext);
        iconResIds.put("ic_core_mgba.png", R.drawable.ic_core_mgba);
        iconResIds.put("ic_core_n64_ext.png", R.drawable.ic_core_n64_ext);
        iconResIds.put("ic_core_n64.png", R.drawable.ic_core_n64);
        iconResIds.put("ic_core_nds_ext.png", R.drawable.ic_core_nds_ext);
        iconResIds.put("ic_core_nds.png", R.drawable.ic_core_nds);
        iconResIds.put("ic_core_neocd_ext.png", R.drawable.ic_core_neocd_ext);
        iconResIds.put("ic_core_neocd.png", R.drawable.ic_core_neocd);
        // Each base icon name is paired with an "_ext" name mapped to a different drawable id.
        // "ic_core_neogeo.png" and "ic_core_neogeo_ext.png" give two ids, and neither falls back
        // to the other when one is missing.
        iconResIds.put("ic_core_neogeo_ext.png", R.drawable.ic_core_neogeo_ext);
        iconResIds.put("ic_core_neogeo.png", R.drawable.ic_core_neogeo);
        iconResIds.put("ic_core_nes_ext.png", R.drawable.ic_core_nes_ext);
        iconResIds.put("ic_core_nes.png", R.drawable.ic_core_nes);
        iconResIds.put("ic_core_picodrive_ext.png", R.drawable.ic_core_picodrive_ext);
        iconResIds.put("ic_core_picodrive.png", R.drawable.ic_core_picodrive);
        iconResIds.put("ic_core_playstation_ext.png", R.drawable.ic_core_playstation_ext);
        iconResIds.put("ic_core_playstation.png", R.drawable.ic_core_playstation);
        iconResIds.put("ic_core_pokemini_ext.png", R.drawable.ic_core_pokemini_ext);
        iconResIds.put("ic_core_pokemini.png", R.drawable.ic_core_pokemini);
        iconResIds.put("ic_core_saturn_ext.png", R.drawable.ic_core_saturn_ext);
        iconResIds.put("ic_core_saturn.png", R.drawable.ic_core_saturn);
        iconResIds.put("ic_core_stella_ext.png", R.drawable.ic_core_stella_ext);
        iconResIds.put("ic_core_stella.png", R.drawable.ic_core_stella);
        iconResIds.put("ic_core_vba_ext.png", R.drawable.ic_core_vba_ext);
        iconResIds.put("ic_core_vba.png", R.drawable.ic_core_vba);
        // Three base names in this part also have a "_free" entry. Like "_ext", it is a separate
        // key with a separate drawable id and has to be looked up by its full name.
        iconResIds.put("ic_core_snes_free.png", R.drawable.ic_core_snes_free);
        iconResIds.put("ic_core_snes_ext.png", R.drawable.ic_core_snes_ext);
        iconResIds.put("ic_core_snes.png", R.drawable.ic_core_snes);
        iconResIds.put("ic_core_mame03p_free.png", R.drawable.ic_core_mame03p_free);
        iconResIds.put("ic_core_mame03p_ext.png", R.drawable.ic_core_mame03p_ext);
        iconResIds.put("ic_core_mame03p.png", R.drawable.ic_core_mame03p);
        iconResIds.put("ic_core_mame10_free.png", R.drawable.ic_core_mame10_free);
        iconResIds.put("ic_core_mame10_ext.png", R.drawable.ic_core_mame10_ext);
        iconResIds.put("ic_core_mame10.png", R.drawable.ic_core_mame10);
        // From here on, the base name is put before its "_ext" variant instead of after. The order
        // makes no difference, because HashMap keys do not depend on insertion order.
        iconResIds.put("ic_core_ngp.png", R.drawable.ic_core_ngp);
        iconResIds.put("ic_core_ngp_ext.png", R.drawable.ic_core_ngp_ext);
        iconResIds.put("ic_core_pce.png", R.drawable.ic_core_pce);
        iconResIds.put("ic_core_pce_ext.png", R.drawable.ic_core_pce_ext);
        iconResIds.put("ic_core_wswan.png", R.drawable.ic_core_wswan);
        iconResIds.put("ic_core_wswan_ext.png", R.drawable.ic_core_wswan_ext);
        // These are the last icon entries. Once they are added, the method returns with both maps
        // filled, and later reads see the full tables unless entries are changed through the
        // public fields.
        iconResIds.put("ic_core_bsaturn.png", R.drawable.ic_core_bsaturn);
        iconResIds.put("ic_core_bsaturn_ext.png", R.drawable.ic_core_bsaturn_ext);
    }
}
