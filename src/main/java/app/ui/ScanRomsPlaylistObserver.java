package app.ui;

import androidx.lifecycle.Observer;

import app.dialog2.ActivityDelegate;
import app.ui2.Messages;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.ScanRomsActivity;

import java.util.List;

public final class ScanRomsPlaylistObserver implements Observer
{
    public final ScanRomsActivity activity;
    
    public ScanRomsPlaylistObserver(ScanRomsActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public final void onChanged(Object value)
    {
        ScanRomsActivity activity = this.activity;
        List<?> romList = (List<?>) value;
        // A non-null list reports the found count and marks the library changed. When the list is
        // null, the confirmation dialog offers the scanned file, which no system knew, for a system.
        if (romList != null)
        {
            Messages.makeSnackbar(activity.rootView, activity.getString(R.string.toast_playlist_foundOne, romList.size()), 0);
            activity.libraryChanged = true;
        }
        else
        {
            List<String> skippedFileList = activity.scanViewModel.scannedPaths.getValue();
            if (skippedFileList != null && !skippedFileList.isEmpty())
            {
                String title = activity.getString(R.string.confirm_title);
                String message = activity.getString(R.string.confirm_scanFileUnknown);
                ActivityDelegate.newInstance(16, title, message)
                        .show(activity.getSupportFragmentManager(), "TAG_CONFIRMATION_FRAGMENT");
            }
        }
    }
}
