/*
 * Keeps up to nine rule definitions, each serialized in its own app-private file, and turns them
 * into queued messages. parseDefs rebuilds the fields from a ConfigFile by matching a device or
 * install value against a section's IM or IN list, and saveAll then writes them to disk.
 * applyAppDefs and applyGameDefs run applyDefs, which filters each rule by version, event, delay
 * and chance, queues a Message2 for each hit and deletes consumed rules. showWarning turns the
 * first queued type 1 or type 2 message into a dialog. All of this works on the shared state of
 * the one instance from getInstance.
 */
package app.cloud;

import android.content.Context;
import android.content.SharedPreferences;

import app.dialog2.DialogUtils;
import app.files.ConfigFile;
import app.settings.AppData;
import app.settings.AppSettings;
import app.ui.EmulatorApp;
import app.ui.FileUtil;

import app.util.StringUtils;
import com.google.android.gms.common.GoogleApiAvailability;

import com.syrolix.classicboypro.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CloudDefs {

    /**
     * Each CmdDef field is tied to a fixed file name, cmdDef0 through cmdDef8, and the
     * constructor, clearAll and parseDefs each repeat that mapping, so the three must stay in step
     * when a rule is added or renamed.
     */
    public CmdDef marketDef;
    public CmdDef idDef;
    public CmdDef timeDef;
    public CmdDef sig0Def;
    public CmdDef sig1Def;
    public CmdDef googleDef;
    public CmdDef dex1Def;
    public CmdDef dex2Def;
    public CmdDef dex3Def;
    /**
     * Filled only by applyDefs, read by the findType methods and emptied only by clearAll; it is
     * never written to disk, so it starts empty in each new process.
     */
    public List<Message2> messages;

    public static CloudDefs instance;

    /**
     * When context is null the application context held by EmulatorApp is used; the context is
     * only read on the first call, and later calls return the existing instance whatever they
     * pass.
     */
    public static CloudDefs getInstance(Context context) {
        if (instance == null) {
            Context context2 = context != null ? context : EmulatorApp.appContext;
            instance = new CloudDefs(context2);
        }

        return instance;
    }

    /**
     * A rule whose file is missing or cannot be read starts as null, which applyDefs and hasAnyDef
     * treat as absent.
     */
    public CloudDefs(Context context) {
        this.marketDef = CloudDefs.loadDef(context, "cmdDef0");
        this.idDef = CloudDefs.loadDef(context, "cmdDef1");
        this.timeDef = CloudDefs.loadDef(context, "cmdDef2");
        this.sig0Def = CloudDefs.loadDef(context, "cmdDef3");
        this.sig1Def = CloudDefs.loadDef(context, "cmdDef4");
        this.googleDef = CloudDefs.loadDef(context, "cmdDef5");
        this.dex1Def = CloudDefs.loadDef(context, "cmdDef6");
        this.dex2Def = CloudDefs.loadDef(context, "cmdDef7");
        this.dex3Def = CloudDefs.loadDef(context, "cmdDef8");
        this.messages = new ArrayList();
    }

    /**
     * Any exception, whether a missing file, a stream that cannot be deserialized or a failed
     * cast, yields null instead of propagating; try-with-resources closes both streams on every
     * path.
     */
    public static CmdDef loadDef(Context context, String fileName) {
        try {
            CmdDef cmdDef;
            try (FileInputStream fileIn = context.openFileInput(fileName);
                 ObjectInputStream objStream = new ObjectInputStream(fileIn);) {
                cmdDef = (CmdDef) objStream.readObject();
            }
            return cmdDef;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Writes to the rule's own fileName in MODE_PRIVATE, replacing any earlier content; returns
     * false only on IOException, and the caller in saveAll ignores the result.
     */
    public static boolean saveDef(Context context, CmdDef cmdDef) {
        try {
            try (FileOutputStream fileOut = context.openFileOutput(cmdDef.fileName, Context.MODE_PRIVATE);
                     ObjectOutputStream objStream = new ObjectOutputStream(fileOut);) {
                objStream.writeObject(cmdDef);
            }
            return true;
        } catch (IOException ignored) {
        }
        return false;
    }

    /**
     * Type 1 messages take priority over type 2. A missing text falls back to the
     * confirmAppVerError string. The shown message stays in the list, so calling this again shows
     * the same dialog; returns false when neither type is queued.
     */
    public boolean showWarning(Context context) {
        Message2 warningMsg = null;

        if (this.findType1() != null) {
            warningMsg = this.findType1();
        } else if (this.findType2() != null) {
            warningMsg = this.findType2();
        }

        if (warningMsg != null) {
            String title = context.getString(R.string.warning_title);
            String text = warningMsg.text;
            if (text == null) {
                text = context.getString(R.string.confirmAppVerError);
            }
            String url = warningMsg.link;
            StoreLinkAction action = new StoreLinkAction(warningMsg, url, context);
            DialogUtils.showConfirmDialog(context, title, text, action);
            return true;
        }
        return false;
    }

    /**
     * Removes every rule file and empties all in-memory state; the launch counters kept in
     * preferences by applyAppDefs and applyGameDefs are not touched here.
     */
    public void clearAll(Context context) {
        context.deleteFile("cmdDef0");
        context.deleteFile("cmdDef1");
        context.deleteFile("cmdDef2");
        context.deleteFile("cmdDef3");
        context.deleteFile("cmdDef4");
        context.deleteFile("cmdDef5");
        context.deleteFile("cmdDef6");
        context.deleteFile("cmdDef7");
        context.deleteFile("cmdDef8");
        marketDef = null;
        idDef = null;
        timeDef = null;
        sig0Def = null;
        sig1Def = null;
        googleDef = null;
        dex1Def = null;
        dex2Def = null;
        dex3Def = null;
        messages.clear();
    }

    /**
     * If StringUtils.fileExists rejects the path, false is returned and nothing changes. A section that is present
     * overwrites its field, possibly with null from buildDef. An absent section leaves its field
     * untouched. Nothing is saved here, so saveAll must follow.
     */
    public boolean parseDefs(Context context, String updateFileText) {
        if (!StringUtils.fileExists(updateFileText)) {
            return false;
        } else {
            ConfigFile configFile = new ConfigFile(updateFileText);

            ConfigFile.ConfigSection marketSection = configFile.getSection("Market");
            if (marketSection != null) {
                // The installer package name can be null, for example for a sideloaded install;
                // buildDef then compares items with equals against null, which never matches, so
                // an IM list never applies and an IN list always does.
                String installerPkg = context.getPackageManager().getInstallerPackageName(context.getPackageName());
                marketDef = buildDef(configFile, marketSection, installerPkg, "cmdDef0");
            }

            ConfigFile.ConfigSection idSection = configFile.getSection("ID");
            if (idSection != null) {
                // The ID rule is matched against the app's data directory path.
                idDef = buildDef(configFile, idSection, EmulatorApp.dataDirPath, "cmdDef1");
            }

            ConfigFile.ConfigSection timeSection = configFile.getSection("Time");
            if (timeSection != null) {
                // Matched against a fixed constant rather than the current clock, so an IM list
                // applies only when it contains exactly this string.
                String startTime = "20211024-10:20:58";
                timeDef = buildDef(configFile, timeSection, startTime, "cmdDef2");
            }

            ConfigFile.ConfigSection sigSection0 = configFile.getSection("SIG0");
            if (sigSection0 != null) {
                String sig = AppData.getSignatureHash(context);
                sig0Def = buildDef(configFile, sigSection0, sig, "cmdDef3");
            }

            ConfigFile.ConfigSection sigSection1 = configFile.getSection("SIG1");
            if (sigSection1 != null) {
                // One trailing newline is stripped so that list entries in the config need not
                // carry it.
                String sig = AppData.getApkSignatureSha(context);
                if (sig != null && sig.endsWith("\n")) {
                    sig = sig.substring(0, sig.length() - 1);
                }
                sig1Def = buildDef(configFile, sigSection1, sig, "cmdDef4");
            }

            ConfigFile.ConfigSection googleSection = configFile.getSection("Google");
            if (googleSection != null) {
                String googlePlayAvailable = "false";
                // isGooglePlayServicesAvailable returns 0 only for success; any other status, such
                // as missing or outdated services, leaves the value "false".
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context, GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE) == 0) {
                    googlePlayAvailable = "true";
                }
                googleDef = buildDef(configFile, googleSection, googlePlayAvailable, "cmdDef5");
            }

            ConfigFile.ConfigSection dex1Section = configFile.getSection("DEX");
            if (dex1Section != null) {
                try {
                    // Long.toHexString gives lowercase hex without leading zeros, so a CRC of
                    // 0x0a1b2c3d is compared as "a1b2c3d" and list entries must be written that
                    // way. An unknown CRC (-1), a missing entry or an IOException leaves dex1Def
                    // unchanged.
                    ZipFile zipFile = new ZipFile(context.getPackageCodePath());
                    ZipEntry dex1Entry = zipFile.getEntry("classes.dex");
                    if (dex1Entry != null) {
                        long dex1Crc = dex1Entry.getCrc();
                        if (dex1Crc != -1L) {
                            String crc32Hex = Long.toHexString(dex1Crc);
                            dex1Def = buildDef(configFile, dex1Section, crc32Hex, "cmdDef6");
                        }
                    }
                } catch (IOException ignored) {
                }
            }

            ConfigFile.ConfigSection dex2Section = configFile.getSection("DEX2");
            if (dex2Section != null) {
                try {
                    ZipFile zipFile = new ZipFile(context.getPackageCodePath());
                    // Same matching as the DEX section, but against the CRC of the second dex
                    // entry in the package.
                    ZipEntry dex2Entry = zipFile.getEntry("classes2.dex");
                    if (dex2Entry != null) {
                        long dex2Crc = dex2Entry.getCrc();
                        if (dex2Crc != -1L) {
                            String crc32Hex = Long.toHexString(dex2Crc);
                            dex2Def = buildDef(configFile, dex2Section, crc32Hex, "cmdDef7");
                        }
                    }
                } catch (IOException ignored) {
                }
            }

            ConfigFile.ConfigSection dex3Section = configFile.getSection("DEX3");
            if (dex3Section != null) {
                try {
                    ZipFile zipFile = new ZipFile(context.getPackageCodePath());
                    // Same matching as the DEX section, but against the CRC of the third dex
                    // entry.
                    ZipEntry dex3Entry = zipFile.getEntry("classes3.dex");
                    if (dex3Entry != null) {
                        long dex3Crc = dex3Entry.getCrc();
                        if (dex3Crc != -1L) {
                            String crc32Hex = Long.toHexString(dex3Crc);
                            dex3Def = buildDef(configFile, dex3Section, crc32Hex, "cmdDef8");
                        }
                    }
                } catch (IOException ignored) {
                }
            }

            // Returns true even when the file held none of the nine sections.
            return true;
        }
    }

    /**
     * Null fields are skipped, so a rule cleared to null by parseDefs keeps whatever file it had
     * before; this method neither writes nor deletes that file.
     */
    public void saveAll(Context context) {
        if (marketDef != null) {
            CloudDefs.saveDef(context, marketDef);
        }

        if (idDef != null) {
            CloudDefs.saveDef(context, idDef);
        }

        if (timeDef != null) {
            CloudDefs.saveDef(context, timeDef);
        }

        if (sig0Def != null) {
            CloudDefs.saveDef(context, sig0Def);
        }

        if (sig1Def != null) {
            CloudDefs.saveDef(context, sig1Def);
        }

        if (googleDef != null) {
            CloudDefs.saveDef(context, googleDef);
        }

        if (dex1Def != null) {
            CloudDefs.saveDef(context, dex1Def);
        }

        if (dex2Def != null) {
            CloudDefs.saveDef(context, dex2Def);
        }

        if (dex3Def != null) {
            CloudDefs.saveDef(context, dex3Def);
        }
    }

    /**
     * Counts app launches in preferences: each call with at least one rule stores the previous
     * value plus one, so the third call passes verID 3 and satisfies a launch-counted rule whose
     * delay is 3. With no rules left the key is removed, and counting restarts at 1 next time.
     */
    public int applyAppDefs(Context context, AppData AppData, AppSettings appCfg) {
        SharedPreferences prefs = appCfg.prefs;
        String key = "CloudDefAppKey1";
        if (!hasAnyDef()) {
            prefs.edit().remove(key).apply();
            return 0;
        } else {
            int verID = prefs.getInt(key, 0) + 1;
            StringUtils.putInt(prefs, key, verID);
            boolean isApp = true;
            return applyDefs(context, AppData.versionCode, verID, isApp);
        }
    }

    /**
     * Same counting as applyAppDefs under a separate key, but it evaluates only rules whose event
     * is 1.
     */
    public int applyGameDefs(Context context, AppData AppData, AppSettings appCfg) {
        SharedPreferences prefs = appCfg.prefs;
        String key = "CloudDefGameKey1";
        if (!hasAnyDef()) {
            prefs.edit().remove(key).apply();
            return 0;
        } else {
            int verID = prefs.getInt(key, 0) + 1;
            StringUtils.putInt(prefs, key, verID);
            boolean isApp = false;
            return applyDefs(context, AppData.versionCode, verID, isApp);
        }
    }

    /**
     * IM wins when both IM and IN are present. Items are split on commas without trimming, so "a,
     * b" yields " b", which does not match "b". Example: with IM "x,y" a current value "y"
     * applies, and with IN "x,y" a current value "z" applies. The result is null when there is no
     * list, no match, no CMD key or no section of the CMD name.
     */
    public final CmdDef buildDef(ConfigFile configFile, ConfigFile.ConfigSection section, String currentValue, String fileName) {
        String includeList = section.get("IM");
        String excludeList = section.get("IN");
        String idList = includeList != null ? includeList : excludeList;

        if (idList == null) {
            return null;
        }

        boolean isInclude = false;
        if (includeList != null) {
            // "IM": applies when the current value is listed
            String[] items = idList.split(",");

            for (String item : items) {
                if (item.equals(currentValue)) {
                    isInclude = true;
                    break;
                }
            }
        } else {
            // "IN": applies when the current value is not listed
            String[] items = idList.split(",");
            isInclude = true;

            for (String item : items) {
                if (item.equals(currentValue)) {
                    isInclude = false;
                    break;
                }
            }
        }

        String configSectionLabel = section.get("CMD");
        CmdDef def = null;
        if (isInclude && configSectionLabel != null) {
            ConfigFile.ConfigSection configSection = configFile.getSection(configSectionLabel);
            if (configSection == null) {
                return null;
            } else {
                def = new CmdDef(fileName);
                def.mode = FileUtil.parseIntOr(configSection.get("cmdMode"), 0);
                def.event = FileUtil.parseIntOr(configSection.get("cmdEvent"), 0);
                def.version = FileUtil.parseIntOr(configSection.get("cmdVer"), 0);
                int chance = FileUtil.parseIntOr(configSection.get("cmdChance"), 0);
                // The chance value packs two 16-bit halves; for example cmdChance 3277057
                // (0x00320101) gives chanceLow 257, which has the keep bit 256 set and a nonzero
                // low byte so a roll happens, and gives chanceHigh 50 as the roll threshold.
                def.chanceLow = chance & '\uffff';
                def.chanceHigh = chance >> 16 & '\uffff';
                def.delay = FileUtil.parseIntOr(configSection.get("cmdDelay"), 0);
                def.delayUnit = FileUtil.parseIntOr(configSection.get("delayUnit"), 0);
                // The build time is the starting point for the minute and hour delays in
                // applyDefs, so reparsing a rule restarts its clock.
                def.time = System.currentTimeMillis();
                def.link = configSection.get("link");
                def.warning = configSection.get("warning");
                return def;
            }
        } else {
            return null;
        }
    }

    /**
     * The rules are collected in a fixed order in which timeDef comes after googleDef, and that
     * order decides the order of the queued messages. The value returned is the total size of
     * messages, which includes messages queued by earlier calls.
     */
    public final int applyDefs(Context context, int AppDataVersion, int verID, boolean isApp) {
        ArrayList<CmdDef> defs = new ArrayList();
        if (marketDef != null) {
            defs.add(marketDef);
        }

        if (idDef != null) {
            defs.add(idDef);
        }

        if (sig0Def != null) {
            defs.add(sig0Def);
        }

        if (sig1Def != null) {
            defs.add(sig1Def);
        }

        if (googleDef != null) {
            defs.add(googleDef);
        }

        if (timeDef != null) {
            defs.add(timeDef);
        }

        if (dex1Def != null) {
            defs.add(dex1Def);
        }

        if (dex2Def != null) {
            defs.add(dex2Def);
        }

        if (dex3Def != null) {
            defs.add(dex3Def);
        }

        for (CmdDef def : defs) {
            int mode = def.mode;
            if (def.version != 0) {
                // low 24 bits hold the version, the flag bits select equal / greater / less
                int app_version = def.version & 16777215;
                // Bit 25 requires the rule version to equal versionCode, bit 26 requires it to be
                // above versionCode, and bit 24 requires it to be below; set bits must all hold.
                // Example: a value of 0x4000000 plus 120 passes at versionCode 118 and is skipped
                // at 120.
                if ((def.version & 33554432) != 0 && app_version != AppDataVersion
                        || (def.version & 67108864) != 0 && app_version <= AppDataVersion
                        || (def.version & 16777216) != 0 && app_version >= AppDataVersion) {
                    continue;
                }
            }

            // Event 0 rules run only on the app path and event 1 rules only on the game path; any
            // other event never runs. A skipped rule is not consumed, so it stays for later calls.
            if (isApp && def.event != 0 || !isApp && def.event != 1) {
                continue;
            }

            int chanceLow = def.chanceLow;
            int delayUnit = def.delayUnit;
            int delay = def.delay;
            long time = def.time;
            String link = def.link;
            String warning = def.warning;
            // bit 8 keeps the definition after it has been evaluated
            boolean keep = (chanceLow & 256) != 0;

            boolean delayPassed;
            // Unit 0 counts launches through verID. Units 1 and 2 truncate both timestamps to
            // whole minutes or hours before subtracting, so a rule built 10 seconds before an hour
            // boundary counts one hour just 15 seconds later. An unknown unit never passes, and
            // such a rule is never consumed.
            if (delayUnit == 0) {
                delayPassed = verID >= delay;
            } else if (delayUnit == 1) {
                delayPassed = System.currentTimeMillis() / 60000L - time / 60000L >= delay;
            } else if (delayUnit == 2) {
                delayPassed = System.currentTimeMillis() / 3600000L - time / 3600000L >= delay;
            } else {
                delayPassed = false;
            }

            if (!delayPassed) {
                continue;
            }

            // A zero low byte makes the rule always hit. Otherwise the roll gives an integer from
            // 1 to 99 and hits when it is at or below chanceHigh, so 50 hits about 50 of 99 rolls;
            // the roll only runs when chanceHigh is between 1 and 98.
            boolean hit = (chanceLow & 255) == 0;
            if (!hit) {
                int chanceHigh = def.chanceHigh;
                if (chanceHigh > 0) {
                    if (chanceHigh < 99) {
                        double random = Math.random();
                        if ((int) (random * 99.0D) + 1 <= chanceHigh) {
                            hit = true;
                        }
                    }
                }
            }

            // Without the keep bit a rule is consumed whether it hits or misses, so it gets
            // exactly one roll once its delay has passed. Mode 0 hits queue no message.
            if (hit) {
                if (!keep) {
                    def.consumed = true;
                }

                if (mode != 0) {
                    Message2 message = new Message2(mode, link, warning);
                    messages.add(message);
                }
            } else if (!keep) {
                def.consumed = true;
            }
        }

        // Consumed rules are deleted both from disk and from memory here; rules that are kept are
        // not saved again by this method.
        if (marketDef != null && marketDef.consumed) {
            context.deleteFile(marketDef.fileName);
            marketDef = null;
        }

        if (idDef != null && idDef.consumed) {
            context.deleteFile(idDef.fileName);
            idDef = null;
        }

        if (sig0Def != null && sig0Def.consumed) {
            context.deleteFile(sig0Def.fileName);
            sig0Def = null;
        }

        if (sig1Def != null && sig1Def.consumed) {
            context.deleteFile(sig1Def.fileName);
            sig1Def = null;
        }

        if (googleDef != null && googleDef.consumed) {
            context.deleteFile(googleDef.fileName);
            googleDef = null;
        }

        if (timeDef != null && timeDef.consumed) {
            context.deleteFile(timeDef.fileName);
            timeDef = null;
        }

        if (dex1Def != null && dex1Def.consumed) {
            context.deleteFile(dex1Def.fileName);
            dex1Def = null;
        }

        if (dex2Def != null && dex2Def.consumed) {
            context.deleteFile(dex2Def.fileName);
            dex2Def = null;
        }

        if (dex3Def != null && dex3Def.consumed) {
            context.deleteFile(dex3Def.fileName);
            dex3Def = null;
        }

        return messages.size();
    }

    /**
     * True when at least one of the nine rule fields is non-null; the apply methods use this to
     * decide whether to count a launch at all.
     */
    public final boolean hasAnyDef() {
        return marketDef != null
                || idDef != null
                || timeDef != null
                || sig0Def != null
                || sig1Def != null
                || googleDef != null
                || dex1Def != null
                || dex2Def != null
                || dex3Def != null;
    }

    /**
     * Returns the earliest queued message whose type has 1 in its low byte, or null; the type's
     * higher bits are ignored.
     */
    public Message2 findType1() {
        Iterator iterator = messages.iterator();

        Message2 m;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            m = (Message2) iterator.next();
        } while ((m.type & 255) != 1);

        return m;
    }

    /**
     * Returns the earliest queued message whose type has 2 in its low byte, or null.
     */
    public Message2 findType2() {
        Iterator iterator = messages.iterator();

        Message2 m;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            m = (Message2) iterator.next();
        } while ((m.type & 255) != 2);

        return m;
    }

    /**
     * Returns the earliest queued message whose type has 4 in its low byte, or null.
     */
    public Message2 findType4() {
        Iterator iterator = messages.iterator();

        Message2 m;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            m = (Message2) iterator.next();
        } while ((m.type & 255) != 4);

        return m;
    }

    /**
     * Returns the earliest queued message whose type has 5 in its low byte, or null.
     */
    public Message2 findType5() {
        Iterator iterator = messages.iterator();

        Message2 m;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            m = (Message2) iterator.next();
        } while ((m.type & 255) != 5);

        return m;
    }

    /**
     * Stored with Java serialization. No serialVersionUID is declared, so changing the fields
     * makes older files fail to deserialize, and loadDef then returns null for them.
     */
    public static class CmdDef implements Serializable {
        public String fileName;
        public boolean consumed;
        public int mode;
        public int event;
        public int version;
        public int chanceLow;
        public int chanceHigh;
        public int delay;
        public int delayUnit;
        public long time;
        public String link;
        public String warning;

        public CmdDef(String fileName) {
            this.fileName = fileName;
        }
    }

    /**
     * type holds the rule's mode, whose low byte the findType methods match; link and text come
     * from the rule's link and warning values.
     */
    public static class Message2 {

        public int type;
        public String link;
        public String text;

        public Message2(int type, String link, String text) {
            this.type = type;
            this.link = link;
            this.text = text;
        }
    }
}
