/*
 * Acts on an entry picked in a file dialog, using the request code and title given at
 * construction. A negative selection type is ignored.
 */
package app.ui;

import app.dialog2.DialogUtils;

import com.syrolix.lib_classicboy.MainMenuActivity;

import java.io.File;

public class FilePickResultListener implements DialogUtils.FileLoadCallback
{
    public final MainMenuActivity activity;
    public final int requestCode;
    public final String title;
    
    public FilePickResultListener(MainMenuActivity activity, int requestCode, String title)
    {
        this.activity = activity;
        this.requestCode = requestCode;
        this.title = title;
    }
    
    @Override
    public void onFileSelected(File chosenFile, int selectionType)
    {
        if (selectionType >= 0)
        {
            // A regular file launches the emulator with its parent folder and absolute path.
            // Anything else, such as a directory, reopens the open-file prompt on that entry.
            if (chosenFile.isFile())
            {
                activity.launchEmulator(requestCode, chosenFile.getParent(), chosenFile.getAbsolutePath());
            }
            else
            {
                MainMenuActivity.promptOpenFile(activity, chosenFile, title, requestCode);
            }
        }
    }
}
