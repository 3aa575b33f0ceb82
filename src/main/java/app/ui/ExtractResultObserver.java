/*
 * Reports a finished extraction on the scan screen. The progress dialog is dismissed for every
 * result. Code 0 shows a snackbar with the extracted count from extractViewModel.progress, 255
 * shows the cancelled text, and any other code shows the failed text.
 */
package app.ui;

import androidx.lifecycle.Observer;

import app.ui2.Messages;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.ScanRomsActivity;

public final class ExtractResultObserver implements Observer
{
    public final ScanRomsActivity activity;
    
    public ExtractResultObserver(ScanRomsActivity activity)
    {
        this.activity = activity;
    }
    
    @Override
    public final void onChanged(Object value)
    {
        ScanRomsActivity activity = this.activity;
        // The posted value must be non-null, because it is unboxed in each comparison.
        Integer result = (Integer) value;
        activity.dismissProgressDialog();
        if (result.intValue() == 0)
        {
            Integer extractedCount = activity.extractViewModel.progress.getValue();
            // If the count is absent, a successful extraction shows no snackbar at all.
            if (extractedCount != null)
            {
                Messages.makeSnackbar(activity.rootView, activity.getString(R.string.toast_fileOperation_extract, extractedCount), -1);
            }
        }
        else if (result.intValue() == 255)
        {
            Messages.makeSnackbar(activity.rootView, activity.getString(R.string.toast_operationCancelled), -1);
        }
        else
        {
            Messages.makeSnackbar(activity.rootView, activity.getString(R.string.toast_operationFailed), -1);
        }
    }
}
