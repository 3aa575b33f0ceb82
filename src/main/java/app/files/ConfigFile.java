package app.files;

import android.content.res.AssetManager;

import app.ui.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes INI text: "[section]" header lines, each followed by "key=value" lines. The
 * sections keep their file order, and a name may repeat (preference and menu files list one
 * section per item), so getSection returns the first section of that name. Keys and values are
 * trimmed, a value may itself hold '=', and comment lines (';' or '#'), lines before the first
 * header and lines without '=' are skipped. A file that can't be read gives an empty config.
 */
public class ConfigFile {
    /**
     * The file save() writes, or null when the config was read from a stream.
     */
    public String path;
    public List<ConfigSection> sections = new ArrayList<>();

    public ConfigFile(String path) {
        this.path = path;
        if (path == null || !new File(path).isFile()) return;
        try {
            load(new FileInputStream(path));
        } catch (IOException e) {
            // an unreadable file gives an empty config
        }
    }

    public ConfigFile(InputStream in) {
        load(in);
    }

    public ConfigFile(AssetManager assets, String name) {
        try {
            load(assets.open(name));
        } catch (IOException e) {
            // a missing asset gives an empty config
        }
    }

    /**
     * Reads and closes in; a read error leaves the config empty.
     */
    private void load(InputStream in) {
        try {
            read(in);
        } catch (IOException e) {
            sections.clear();
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        ConfigSection current = null;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) continue;
            if (line.startsWith("[") && line.endsWith("]")) {
                current = new ConfigSection(line.substring(1, line.length() - 1).trim());
                sections.add(current);
            } else if (current != null) {
                int eq = line.indexOf('=');
                if (eq > 0) {
                    current.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        }
    }

    /**
     * The first section of that name, or null.
     */
    public ConfigSection getSection(String name) {
        for (ConfigSection section : sections) {
            if (section.name.equals(name)) return section;
        }
        return null;
    }

    /**
     * The value of key in the first section of that name, or null when either is missing.
     */
    public String getValue(String sectionName, String key) {
        ConfigSection section = getSection(sectionName);
        return section == null ? null : section.get(key);
    }

    /**
     * The value, or def when the key or section is missing.
     */
    public String getString(String sectionName, String key, String def) {
        String value = getValue(sectionName, key);
        return value == null ? def : value;
    }

    /**
     * The value read by FileUtil.parseBooleanOr: def when missing or empty.
     */
    public boolean getBoolean(String sectionName, String key, boolean def) {
        return FileUtil.parseBooleanOr(getValue(sectionName, key), def);
    }

    /**
     * The value read by FileUtil.parseIntOr (decimal or 0x hex): def when missing or not a number.
     */
    public int getInt(String sectionName, String key, int def) {
        return FileUtil.parseIntOr(getValue(sectionName, key), def);
    }

    /**
     * Sets key in the first section of that name, adding the section when there is none.
     */
    public void put(String sectionName, String key, String value) {
        ConfigSection section = getSection(sectionName);
        if (section == null) {
            section = new ConfigSection(sectionName);
            sections.add(section);
        }
        section.put(key, value);
    }

    public void addSection(ConfigSection section) {
        sections.add(section);
    }

    /**
     * Removes every section of that name.
     */
    public void removeSection(String name) {
        Iterator<ConfigSection> iterator = sections.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().name.equals(name)) iterator.remove();
        }
    }

    public void clear() {
        sections.clear();
    }

    /**
     * Drops the sections read, once the caller is done with them.
     */
    public void close() {
        sections.clear();
    }

    /**
     * Writes every section to path. Returns false when there is no path or the write fails.
     */
    public boolean save() {
        if (path == null) return false;
        try {
            Writer writer = new FileWriter(path);
            try {
                for (ConfigSection section : sections) {
                    writer.write("[" + section.name + "]\n");
                    for (Map.Entry<String, String> entry : section.values.entrySet()) {
                        writer.write(entry.getKey() + "=" + (entry.getValue() == null ? "" : entry.getValue()) + "\n");
                    }
                    writer.write("\n");
                }
            } finally {
                writer.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * One "[name]" block: its keys in file order.
     */
    public static class ConfigSection {
        public String name;
        public LinkedHashMap<String, String> values = new LinkedHashMap<>();

        public ConfigSection(String name) {
            this.name = name;
        }

        /**
         * The value of key, or null.
         */
        public String get(String key) {
            return values.get(key);
        }

        public void put(String key, String value) {
            values.put(key, value);
        }
    }
}
