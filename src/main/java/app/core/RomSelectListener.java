/*
 * Handles picking a game from a list dialog to swap into the running session. The chosen
 * GameItem's file is looked up, and a missing file only shows a warning. A file that
 * ArchiveExtractor2 reports as not valid is run as is. Otherwise extraction is tried first through
 * CoreRegistry. If that yields nothing, extraction is handed to the activity's extraction fragment
 * after a storage check. Every branch except the hand-off resumes the emulator and clears
 * isPausedByUi.
 */
package app.core;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Pair;

import app.ui.Extractor;
import app.ui.ExtraKeys;
import app.ui.FileUtil;
import app.archive.ArchiveExtractor2;
import app.playlist.art.CoreInfo;
import app.playlist.art.GameItem;
import app.ui2.TextViewModel;

import app.util.StringUtils;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.GameActivity;

import java.io.File;
import java.util.List;

public class RomSelectListener implements DialogInterface.OnClickListener {
    public final List items;
    public final GameActivity activity;
    public final String intentExtra;

    public RomSelectListener(List items, GameActivity act, String extra) {
        this.items = items;
        this.activity = act;
        this.intentExtra = extra;
    }

    @Override
    public void onClick(DialogInterface dlg, int which) {
        // A which value beyond the list is ignored, leaving the dialog and pause flags unchanged.
        if (which < items.size()) {
            activity.isDialogOpen = false;
            GameItem selected = (GameItem) items.get(which);
            GameActivity act = activity;
            String extra = intentExtra;

            TextViewModel notifier = act.notifier;
            Pair<File, String> info = selected.findExistingFile();
            // A null result means the game's file no longer exists, so the user gets a warning and
            // play resumes.
            if (info == null) {
                String msg = act.getString(R.string.dialogWarning_removedRom);
                notifier.setText(msg);
                Extractor.resumeEmulator();
                act.isPausedByUi = false;
                return;
            }

            File romFile = info.first;
            String absPath = romFile.getAbsolutePath();
            ArchiveExtractor2 ext = new ArchiveExtractor2(act, MenuBuilder.prefs, new File(absPath));

            if (!ext.valid) {
                act.diskReplacePath = absPath;
                act.getIntent().putExtra(ExtraKeys.swapPlayItemKey, selected);
                FileUtil.runWithSaveState(extra, absPath, MenuBuilder.prefs, true);
                Extractor.resumeEmulator();
                act.isPausedByUi = false;
                return;
            }

            CoreRegistry reg = CoreRegistry.getInstance();
            String innerFile = info.second;
            String crc = selected.getIdHex();
            String displayName;
            // For example "/roms/a.zip | game.gb" when an inner file is named; otherwise just the
            // archive path.
            if (!TextUtils.isEmpty(innerFile)) {
                displayName = StringUtils.concat(absPath, " | ", innerFile);
            } else {
                displayName = absPath;
            }
            String outDir = reg.getRomDirectory(act, selected);
            String extracted = reg.extractArchive(ext, outDir, innerFile, crc);

            // A non-null result is the extracted file's path, which is run directly while
            // diskReplacePath keeps the archive-based name.
            if (extracted != null) {
                act.diskReplacePath = displayName;
                act.getIntent().putExtra(ExtraKeys.swapPlayItemKey, selected);
                FileUtil.runWithSaveState(extra, extracted, MenuBuilder.prefs, true);
                Extractor.resumeEmulator();
                act.isPausedByUi = false;
                return;
            }

            FileUtil.pruneDirectories(new File(outDir), 2);
            if (ext.ensureSpaceForPaths(1, act.romPath, true)) {
                CoreInfo request = new CoreInfo(true, false, false, false, null, 0, extra, displayName);
                act.isDiskExtracting = true;
                // This branch neither resumes the emulator nor clears isPausedByUi.
                act.romExtractFragment.beginExtraction(absPath, outDir, crc, innerFile, request, 5);
            } else {
                // Not enough storage for the extraction, so the user is told and play resumes.
                String msg = act.getString(R.string.error_storage_lack);
                notifier.setText(msg);
                Extractor.resumeEmulator();
                act.isPausedByUi = false;
            }
        }
    }
}
