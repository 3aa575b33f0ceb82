/*
 * Converts a position against the owner's startedAt total into a progress value out of 1000,
 * pushes it to the owner's progress bar, and records the position as lastReported.
 */
package app.dialog2;

public class UpdateProgressRunnable
implements Runnable
{
	public final ProgressDialogWrapper owner;
	public final long position;
	
	public UpdateProgressRunnable(final ProgressDialogWrapper owner, final long position) {
		this.owner = owner;
		this.position = position;
	}

	@Override
	public void run()
	{
	    final long started = owner.startedAt;
	    // Until SetSizeRunnable sets a positive total, updates are ignored entirely, which also
	    // avoids dividing by zero.
	    if (started > 0) {
            final long pos = position;
            owner.lastReported = pos;

	        // Progress is in tenths of a percent; totals above Integer.MAX_VALUE are scaled down by 1024 first.
            if (started > Integer.MAX_VALUE) {
                // For example, a total of 4294967296 shifts to 4194304 and a position of
                // 2147483648 shifts to 2097152, giving a progress of 500.
                long divStarted = started >> 10;
                long divPos = pos >> 10;
                float partialProgress = divPos * 1000.0f;
                int progress = Math.round(partialProgress / divStarted);
                owner.progressBar.setProgress(progress);
            } else {
                float partialProgress = pos * 1000.0f;
                int progress = Math.round(partialProgress / started);
                owner.progressBar.setProgress(progress);
            }
	    }
	}
}
