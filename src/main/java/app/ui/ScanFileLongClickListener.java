/*
 * Handles long presses in the scan-roms file browser, where files holds path strings indexed by
 * row position. A press on a regular file stores it as the activity's longPressedFile and opens
 * the file context menu titled with its name. The task argument is not kept.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.ScanRomsActivity;

import app.dialog2.MenuDialog;

import java.io.File;
import java.util.List;

public class ScanFileLongClickListener implements AdapterView.OnItemLongClickListener {

    public final ScanRomsActivity activity;
    public final List files;

    public ScanFileLongClickListener(ScanRomsActivity.RomSearchTask task, ScanRomsActivity activity, List files) {
        this.activity = activity;
        this.files = files;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long lParam) {
        ScanRomsActivity activity = this.activity;
        // Assumes files is in the same order as the rows shown by the adapter.
        String path = (String) files.get(position);
        // longPressedFile is updated for every long press. Only regular files open the menu.
        // Directories return false, so the press is not consumed.
        if ((activity.longPressedFile = new File(path)).isFile()) {
            MenuDialog.newInstance(33, activity.longPressedFile.getName(), R.menu.file_context_scan_roms)
                    .show(activity.getSupportFragmentManager(), "TAG_MENU_DIALOG_FRAGMENT");
            return true;
        }
        return false;
    }
}
