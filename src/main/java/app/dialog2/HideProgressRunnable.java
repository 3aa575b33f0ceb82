/*
 * Hides the owner's progress bar and subprogress text and sets its dismissed flag to false,
 * reversing what ShowProgressRunnable sets.
 */
package app.dialog2;

import android.widget.ProgressBar;
import android.widget.TextView;

public class HideProgressRunnable
implements Runnable
{
	public final ProgressDialogWrapper owner;
	
	public HideProgressRunnable(final ProgressDialogWrapper owner) {
		this.owner = owner;
	}

	@Override
	public void run()
	{
		owner.progressBar.setVisibility(ProgressBar.INVISIBLE);
		owner.subprogressText.setVisibility(TextView.INVISIBLE);
		
		owner.dismissed = false;
	}
}
