/*
 * Handles clicks in the scan-roms file browser by resolving the row to a path in files and storing
 * it as selectedFile on every click.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.ScanRomsActivity;

import app.ui2.Messages;

import java.io.File;
import java.util.List;

/**
 * Opens a clicked directory in the file list; a click on a file only shows a hint.
 */

public class ScanFolderClickListener implements AdapterView.OnItemClickListener {

    public final ScanRomsActivity activity;
    public final List files;

    public ScanFolderClickListener(ScanRomsActivity.RomSearchTask task, ScanRomsActivity activity, List files) {
        this.activity = activity;
        this.files = files;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ScanRomsActivity activity = this.activity;
        String path = (String) files.get(position);
        // A directory becomes currentDir and refreshFileList reloads the view from it. Anything
        // else, including a path that no longer exists, only shows the long-press hint toast.
        if ((activity.selectedFile = new File(path)).isDirectory()) {
            activity.currentDir = activity.selectedFile;
            activity.refreshFileList();
        } else {
            Messages.showToast(activity, activity.getString(R.string.toast_longPressForOperation));
        }
    }
}
