/*
 * Runs the main game-library screen: it builds a drawer of emulator cores, the tabbed list views
 * and a toolbar search, and routes list, menu and dialog callbacks through numbered dialog ids.
 * The game list lives in PlayListViewModel; searches, sorts, filters, renames and art changes end
 * in startReload, whose item count returns through onProgress to hide the progress bar and finish
 * any pending shortcut launch. A long press stores the game as the view model's current item, and
 * the later context-menu actions, confirmations and activity results read that item back rather
 * than taking it as a parameter. Launching a game goes through launchRom, which picks a core,
 * applies the locked-core storage rules, stores the selection in the settings and opens the core
 * menu. onCreate also migrates data between app versions, resets preference defaults and hooks up
 * billing, scan and import observers.
 */
package com.syrolix.lib_classicboy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.IconCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModel;
import androidx.preference.PreferenceManager;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.ui.ActivityDismissListener;
import app.ui.DialogActionListener;
import app.ui.DeviceInfoUtils;
import app.ui.Extractor;
import app.ui.EmulatorApp;
import app.ui.ExtraKeys;
import app.ui.FileUtil;
import app.ui.FolderListFragment;
import app.ui.ManageStorageClickListener;
import app.ui.PlaylistFoundObserver;
import app.ui.RomExtractFragment;
import app.ui.RomScanFragment;
import app.ui.ScanReminderObserver;
import app.ui.SkuObserver;
import app.ui.PurchaseListObserver;
import app.ui.StateImportListener;
import app.ui.ViewCenterClickListener;
import app.cloud.AppContextHolder;
import app.cloud.CloudDefs;
import app.cloud.InstanceHolder;
import app.cloud.TamperCheck;
import app.core.CoreRegistry;
import app.core.PrefsLoader;
import app.core.RomInfo;
import app.database.DatabaseHelper;
import app.gl.AbiUtils;
import app.dialog2.ActivityDelegate;
import app.dialog2.ConfirmationDialog;
import app.dialog2.DialogUtils;
import app.dialog2.ImportStateDialog;
import app.dialog2.MenuDialog;
import app.dialog2.MultiSelectListDialog;
import app.dialog2.PasswordDialog;
import app.dialog2.RadioSelectListDialog;
import app.dialog2.ReminderDialog;
import app.dialog2.RomDetailDialog;
import app.files.ConfigFile;
import app.files.RomTypes;
import app.archive.ArchiveExtractor2;
import app.input.controller.ControllerInputListener;
import app.content.item.GameLibrary;
import app.content.item.ItemInfo;
import app.playlist.art.ArtViewModel;
import app.playlist.art.GameItem;
import app.playlist.art.PlayListStore;
import app.playlist.art.PlayListViewModel;
import app.playlist.art.RomStateViewModel;
import app.art.ArtSource;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.AppSettings;
import app.assets.ProgressListener;
import app.util.AssetCopier;
import app.util.ErrorHolder;
import app.util.LocaleWrapper;
import app.util.Logger;
import app.util.StringUtil;
import app.util.Utility;
import app.ui2.IconTitlePagerAdapter;
import app.ui2.Messages;
import app.ui2.PopupMenuWrapper;
import app.util.StringUtils;
import app.material.util.MaterialUtils;
import com.bda.controller.Controller;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.SQLite.UserRoomDatabase;
import com.syrolix.lib_classicboy.billing.BillingDataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.apache.commons.io.FileUtils;

public class BaseMainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, ProgressListener, TabLayout.OnTabSelectedListener,
                   GameItem.GameItemListener, MenuDialog.MenuListener, ConfirmationDialog.ConfirmListener,
                   ImportStateDialog.ImportStateListener, ActivityDelegate.ConfirmListener, ReminderDialog.ReminderListener,
                   RadioSelectListDialog.RadioSelectListener, MultiSelectListDialog.MultiSelectListener,
                   PasswordDialog.PasswordListener
{

    /**
     * Deletes the files checked in dialog 11, and optionally every save state of the game across
     * cores, then removes the game from the library off the main thread. fileList and
     * selectedFlags are parallel: flag i belongs to list entry i, and the final flag belongs to
     * the remove-states label that onConfirmResult appends last to the list.
     */
    public class DeleteTask extends AsyncTask<Void, Void, Boolean>
    {

        /**
         * The game being deleted; its name, id hex and system key build every path below.
         */
        public GameItem game;
        public List<String> fileList;
        /**
         * Flags from the multi-select dialog, indexed by list position in both loops, so they must
         * be at least as long as fileList.
         */
        public boolean selectedFlags[];

        public DeleteTask(GameItem game, List<String> fileList, boolean selectedFlags[])
        {
            this.game = game;
            this.fileList = fileList;
            this.selectedFlags = selectedFlags;
        }

        @Override
        public Boolean doInBackground(Void... voids)
        {
            // Stops one short of the end because the last entry is the remove-states label, not a
            // path. Example: three game files plus the label give size 4, so indices 0 to 2 are
            // handled here and flag 3 is read further down.
            for(int i = 0; i < fileList.size() - 1; i++)
            {
                if(selectedFlags[i])
                {
                    String path = fileList.get(i);
                    File file = new File(path);
                    // Directories are removed with their contents; plain files get a single delete
                    // whose result is ignored.
                    if(file.isDirectory())
                    {
                        FileUtil.deleteRecursive(file);
                    } else
                    {
                        file.delete();
                    }
                }
            }

            // The per-game data folder, <rom directory>/<idHex>, is removed whatever flags were
            // chosen.
            String romDirectory = coreManager.getRomDirectory(BaseMainActivity.this, game);
            File dataDir = new File(StringUtils.newBuilder(romDirectory).append(File.separator).append(game.getIdHex()).toString());
            if(dataDir.exists() && dataDir.isDirectory())
            {
                FileUtil.deleteRecursive(dataDir);
                dataDir.getAbsolutePath();
            }
            // The last flag stands for the game states of every core
            if(selectedFlags[selectedFlags.length - 1])
            {
                ArrayList<String> stateFiles = new ArrayList<>();
                // Each core registered for the game's system is searched; rominfo.romPath serves
                // both to find the core index and as the middle part of every state file name.
                for(RomInfo rominfo : (List<RomInfo>) coreManager.getCoresByType(game.getSystemKey()))
                {
                    int coreIndex = coreManager.indexOfCore(rominfo.romPath);
                    StringBuilder builder = new StringBuilder().append(coreManager.getCoreDirectory(BaseMainActivity.this, coreIndex));
                    String separator = File.separator;
                    // savesDir is <core directory>/saves; the slots, auto and manual/<game name>
                    // folders all sit under it.
                    String savesDir = StringUtils.appendAndBuild(builder, separator, "saves");
                    String slotsDir = StringUtils.concat(savesDir, separator, "slots");
                    String autoDir = StringUtils.concat(savesDir, separator, "auto");
                    String manualDir = savesDir + separator + "manual" + separator + game.name;
                    // The auto-save config file is named <auto>/<name>.<romPath>.cfg.
                    File configFile = new File(StringUtils.appendAndBuild(StringUtils.newBuilder(autoDir, separator).append(game.name).append("."), rominfo.romPath,
                            ".cfg"));
                    if(configFile.exists())
                        stateFiles.add(configFile.getAbsolutePath());
                    // Ten numbered slots are checked, <slots>/<name>.<romPath>.sta0 to .sta9, each
                    // with an optional .png beside it.
                    for(int slot = 0; slot < 10; slot++)
                    {
                        String slotPath = StringUtils.newBuilder(slotsDir).append(File.separator).append(game.name).append(".").append(rominfo.romPath)
                                .append(".sta").append(slot).toString();
                        if(StringUtils.fileExists(slotPath))
                            stateFiles.add(slotPath);
                        File slotImage = new File(StringUtils.concat(slotPath, ".png"));
                        if(slotImage.exists())
                            stateFiles.add(slotImage.getAbsolutePath());
                    }

                    // Three auto-save files: backup 0 has no suffix and backups 1 and 2 append the
                    // digit, giving .sta, .sta1 and .sta2, the same names onStateImported rotates.
                    for(int backup = 0; backup < 3; backup++)
                    {
                        String suffix = "";
                        if(backup != 0)
                            suffix = StringUtils.concat("", backup);
                        String autoPath = StringUtils.appendAndBuild(StringUtils.newBuilder(autoDir).append(File.separator).append(game.name).append("."),
                                rominfo.romPath, ".sta", suffix);
                        if(StringUtils.fileExists(autoPath))
                            stateFiles.add(autoPath);
                        File autoImage = new File(StringUtils.concat(autoPath, ".png"));
                        if(autoImage.exists())
                            stateFiles.add(autoImage.getAbsolutePath());
                    }

                    // Manual saves form a whole folder per game, which is deleted recursively
                    // below.
                    File manualFile = new File(manualDir);
                    if(manualFile.exists() && manualFile.isDirectory())
                        stateFiles.add(manualFile.getAbsolutePath());
                }

                // Files are deleted directly and directories through deleteRecursive; a path that
                // no longer exists matches neither test and is skipped.
                for(String path : stateFiles)
                {
                    File file = new File(path);
                    if(file.isFile())
                    {
                        file.delete();
                        continue;
                    }
                    if(file.isDirectory())
                        FileUtil.deleteRecursive(file);
                }

                // The thumbnail under the thumbnails directory goes only when states are deleted
                // and the game has an art path.
                if(!TextUtils.isEmpty(game.artPath))
                {
                    String artPath = StringUtils.newBuilder(AppData.getThumbnailsDir(BaseMainActivity.this)).append(File.separator).append(game.artPath).toString();
                    File artFile = new File(artPath);
                    if(artFile.exists())
                        artFile.delete();
                }
            }
            // The result of removing the library entry becomes the task result that onPostExecute
            // checks before reloading.
            return romListViewModel.removeEntry(game);
        }

        @Override
        public void onPostExecute(Boolean result)
        {
            // onProgress with -1 hides the progress bar and returns before the shortcut and
            // scan-reminder logic, which only runs for counts of zero or more.
            onProgress(-1);
            if(result)
            {
                String removedName = game.name;
                // Reloads with the current search text so the removed game leaves the list.
                romListViewModel.startReload(BaseMainActivity.this, prefs, searchQuery, null);
            }
        }

        @Override
        public void onPreExecute()
        {
            // onComplete shows the progress bar; the value passed is not read there.
            onComplete(-1);
        }

        @Override
        public void onProgressUpdate(Void... values)
        {
        }
    }


    /**
     * Search text passed to reloads so they keep the active search; empty means no search.
     */
    public String searchQuery;
    /**
     * Library item id from a pinned shortcut, waiting for the list load; 0 means none is pending.
     */
    public long pendingShortcutId;
    public AppSettings prefs;
    public AppData appPaths;
    public AppConfig appSettings;
    public Controller controller;
    public CoreRegistry coreManager;
    public GameLibrary coreRegistry;
    public FloatingActionButton floatingButton;
    public ArtViewModel romCoreViewModel;
    public PlayListViewModel romListViewModel;
    public RomStateViewModel romStateViewModel;
    public RomExtractFragment extractRomFragment;
    public RomScanFragment scanRomsFragment;
    public DrawerLayout drawerLayout;
    public ActionBarDrawerToggle drawerToggle;
    /**
     * Set from the first drag or settle of the drawer until the drawer comes to rest closed.
     */
    public boolean navDrawerOpened;
    public NavigationView navigationView;
    /**
     * Holds the about dialog built in onNavigationItemSelected so onDestroy can dismiss it.
     */
    public AlertDialog progressDialog;
    public ProgressBar progressBar;
    public SearchView searchView;
    public CloudDefs storageChecker;
    public TabLayout tabLayout;
    public View rootView;
    public Point screenSize;
    /**
     * View that list snackbars attach to: the floating button on touch layouts, the drawer layout
     * on television.
     */
    public View snackbarAnchor;
    public ViewPager viewPager;

    /**
     * Fields get their defaults before onCreate; the scan and extract fragments stay null until
     * onCreate finds or creates them.
     */
    public BaseMainActivity()
    {
        searchQuery = "";
        navDrawerOpened = false;
        storageChecker = null;
        scanRomsFragment = null;
        extractRomFragment = null;
    }

    /**
     * Checks only for the current auto-save of the game's resolved core, at
     * <saves>/auto/<name>.<core>.sta. Example: a game named Foo resolving to core bar checks
     * <saves>/auto/Foo.bar.sta; slots and backups are not looked at.
     */
    public final boolean hasSaveState(GameItem game)
    {
        String coreName = game.resolveSaveName(this, prefs);
        int coreIndex = coreManager.indexOfCore(coreName);
        return StringUtils.fileExists(StringUtils.appendAndBuild(StringUtils.newBuilder(StringUtils.appendAndBuild(new StringBuilder(), coreManager.getCoreSubDirectory(this, coreIndex, "saves"), "/",
                "auto"), "/"), game.name, ".", coreName, ".sta"));
    }

    @Override
    public void attachBaseContext(Context context)
    {
        // When LocaleWrapper is enabled, the activity runs on the context it returns instead of
        // the plain one.
        if(LocaleWrapper.isEnabled())
        {
            super.attachBaseContext(LocaleWrapper.wrap(context));
        } else
        {
            super.attachBaseContext(context);
        }
    }

    public void hideKeyboard()
    {
        // No search view exists until the options menu has been created, so there is no window
        // token to hide from.
        if(searchView == null)
            return;
        InputMethodManager inputmethodmanager = (InputMethodManager)getSystemService("input_method");
        if(inputmethodmanager != null)
            inputmethodmanager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }

    /**
     * Always false here. When true, onBackPressed never reaches super.onBackPressed().
     */
    public boolean isSearchBackHandled()
    {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 2 carries either a path to scan at once or, without one, a changed flag that
        // triggers only a list reload.
        if(requestCode == 2)
        {
            if(resultCode == RESULT_OK && data != null)
            {
                Bundle extras = data.getExtras();
                if(extras != null)
                {
                    String scanPath = extras.getString(ExtraKeys.scanPathKey);
                    if(scanPath != null)
                    {
                        scanRomsFragment.scanRoms(scanPath, null, prefs, false, 1);
                    } else
                    {
                        String changedKey = ExtraKeys.scanChangedKey;
                        if(data.hasExtra(changedKey) && data.getBooleanExtra(changedKey, false))
                            romListViewModel.startReload(this, prefs, searchQuery, null);
                    }
                }
            }
        } else if(requestCode == 5)
        {
            // Request 5 returns from the core menu started in the drawer; the selection is cleared
            // and PrefsLoader reset whatever the result code.
            romListViewModel.selected.setValue(null);
            PrefsLoader.reset();
        } else if(requestCode == 3 && resultCode == RESULT_OK)
        {
            // Settings closed with OK: the settings object is rebuilt and the activity restarts on
            // the same intent so onCreate runs again with the new values.
            prefs = new AppSettings(this, appPaths);
            finish();
            startActivity(getIntent());
        } else if(requestCode == 4)
        {
            // The core count is read before the drawer menu is rebuilt; with no cores at all the
            // activity closes, otherwise an OK result restarts it like request 3.
            int count = coreManager.coreCount;
            rebuildCoreMenu();
            if(count == 0)
            {
                finish();
            } else if(resultCode == RESULT_OK)
            {
                prefs = new AppSettings(this, appPaths);
                finish();
                startActivity(getIntent());
            }
        } else if(requestCode == 1000 && resultCode == RESULT_OK)
        {
            // Request 1000 returns the image picked through the context menu's OPEN_DOCUMENT
            // chooser.
            if(data == null)
            {
                Messages.showToast(this, getString(R.string.toast_operationFailed));
                return;
            }
            try(InputStream inputstream = getContentResolver().openInputStream(data.getData()))
            {
                // A stream that is not an image decodes to null, so the getWidth call below throws
                // into the outer catch and shows the read-error toast.
                Bitmap bitmap = BitmapFactory.decodeStream(inputstream);
                // maxWidth is the gallery image width times the art scale; only images wider than
                // it are cropped and scaled, narrower ones are saved as they are.
                int maxWidth = (int)(getResources().getDimension(R.dimen.galleryImageWidth) * prefs.galleryArtScale);
                bitmap.getWidth();
                bitmap.getHeight();
                if(bitmap.getWidth() > maxWidth)
                {
                    // Crop to 4:3 and scale down to the gallery size
                    try
                    {
                        float density = getResources().getDisplayMetrics().density;
                        int height = bitmap.getHeight();
                        int width = bitmap.getWidth();
                        int left = 0;
                        int top = 0;
                        // Worked example: 1600x1600 is taller than 1600*3/4 = 1200, so height
                        // becomes 1200 and top 200; 2000x900 is wider than 900*4/3 = 1200, so
                        // width becomes 1200 and left 400.
                        if(height > width * 3 / 4)
                        {
                            int croppedHeight = width * 3 / 4;
                            top = (height - croppedHeight) / 2;
                            height = croppedHeight;
                        } else if(width > height * 4 / 3)
                        {
                            int croppedWidth = height * 4 / 3;
                            left = (width - croppedWidth) / 2;
                            width = croppedWidth;
                        }
                        bitmap = Bitmap.createBitmap(bitmap, left, top, width, height);
                        // The target is 175dp wide at 4:3; at density 2 that is 350x262, and a
                        // crop larger in either direction is scaled to exactly that size without
                        // filtering.
                        int targetWidth = (int)(175 * density);
                        int targetHeight = targetWidth * 3 / 4;
                        if(width > targetWidth || height > targetHeight)
                            bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, false);
                    }
                    catch(Exception ignored)
                    {
                    }
                }
                // A failed crop or scale is ignored and whichever bitmap was last assigned is
                // saved.
                GameItem current = romListViewModel.getCurrent();
                File thumbnailsDir = new File(AppData.getThumbnailsDir(this));
                thumbnailsDir.mkdirs();
                // .nomedia is created once so media scanners skip the thumbnails folder.
                File noMedia = new File(thumbnailsDir, ".nomedia");
                if(!noMedia.exists())
                    FileUtil.ensureFile(noMedia.getAbsolutePath());
                // Art is named <idHex>.jpg and written at quality 100; localArtPath changes only
                // when the write succeeded and the file exists.
                File artFile = new File(thumbnailsDir, current.getIdHex() + ".jpg");
                boolean saved = false;
                try(OutputStream outputstream = new FileOutputStream(artFile))
                {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputstream);
                    outputstream.flush();
                    saved = true;
                }
                catch(IOException ioexception)
                {
                    ioexception.printStackTrace();
                }
                if(saved && artFile.exists())
                    current.localArtPath = artFile.getAbsolutePath();
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
                Messages.showToast(this, getString(R.string.toast_fileReadError));
            }
            // The playlist is marked dirty and the list reloaded so the new art shows; this runs
            // even after the read-error toast.
            if(romListViewModel.getCurrent() != null)
            {
                PlayListStore.getInstance().dirty = true;
                refreshRomList();
            }
        } else if(requestCode == 1004 && resultCode == RESULT_OK)
        {
            // Request 1004 comes from the CREATE_DOCUMENT export: a fresh state archive is built
            // and streamed into the document the user created.
            GameItem current = romListViewModel.getCurrent();
            String archivePath = prefs.createGameStateArchive(current);
            if(archivePath == null)
            {
                Messages.showToast(this, getString(R.string.toast_operationFailed));
                return;
            }
            try(InputStream archiveInput = new FileInputStream(new File(archivePath));
                OutputStream outputstream = getContentResolver().openOutputStream(data.getData()))
            {
                byte buffer[] = new byte[1024];
                while(true)
                {
                    // Copies in 1024-byte chunks until read returns -1 at end of stream; a
                    // zero-length read also ends the loop.
                    int read = archiveInput.read(buffer);
                    if(read <= 0)
                        break;
                    outputstream.write(buffer, 0, read);
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
                Messages.showToast(this, getString(R.string.toast_fileWriteError));
            }
        } else if(requestCode == 1003 && resultCode == RESULT_OK)
        {
            GameItem current = romListViewModel.getCurrent();
            // The upload is copied to <state dir>/import_state_<idHex>.zip and extracted into the
            // same name without ".zip". That folder becomes artsource.dirPath, and onStateImported
            // removes both after a successful import.
            String importDir = AppData.getStateDir(this) + File.separator + "import_state_" + current.getIdHex();
            File zipFile = new File(StringUtils.concat(importDir, ".zip"));
            boolean imported = false;
            boolean copied = false;
            try
            {
                // The chosen zip is copied to the local .zip in 8192-byte chunks; copied is set
                // only after both streams close without an exception.
                try(InputStream inputstream = getContentResolver().openInputStream(data.getData());
                    OutputStream outputstream = new FileOutputStream(zipFile))
                {
                    byte buffer[] = new byte[8192];
                    while(true)
                    {
                        int read = inputstream.read(buffer);
                        if(read <= 0)
                            break;
                        outputstream.write(buffer, 0, read);
                    }
                }
                copied = true;
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            if(copied)
            {
                // A nonzero extract result skips the file search, so imported stays false.
                if(ArchiveExtractor2.extract(this, zipFile.getAbsolutePath(), importDir, null, true, 0) != 0)
                {
                } else
                {
                    File stateFile = null;
                    File imageFile = null;
                    File configFile = null;
                    // The three state files are matched by exact name among the files collectFiles
                    // returns; if a name appears twice, the later one wins.
                    for(File found : (List<File>) FileUtil.collectFiles(new File(importDir), true, true, 0, null))
                    {
                        String name = found.getName();
                        if(name.equals("game_state.sta"))
                        {
                            stateFile = found;
                            continue;
                        }
                        if(name.equals("game_state.png"))
                        {
                            imageFile = found;
                            continue;
                        }
                        if(name.equals("game_state.cfg"))
                            configFile = found;
                    }

                    if(stateFile != null && imageFile != null && configFile != null)
                    {
                        // Metadata comes from the INFO section of game_state.cfg; the numeric
                        // fields are parsed with 0 passed as the fallback.
                        ConfigFile stateConfig = new ConfigFile(configFile.getAbsolutePath());
                        String romId = stateConfig.getValue("INFO", "rom_id");
                        String coreName = stateConfig.getValue("INFO", "core_name");
                        String abi = stateConfig.getValue("INFO", "ABI");
                        String gameTitle = stateConfig.getValue("INFO", "game_title");
                        int coreVer = FileUtil.parseIntOr(stateConfig.getValue("INFO", "core_ver"), 0);
                        int appVer = FileUtil.parseIntOr(stateConfig.getValue("INFO", "app_ver"), 0);
                        long savedTime = FileUtil.parseLongOr(stateConfig.getValue("INFO", "saved_time"), 0L);
                        // The ArtSource gathers what the import needs; posting it to artSources
                        // hands it to the StateImportListener registered in onCreate.
                        ArtSource artsource = new ArtSource();
                        artsource.romId = romId;
                        artsource.title = gameTitle;
                        artsource.coreName = coreName;
                        artsource.abi = abi;
                        artsource.coreVer = coreVer;
                        artsource.appVer = appVer;
                        artsource.savedTime = savedTime;
                        artsource.dirPath = importDir;
                        artsource.stateFilePath = stateFile.getAbsolutePath();
                        artsource.stateImagePath = imageFile.getAbsolutePath();
                        // imported is set only after artsource is passed to artSources. Every
                        // other path ends in the read-error toast.
                        romCoreViewModel.artSources.postValue(artsource);
                        imported = true;
                    } else
                    {
                    }
                }
            }
            if(!imported)
                Messages.showToast(this, getString(R.string.toast_fileReadError));
        } else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back is handled in this order: the start-edge drawer, then the search view, then folder
        // groups on the first tab, and only then super.onBackPressed().
        if(drawerLayout.isDrawerOpen(Gravity.START))
        {
            drawerLayout.closeDrawer(Gravity.START);
        } else
        {
            SearchView searchview = searchView;
            if(searchview != null && !searchview.isIconified())
            {
                searchview.onActionViewCollapsed();
                searchQuery = "";
            } else
            {
                ViewPager viewpager = viewPager;
                if(viewpager != null && viewpager.getCurrentItem() == 0)
                {
                    // Only FolderListFragment instances are asked to collapse; the loop stops at
                    // the first one that reports a collapse, and that press is consumed.
                    List<Fragment> fragments = getSupportFragmentManager().getFragments();
                    boolean collapsed = false;
                    for(Fragment fragment : fragments)
                    {
                        if(!(fragment instanceof FolderListFragment))
                            continue;
                        collapsed = ((FolderListFragment)fragment).collapseAllGroups();
                        if(collapsed)
                            break;
                    }

                    // super.onBackPressed() is skipped when isSearchBackHandled() returns true.
                    if(!collapsed && !isSearchBackHandled())
                        super.onBackPressed();
                    return;
                }
                // Other tabs have nothing to collapse and go straight to the default back action.
                if(!isSearchBackHandled())
                    super.onBackPressed();
            }
        }
    }

    @Override
    public void onComplete(int result)
    {
        // Shows the progress bar. DeleteTask calls this before it starts.
        ProgressBar progressbar = progressBar;
        if(progressbar != null)
            progressbar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // ActionBarDrawerToggle must be told of configuration changes to keep its drawer indicator
        // in step.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onConfirm(int dialogId, int which, Map<RomTypes.RomType, String> pairings)
    {
        AppSettings.KeyPrefix keytype = AppSettings.KeyPrefix.Rom;
        // Dialog 5 is the core binding dialog opened from action_core_bind. BUTTON_POSITIVE stores
        // each type's core under the Rom key prefix and reloads. BUTTON_NEUTRAL removes those keys
        // without reloading. Any other button only shows the cancelled toast.
        if(dialogId == 5)
        {
            if(which == DialogInterface.BUTTON_POSITIVE)
            {
                for(Map.Entry<RomTypes.RomType, String> entry : pairings.entrySet())
                    prefs.setStringPref(FileUtil.toAppKey(keytype) + entry.getKey(), entry.getValue());

                refreshRomList();
            } else if(which == DialogInterface.BUTTON_NEUTRAL)
            {
                for(Map.Entry<RomTypes.RomType, String> entry : pairings.entrySet())
                    prefs.removeKey(FileUtil.toAppKey(keytype) + entry.getKey());

            } else
            {
                Messages.showToast(this, getString(R.string.toast_operationCancelled, new Object[0]));
            }
        }
    }

    @Override
    public void onConfirmResult(int dialogId, int which)
    {
        // Dialog 16 resets the list: scan options take fixed values, DatabaseHelper is reset and
        // UserRoomDatabase reopened, sort order returns to 0, and every type filter and per-type
        // core binding is removed before the reload.
        if(dialogId == 16 && which == DialogInterface.BUTTON_POSITIVE)
        {
            String storageDir = AppSettings.externalStorageDir;
            prefs.setAppScanIncludeSubDir(true);
            prefs.setAppScanIgnoreHugeArchive(true);
            prefs.setAppScanClearAdd(false);
            prefs.setAppScanIgnoreReminder(true);
            prefs.setAppScanStorageReminder(false);
            DatabaseHelper.reset();
            UserRoomDatabase.getDatabase(false);
            StringUtils.putInt(prefs.prefs, "app:listSortOrder", 0);
            List<RomTypes.RomType> allTypes = RomTypes.allRomTypes;
            prefs.removeFilters(allTypes);
            for(RomTypes.RomType romtype : allTypes)
                prefs.removeKey(FileUtil.toAppKey(AppSettings.KeyPrefix.Rom) + romtype);

            romListViewModel.startReload(this, prefs, searchQuery, null);
        } else if(dialogId == 17 && which == DialogInterface.BUTTON_POSITIVE)
        {
            // Dialog 17 removes the current game from the library only; its files stay on disk.
            GameItem current = romListViewModel.getCurrent();
            if(romListViewModel.removeEntry(current))
            {
                String removedName = current.name;
                romListViewModel.startReload(this, prefs, searchQuery, null);
            }
        } else if(dialogId == 18 && which == DialogInterface.BUTTON_POSITIVE)
        {
            // Dialog 18 collects the current game's files for the delete picker; a cue path is
            // expanded through readCueFileList and adds nothing when reading it fails.
            GameItem current = romListViewModel.getCurrent();
            ArrayList<String> fileList = new ArrayList<>();
            for(String primaryPath : current.primaryPaths)
            {
                if(FileUtil.isCuePath(primaryPath))
                {
                    try
                    {
                        fileList.addAll(FileUtil.readCueFileList(new File(primaryPath), true));
                    }
                    catch(IOException ioexception)
                    {
                        ioexception.printStackTrace();
                    }
                    continue;
                }
                fileList.add(new File(primaryPath).getAbsolutePath());
            }

            // Secondary paths have their tag stripped and are offered only while the file exists.
            for(String secondaryPath : current.secondaryPaths)
            {
                String path = GameItem.stripTag(secondaryPath);
                if(StringUtils.fileExists(path))
                    fileList.add(path);
            }

            // The label goes last; DeleteTask treats the last flag as the remove-states choice and
            // never handles this entry as a path.
            fileList.add(getString(R.string.contextMenuRemoveGameStates));
            String items[] = fileList.toArray(new String[0]);
            boolean checked[] = new boolean[items.length];
            for(int index = 0; index < items.length; index++)
                checked[index] = true;

            // The dialog returns only flags, so the list is kept in the folders LiveData for
            // onMultiSelect to read back for dialog 11.
            romListViewModel.folders.setValue(fileList);
            MultiSelectListDialog.newInstance(11, getString(R.string.scanRoms_contextRemove), items, checked).show(getSupportFragmentManager(), "TAG_MULTI_SELECT_LIST_FRAGMENT");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent launchIntent = getIntent();
        String shortcutKey = ExtraKeys.playItemIdLaunchKey;
        if(launchIntent.hasExtra(shortcutKey))
        {
            // The id is kept until the list finishes loading; onProgress then looks it up and
            // launches the game. Removed so a screen recreated on this intent doesn't.
            pendingShortcutId = getIntent().getLongExtra(shortcutKey, 0L);
            launchIntent.removeExtra(shortcutKey);
        }
        String romPath = launchIntent.getStringExtra(ExtraKeys.romPathKey);
        if(romPath != null)
        {
            // A game file opened from another app goes to the main menu, which asks for the core
            // and opens its core menu with the game. Removed so a restart on this intent doesn't.
            launchIntent.removeExtra(ExtraKeys.romPathKey);
            startActivity(new Intent(this, MainMenuActivity.class).putExtra("intentData", romPath));
        }
        // Settings, paths and the core registries are set up before any view, since the layout
        // choice reads prefs.isTelevision.
        appSettings = AppConfig.getInstance();
        appPaths = new AppData(this);
        prefs = new AppSettings(this, appPaths);
        coreManager = CoreRegistry.getInstance();
        coreRegistry = GameLibrary.getInstance(this);
        if(prefs.isTelevision)
        {
            setContentView(R.layout.tv_activity_base_main);
        } else
        {
            setContentView(R.layout.activity_base_main);
        }
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        rootView = findViewById(R.id.drawer_layout);
        progressBar = (ProgressBar)findViewById(R.id.loadItemsProgressBar);
        DrawerLayout drawerlayout = drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        // The toggle records drawer motion in navDrawerOpened and hides the keyboard when the
        // drawer starts moving or opens.
        ActionBarDrawerToggle toggle = drawerToggle = new ActionBarDrawerToggle(this, drawerlayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerStateChanged(int newState)
            {
                // Dragging or settling marks the drawer as moving; idle clears the mark only when
                // the drawer is closed, so an open drawer at rest keeps it set.
                if(newState == DrawerLayout.STATE_DRAGGING || newState == DrawerLayout.STATE_SETTLING)
                {
                    navDrawerOpened = true;
                    hideKeyboard();
                } else if(newState == DrawerLayout.STATE_IDLE && navDrawerOpened && !drawerLayout.isDrawerOpen(Gravity.START))
                {
                    navDrawerOpened = false;
                }
            }

            @Override
            public void onDrawerOpened(View drawerView)
            {
                hideKeyboard();
                super.onDrawerOpened(drawerView);
                // Focus moves into the navigation view so key input goes to the drawer items.
                navigationView.requestFocus();
            }

            @Override
            public void onDrawerClosed(View drawerView)
            {
                super.onDrawerClosed(drawerView);
            }
        };
        drawerLayout.addDrawerListener(toggle);
        (navigationView = (NavigationView)findViewById(R.id.single_navigation)).setNavigationItemSelectedListener(this);
        // The core submenu needs coreRegistry, prefs and appSettings, all assigned above.
        rebuildCoreMenu();
        // Touch layouts get the floating button, view pager and tabs; television layouts skip all
        // three and anchor snackbars on the drawer.
        if(!prefs.isTelevision)
        {
            (floatingButton = (FloatingActionButton)findViewById(R.id.floatingButton)).setOnClickListener(new ViewCenterClickListener(this));
            viewPager = (ViewPager)findViewById(R.id.viewpager);
            // LinkedHashMap keeps insertion order, so titles and icons stay aligned with tab
            // order. Only enabled tabs are added.
            LinkedHashMap<String, Integer> tabIcons = new LinkedHashMap<>();
            if(appSettings.listFolderEnabled)
                tabIcons.put(getResources().getString(R.string.tabFolder_title), R.drawable.ic_folder);
            if(appSettings.listDetailEnabled)
                tabIcons.put(getResources().getString(R.string.tabList_title), R.drawable.ic_view_list);
            if(appSettings.listGalleryEnabled)
                tabIcons.put(getResources().getString(R.string.tabGallery_title), R.drawable.ic_view_module);
            if(appSettings.listHistoryEnabled)
                tabIcons.put(getResources().getString(R.string.tabHistory_title), R.drawable.ic_history);
            String titles[] = tabIcons.keySet().toArray(new String[0]);
            Integer icons[] = tabIcons.values().toArray(new Integer[0]);
            IconTitlePagerAdapter icontitlepageradapter = new IconTitlePagerAdapter(getSupportFragmentManager(), titles, icons, this);
            viewPager.setAdapter(icontitlepageradapter);
            // The stored tab is clamped to the tabs actually built: a saved position 3 with only
            // two tabs enabled starts on tab 0.
            int savedPosition = prefs.getSafeInt("app:listTabPosition", 0);
            int startPosition = savedPosition >= tabIcons.size() ? 0 : savedPosition;
            viewPager.setCurrentItem(startPosition);
            (tabLayout = (TabLayout)findViewById(R.id.tablayout)).setupWithViewPager(viewPager);
            // Tab icons are set only on layouts that are not large. icons[tabIndex] relies on tab
            // order matching map order.
            if(!AbiUtils.isLargeLayout(this))
            {
                for(int tabIndex = 0; tabIndex < tabLayout.getTabCount(); tabIndex++)
                {
                    TabLayout.Tab tab = tabLayout.getTabAt(tabIndex);
                    int iconId = icons[tabIndex];
                    tab.setIcon(iconId);
                }

            }
            // Registered only once: the listener list skips a listener it already holds.
            tabLayout.addOnTabSelectedListener(this);
            snackbarAnchor = floatingButton;
        } else
        {
            snackbarAnchor = drawerLayout;
        }
        // The scan and extract fragments are looked up by tag first, so a recreated activity
        // reuses the restored instances instead of adding duplicates.
        FragmentManager fragmentManager = getSupportFragmentManager();
        scanRomsFragment = (RomScanFragment)fragmentManager.findFragmentByTag("STATE_SCAN_ROMS_FRAGMENT");
        extractRomFragment = (RomExtractFragment)fragmentManager.findFragmentByTag("STATE_EXTRACT_ROM_FRAGMENT");
        if(scanRomsFragment == null)
        {
            scanRomsFragment = new RomScanFragment();
            fragmentManager.beginTransaction().add(scanRomsFragment, "STATE_SCAN_ROMS_FRAGMENT").commit();
        }
        if(extractRomFragment == null)
        {
            extractRomFragment = new RomExtractFragment();
            fragmentManager.beginTransaction().add(extractRomFragment, "STATE_EXTRACT_ROM_FRAGMENT").commit();
        }
        // The view models are scoped to this activity; the library reload starts here and its
        // count returns through onProgress.
        ViewModel listModel = new ViewModelProvider(this).get(PlayListViewModel.class);
        (romListViewModel = (PlayListViewModel)listModel).startReload(this, prefs, searchQuery, null);
        // Scan results, skipped archives and imported state sources each get an observer tied to
        // this activity's lifecycle.
        ViewModel stateModel = new ViewModelProvider(this).get(RomStateViewModel.class);
        (romStateViewModel = (RomStateViewModel)stateModel).scannedGames.observe(this, new PlaylistFoundObserver(this));
        romStateViewModel.skippedArchives.observe(this, new ScanReminderObserver(this));
        ViewModel artModel = new ViewModelProvider(this).get(ArtViewModel.class);
        (romCoreViewModel = (ArtViewModel)artModel).artSources.observe(this, new StateImportListener(this));
        storageChecker = CloudDefs.getInstance(this);
        prefs.setGestureActionEnabled(false);
        // When the stored user info matches, the five values from getLocaleData go to the native
        // call in order.
        if(prefs.isUserInfoMatched())
        {
            int ai1[] = prefs.getLocaleData();
            EmuFunctionJni.CBA8B89CB8986041479305EF85EF92E439(ai1[0], ai1[1], ai1[2], ai1[3], ai1[4]);
        }
        // Core directories are ensured on every start, before the version check below.
        coreManager.ensureDirectories(this);
        int lastVersion = appPaths.getLastAppVersion();
        int versionCode = appPaths.versionCode;
        // The version block runs once per version code: lastAppVersion is written at its end, so
        // the next start skips it. A last version of 0 means no earlier version was recorded.
        if(lastVersion != versionCode)
        {
            boolean majorChanged;
            // Upgrades migrate legacy core data and preferences, then report what getCoreFilterMap
            // returns, with its keys and values each joined by commas in the message.
            if(lastVersion != 0)
            {
                coreManager.migrateLegacyCore(this, lastVersion);
                coreManager.migratePreferences(this, lastVersion);
                Map removedPlugins = coreManager.getCoreFilterMap(this, prefs, lastVersion);
                if(removedPlugins != null && !removedPlugins.isEmpty())
                {
                    String message = getString(R.string.confirmPluginsRemoveWarning, TextUtils.join(",", removedPlugins.keySet()),
                            TextUtils.join(",", removedPlugins.values()));
                    DialogUtils.showMessage(this, getString(R.string.confirm_title), message, null);
                }
                try
                {
                    // Only the first dotted part decides a major change. Example: 2.3.5 after
                    // 2.1.0 is not major; 3.0.0 after 2.9.9 is. A name without exactly three
                    // parts, or any exception here, counts as major.
                    String currentParts[] = appPaths.versionName.split("\\.");
                    String lastParts[] = appPaths.getLastAppVersionName().split("\\.");
                    if(currentParts.length == 3 && lastParts.length == 3)
                    {
                        Logger.log("CBLOG_INFO", "currVer=" + currentParts[0] + "." + currentParts[1] + "." + currentParts[2]);
                        Logger.log("CBLOG_INFO", "oldVer=" + lastParts[0] + "." + lastParts[1] + "." + lastParts[2]);
                        if(currentParts[0].equals(lastParts[0]))
                        {
                            currentParts[1].equals(lastParts[1]);
                            majorChanged = false;
                        } else
                        {
                            Logger.log("CBLOG_WARNING", "big changed!");
                            majorChanged = true;
                        }
                    } else
                    {
                        Logger.log("CBLOG_WARNING", "[Version] error, regard it as big changed!");
                        majorChanged = true;
                    }
                }
                catch(Exception exception)
                {
                    Logger.log("CBLOG_WARNING", "[Version] exception, regard it as big changed!");
                    majorChanged = true;
                }
            } else
            {
                // A first recorded start counts as major, yet the asset copy below still needs a
                // nonzero last version.
                majorChanged = true;
            }
            if(lastVersion != 0 && majorChanged)
                new AssetCopier(getAssets()).copy(this, lastVersion + 1, versionCode);
            StringUtils.putInt(appPaths.appPreferences, "lastAppVersion", versionCode);
            String versionName = appPaths.versionName;
            StringUtils.putString(appPaths.appPreferences, "lastAppVersionName", versionName);
        }
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Television or devices without a touchscreen get touch controls off, and feedback goes
        // off without vibrate permission; these writes go to the default shared preferences, not
        // to prefs.
        if(prefs.isTelevision || !prefs.hasTouchscreen)
            StringUtils.putBoolean(sharedpreferences, "touchscreenEnabled", false);
        if(!appPaths.hasVibratePermission)
            StringUtils.putBoolean(sharedpreferences, "touchscreenFeedback", false);
        Resources resources = getResources();
        // Each call gets a key with its default string and its array of allowed values, covering
        // the touchscreen and video settings.
        DeviceInfoUtils.setDefaultIfInvalid(resources, sharedpreferences, "touchscreenStyle", R.string.touchscreenStyle_default,
                R.array.touchscreenStyle_values);
        DeviceInfoUtils.setDefaultIfInvalid(resources, sharedpreferences, "touchscreenHeight", R.string.touchscreenHeight_default,
                R.array.touchscreenHeight_values);
        DeviceInfoUtils.setDefaultIfInvalid(resources, sharedpreferences, "videoPosition", R.string.videoPosition_default,
                R.array.videoPosition_values);
        DeviceInfoUtils.setDefaultIfInvalid(resources, sharedpreferences, "videoResolution", R.string.videoResolution_default,
                R.array.videoResolution_values);
        DeviceInfoUtils.setDefaultIfInvalid(resources, sharedpreferences, "videoScaling", R.string.videoScaling_default, R.array.videoScaling_values);
        // prefs is rebuilt after the preference writes above so it reads the updated values.
        prefs = new AppSettings(this, appPaths);
        EmulatorApp emulatorapp = (EmulatorApp)getApplication();
        BillingDataSource billingdatasource = emulatorapp.billingSource;
        String as[] = emulatorapp.inAppSkus;
        String as1[] = emulatorapp.subscriptionSkus;
        // Only the first in-app SKU is observed, with the whole array passed to PurchaseListObserver. Each
        // subscription SKU gets its own observer.
        if(as != null)
            billingdatasource.getSkuLiveData(as[0]).observe(this, new PurchaseListObserver(this, as));
        if(as1 != null)
        {
            for(String s2 : as1)
                billingdatasource.getSkuLiveData(s2).observe(this, new SkuObserver(this, s2));

        }
        // A pending error toast is shown once and cleared so the next create does not repeat it.
        if(ErrorHolder.hasToast())
        {
            Messages.showToast(this, ErrorHolder.toastMessage);
            ErrorHolder.toastMessage = null;
        }
        // When ensureFreeSpace fails for the game data base, a red low-storage snackbar appears;
        // from Oreo it carries an OK action handled by ManageStorageClickListener.
        if(!FileUtil.ensureFreeSpace(this, 104857600L, new File(AppData.getGameDataBase(this)), 0, null, false) && rootView != null)
        {
            int warnColor = ContextCompat.getColor(this, R.color.holo_red1);
            if(AppData.isOreoOrLater)
            {
                Messages.makeActionSnackbar(rootView, getString(R.string.warn_storage_low), 0, warnColor, getString(android.R.string.ok),
                        new ManageStorageClickListener(this));
            } else
            {
                Messages.makeColoredSnackbar(rootView, getString(R.string.warn_storage_low), 0, warnColor);
            }
        }
        // With cores present, stand-alone builds skip the library: core 0 is selected, an optional
        // bundled game under versionDataDir becomes current, the core menu starts and this
        // activity finishes.
        int coreCount = coreManager.coreCount;
        if(coreCount != 0)
        {
            if(coreManager.settings.standAloneEnabled)
            {
                if(coreCount != 1)
                    Logger.log("CBLOG_ERROR", "Single mode core number error!");
                if(coreManager.settings.autoRunRomEnabled)
                {
                    String gamePath = appPaths.versionDataDir + "/" + coreManager.settings.autoRunRomName;
                    prefs.setCurrentGame(this, gamePath, null);
                }
                coreManager.selectCore(0);
                startActivity(new Intent(this, EmuMenuActivity.class));
                finish();
            } else
            {
                Intent intent = getIntent();
                // A verification report in the intent is shown once as an invalid-install warning;
                // the extra is then set to an empty string so a restart on the same intent shows
                // nothing.
                String reportKey = ExtraKeys.verifyReportKey;
                String s = intent.getStringExtra(reportKey);
                if(!TextUtils.isEmpty(s))
                {
                    getIntent().putExtra(reportKey, "");
                    DialogUtils.showMessage(this, getString(R.string.warning_title),
                            getString(R.string.invalidInstall_message, s), true, null);
                }
            }
        } else if(!getIntent().getBooleanExtra("errorRestart", false))
        {
            // No cores loaded: the first failure reloads the config, may recreate the library,
            // flags errorRestart on the intent and restarts; a second failure with the flag set
            // just finishes.
            Log.e("APP_JAVA", "FAILURE, reload main activity!");
            EmuFunctionJni.sendBuildInfo(this, 1);
            coreManager.loadConfig(this, "classicboy.cfg");
            if(appSettings.useEmuCoresEnabled)
                GameLibrary.recreate(this);
            getIntent().putExtra("errorRestart", true);
            finish();
            startActivity(getIntent());
        } else
        {
            finish();
        }
        storageChecker.showWarning(this);
        // With Moga A mode on, the controller is kept in a field so onPause, onResume and
        // onDestroy can pass the lifecycle on to it.
        if(appSettings.mogaAModeEnabled)
        {
            FileUtil.rebindMogaController(controller = Controller.getInstance(this), this);
            new ControllerInputListener(null, controller);
        }
    }

    /**
     * The add item shows only on television, where there is no floating button; the search item is
     * wired to reload the list.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.base_main, menu);
        if(!prefs.isTelevision)
            menu.findItem(R.id.action_add).setVisible(false);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item)
            {
                // Collapsing the search clears the saved text and reloads with an empty query.
                searchQuery = "";
                romListViewModel.startReload(BaseMainActivity.this, prefs, "", null);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item)
            {
                return true;
            }
        });
        (searchView = (SearchView)searchItem.getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // Reloads with the new text only when the search view is not iconified.
                if(!searchView.isIconified())
                {
                    searchQuery = query;
                    romListViewModel.startReload(BaseMainActivity.this, prefs, query, null);
                }
                // Returning false leaves the search view's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                return false;
            }
        });
        // A query restored from saved state reopens the search and resubmits it; setQuery with
        // submit true runs onQueryTextSubmit, which reloads because the view was just
        // de-iconified.
        if(!"".equals(searchQuery))
        {
            String savedQuery = searchQuery;
            searchItem.expandActionView();
            searchView.setIconified(false);
            searchView.setQuery(savedQuery, true);
        }
        // Any focus change keeps the search field expanded.
        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                searchView.setIconified(false);
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy()
    {
        // The about dialog and the dialogs DialogUtils tracks are dismissed, and the controller
        // released, before the activity goes.
        if(progressDialog != null)
            progressDialog.dismiss();
        DialogUtils.dismissAll();
        if(controller != null)
            controller.exit();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // KEYCODE_MENU toggles the start drawer and is always consumed.
        if(keyCode == KeyEvent.KEYCODE_MENU)
        {
            if(drawerLayout.isDrawerOpen(Gravity.START))
                drawerLayout.closeDrawer(Gravity.START);
            else
                drawerLayout.openDrawer(Gravity.START);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if(itemId == R.id.action_add)
        {
            MaterialUtils.startScanRoms(this, null);
            return true;
        }
        if(itemId == R.id.action_plugins)
        {
            MaterialUtils.startEmuCloud(this);
            return true;
        }
        // index is shared by the core-bind and filter branches; only one runs per call, so each
        // starts at 0.
        int index = 0;
        if(itemId == R.id.action_core_bind)
        {
            // types and cores are filled in the map's iteration order, so position i in both
            // arrays describes one system; dialog 5 returns its pairings to onConfirm.
            Map<RomTypes.RomType, String> map = prefs.getRomSaveMap();
            String title = getString(R.string.action_defaultCore);
            String types[] = new String[map.size()];
            String cores[] = new String[map.size()];
            for(RomTypes.RomType romtype : map.keySet())
            {
                types[index] = romtype.systemName;
                cores[index] = map.get(romtype);
                index++;
            }

            ConfirmationDialog corebinddialog = new ConfirmationDialog();
            Bundle args = new Bundle();
            args.putInt("STATE_ID", 5);
            args.putString("STATE_TITLE", title);
            args.putStringArray("STATE_TYPES", types);
            args.putStringArray("STATE_CORES", cores);
            corebinddialog.setArguments(args);
            corebinddialog.show(getSupportFragmentManager(), "TAG_ROM_CORE_BIND_FRAGMENT");
            return true;
        }
        if(itemId == R.id.action_sort)
        {
            // Dialog 1 starts on the stored sort order and reports to onRadioItemSelected.
            RadioSelectListDialog.newInstance(1, getString(R.string.action_sortRoms),
                    getResources().getStringArray(R.array.romListSortType_entries), prefs.getListSortOrder())
                    .show(getSupportFragmentManager(), "TAG_RADIO_SELECT_LIST_FRAGMENT");
            return true;
        }
        if(itemId == R.id.action_filter)
        {
            List<RomTypes.RomType> romTypes = GameLibrary.getInstance(EmulatorApp.appContext).getAllTypes();
            // Titles follow getAllTypes() order, and so do the flags. onMultiSelect maps
            // positions back in that same order.
            String titles[] = new String[romTypes.size()];
            for(RomTypes.RomType romtype : romTypes)
            {
                titles[index] = RomTypes.getTypeName(romtype);
                index++;
            }

            // Dialog 9 starts from the stored per-type filter flags; onMultiSelect stores the
            // result.
            MultiSelectListDialog.newInstance(9, getString(R.string.action_filterRoms), titles, prefs.getFilterEnabled(romTypes)).show(getSupportFragmentManager(), "TAG_MULTI_SELECT_LIST_FRAGMENT");
            return true;
        }
        if(itemId == R.id.action_listReset)
        {
            // Dialog 16 asks before resetting sort and filter; onConfirmResult does the reset.
            ActivityDelegate.newInstance(16, getString(R.string.confirm_title), getString(R.string.confirm_resetSortFilter))
                    .show(getSupportFragmentManager(), "TAG_CONFIRMATION_FRAGMENT");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The Moga controller, when present, follows the activity's pause and resume.
        if(controller != null)
            controller.onPause();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Syncing after restore sets the drawer indicator to match the restored drawer state.
        drawerToggle.syncState();
    }

    @Override
    public void onProgress(int itemCount)
    {
        // Hides the progress bar for every itemCount, including negative values.
        ProgressBar progressbar = progressBar;
        if(progressbar != null)
            progressbar.setVisibility(View.GONE);
        if(itemCount < 0)
            return;
        // A nonzero count only serves a pending shortcut; a count of 0 means an empty library and
        // may prompt a storage scan.
        if(itemCount != 0)
        {
            if(pendingShortcutId != 0L)
            {
                PlayListStore playliststore = PlayListStore.getInstance();
                // The pending id is cleared before the lookup, so it is tried once even when
                // nothing matches. Example: a shortcut for item 42 launches the entry whose itemId
                // is 42 with source SHORTCUT_LAUNCH.
                long shortcutId = pendingShortcutId;
                pendingShortcutId = 0L;
                GameItem shortcutGame = null;
                for(GameItem entry : playliststore.entries)
                {
                    if(entry.itemId == shortcutId)
                    {
                        shortcutGame = entry;
                        break;
                    }
                }

                if(shortcutGame != null)
                {
                    launchRom(shortcutGame, "SHORTCUT_LAUNCH");
                    return;
                }
            }
            return;
        }
        // The scan prompt appears only while the reminder preference is false and only for a
        // launch the intent marks as user-started; removing that extra keeps a restart from
        // prompting again.
        if(!prefs.getBooleanPref("app:appScanStorageReminder", false))
        {
            Intent intent = getIntent();
            String userLaunchKey = ExtraKeys.userLaunchKey;
            if(intent.getBooleanExtra(userLaunchKey, false))
            {
                getIntent().removeExtra(userLaunchKey);
                // Television gets reminder dialog 32, answered in onReminderResult; touch layouts
                // get a snackbar whose action scans external storage.
                if(prefs.isTelevision)
                {
                    ReminderDialog.newInstance(32, getString(R.string.confirm_title), null, getString(R.string.confirm_scanStorage), null,
                            prefs.getBooleanPref("app:appScanStorageReminder", false)).show(getSupportFragmentManager(), "TAG_REMINDER_FRAGMENT");
                } else
                {
                    View.OnClickListener scanAction = new View.OnClickListener() {

                        @Override
                        public void onClick(View view)
                        {
                            scanRomsFragment.scanRoms(AppSettings.externalStorageDir, null, prefs, false, 1);
                        }
                    };
                    Snackbar snackbar = Messages.makeSnackbar(snackbarAnchor, getString(R.string.confirm_scanStorage), 0);
                    snackbar.setAction(R.string.scanRoms_buttonScan_title, scanAction);
                }
            }
        }
    }

    @Override
    public void onRadioItemSelected(int dialogId, int which)
    {
        String chosenCore = null;
        // The sort order is stored in any case, and the list reloads only when it changed.
        if(dialogId == 1 && which >= 0)
        {
            int oldSortOrder = prefs.getListSortOrder();
            StringUtils.putInt(prefs.prefs, "app:listSortOrder", which);
            if(oldSortOrder != which)
                romListViewModel.startReload(this, prefs, searchQuery, null);
        } else if(dialogId == 2 && which >= 0)
        {
            GameItem current = romListViewModel.getCurrent();
            String currentCore = current.cachedName;
            List<ItemInfo> list = coreRegistry.getEntriesForType(current.getSystemKey());
            // Position 0 is the Default entry and sets the choice to null. Any other which maps
            // to list[which - 1], so which = 2 picks the second core. This matches the titles
            // built for contextMenuCoreSel.
            if(which > 0)
                chosenCore = list.get(which - 1).key;
            // Applied only on a change: a null choice with a null current core does nothing, while
            // a different core, or Default over a set one, marks the playlist dirty and reloads.
            if(chosenCore != null && !chosenCore.equals(currentCore) || chosenCore == null && currentCore != null)
            {
                current.cachedName = chosenCore;
                PlayListStore.getInstance().dirty = true;
                refreshRomList();
            }
        }
    }

    @Override
    public void onReminderResult(int dialogId, int which, boolean checked)
    {
        if(dialogId == 33)
        {
            // The list in skippedArchives is either scanned directly or offered for picking in
            // dialog 10.
            List list = romStateViewModel.skippedArchives.getValue();
            // The ignore preference is stored as the inverse of checked.
            prefs.setAppScanIgnoreReminder(!checked);
            if(which == DialogInterface.BUTTON_POSITIVE)
            {
                // BUTTON_POSITIVE scans with every core name. BUTTON_NEUTRAL first lets the user
                // pick cores in dialog 10.
                scanRomsFragment.scanRoms(null, (ArrayList)list, prefs, true, 1);
            } else if(which == DialogInterface.BUTTON_NEUTRAL)
            {
                String title = getString(R.string.dialogSelectCores_title);
                // The initial flags are parsed from a ~-joined index string of the list's size,
                // and the titles are the list's own strings.
                boolean allChecked[] = StringUtil.parseFlags(StringUtil.joinIndices(list.size(), "~"), "~", list.size());
                MultiSelectListDialog.newInstance(10, title, (String[])list.toArray(new String[0]), allChecked)
                        .show(getSupportFragmentManager(), "TAG_MULTI_SELECT_LIST_FRAGMENT");
            }
        } else if(dialogId == 32)
        {
            // Dialog 32 stores checked as the reminder flag onProgress tests, so checking it stops
            // the empty-library prompt; OK also scans external storage.
            prefs.setAppScanStorageReminder(checked);
            if(which == DialogInterface.BUTTON_POSITIVE)
                scanRomsFragment.scanRoms(AppSettings.externalStorageDir, null, prefs, false, 1);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores what onSaveInstanceState wrote; a missing tab position reads as 0 from the
        // bundle.
        String query = savedInstanceState.getString("SearchQuery");
        if(query != null)
            searchQuery = query;
        ViewPager viewpager = viewPager;
        if(viewpager != null)
            viewpager.setCurrentItem(savedInstanceState.getInt("TabPosition"));
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // An error stored elsewhere is shown once in a dialog and then cleared.
        if(ErrorHolder.hasError())
        {
            DialogUtils.showMessage(this, getString(R.string.confirm_title), ErrorHolder.message, null);
            ErrorHolder.message = null;
        }
        if(controller != null)
            controller.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        SearchView searchview = searchView;
        // The query and tab position go under the keys onRestoreInstanceState reads.
        if(searchview != null)
            outState.putString("SearchQuery", searchview.getQuery().toString());
        TabLayout tablayout = tabLayout;
        if(tablayout != null)
            outState.putInt("TabPosition", tablayout.getSelectedTabPosition());
    }

    @Override
    public void onStateImported(int dialogId, int which, ArtSource state)
    {
        // Only OK (BUTTON_POSITIVE) imports. Otherwise the extracted folder and zip are left in
        // place.
        if(which != DialogInterface.BUTTON_POSITIVE)
            return;
        // The zip sits next to the extracted folder as <dirPath>.zip, where request 1003 wrote it.
        File zipFile = new File(StringUtils.appendAndBuild(new StringBuilder(), state.dirPath, ".zip"));
        GameItem current = romListViewModel.getCurrent();
        String coreName = current.resolveSaveName(this, prefs);
        int coreIndex = coreManager.indexOfCore(coreName);
        // The target is the same auto-save path hasSaveState checks, for the game's resolved core.
        String statePath = StringUtils.appendAndBuild(StringUtils.newBuilder(StringUtils.appendAndBuild(new StringBuilder(), coreManager.getCoreSubDirectory(this, coreIndex, "saves"), "/",
                "auto"), "/"), current.name, ".", coreName, ".sta");
        File stateFile = new File(statePath);
        File imageFile = new File(StringUtils.concat(statePath, ".png"));
        // Shift the existing auto-save into the backup slots before it is overwritten
        if(stateFile.exists() && prefs.autoSaveNum >= 2)
        {
            try
            {
                File backupState1 = new File(statePath + "1");
                File backupImage1 = new File(statePath + "1.png");
                // Rotation example with autoSaveNum 3 and .sta1 present: .sta1 is copied to .sta2,
                // then .sta to .sta1, then the import lands in .sta. With autoSaveNum 2 only .sta
                // moves to .sta1. Each image follows its state, and a missing image deletes the
                // stale copy.
                if(prefs.autoSaveNum == 3 && backupState1.exists())
                {
                    File backupState2 = new File(statePath + "2");
                    File backupImage2 = new File(statePath + "2.png");
                    FileUtils.copyFile(backupState1, backupState2);
                    if(backupImage1.exists())
                        FileUtils.copyFile(backupImage1, backupImage2);
                    else
                        backupImage2.delete();
                }
                FileUtils.copyFile(stateFile, backupState1);
                if(imageFile.exists())
                    FileUtils.copyFile(imageFile, backupImage1);
                else
                    backupImage1.delete();
            }
            catch(Exception exception)
            {
                // A failed backup copy is only logged; the import still goes ahead.
                exception.printStackTrace();
            }
        }
        File importedState = new File(state.stateFilePath);
        File importedImage = new File(state.stateImagePath);
        // If either copy fails, the import folder and zip stay and the game is not launched.
        try
        {
            FileUtils.copyFile(importedState, stateFile);
            FileUtils.copyFile(importedImage, imageFile);
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
            Logger.log("CBLOG_WARNING", "Copy save file error!");
            Messages.showToast(this, getString(R.string.toast_fileReadError));
            return;
        }
        // Success removes the extracted folder and uploaded zip, then starts the game with the
        // source stored when its context menu opened.
        FileUtil.deleteRecursive(new File(state.dirPath));
        zipFile.delete();
        launchRom(current, romListViewModel.query.getValue());
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab)
    {
        // Stored on each selection; onCreate reads it back to pick the start tab.
        StringUtils.putInt(prefs.prefs, "app:listTabPosition", tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab)
    {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab)
    {
    }

    /**
     * Runs a context-menu action; onMenuItemClick passes the current game. Returns false only for
     * a null game or a share or export that finds no state or archive.
     */
    @Override
    public boolean onRomMenuItemSelected(GameItem game, int itemId)
    {
        if(game == null)
            return false;
        if(itemId == R.id.contextMenuRemoveId)
        {
            // Confirmations 17 and 18 are handled in onConfirmResult, and 18 goes on to open the
            // file picker dialog 11.
            ActivityDelegate.newInstance(17, getString(R.string.confirm_title), getString(R.string.confirm_removeFromLibrary))
                    .show(getSupportFragmentManager(), "TAG_CONFIRMATION_FRAGMENT");
        } else if(itemId == R.id.contextMenuDeleteId)
        {
            ActivityDelegate.newInstance(18, getString(R.string.confirm_title), getString(R.string.confirm_removeFromStorage))
                    .show(getSupportFragmentManager(), "TAG_CONFIRMATION_FRAGMENT");
        } else if(itemId == R.id.contextMenuRenameId)
        {
            DialogUtils.showTextInput(this, getString(R.string.fileOperator_rename), null, game.getDisplayTitle(), 1, true, new DialogUtils.TextInputCallback() {

                @Override
                public void onInput(CharSequence text, int result)
                {
                    // Only result -1 applies the name, and only when it is nonempty and differs
                    // from the shown title; it is stored as customName.
                    if(result == -1)
                    {
                        String title = text.toString();
                        if(!TextUtils.isEmpty(title) && !title.equals(game.getDisplayTitle()))
                        {
                            game.customName = title;
                            PlayListStore.getInstance().dirty = true;
                            refreshRomList();
                        }
                    }
                }
            });
        } else if(itemId == R.id.contextMenuThumbId)
        {
            // The picked image comes back as request 1000 in onActivityResult.
            Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
            intent.addCategory("android.intent.category.OPENABLE");
            intent.setFlags(1);
            intent.setType("image/*");
            intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
            if(intent.resolveActivity(getPackageManager()) != null)
                startActivityForResult(Intent.createChooser(intent, getString(R.string.dialogSelectFile_title)), 1000);
            else
                Messages.showToast(this, getString(R.string.toast_message_NoFileManagerFound));
        } else if(itemId == R.id.contextMenuShortcutId)
        {
            // The shortcut intent carries the item id, which onCreate stores as pendingShortcutId
            // and onProgress launches once the list loads.
            Intent intent = new Intent(this, MaterialUtils.getStartClass());
            intent.putExtra(ExtraKeys.playItemIdLaunchKey, game.itemId);
            intent.addFlags(402653184);
            intent.setAction("LOCATION_SHORTCUT");
            Bitmap bitmap = game.loadArtOrFallback(this);
            if(bitmap != null)
            {
                // The icon is the largest centered square of the art: a 400x300 image gives a
                // 300x300 icon. Without art no shortcut is requested.
                int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
                Bitmap square = ThumbnailUtils.extractThumbnail(bitmap, size, size);
                // createWithBitmap throws IllegalArgumentException for a null bitmap.
                IconCompat iconcompat = IconCompat.createWithBitmap(square);
                // With idHex as the shortcut id, pinning the same game again reuses one id.
                String shortcutId = game.getIdHex();
                // build() throws IllegalArgumentException for an empty label or no intent.
                ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(this, shortcutId)
                        .setIcon(iconcompat).setIntents(new Intent[] { intent })
                        .setShortLabel(game.getDisplayTitle()).build();
                try
                {
                    ShortcutManagerCompat.requestPinShortcut(this, shortcut, null);
                }
                catch(IllegalStateException illegalstateexception)
                {
                    // An IllegalStateException from the pin request is logged, and the menu still
                    // returns true.
                    illegalstateexception.printStackTrace();
                }
            }
        } else if(itemId == R.id.contextMenuCoreSel)
        {
            // Titles start with Default, then each core for the system; checked is the matching
            // core's position plus one, or 0 when none matches, the offset onRadioItemSelected
            // undoes.
            GameItem current = romListViewModel.getCurrent();
            String coreKey = current.cachedName;
            List<ItemInfo> list = coreRegistry.getEntriesForType(current.getSystemKey());
            String titles[] = new String[list.size() + 1];
            titles[0] = getString(R.string.menuItem_default);
            int checked = 0;
            for(int entryIndex = 0; entryIndex < list.size(); entryIndex++)
            {
                titles[entryIndex + 1] = list.get(entryIndex).title.text;
                if(list.get(entryIndex).key.equals(coreKey))
                    checked = entryIndex + 1;
            }

            RadioSelectListDialog.newInstance(2, getString(R.string.contextMenuCoreSel), titles, checked).show(getSupportFragmentManager(), "TAG_RADIO_SELECT_LIST_FRAGMENT");
        } else if(itemId == R.id.contextMenuStateShareId)
        {
            GameItem current = romListViewModel.getCurrent();
            // Sharing needs the current auto-save; the archive is rebuilt on each request.
            if(!hasSaveState(current))
            {
                Messages.showToast(this, getString(R.string.toast_gameStateNotFound));
                return false;
            }
            String archive = prefs.createGameStateArchive(current);
            if(archive == null)
            {
                Messages.showToast(this, getString(R.string.toast_operationFailed));
                return false;
            }
            Uri uri;
            if(AppData.isNougatOrLater)
            {
                String authority = StringUtils.appendAndBuild(new StringBuilder(), appPaths.packageName, ".fileprovider");
                File file = new File(archive);
                uri = FileProvider.getUriForFile(this, authority, file);
                grantUriPermission(getPackageName(), uri, 1);
            } else
            {
                uri = Uri.parse("file://" + archive);
            }
            Intent intent = new Intent();
            intent.setAction("android.intent.action.SEND");
            intent.putExtra("android.intent.extra.STREAM", uri);
            intent.setType("application/zip");
            startActivity(Intent.createChooser(intent, getResources().getText(R.string.contextMenuStateShare)));
        } else if(itemId == R.id.contextMenuStateExportId)
        {
            GameItem current = romListViewModel.getCurrent();
            String coreName = current.resolveSaveName(this, prefs);
            // Export needs an auto-save and a resolved core, whose title names the document, as in
            // [core title][game title].
            if(!hasSaveState(current) || coreName == null)
            {
                Messages.showToast(this, getString(R.string.toast_gameStateNotFound));
                return false;
            }
            Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
            intent.addCategory("android.intent.category.OPENABLE");
            intent.setType("application/zip");
            intent.putExtra("android.intent.extra.TITLE",
                    StringUtils.newBuilder("[", coreRegistry.findByName(coreName).title.text, "][").append(current.getDisplayTitle()).append("]").toString());
            startActivityForResult(intent, 1004);
        } else if(itemId == R.id.contextMenuStateImportId)
        {
            Intent intent = new Intent();
            intent.setType("application/zip");
            intent.setAction("android.intent.action.GET_CONTENT");
            // The chosen zip comes back as request 1003 for import.
            startActivityForResult(Intent.createChooser(intent, getString(R.string.dialogSelectFile_title)), 1003);
        } else if(itemId == R.id.contextMenuDetailId)
        {
            GameItem current = romListViewModel.getCurrent();
            RomDetailDialog.newInstance(36, getString(R.string.contextMenuDetail), current, false).show(getSupportFragmentManager(), "TAG_ROM_DETAIL_FRAGMENT");
        } else
        {
            Logger.log("CBLOG_WARNING", "Long Selection: null");
        }
        return true;
    }

    /**
     * A long press stores the source and the game in the view model before menu 4 opens; the later
     * menu steps read them back from there.
     */
    @Override
    public boolean onRomLongSelected(GameItem game, String source)
    {
        if(game != null)
        {
            romListViewModel.query.setValue(source);
            romListViewModel.current.setValue(game);
            MenuDialog.newInstance(4, game.getDisplayTitle(), R.menu.context_base_main).show(getSupportFragmentManager(), "TAG_MENU_DIALOG_FRAGMENT");
            return true;
        }
        Logger.log("CBLOG_WARNING", "Selection: null");
        return false;
    }

    /**
     * A tap launches at once; a null game does nothing.
     */
    @Override
    public void onRomSelected(GameItem game, String source)
    {
        if(game != null)
            launchRom(game, source);
    }

    @Override
    public void onMultiSelect(int dialogId, boolean checked[], int which)
    {
        // Dialog 9 flags map by position onto getAllTypes; a type past the end of the flag array
        // stays enabled. The list reloads only when the formatted flags differ from those stored
        // before.
        if(dialogId == 9 && which == DialogInterface.BUTTON_POSITIVE)
        {
            String newFlags = StringUtil.formatFlags(checked, "~");
            if(!newFlags.equals(""))
            {
                List<RomTypes.RomType> list = coreRegistry.getAllTypes();
                String oldFlags = StringUtil.formatFlags(prefs.getFilterEnabled(list), "~");
                AppSettings.KeyPrefix keytype = AppSettings.KeyPrefix.Filter;
                int position = 0;
                for(RomTypes.RomType romtype : list)
                {
                    if(position < checked.length && !checked[position])
                        prefs.setBooleanPref(FileUtil.toAppKey(keytype) + romtype, false);
                    else
                        prefs.setBooleanPref(FileUtil.toAppKey(keytype) + romtype, true);
                    position++;
                }

                boolean same = false;
                if(oldFlags == newFlags)
                    same = true;
                else if(oldFlags != null)
                    same = oldFlags.equals(newFlags);
                if(!same)
                    romListViewModel.startReload(this, prefs, searchQuery, null);
            } else
            {
                Messages.makeSnackbar(snackbarAnchor, getString(R.string.message_FilterError), 0);
            }
        } else if(dialogId == 10 && which == DialogInterface.BUTTON_POSITIVE)
        {
            // Dialog 10 flags pick archives by index; nothing is scanned when the sizes differ or
            // nothing is picked.
            List<String> list = romStateViewModel.skippedArchives.getValue();
            ArrayList<String> selected = new ArrayList<>();
            if(list != null && list.size() == checked.length)
            {
                for(int index = 0; index < checked.length; index++)
                {
                    if(checked[index])
                        selected.add(list.get(index));
                }

                if(!selected.isEmpty())
                {
                    scanRomsFragment.scanRoms(null, selected, prefs, true, 1);
                }
            }
        } else if(dialogId == 11 && which == DialogInterface.BUTTON_POSITIVE)
        {
            // Dialog 11 starts DeleteTask with the list kept in folders by dialog 18 and the same
            // flags; an empty flag string shows a snackbar instead.
            String newFlags = StringUtil.formatFlags(checked, "~");
            GameItem current = romListViewModel.getCurrent();
            if(!newFlags.equals(""))
            {
                List<String> list = romListViewModel.folders.getValue();
                new DeleteTask(current, list, checked).execute();
            } else
            {
                Messages.makeSnackbar(snackbarAnchor, getString(R.string.toast_itemNotSelected), 0);
            }
        }
    }

    /**
     * Trims menu 4 for the current game before it shows.
     */
    @Override
    public void onPrepareMenu(int menuId, PopupMenuWrapper wrapper)
    {
        if(menuId == 4)
        {
            GameItem current = romListViewModel.getCurrent();
            Menu menu = wrapper.getMenu();
            // Pinned shortcuts need Oreo and are hidden on television.
            if(!AppData.isOreoOrLater || prefs.isTelevision)
                menu.removeItem(R.id.contextMenuShortcutId);
            // Core choice is hidden when the system has fewer than two cores.
            if(coreRegistry.getEntriesForType(current.getSystemKey()).size() < 2)
                menu.removeItem(R.id.contextMenuCoreSel);
            String coreName = current.resolveSaveName(this, prefs);
            RomInfo rominfo = coreManager.findCore(coreName);
            boolean stateSharable = true;
            // Share and import stay unless the core's selected item has saveDisable set; a failure
            // while reading it leaves both in place.
            try
            {
                if(rominfo.getSelectedItem().saveDisable != 0)
                    stateSharable = false;
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            if(!stateSharable)
            {
                menu.removeItem(R.id.contextMenuStateShareId);
                menu.removeItem(R.id.contextMenuStateImportId);
            }
            // Export and custom thumbnails use the document picker, so both need KitKat.
            if(!AppData.isKitKatOrLater)
            {
                menu.removeItem(R.id.contextMenuStateExportId);
                menu.removeItem(R.id.contextMenuThumbId);
            }
        }
    }

    @Override
    public void onMenuItemClick(int menuId, MenuItem item, int itemId, int position)
    {
        // Only the menu item's own id is read; the other arguments are ignored.
        onRomMenuItemSelected(romListViewModel.getCurrent(), item.getItemId());
    }

    /**
     * Rebuilds the core submenu: entry i gets id 1000 + i and order i, which
     * onNavigationItemSelected turns back into a coreManager index, so sortEntries(0) order is
     * taken as core index order. Example: the third entry has id 1002 and opens core 2.
     */
    public final void rebuildCoreMenu()
    {
        Menu menu = navigationView.getMenu();
        SubMenu submenu = menu.findItem(R.id.nav_cores).getSubMenu();
        submenu.clear();
        navigationView.setItemIconTintList(null);
        Iterator iterator = coreRegistry.sortEntries(0).iterator();
        int i = 0;
        while(iterator.hasNext())
        {
            submenu.add(0, i + 1000, i, ((ItemInfo)iterator.next()).title.text).setIcon(coreManager.getCoreIcon(this, prefs, i));
            i++;
        }
        AppConfig appconfig = appSettings;
        // The more-plugins item takes the fixed id 1999 after the cores.
        if(prefs.isGestureEnabled() && appconfig.morePluginsItemEnabled)
            submenu.add(0, 1999, i, getString(R.string.menuItem_more)).setIcon(R.drawable.ic_more_horiz);
        // The library item is removed from the other section when the setting is off.
        if(!appSettings.listGamesLibsEnabled)
            menu.findItem(R.id.nav_others).getSubMenu().removeItem(R.id.nav_library);
    }

    /**
     * Drawer selections. Ids 1000 and up open the menu of core (id - 1000), 1999 the plugin
     * store; the other items are settings, unlock, library, help and about. The drawer closes after
     * every item except a core launch cancelled by a storage message.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        boolean finish = true;
        if(itemId >= 1000 && itemId < 2000)
        {
            int coreCount = coreManager.coreCount;
            int coreIndex = itemId - 1000;
            boolean goCore = true;
            // An id past the loaded cores does something only when it is 1999; any other such id
            // just closes the drawer.
            if(coreIndex < coreCount)
            {
                // The storage check runs only for cores that need it, as in launchRom. Any
                // problem cancels the launch, silently when it has no message.
                if(coreManager.getCore(coreIndex).locked)
                {
                    storageChecker.applyGameDefs(this, appPaths, prefs);
                    CloudDefs.Message2 problem = storageChecker.findType4();
                    if(problem != null)
                    {
                        goCore = false;
                        finish = false;
                        String message = problem.text;
                        if(message != null)
                            Messages.showToast(this, message);
                    }
                }
                if(goCore)
                {
                    // The core is set up, its index stored and selected before the menu starts;
                    // the index also travels in the intent, and request code 5 tells the result
                    // apart.
                    coreManager.selectCore(coreIndex);
                    prefs.setEmuCoreSelected(coreIndex);
                    coreManager.selectCore(coreIndex);
                    Intent intent = new Intent(this, EmuMenuActivity.class);
                    intent.putExtra(ExtraKeys.coreLaunchIndexKey, coreIndex);
                    startActivityForResult(intent, 5);
                }
            } else if(itemId == 1999)
            {
                MaterialUtils.startEmuCloud(this);
            }
        } else if(itemId == R.id.nav_settings)
        {
            startActivityForResult(new Intent(this, SettingsActivity.class), 3);
        } else if(itemId == R.id.nav_unlock)
        {
            MaterialUtils.startPurchase(this);
        } else if(itemId == R.id.nav_library)
        {
            // With gestures enabled the library opens as request 11 with the full-version state;
            // otherwise the native call is made with 3.
            if(prefs.isGestureEnabled())
            {
                Intent intent = new Intent(this, LibraryActivity.class);
                intent.putExtra(ExtraKeys.appVerStateKey, Extractor.checkFullVersionState());
                startActivityForResult(intent, 11);
            } else
            {
                // The activity is exposed to the native side only for this call.
                EmuFunctionJni.msgActivity = this;
                EmuFunctionJni.CB3A35308F3C867122156DD86215B33427(3);
                EmuFunctionJni.msgActivity = null;
            }
        } else if(itemId == R.id.nav_help)
        {
            DialogUtils.showHelp(this, appPaths, prefs);
        } else if(itemId == R.id.nav_about)
        {
            String title = getString(R.string.actionAbout_title);
            String message = getString(R.string.actionAbout_message);
            String price = getString(R.string.actionAbout_version);
            String moreDetails = getString(R.string.actionAbout_changelog);
            // A null key never matches, so the build details are skipped.
            String randomKey = AppData.randomKey();
            String verInfo = EmulatorApp.defaultTag + "\n\n" + getString(R.string.actionAbout_verinfo,
                    appPaths.versionName, appPaths.versionCode, coreManager.assetsVersion);
            // Build details are only added when the stored key matches
            if(randomKey != null && prefs.getUserName().equals(randomKey))
            {
                String market = "\n\nApp Market: " + getPackageManager().getInstallerPackageName(getPackageName());
                String appId = "\nApp ID: " + EmulatorApp.dataDirPath;
                String sm = "\nApp SM: " + AppData.getSignatureHash(this);
                String ss = "\nApp SS: " + AppData.getApkSignatureSha(this);
                // CRCs of the dex files in the installed package; null when it cannot be read.
                String dexInfo = null;
                try(ZipFile file = new ZipFile(getPackageCodePath()))
                {
                    dexInfo = "\nDEXC1 : " + Long.toHexString(file.getEntry("classes.dex").getCrc());
                    ZipEntry entry = file.getEntry("classes2.dex");
                    if(entry != null)
                        dexInfo = dexInfo + "\nDEXC2 : " + Long.toHexString(entry.getCrc());
                    ZipEntry entry3 = file.getEntry("classes3.dex");
                    if(entry3 != null)
                        dexInfo = dexInfo + "\nDEXC3 : " + Long.toHexString(entry3.getCrc());
                } catch(IOException e)
                {
                    e.printStackTrace();
                }
                // The Play services check adds a true or false line.
                GoogleApiAvailability playServices = GoogleApiAvailability.getInstance();
                String google = playServices.isGooglePlayServicesAvailable(this, GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE) == 0
                        ? "\nApp Google: true" : "\nApp Google: false";
                // Each present definition appends a line.
                String cloudInfo = "";
                TamperCheck tamperCheck = TamperCheck.getInstance();
                if(tamperCheck.checked)
                    cloudInfo = "\nD-D : " + tamperCheck.tampered;
                InstanceHolder.getInstance();
                AppContextHolder.getInstance(this);
                CloudDefs defs = CloudDefs.getInstance(this);
                CloudDefs.CmdDef[] cmdDefs = {defs.marketDef, defs.idDef, defs.timeDef, defs.sig0Def,
                        defs.sig1Def, defs.googleDef, defs.dex1Def, defs.dex2Def, defs.dex3Def};
                // Def lines are numbered by array position, and only present definitions add one.
                for(int i = 0; i < cmdDefs.length; i++)
                {
                    if(cmdDefs[i] != null)
                        cloudInfo += (i == 0 ? "\nDef0 : true" : "\nDef" + i + ": true");
                }
                String nativeInfo = "\n\nNative Engine Info:" + EmuFunctionJni.CBF405070E66047F70DFDC61F282A47564("classicboy");
                verInfo += market + appId + "\nApp Build: 20211024-10:20:58" + sm + ss + google + dexInfo + cloudInfo
                        + nativeInfo + "\n\n" + DeviceInfoUtils.buildDeviceReport();
            }
            // One listener serves both buttons and receives the full text.
            DialogActionListener dialogActionListener = new DialogActionListener(this, price, verInfo);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setNegativeButton(null, null);
            builder.setNeutralButton(price, dialogActionListener);
            builder.setPositiveButton(moreDetails, dialogActionListener);
            // The dialog is kept on the activity until its dismiss listener clears it.
            progressDialog = builder.create();
            progressDialog.setOnDismissListener(new ActivityDismissListener(this));
            progressDialog.show();
        }
        // The START drawer closes after every item except a cancelled core launch.
        if(finish)
        {
            DrawerLayout drawer = (DrawerLayout)findViewById(R.id.drawer_layout);
            drawer.closeDrawer(Gravity.START);
        }
        return true;
    }

    /**
     * Stores source and game as current, picks a core, applies the locked-core storage rules and
     * starts the core menu. Returns false with a toast when no core fits, a storage rule blocks or
     * the file is gone; source must not be null since equals is called on it.
     */
    public boolean launchRom(GameItem game, String source)
    {
        romListViewModel.query.setValue(source);
        romListViewModel.current.setValue(game);
        boolean fromHistory = source.equals("GALLERY_HISTORY");
        File file = null;
        String coreName;
        // From history the last-used core is reused while it is still registered; otherwise, and
        // for other sources, the game's resolved core is used. Example: a history entry whose
        // plugin was removed falls back to resolveSaveName.
        if(fromHistory)
        {
            coreName = game.preferredSaveId;
            if(coreRegistry.findByName(coreName) == null)
                coreName = null;
        } else
        {
            coreName = null;
        }
        if(coreName == null)
        {
            coreName = game.resolveSaveName(this, prefs);
            if(coreName == null)
            {
                Logger.log("CBLOG_ERROR", "Error, supported core is not found!");
                Messages.showToast(this, getString(R.string.actionResume_notSupportedSummary));
                return false;
            }
        }
        int coreIndex = coreManager.indexOfCore(coreName);
        if(coreManager.getCore(coreIndex).locked)
        {
            storageChecker.applyGameDefs(this, appPaths, prefs);
            CloudDefs.Message2 problem = storageChecker.findType4();
            if(problem != null)
            {
                String message = problem.text;
                if(message != null)
                    Messages.showToast(this, message);
                return false;
            }
        }
        // findExistingFile gives the file to run as the pair's first value; a null pair or missing
        // file ends in the removed-game toast.
        Pair pair = game.findExistingFile();
        if(pair != null)
            file = (File)pair.first;
        if(file != null && file.exists())
        {
            // The core index is stored, reloaded and selected before the game directory and
            // current game are set.
            prefs.setEmuCoreSelected(coreIndex);
            prefs.reloadSelectedCore();
            coreManager.selectCore(coreIndex);
            prefs.setGameDir(file.getParent());
            prefs.setCurrentGame(this, file.getAbsolutePath(), game.name);
            // History lists the game from now on, with the core it is played on.
            game.lastPlayed = System.currentTimeMillis();
            game.preferredSaveId = coreName;
            PlayListStore.getInstance().dirty = true;
            // The playlist is saved at once with the new lastPlayed time and core.
            PlayListStore.getInstance().save(false, true);
            MaterialUtils.startEmuMenu(this, coreIndex, game, source);
            return true;
        }
        Logger.log("CBLOG_ERROR", "Error, ROM file not found!");
        Messages.showToast(this, getString(R.string.dialogWarning_removedRom));
        return false;
    }

    public void animateFloatingButton(int scrollState)
    {
        ImageButton imagebutton = floatingButton;
        if(imagebutton == null)
            return;
        int scrollY = imagebutton.getScrollY();
        // scrollState 1 slides the button down a further 72dp; any other state animates it back to
        // a translation equal to its scrollY. Cancelling first keeps a running animation from
        // stacking with the new one.
        if(scrollState == 1)
        {
            floatingButton.animate().cancel();
            floatingButton.animate().translationYBy(Utility.dpToPx(this, 72));
        } else
        {
            floatingButton.animate().cancel();
            floatingButton.animate().translationY(scrollY);
        }
    }

    public void refreshRomList()
    {
        PlayListViewModel playlistviewmodel = romListViewModel;
        // A null view model, before onCreate assigns it, skips the reload.
        if(playlistviewmodel != null)
            playlistviewmodel.startReload(this, prefs, searchQuery, null);
    }

    @Override
    public void onPasswordEntered(int dialogId, int which, String name, String value, boolean nextChecked)
    {
        // Dialog 35 posts nextChecked to passwordRequired on both buttons; cancel posts an empty
        // text, and a null value on OK is posted as empty too.
        if(dialogId == 35)
        {
            if(which == DialogInterface.BUTTON_POSITIVE)
            {
                String text = value == null ? "" : value;
                romStateViewModel.passwordRequired.postValue(nextChecked);
                romStateViewModel.passwordText.postValue(text);
            } else
            {
                romStateViewModel.passwordRequired.postValue(nextChecked);
                romStateViewModel.passwordText.postValue("");
            }
        }
    }

}
