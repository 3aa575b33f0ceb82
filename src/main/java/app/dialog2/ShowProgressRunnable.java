/*
 * Makes the owner's progress bar and subprogress text visible and sets that text to the extractor
 * message string. It also sets the owner's dismissed flag to true; HideProgressRunnable reverses
 * both the visibility and the flag.
 */
package app.dialog2;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.syrolix.classicboypro.R;

public class ShowProgressRunnable
implements Runnable
{
	public final ProgressDialogWrapper owner;
	
	public ShowProgressRunnable(final ProgressDialogWrapper owner) {
		this.owner = owner;
	}

	@Override
	public void run()
	{
		owner.progressBar.setVisibility(ProgressBar.VISIBLE);
		owner.subprogressText.setVisibility(TextView.VISIBLE);
		
		owner.subprogressText.setText(owner.activity.getString(R.string.fileExtractor_message));
		
		owner.dismissed = true;
	}
}
