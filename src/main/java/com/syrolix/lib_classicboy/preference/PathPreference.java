/*
 * A DialogPreference that lets the user browse the file system in a list dialog and stores a
 * chosen folder or file path. updatePath refills displayNames and entryPaths, which prepareDialog
 * binds to the dialog. onClick either descends into a folder, setting reopenPending so that
 * onDialogClosed shows the dialog again, or commits a file, possibly through an archive-extraction
 * prompt. Long presses open a remove, rename or create-folder menu, and its listeners share
 * selectedPath, reopenPending, dialog and host with this class. attach must supply host before any
 * file tap or long press, because those read host without a null check.
 */
package com.syrolix.lib_classicboy.preference;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.DialogPreference;
import androidx.preference.PreferenceManager;

import app.ui.DeviceInfoUtils;
import app.ui.FileUtil;
import app.ui.ThemeAttrIds;
import app.dialog.BaseActivity;
import app.core.CoreRegistry;
import app.dialog2.DialogUtils;
import app.files.ExtensionFilter;
import app.files.FileTypes;
import app.archive.ArchiveExtractor2;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.AppSettings;
import app.preference.StringPreferenceState;
import app.util.Utility;
import app.ui2.RomTypeSpinnerAdapter;
import app.util.StringUtils;

import com.syrolix.classicboypro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PathPreference extends DialogPreference implements BaseActivity.DialogBindable, DialogInterface.OnClickListener,
        AdapterView.OnItemLongClickListener{

    /**
     * Implemented by the hosting activity; onDialogClosed reports the key together with the
     * committed path, or null when nothing was chosen.
     */
    public interface PathSelectionListener {
        void onPathSelected(String preferenceKey, String selectedPath, boolean isExplicitSelection);
    }


    /**
     * While true, onClick() does not show the dialog.
     */
    public boolean attached;
    public AppConfig settings;

    /**
     * Set in bindDialog; the file-action callbacks dismiss it so that onDialogClosed runs and
     * reopens the list.
     */
    public Dialog dialog;
    public FragmentActivity fragmentManager;
    /**
     * Read from attribute index 1 at construction. Mode 0 treats a tapped file as its parent
     * folder. Mode 1 hides the OK button and shows only the name in the summary. Mode 3 adds ROM
     * filtering, the core icon, the extraction prompt and current-game updates.
     */
    public int pickerMode = 2; // Default
    /**
     * Committed, resolved value written by setValue; selectedPath is the in-dialog position and
     * becomes currentPath only through setValue.
     */
    public String currentPath;
    public AppSettings host;
    /**
     * Set when a file tap commits a value directly, so that a later non-positive close still
     * reports that path; bindDialog clears it.
     */
    public boolean pendingSelection;
    /**
     * Consumed by onDialogClosed: when set and the close was not a positive commit, the dialog is
     * shown again on the refreshed list.
     */
    public boolean reopenPending = false;
    /**
     * When true, archive taps skip the extraction prompt and are committed as plain files.
     */
    public boolean skipExtractConfirm;
    /**
     * Only when no summary was given at construction does setValue replace the summary with the
     * path.
     */
    public final boolean valueEmptyAtInit;

    public String selectedPath;

    /**
     * Target of the Reset button; it goes through resolvePath, so null falls back to the ROM
     * folder or the storage root.
     */
    public String defaultPath;
    public Context context;


    public PathPreference(Context context, AttributeSet attrs){
        super(context, attrs);
        settings = AppConfig.getInstance();

        valueEmptyAtInit = TextUtils.isEmpty(getSummary());
        TypedArray a = context.obtainStyledAttributes(attrs, ThemeAttrIds.colorAttrs);
        pickerMode = a.getInteger(1, 2);

        a.recycle();
        this.context = context;
        setOnPreferenceChangeListener(null);
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only states written by onSaveInstanceState are unpacked; any other state is passed to
        // the superclass untouched.
        if (!state.getClass().equals(StringPreferenceState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }
        StringPreferenceState myState = (StringPreferenceState)state;
        super.onRestoreInstanceState(myState.getSuperState());
        // Restores the browsing position, rebuilding the list and title without persisting
        // anything.
        updatePath(myState.savedText);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final StringPreferenceState myState = new StringPreferenceState(superState);
        // Saves selectedPath, the folder being browsed, rather than the committed value.
        myState.savedText = selectedPath;
        return myState;
    }

    @Override
    public void onSetInitialValue(Object defaultValue) {
        String v;
        // A persisted value takes priority over the XML default; in both cases setValue resolves
        // an empty or missing path.
        if (getSharedPreferences().contains(getKey())) {
            v = getPersistedString(currentPath);
        } else {
            v = (String) defaultValue;
        }
        setValue(v);
    }

    public final void updatePath(String path) {

        // selectedPath is updated even when path is null, and in that case the list and title stay
        // as they were.
        selectedPath = path;
        if(path == null) return;
        File folder = new File(path);
        // A file path lists its containing folder, so a selected game is shown among its siblings.
        if(folder.isFile()) folder = folder.getParentFile();

        // Modes 0, 2 and 3 use the formatted title, mode 1 shows the bare path, and any other mode
        // leaves the title unchanged.
        switch (pickerMode) {
            case 0:
                setDialogTitle(getContext().getString(R.string.pathPreference_dialogTitle, folder.getPath()));
                break;
            case 1:
                setDialogTitle(folder.getPath());
                break;
            case 2:
            case 3:
                setDialogTitle(getContext().getString(R.string.pathPreference_dialogTitle, folder.getPath()));
                break;
        }

        // Game mode: only list the extensions of the selected core
        AppSettings s = host;
        boolean showHidden = false;
        ExtensionFilter filter = null;
        // The filter applies only in mode 3 when the host enables ROM filtering: it allows the
        // selected core's extensions plus the compressed-archive extensions. Hidden entries are
        // shown only in that case, and only if the host allows them.
        if (pickerMode == 3 && s != null && s.getApplyRomFilter()) {
            CoreRegistry reg = CoreRegistry.getInstance();
            List validExts = new ArrayList(reg.getSelectedCore().getSelectedItem().extensions);
            validExts.addAll(FileTypes.compressedExtensions);
            filter = new ExtensionFilter(validExts);
            showHidden = s.fileBrowserShowHidden;
        }

        // Fills the two lists that prepareDialog binds and onClick indexes, so a row position maps
        // directly to entryPaths.
        FileUtil.populateFolderList(folder, true, true, showHidden, true,
                displayNames, entryPaths, filter);
    }

    public void attach(Context context, AppSettings host) {
        this.context = context;
        this.host = host;
    }

    /**
     * Resolves v, persists it, and refreshes the summary and the list. In mode 3, picking the file
     * /roms/a.gb makes it the current game and persists /roms, while a picked folder is persisted
     * as is.
     */
    public void setValue(String v) {
        currentPath = resolvePath(v);

        File gameFile = new File(currentPath);
        if(shouldPersist()) {
            if (pickerMode == 3) {
                String gameFileDir;
                if (gameFile.isDirectory()) {
                    persistString(currentPath);
                    gameFileDir = currentPath;
                } else {
                    if (host != null) {
                        host.setCurrentGame(context, currentPath, null);
                    }
                    // get parent folder
                    gameFileDir = gameFile.getParent();
                    persistString(gameFileDir);
                }
                // The persisted folder is also stored as lastGameDir, which resolvePath reads when
                // given empty input.
                if( settings.lastRomDirDefaultEnabled) {
                    if (host != null) {
                        StringUtils.putString(host.prefs, "lastGameDir", gameFileDir);
                    }
                }
            } else {
                persistString(currentPath);
            }
        }if(valueEmptyAtInit) {
	        if (pickerMode == 3) {
		        if(gameFile.isFile()) setSummary(gameFile.getParent());
		        else setSummary(currentPath);
	        }
	        else setSummary(pickerMode == 1 ? new File(currentPath).getName() : currentPath);
        }
        updatePath(currentPath);
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // A positive close commits selectedPath only if the change listener accepts it, and then
        // reports the resolved currentPath.
        if(positiveResult && callChangeListener(selectedPath)) {
            setValue(selectedPath);
            if(fragmentManager instanceof PathSelectionListener) {
                ((PathSelectionListener) fragmentManager).onPathSelected(getKey(), currentPath, positiveResult);
            }
        } else if (reopenPending) {
            reopenPending = false;
            onClick();
        } else {
            // cancel or invalid
            updatePath(currentPath);
            if(fragmentManager instanceof PathSelectionListener) {
	            if(pendingSelection) {
                    ((PathSelectionListener) fragmentManager).onPathSelected(getKey(), currentPath, pendingSelection);
                }
	            else {
                    ((PathSelectionListener) fragmentManager).onPathSelected(getKey(), null, false);
                }
            }
        }
    }



    /**
     * Turns a stored or XML value into an absolute path. Empty input gives lastGameDir or the
     * core's ROM folder in mode 3, and the storage root otherwise. A leading ! or ~ is replaced by
     * the storage root plus "/", so ~roms becomes <root>/roms, and ! also creates that folder. A
     * missing path in mode 3 falls back to an existing parent, then grandparent, then the
     * ROM-folder default; other modes fall back to the storage root.
     */
    public final String resolvePath(String in) {
        String out;
        CoreRegistry reg = CoreRegistry.getInstance();
        if(TextUtils.isEmpty(in)) {
            if(pickerMode == 3) {
                if(settings.lastRomDirDefaultEnabled && host != null) {
                    out = host.prefs.getString("lastGameDir", "");
                    if(TextUtils.isEmpty(out)) out = reg.getExternalRomDirectory(context);
                } else out = reg.getExternalRomDirectory(context);
            } else {
                out = AppData.getStorageRoot(context);
            }
        } else {
            boolean create = in.startsWith("!");
            boolean getRoot = in.startsWith("!") || in.startsWith("~");
            if(getRoot) {
                out = AppData.getStorageRoot(context) + "/" + in.substring(1);
            } else out = in;
            File f = new File(out);
            if(create) {
                f.mkdirs();
            } else if(!f.exists()) {
                if(pickerMode == 3) {
                    // up parent
                    File parent = f.getParentFile();
                    if(parent.exists()) out = parent.getAbsolutePath();
                    else {
                        File ancestor = parent.getParentFile();
                        if(ancestor.exists()) out = ancestor.getAbsolutePath();
                        else {
                            if(settings.lastRomDirDefaultEnabled && host != null) {
                                out = host.prefs.getString("lastGameDir", "");
                                if(TextUtils.isEmpty(out)) out = reg.getExternalRomDirectory(context);
                            } else out = reg.getExternalRomDirectory(context);
                        }
                    }
                } else {
                    out = AppData.getStorageRoot(context);
                }
            }
        }
        return out;
    }

    @Override
    public void bindDialog(Dialog d, FragmentActivity fragmentManager) {
        this.dialog = d;
        this.fragmentManager = fragmentManager;
        // A freshly bound dialog starts with no file committed by a tap.
        pendingSelection = false;

        AlertDialog dialog = (AlertDialog) d;
        // Long presses on rows open the file-action menu in onItemLongClick.
        dialog.getListView().setOnItemLongClickListener(this);

        if (pickerMode == 3) {
            CoreRegistry reg = CoreRegistry.getInstance();
            // In mode 3 the dialog shows the selected core's icon when one exists.
            Drawable icon = reg.getCoreIcon(fragmentManager, host, reg.selectedIndex);
            if (icon != null) dialog.setIcon(icon);
        }
    }

    @Override
    public void bindView(View layout, FragmentActivity fragmentManager){
    }

    @Override
    public void prepareDialog(Context mContext, AlertDialog.Builder b) {
        if(AppData.isHoneycombOrLater) {
            final ArrayAdapter<String> listAdapter = DeviceInfoUtils.createFileListAdapter(getContext(), entryPaths, displayNames);
            // This object is the item listener, so row taps arrive in onClick(DialogInterface,
            // int) with the row index.
            b.setAdapter(listAdapter, this);
        } else {
            b.setItems(displayNames.toArray(new CharSequence[0]), this);
        }
        if(pickerMode == 1) {
            // Mode 1 has no OK button, so a value can only be committed by tapping a file.
            b.setPositiveButton(null, null);
        }
        b.setNeutralButton(mContext.getString(R.string.pathPreference_reset), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // -3 is BUTTON_NEUTRAL: Reset moves the list to the resolved defaultPath and
                // reopens it without committing anything.
                if(i == -3) {
                    String out = defaultPath;
                    out = resolvePath(out);
                    updatePath(out);
                    reopenPending = true;
                }
            }
        });
    }

    public final List<CharSequence> displayNames = new ArrayList<>();
    public final List<String> entryPaths = new ArrayList<>();

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Negative button codes and positions beyond the current list are ignored.
        if(which < 0 || which >= entryPaths.size()) return;

        selectedPath = entryPaths.get(which);

        File file = new File(selectedPath);

        // Tapping a folder only navigates into it; the dialog closes and onDialogClosed reopens it
        // there.
        if(file.isDirectory()) {
            updatePath(selectedPath);
            reopenPending = true; // reopen on this folder
        } else {
            int mode = pickerMode;
            if(mode == 0) {
                selectedPath = file.getParent();
                updatePath(selectedPath);
                reopenPending = true; // reopen on the parent folder
                return;
            }
            // Only mode 3 applies the prompt settings; in every other mode, valid archives are
            // always confirmed.
            boolean checkExtract = mode == 3;
            ArchiveExtractor2 ex = new ArchiveExtractor2(fragmentManager, host, file);
            boolean prompt = host.fileExtractorPromptEnabled;
            // targetCount comes from the extractor's scan of the archive, so a single-entry
            // archive in mode 3 can bypass the prompt.
            boolean skipSingle = ex.targetCount == 1 && checkExtract && host.fileExtractorSingleSkipEnabled;
            // Outside mode 3 every archive is confirmed. In mode 3 it is confirmed only when the
            // prompt is on and the single-entry skip does not apply. Zip files are confirmed only
            // while the selected core's eatZip (getSelectedSortOrder()) is 0.
            if(ex.valid && !skipExtractConfirm && (!skipSingle && prompt || !checkExtract)
                    && (!file.getName().toLowerCase(Locale.US).endsWith("zip") ||
                    CoreRegistry.getInstance().getSelectedSortOrder() == 0)){
                String dialogTitle = context.getString(R.string.confirm_title);
                String dialogMessage = context.getString(R.string.confirm_gameExtractor,
                        ex.fileCount, ex.getSizeText(), ex.getFreeSpaceText());
                Utility.getAvailableMemory(context);
                // A keepName archive whose total size reaches the available memory gets the
                // stronger warning. Otherwise, archives of 60 MiB (62,914,560 bytes) or more get
                // the size warning.
                if(ex.keepName && ex.totalSize >= Utility.getAvailableMemory(context)) {// check ram size
                    dialogMessage = StringUtils.newBuilder(dialogMessage)
                            .append(context.getString(R.string.confirm_extractorWarning2)).toString();
                } else if(ex.archiveSize >= 60L * 1024 * 1024) {
                    dialogMessage = StringUtils.newBuilder(dialogMessage)
                            .append(context.getString(R.string.confirm_extractorWarning1)).toString();
                }

                DialogUtils.showConfirmDialog(fragmentManager, dialogTitle, dialogMessage,
                        new ExtractConfirmListener(this, ex, dialog, file));
                // While the confirmation is open, the list shows the archive's folder;
                // ExtractConfirmListener and ExtractProgressListener then commit the value or
                // reopen the list.
                updatePath(file.getAbsolutePath());
                reopenPending = false;
                return;
            } else {
                // Plain files, and archives whose prompt is skipped, are committed immediately;
                // pendingSelection makes a later cancel still report this path.
                setValue(selectedPath);
                pendingSelection = true;
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Row 0 gets no menu, and returning false leaves that long press unhandled.
        if(position == 0) return false;
        String[] labels;
        Integer[] icons;

        final boolean isGameMode = pickerMode == 3;
        selectedPath = entryPaths.get(position);

        File file = new File(selectedPath);

        boolean isDir = file.isDirectory();
        // Directories get three actions and files two, in the same order that FileActionListener
        // maps indices 0, 1 and 2.
        if(isDir) {
            labels = new String[]{
                    context.getString(R.string.fileOperator_remove),
                    context.getString(R.string.fileOperator_rename),
                    context.getString(R.string.pathPreference_createFolder)};
            icons = new Integer[] {
                    R.drawable.ic_action_discard,
                    R.drawable.ic_rename,
                    R.drawable.ic_create_folder};
        } else {
            labels = new String[]{
                    context.getString(R.string.fileOperator_remove),
                    context.getString(R.string.fileOperator_rename)
            };
            icons = new Integer[] {
                    R.drawable.ic_action_discard,
                    R.drawable.ic_rename
            };
        }

        final String currentPath = host.currentGamePath;
        final String gameDir = file.getAbsolutePath();

        boolean gamePicked = false; // game selected
        boolean gameDirPicked = false;
        // Records whether the pressed entry is the host's game folder or its current game, so that
        // remove and rename can keep those settings in step.
        if(file.exists() && file.isDirectory()) {
            gameDirPicked = host.gameDir.equals(file.getAbsolutePath());
        } else {
            gamePicked = host.currentGamePath.equals(file.getAbsolutePath());
        }
        boolean finalCurrentGame = gamePicked;
        boolean finalCurrentGameDir = gameDirPicked;

        final RomTypeSpinnerAdapter adapter = new RomTypeSpinnerAdapter(fragmentManager, labels, icons);

        AlertDialog.Builder builder = new AlertDialog.Builder(fragmentManager);

        String title = file.getName();
        builder.setTitle(title);
        FileActionListener r = new FileActionListener(this, file, isGameMode, finalCurrentGame, finalCurrentGameDir, labels);
        builder.setAdapter(adapter, r);
        AlertDialog dialog = builder.create();
        // DialogUtils.dialog holds the open menu until it is dismissed.
        DialogUtils.dialog = dialog;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                DialogUtils.dialog = null;
            }
        });

        dialog.show();
        return true;
    }

    @Override
    public void onClick() {
        // The file-action and extraction listeners call this to reopen the picker.
        if(!attached) {
            getPreferenceManager().showDialog(this);
        }
    }

}
