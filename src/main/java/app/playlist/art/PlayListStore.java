/*
 * Keeps the app's list of known games in memory and persists it as a JSON array in the app's files
 * directory, with a second file kept as a backup copy. A single shared store is built lazily by
 * getInstance, which loads the main file and falls back to the backup, then drops entries whose
 * platform the library does not support. Saving runs on an AsyncTask and is skipped while the
 * static saving or loading flag is set, so loads and saves on any instance exclude one another.
 * Static helpers search, group and rank entry lists for display.
 */
package app.playlist.art;

import android.os.AsyncTask;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import app.content.item.GameLibrary;
import app.core.CoreRegistry;
import app.files.RomTypes;
import app.ui.EmulatorApp;
import app.ui.FileUtil;
import app.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class PlayListStore
{
    /**
     * Lazily created shared store that getInstance returns; volatile so the double-checked
     * creation in getInstance publishes a fully loaded object.
     */
    public static volatile PlayListStore instance;
    /**
     * Weakly held read-only store that a library search can reuse while something else still
     * references it.
     */
    public static volatile WeakReference<PlayListStore> instanceRef;
    
    /**
     * readOnly stops SaveTask from writing; dirty records unsaved changes and is cleared only
     * after a successful write.
     */
    public boolean readOnly, dirty;
    /**
     * Static, so a load in any instance blocks save on every instance, and a running save blocks
     * further saves.
     */
    public static boolean saving, loading;
    
    public Map<RomTypes.RomType, String> labels;
    public List<GameItem> entries;
    public File filesDir, playListFile, backupFile;
    
    /**
     * Points both files at the app's private files directory and starts with an empty list; load
     * must be called separately to fill it.
     */
    public PlayListStore(boolean readOnly)
    {
        filesDir = EmulatorApp.appContext.getFilesDir();
        playListFile = new File(filesDir, "PlayList.json");
        backupFile = new File(filesDir, "PlayListBak.json");
        entries = new ArrayList<>();
        // Because these flags are static, building any store, including a read-only one, clears
        // them for all instances.
        saving = false;
        loading = false;
        
        this.readOnly = readOnly;
    }
    
    
    /**
     * Linear search returning the first entry whose id matches, or null; passing a null list
     * searches the shared store and so may trigger its first load.
     */
    public static GameItem findById(List<GameItem> list, long id)
    {
        if (list == null)
        {
            list = getInstance().entries;
        
            if (list == null)
            {
                return null;
            }
        }
        for (GameItem item : list)
        {
            if (item.itemId == id)
            {
                return item;
            }
        }
        return null;
    }
    
    
    /**
     * Returns the first entry whose sources include the path, with primary passed through to
     * decide which source lists the entry checks; a null list means the shared store.
     */
    public static GameItem findByPath(List<GameItem> list, String path, boolean primary)
    {
        if (list == null)
        {
            list = getInstance().entries;
        
            if (list == null)
            {
                return null;
            }
        }
        for (GameItem item : list)
        {
            if (item.containsSource(path, primary))
            {
                return item;
            }
        }
        return null;
    }
    
    
    /**
     * Groups entries by platform into a LinkedHashMap so iteration order follows the chosen
     * platform order. With newestFirst, entries never played (lastPlayed 0) are dropped first.
     * Mode 2 sorts platforms ascending and mode 3 descending, by time or by name, but only when
     * appendUnknown is set; otherwise they keep hash order. Any other mode follows the library's
     * type order and omits types the library does not list: entries of types A, B, A with library
     * order B, A, C give B to [second] then A to [first, third].
     */
    public static Map groupByPlatform(List entries, int platformOrder, boolean appendUnknown, boolean sortAlphabet, boolean newestFirst, boolean timeOrder)
    {
        Map platformData = new HashMap();
    
        for (GameItem item : (List<GameItem>)entries)
        {
            RomTypes.RomType type = RomTypes.fromId(item.systemId);
        
            // Skipping before the group lookup means a platform whose entries were all never
            // played gets no key at all.
            if (newestFirst && item.lastPlayed == 0)
            {
                continue;
            }
            List platformItems = (List)platformData.get(type);
        
            if (platformItems == null)
            {
                platformItems = new ArrayList();
                platformItems.add(item);
                platformData.put(type, platformItems);
            }
            else
            {
                platformItems.add(item);
            }
        }
        Map orderedData = new LinkedHashMap();
    
        if (!platformData.isEmpty())
        {
            List mapKeys = new ArrayList(platformData.keySet());
        
            if (platformOrder == 2)
            {
                if (appendUnknown)
                {
                    if (timeOrder)
                    {
                        Collections.sort(mapKeys, new RomTypes.PlatformTimeComparator());
                    }
                    else
                    {
                        Collections.sort(mapKeys, new RomTypes.PlatformNameComparator());
                    }
                }
                for (RomTypes.RomType type : (ArrayList<RomTypes.RomType>)mapKeys)
                {
                    List platformItems = (List)platformData.get(type);
        
                    if (sortAlphabet)
                    {
                        // Natural GameItem ordering; mode 3 reverses it below for a descending
                        // list.
                        Collections.sort(platformItems);
                    }
                    else if (newestFirst)
                    {
                        Collections.sort(platformItems, new GameItem.GameItemComparator());
                    }
                    orderedData.put(type, platformItems);
                }
            }
            else if (platformOrder == 3)
            {
                if (appendUnknown)
                {
                    if (timeOrder)
                    {
                        Collections.sort(mapKeys, new RomTypes.PlatformTimeComparator());
                    }
                    else
                    {
                        Collections.sort(mapKeys, new RomTypes.PlatformNameComparator());
                    }
                    Collections.reverse(mapKeys);
                }
                for (RomTypes.RomType type : (ArrayList<RomTypes.RomType>)mapKeys)
                {
                    List platformItems = (List)platformData.get(type);
            
                    if (sortAlphabet)
                    {
                        Collections.sort(platformItems);
                        Collections.reverse(platformItems);
                    }
                    else if (newestFirst)
                    {
                        Collections.sort(platformItems, new GameItem.GameItemComparator());
                    }
                    orderedData.put(type, platformItems);
                }
            }
            else
            {
                // The library's type list fixes the order; keys are copied in that order so the
                // LinkedHashMap below keeps it.
                List<RomTypes.RomType> sortedKeys = GameLibrary.getInstance(EmulatorApp.appContext).getAllTypes();
                List sortedMaps = new ArrayList();
            
                for (RomTypes.RomType elem : (ArrayList<RomTypes.RomType>)sortedKeys)
                {
                    if (mapKeys.contains(elem))
                    {
                        sortedMaps.add(elem);
                    }
                }
                for (RomTypes.RomType type : (ArrayList<RomTypes.RomType>)sortedMaps)
                {
                    List platformItems = (List)platformData.get(type);
            
                    if (newestFirst)
                    {
                        Collections.sort(platformItems, new GameItem.GameItemComparator());
                    }
                    orderedData.put(type, platformItems);
                }
            }
        }
    
        return orderedData;
    }
    
    
    /**
     * Collects played entries whose preferred save core the core registry can still find, orders
     * them with GameItemComparator and keeps at most count of them; count of zero or less means no
     * limit. The capped result is a subList view of the new list, not a copy.
     */
    public static List<GameItem> getRecent(List<GameItem> list, int count)
    {
        List recentItems = new ArrayList();
        CoreRegistry coreRegistry = CoreRegistry.getInstance();
    
        for (GameItem item : list)
        {
            if (item.lastPlayed != 0)
            {
                String saveType = item.preferredSaveId;
    
                if (saveType != null && coreRegistry.findCore(saveType) != null)
                {
                    recentItems.add(item);
                }
            }
        }
        Collections.sort(recentItems, new GameItem.GameItemComparator());
    
        if (count > 0 && recentItems.size() > count)
        {
            return recentItems.subList(0, count);
        }
        return recentItems;
    }
    
    
    /**
     * Double-checked locking: the store is fully loaded before it is assigned, so other threads
     * never see a half-filled instance. The load appends to the empty list and may fall back to
     * the backup file.
     */
    public static PlayListStore getInstance()
    {
        if (instance == null)
        {
            synchronized (PlayListStore.class)
            {
                if (instance == null)
                {
                    PlayListStore store = new PlayListStore(false);
                    store.load(false, true);
                    instance = store;
                }
            }
        }
        return instance;
    }

    
    // Static support inner class -------------------------------------------------------------------------------------
    
    public static class SaveTask extends AsyncTask<Boolean, Object, Boolean>
    {
        /**
         * When true, the current list file is copied over the backup before being overwritten.
         */
        public boolean backup;
        
        
        public SaveTask(boolean backupFile)
        {
            backup = backupFile;
        }
    
        
        @Override
        protected void onPreExecute()
        {
            saving = true;
        }
    
        
        @Override
        protected Boolean doInBackground(Boolean... params)
        {
            PlayListStore manager = getInstance();
            
            // params[0] is the forced flag: it writes even when nothing is dirty. A read-only
            // store is never written.
            if (!manager.readOnly && (manager.dirty || params[0]))
            {
                try
                {
                    // Copying before opening the output stream preserves the last good file, since
                    // opening the stream truncates the main file.
                    if (backup && manager.playListFile.exists())
                    {
                        FileUtil.copyFile(manager.playListFile, manager.backupFile);
                    }
                    if (!manager.playListFile.getParentFile().exists())
                    {
                        manager.playListFile.getParentFile().mkdirs();
                    }
                    FileOutputStream out = new FileOutputStream(manager.playListFile);
                    List<GameItem> games = manager.entries;
    
                    try (JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8")))
                    {
                        writer.setIndent("  ");
                        manager.writeEntries(writer, games);
                    }
                }
                catch (Exception e)
                {
                    // Any failure, including the backup copy, leaves dirty set so a later save
                    // tries again.
                    Logger.error("CBLOG_ERROR", "save PlayList.json failed");
                    return false;
                }
                manager.dirty = false;
                return true;
            }
            return false;
        }
    
        
        @Override
        protected void onPostExecute(Boolean result)
        {
            saving = false;
        }
    }
    
    
    // Instance methods -----------------------------------------------------------------------------------------------
    
    public boolean mergeEntry(GameItem newEntry)
    {
        boolean modified = false;
        GameItem oldEntry = null;
    
        for (GameItem item : entries)
        {
            if (item.itemId == newEntry.itemId)
            {
                oldEntry = item;
                break;
            }
        }
        if (oldEntry == null)
        {
            entries.add(newEntry);
            modified = true;
        }
        else
        {
            if (newEntry.itemId == oldEntry.itemId)
            {
                modified = false;
    
                for (String path : newEntry.primaryPaths)
                {
                    if (!oldEntry.primaryPaths.contains(path))
                    {
                        oldEntry.primaryPaths.add(path);
                        modified = true;
                    }
                }
                for (String path : newEntry.secondaryPaths)
                {
                    if (!oldEntry.secondaryPaths.contains(path))
                    {
                        oldEntry.secondaryPaths.add(path);
                        modified = true;
                    }
                }
                for (String path : newEntry.extraPaths)
                {
                    if (!oldEntry.extraPaths.contains(path))
                    {
                        oldEntry.extraPaths.add(path);
                        modified = true;
                    }
                }
                long lastPlayed = newEntry.lastPlayed;
                
                if (lastPlayed > oldEntry.lastPlayed)
                {
                    oldEntry.lastPlayed = lastPlayed;
                    modified = true;
                }
                boolean updated = oldEntry.refreshSources();
    
                if (modified || updated)
                {
                    modified = true;
                }
            }
            else
            {
                modified = false;
            }
        }
        dirty = dirty || modified;
        return modified;
    }
    
    
    /**
     * A null key list returns the live entries list itself, unsorted; otherwise it returns a new
     * list of entries whose system key is in sysKeys, in natural GameItem order.
     */
    public List<GameItem> filterByPlatforms(List<RomTypes.RomType> sysKeys)
    {
        if (sysKeys == null)
        {
            return entries;
        }
        List<GameItem> results = new ArrayList();
    
        for (GameItem item : entries)
        {
            RomTypes.RomType sysKey = item.getSystemKey();
        
            if (sysKeys.contains(sysKey))
            {
                results.add(item);
            }
        }
        Collections.sort(results);
        return results;
    }
    
    
    /**
     * Parses the main file and, if that fails and includeBackup is set, the backup. ignoreBackup
     * set replaces entries with the parsed list; otherwise the parsed entries are appended to
     * whatever is already held, so loading twice duplicates them. The loading flag blocks save for
     * the whole load. Returns false and leaves entries untouched when neither file parses.
     */
    public boolean load(boolean ignoreBackup, boolean includeBackup)
    {
        loading = true;
        List<GameItem> result = null;
        
        try
        {
            result = parseStream(new FileInputStream(playListFile));
        }
        catch (Exception e)
        {
            Logger.error("CBLOG_ERROR", "Load PlayList.json failed");
        }
        if (result == null && includeBackup)
        {
            try
            {
                result = parseStream(new FileInputStream(backupFile));
            }
            catch (Exception e)
            {
                Logger.error("CBLOG_ERROR", "Load PlayListBackup.json failed");
            }
        }
        if (result != null)
        {
            if (ignoreBackup)
            {
                entries = result;
            }
            else
            {
                entries.addAll(result);
            }
            // Entries of unsupported platforms are pruned on every successful load; with verify
            // true, entries without sources are kept.
            removeUnavailable(true);
            loading = false;
            return true;
        }
        loading = false;
        return false;
    }
    
    
    /**
     * Reads the stream as UTF-8 and closes it through the reader when done, whether parsing
     * succeeds or throws.
     */
    public final List<GameItem> parseStream(InputStream inStream) throws IOException
    {
        try (JsonReader jsonReader = new JsonReader(new InputStreamReader(inStream, "UTF-8")))
        {
            return readEntries(jsonReader);
        }
    }
    
    
    /**
     * Expects a top-level array of objects. Unknown keys are skipped, so files with extra fields
     * still load. String and path fields check for a JSON null first; a null falls through to
     * skipValue and leaves the default. Missing values default to null strings, zero size and play
     * time, isLive true, isBadRom false and empty path lists. The four numeric and boolean keys
     * have no null check, so a null there throws and the whole parse fails.
     */
    public final List<GameItem> readEntries(JsonReader jsonReader) throws IOException
    {
        List<GameItem> entries = new ArrayList();
        
        jsonReader.beginArray();
        
        while (jsonReader.hasNext())
        {
            String crcValue = null, serial = null, title = null, romType = null, romName = null, imageKey = null;
            String customName = null, coreName = null, saveCore = null, romPath = null;
            List<String> filePaths = new ArrayList();
            List<String> archivePaths = new ArrayList();
            List<String> cachePaths = new ArrayList();
            long fileSize = 0, lastPlayed = 0;
            boolean isLive = true, isBadRom = false;
    
            jsonReader.beginObject();
            
            while (jsonReader.hasNext())
            {
                String name = jsonReader.nextName();
                
                if (name.equals("crc") && jsonReader.peek() != JsonToken.NULL)
                {
                    crcValue = jsonReader.nextString();
                }
                else if (name.equals("serial") && jsonReader.peek() != JsonToken.NULL)
                {
                    serial = jsonReader.nextString();
                }
                else if (name.equals("title") && jsonReader.peek() != JsonToken.NULL)
                {
                    title = jsonReader.nextString();
                }
                else if (name.equals("romArt") && jsonReader.peek() != JsonToken.NULL)
                {
                    romName = jsonReader.nextString();
                }
                else if (name.equals("artType") && jsonReader.peek() != JsonToken.NULL)
                {
                    imageKey = jsonReader.nextString();
                }
                else if (name.equals("romType") && jsonReader.peek() != JsonToken.NULL)
                {
                    romType = jsonReader.nextString();
                }
                else if (name.equals("customTitle") && jsonReader.peek() != JsonToken.NULL)
                {
                    customName = jsonReader.nextString();
                }
                else if (name.equals("customArtPath") && jsonReader.peek() != JsonToken.NULL)
                {
                    romPath = jsonReader.nextString();
                }
                else if (name.equals("customCoreName") && jsonReader.peek() != JsonToken.NULL)
                {
                    coreName = jsonReader.nextString();
                }
                else if (name.equals("historyCoreName") && jsonReader.peek() != JsonToken.NULL)
                {
                    saveCore = jsonReader.nextString();
                }
                else if (name.equals("romSize"))
                {
                    fileSize = jsonReader.nextLong();
                }
                else if (name.equals("playTime"))
                {
                    lastPlayed = jsonReader.nextLong();
                }
                else if (name.equals("isLive"))
                {
                    isLive = jsonReader.nextBoolean();
                }
                else if (name.equals("isBadRom"))
                {
                    isBadRom = jsonReader.nextBoolean();
                }
                else if (name.equals("normalPaths") && jsonReader.peek() != JsonToken.NULL)
                {
                    filePaths = readPaths(jsonReader);
                }
                else if (name.equals("archPaths") && jsonReader.peek() != JsonToken.NULL)
                {
                    archivePaths = readPaths(jsonReader);
                }
                else if (name.equals("cachePaths") && jsonReader.peek() != JsonToken.NULL)
                {
                    cachePaths = readPaths(jsonReader);
                }
                else
                {
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
            
            // The constructor receives the fields that identify the game; the rest are assigned
            // afterwards, and the three path lists replace whatever the constructor set up.
            GameItem item = new GameItem(crcValue, serial, title, romName, romType, fileSize);
            item.imageKey = imageKey;
            item.customName = customName;
            item.localArtPath = romPath;
            item.cachedName = coreName;
            item.preferredSaveId = saveCore;
            item.lastPlayed = lastPlayed;
            item.hasSources = isLive;
            item.hidden = isBadRom;
            item.primaryPaths = filePaths;
            item.secondaryPaths = archivePaths;
            item.extraPaths = cachePaths;
            entries.add(item);
        }
        jsonReader.endArray();
        
        return entries;
    }
    
    
    /**
     * Reads a JSON array of strings into a new list; a non-string element throws and fails the
     * whole parse.
     */
    public final List<String> readPaths(JsonReader jsonReader) throws IOException
    {
        List<String> pathList = new ArrayList<>();
        jsonReader.beginArray();
        
        while (jsonReader.hasNext())
        {
            pathList.add(jsonReader.nextString());
        }
        jsonReader.endArray();
        
        return pathList;
    }

    
    /**
     * Refreshes each entry's sources, then removes it unless its platform is supported by the
     * library and it either has sources or verify is true. Any removal marks the store dirty.
     * Returns how many entries remain.
     */
    public int removeUnavailable(boolean verify)
    {
        GameLibrary library = GameLibrary.getInstance(EmulatorApp.appContext);
    
        for (ListIterator<GameItem> iterator = entries.listIterator(); iterator.hasNext();)
        {
            GameItem item = iterator.next();
            item.refreshSources();
            RomTypes.RomType romType = item.getSystemKey();
            boolean isListed = library.supportsType(romType);
            
            if ((item.hasSources || verify) && isListed)
            {
                // do nothing
            }
            else
            {
                iterator.remove();
                dirty = true;
            }
        }
        
        return entries.size();
    }
    
    
    /**
     * Does nothing while a load or another save is running, so a request during those windows is
     * dropped rather than queued.
     */
    public void save(boolean forced, boolean backup)
    {
        if (!saving && !loading)
        {
            new SaveTask(backup).execute(new Boolean[]{forced});
        }
    }
    
    
    /**
     * Writes one object per entry with the key names that readEntries expects, so a saved file can
     * be read back. Empty path lists are written as JSON null, which readEntries turns back into
     * empty lists.
     */
    public final void writeEntries(JsonWriter jsonWriter, List<GameItem> entries) throws IOException
    {
        jsonWriter.beginArray();
        
        for (GameItem entry : entries)
        {
            jsonWriter.beginObject();
            jsonWriter.name("crc").value(entry.crc);
            jsonWriter.name("serial").value(entry.title);
            jsonWriter.name("title").value(entry.name);
            jsonWriter.name("romArt").value(entry.displayName);
            jsonWriter.name("artType").value(entry.imageKey);
            jsonWriter.name("romType").value(entry.systemId);
            jsonWriter.name("romSize").value(entry.fileSize);
            jsonWriter.name("customTitle").value(entry.customName);
            jsonWriter.name("customArtPath").value(entry.localArtPath);
            jsonWriter.name("customCoreName").value(entry.cachedName);
            jsonWriter.name("historyCoreName").value(entry.preferredSaveId);
            jsonWriter.name("playTime").value(entry.lastPlayed);
            jsonWriter.name("isLive").value(entry.hasSources);
            jsonWriter.name("isBadRom").value(entry.hidden);
        
            if (!entry.primaryPaths.isEmpty())
            {
                jsonWriter.name("normalPaths");
                writePaths(jsonWriter, entry.primaryPaths);
            }
            else
            {
                jsonWriter.name("normalPaths").nullValue();
            }
            if (!entry.secondaryPaths.isEmpty())
            {
                jsonWriter.name("archPaths");
                writePaths(jsonWriter, entry.secondaryPaths);
            }
            else
            {
                jsonWriter.name("archPaths").nullValue();
            }
            if (!entry.extraPaths.isEmpty())
            {
                jsonWriter.name("cachePaths");
                writePaths(jsonWriter, entry.extraPaths);
            }
            else
            {
                jsonWriter.name("cachePaths").nullValue();
            }
            jsonWriter.endObject();
        }
        jsonWriter.endArray();
    }
    
    
    /**
     * Writes the paths as a JSON array of strings in list order.
     */
    public final void writePaths(JsonWriter writer, List<String> paths) throws IOException
    {
        writer.beginArray();
    
        for (String path : paths)
        {
            writer.value(path);
        }
        writer.endArray();
    }
}
