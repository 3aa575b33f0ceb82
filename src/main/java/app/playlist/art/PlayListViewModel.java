/*
 * Backs a game list screen with LiveData and runs searches on an AsyncTask. Each search either
 * uses the shared play list store, optionally reloaded from a given file, or a read-only store
 * parsed from a bundled asset. The task then filters entries by space-separated words in the name,
 * by platform and optionally sorts them, and posts the list to results. Starting a search cancels
 * the previous task, and clearing the ViewModel cancels it and asks the store to save.
 */
package app.playlist.art;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.assets.ProgressListener;
import app.content.item.GameLibrary;
import app.files.RomTypes;
import app.settings.AppConfig;
import app.settings.AppSettings;
import app.ui.EmulatorApp;
import app.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PlayListViewModel extends ViewModel
{
    /**
     * Filtered and sorted search output, posted from the background task.
     */
    public final MutableLiveData<List<GameItem>> results = new MutableLiveData<>();
    public final MutableLiveData<GameItem> selected = new MutableLiveData<>();
    public final MutableLiveData<GameItem> current = new MutableLiveData<>();
    public final MutableLiveData<String> query = new MutableLiveData<>();
    public final MutableLiveData<List<String>> folders = new MutableLiveData<>();
    
    /**
     * Running search task; onPostExecute clears it, and each new search cancels the previous one
     * first.
     */
    public SearchTask loadTask;
    /**
     * Store chosen by the last search; removeEntry and onCleared act on it, so they do nothing
     * before the first search has reached the background step.
     */
    public PlayListStore store;
    
    
    public GameItem getCurrent()
    {
        return current.getValue();
    }
    
    
    /**
     * Runs a sorted, unfiltered-by-settings search over the bundled library store; the platform
     * argument is not passed on, so every platform is searched.
     */
    public void startSearch(Context context, AppSettings appSettings, String text, List<RomTypes.RomType> sysKeys)
    {
        if (loadTask != null)
        {
            loadTask.cancel(true);
        }
        loadTask = new SearchTask(context, appSettings, text, false, true, null, true);
        loadTask.execute("");
    }
    
    
    /**
     * Reloads from the given path into the shared store, then applies the platform filter from
     * settings and sorts.
     */
    public void startReload(Context context, AppSettings appSettings, String path, List<RomTypes.RomType> sysKeys)
    {
        AppConfig.getInstance();
        
        if (loadTask != null)
        {
            loadTask.cancel(true);
        }
        loadTask = new SearchTask(context, appSettings, path, true, true, null, false);
        loadTask.execute("");
    }
    
    
    /**
     * Removes every entry of the current store with the entry's id and marks the store dirty if
     * any went, so a later save writes the change.
     */
    public boolean removeEntry(GameItem entry)
    {
        boolean removed = false;

        if (store != null)
        {
            for (Iterator<GameItem> iterator = store.entries.iterator(); iterator.hasNext();)
            {
                GameItem item = iterator.next();
    
                if (item.itemId == entry.itemId)
                {
                    iterator.remove();
                    removed = true;
                }
            }
        }
        if (removed && store != null)
        {
            store.dirty = true;
        }
        return removed;
    }
    
    
    /**
     * Saving with backup is not forced, so only a dirty store is written; a read-only library
     * store is never written.
     */
    @Override
    public void onCleared()
    {
        if (loadTask != null)
        {
            loadTask.cancel(true);
        }
        if (store != null)
        {
            store.save(false, true);
        }
    }
    
    
    /**
     * Inner class so it can write the ViewModel's store, results and loadTask directly.
     */
    public class SearchTask extends AsyncTask<String, Object, Integer>
    {
        /**
         * Held weakly so a pending task does not keep a finished activity alive.
         */
        public WeakReference<Context> contextRef;
        public AppSettings host;
        public String query;
        public boolean filterByPlatform, sorted, useLibrary;
        public List<RomTypes.RomType> platforms;


        public SearchTask(Context context, AppSettings appSettings, String text, boolean onFilter, boolean onSort, List<RomTypes.RomType> sysKeys, boolean chooserView)
        {
            contextRef = new WeakReference<>(context);
            host = appSettings;
            query = text;
            filterByPlatform = onFilter;
            sorted = onSort;
            platforms = sysKeys;
            useLibrary = chooserView;
        }


        /**
         * Reports a start of zero to the context when it listens for progress.
         */
        @Override
        protected void onPreExecute()
        {
            Context context = this.contextRef.get();
            ProgressListener listener = context instanceof ProgressListener ? (ProgressListener) context : null;

            if (listener != null)
            {
                listener.onComplete(0);
            }
        }


        @Override
        protected Integer doInBackground(String... params)
        {
            // For the shared store, a non-empty path is applied only when no store is chosen yet:
            // if the file exists, the singleton's list file is redirected to it and its entries
            // are replaced by that file's contents. Later saves then write to that file.
            if (!useLibrary)
            {
                if (!TextUtils.isEmpty(params[0]))
                {
                    if (store == null)
                    {
                        store = PlayListStore.getInstance();
                        File file = new File(params[0]);
    
                        if (file.exists())
                        {
                            store.playListFile = file;
                            store.load(true, false);
                        }
                    }
                }
                else
                {
                    store = PlayListStore.getInstance();
                }
            }
            else
            {
                // Reuse the library store if another holder still keeps it alive, avoiding a
                // second parse of the asset.
                store = PlayListStore.instanceRef != null ? PlayListStore.instanceRef.get() : null;

                if (store == null)
                {
                    // Marked read-only so SaveTask never writes the bundled list back to disk.
                    store = new PlayListStore(true);
                    PlayListStore.instanceRef = new WeakReference<>(store);
                    PlayListStore.loading = true;
                    List<GameItem> result = null;
                    String filePath = "library/PlayListLib.json";
                    InputStream input = null;

                    try
                    {
                        // An archive path is unpacked by taking the first non-directory entry;
                        // other paths are read as plain JSON.
                        boolean zip = filePath.toLowerCase(Locale.US).endsWith(".zip") || filePath.toLowerCase(Locale.US).endsWith(".gz");
                        input = EmulatorApp.appContext.getAssets().open(filePath);

                        if (zip)
                        {
                            ZipInputStream zipInput = new ZipInputStream(input);
                            ZipEntry entry;
                            // stays null when the archive holds no file entry
                            input = null;

                            while ((entry = zipInput.getNextEntry()) != null)
                            {
                                if (!entry.isDirectory())
                                {
                                    input = zipInput;
                                    break;
                                }
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        input = null;
                    }
                    try
                    {
                        // A null input makes the reader constructor throw, which is caught and
                        // logged, leaving the store with an empty list.
                        result = store.parseStream(input);
                    }
                    catch (Exception e)
                    {
                        Logger.error("CBLOG_ERROR", "Load PlayListLib.json failed");
                    }
                    if (result != null)
                    {
                        store.entries = result;
                        PlayListStore.loading = false;
                    }
                    else
                    {
                        PlayListStore.loading = false;
                    }
                }
            }
            // Every search copies the save map from settings onto the store, whichever store was
            // chosen.
            store.labels = host.getRomSaveMap();
            List<GameItem> matches = new ArrayList<>();
            query = query.trim();
    
            if (!TextUtils.isEmpty(query))
            {
                List<GameItem> candidates = store.filterByPlatforms(platforms);
                String lowerQuery = query.toLowerCase(Locale.US);
                // Each word must occur somewhere in the lowercased name, in any order. Example:
                // "super  mario" splits into "super", "" and "mario"; the empty word is skipped,
                // so "Super Mario World" matches.
                String[] words = lowerQuery.length() > 0 ? lowerQuery.split(" ") : null;
                matches = new ArrayList<>();
        
                for (GameItem item : candidates)
                {
                    // Cancellation stops matching early; the partial list is not posted, because
                    // posting also checks isCancelled.
                    if (isCancelled())
                    {
                        break;
                    }
                    String temp = item.name.toLowerCase(Locale.US);
                    boolean matched = true;
            
                    if (words != null && words.length > 0)
                    {
                        for (String word : words)
                        {
                            if (word.length() > 0 && !temp.contains(word))
                            {
                                matched = false;
                                break;
                            }
                        }
                    }
                    if (matched)
                    {
                        matches.add(item);
                    }
                }
            }
            else
            {
                matches.addAll(store.filterByPlatforms(platforms));
            }
            // exclude disabled platforms from results
            AppConfig config = AppConfig.getInstance();
            List<RomTypes.RomType> typeList = GameLibrary.getInstance(EmulatorApp.appContext).getAllTypes();
    
            // With the filter enabled and requested, entries are dropped when their platform is
            // switched off in settings; otherwise only entries whose platform the library lists
            // are kept.
            if (config.listFilterEnabled && filterByPlatform)
            {
                Map<String, Boolean> filter = new HashMap<>();
                boolean[] states = host.getFilterEnabled(typeList);
    
                for (int i = 0; i < typeList.size(); i++)
                {
                    // Keys the flags by system name, which matches how entries' systemId is looked
                    // up below.
                    filter.put(typeList.get(i).systemName, states[i]);
                }
    
                for (ListIterator<GameItem> iterator = matches.listIterator(); iterator.hasNext();)
                {
                    if (isCancelled())
                    {
                        break;
                    }
                    GameItem item = iterator.next();
                    
                    try
                    {
                        // A systemId missing from the map gives null, whose unboxing throws; the
                        // catch keeps such an entry in the results.
                        if (!filter.get(item.systemId))
                        {
                            iterator.remove();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            else
            {
                for (ListIterator<GameItem> iterator = matches.listIterator(); iterator.hasNext();)
                {
                    if (isCancelled())
                    {
                        break;
                    }
                    GameItem item = iterator.next();
                    RomTypes.RomType romType = item.getSystemKey();
    
                    if (!typeList.contains(romType))
                    {
                        iterator.remove();
                    }
                }
            }
            // sort results if specified
            if (!isCancelled() && sorted)
            {
                // Option 1 is natural GameItem order and option 2 is its reverse; any other value
                // keeps the existing order.
                int sortOption = useLibrary ? host.getLibSortOrder() : host.getListSortOrder();

                if (sortOption == 1)
                {
                    Collections.sort(matches);
                }
                else if (sortOption == 2)
                {
                    Collections.sort(matches);
                    Collections.reverse(matches);
                }
            }
            if (!isCancelled())
            {
                results.postValue(matches);
            }
            // The count is returned even after cancellation, but AsyncTask then runs onCancelled
            // instead of onPostExecute.
            return matches.size();
        }


        /**
         * Runs only for tasks that were not cancelled, so a cancelled task never clears loadTask;
         * the next search replaces it.
         */
        @Override
        protected void onPostExecute(Integer size)
        {
            Context context = this.contextRef.get();
            ProgressListener listener = context instanceof ProgressListener ? (ProgressListener) context : null;
            
            if (listener != null)
            {
                // Reports the number of matches to a listening context.
                listener.onProgress(size);
            }
            loadTask = null;
        }
    }
}
