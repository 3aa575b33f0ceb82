/*
 * Handles the buttons of a dialog about a game path. On the positive button, if
 * picker.ensureSpace(3, null) succeeds, the picker extracts with progress and the callback decides
 * how the result opens. In every other case, including a refused space check and any non-positive
 * button, the emulator launches with the stored path and defaultPath under the stored request
 * code.
 */
package app.ui;

import android.content.DialogInterface;

import app.dialog2.DialogUtils;
import app.archive.ArchiveExtractor2;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.MainMenuActivity;

import java.io.File;

public class GamePathDialogListener implements DialogUtils.ButtonCallback
{
    public final ArchiveExtractor2 picker;
    public final MainMenuActivity activity;
    public final String path;
    public final String defaultPath;
    public final int requestCode;
    
    public GamePathDialogListener(MainMenuActivity activity, ArchiveExtractor2 picker, int requestCode, String path, String defaultPath)
    {
        this.activity = activity;
        this.picker = picker;
        this.requestCode = requestCode;
        this.path = path;
        this.defaultPath = defaultPath;
    }
    
    @Override
    public void onButtonClicked(int which)
    {
        if (which == DialogInterface.BUTTON_POSITIVE)
        {
            // A false result falls through to the same direct launch as declining the dialog.
            if (picker.ensureSpace(3, null))
            {
                picker.extractWithProgress(new ArchiveExtractor2.ExtractListener()
                {
                    @Override
                    public void onExtracted(String extractedPath, boolean singleVisibleFile)
                    {
                        File extractedFile = new File(extractedPath);
                        // When singleVisibleFile is false, the extracted path launches at once
                        // with its parent folder. When it is true, the open-file prompt is shown
                        // on that file with the selected-game title.
                        if (!singleVisibleFile)
                        {
                            activity.launchEmulator(requestCode, extractedFile.getParent(), extractedPath);
                        }
                        else
                        {
                            MainMenuActivity.promptOpenFile(activity, extractedFile, activity.getString(R.string.pathSelectedGame_title), requestCode);
                        }
                    }
                });
            }
            else
            {
                activity.launchEmulator(requestCode, path, defaultPath);
            }
        }
        else
        {
            activity.launchEmulator(requestCode, path, defaultPath);
        }
    }
}
