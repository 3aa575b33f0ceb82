/*
 * When a dialog button is clicked, passes the seek bar's value shifted by offset, along with the
 * pressed button, to the confirm callback; for example, progress 4 with offset 1 gives 5.
 */
package app.dialog2;

import android.content.DialogInterface;
import android.widget.SeekBar;

import app.dialog2.DialogUtils.ConfirmCallback;

public class ProgressClickListener implements DialogInterface.OnClickListener
{
	public final ConfirmCallback listener;
	public final SeekBar seekBar;
	public final int offset;
	
	public ProgressClickListener(ConfirmCallback listener, SeekBar seekBar, int offset)
	{
		this.listener = listener;
		this.seekBar = seekBar;
		this.offset = offset;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		if(listener != null)
			listener.onValueSelected(seekBar.getProgress() + offset, which);
	}
}
