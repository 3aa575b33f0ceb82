/*
 * Cancels a running archive extraction when the dialog's negative button is pressed, and ignores
 * other buttons: it detaches the extractor callback, sets the global cancel flag, stops the
 * extractor, informs the file-name callback, then dismisses the dialog and shows a toast.
 */
package app.dialog2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import app.archive.ArchiveExtractor2;
import app.dialog2.DialogUtils.FileNameCallback;
import app.ui.Extractor;
import app.ui2.Messages;
import app.util.Utility;

import com.syrolix.classicboypro.R;

public class ExtractCancelListener implements DialogInterface.OnClickListener
{
	public final FileNameCallback listener;
	public final Context context;
	
	public ExtractCancelListener(FileNameCallback listener, Context context)
	{
		this.listener = listener;
		this.context = context;
	}

	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if(which == DialogInterface.BUTTON_NEGATIVE)
		{
			Extractor.setOnExtractorCallbackListener(null);
			Utility.cancelled = true;
			ArchiveExtractor2.cancel();
			// A null name tells the callback that the extraction was cancelled rather than
			// finished.
			if(listener != null)
				listener.onFinished(null, which);
			
			Extractor.setOnExtractorCallbackListener(null);
			dialog.dismiss();
			
			//show cancel toast
			Activity activity = (Activity) context;
			Messages.showToastWithLength(activity, true, activity.getString(R.string.toast_extractorCanceled, new Object[0]));
			
		}
	}
}
