/*
 * Stores a total size in the owner's startedAt field, which UpdateProgressRunnable uses as the
 * divisor for progress.
 */
package app.dialog2;

public class SetSizeRunnable
implements Runnable
{
	public final ProgressDialogWrapper owner;
	public final long size;
	
	public SetSizeRunnable(final ProgressDialogWrapper owner, final long size) {
		this.owner = owner;
		this.size = size;
	}

	@Override
	public void run()
	{
		owner.startedAt = size;
	}
}
