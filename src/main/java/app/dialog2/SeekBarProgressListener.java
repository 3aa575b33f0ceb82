/*
 * Keeps a label in step with a moving seek bar: each change shows the offset value through a
 * format string and passes the same value to the confirm callback's onButtonClicked. Touch start
 * and stop are ignored.
 */
package app.dialog2;

import android.widget.SeekBar;
import android.widget.TextView;

import app.dialog2.DialogUtils.ConfirmCallback;

public class SeekBarProgressListener implements SeekBar.OnSeekBarChangeListener
{
	public final TextView textView;
	public final String format;
	public final int offset;
	public final ConfirmCallback listener;
	
	public SeekBarProgressListener(TextView textView, String format, int offset, ConfirmCallback listener)
	{
		this.textView = textView;
		this.format = format;
		this.offset = offset;
		this.listener = listener;
	}

	@Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
    	// With format "%d%%" and offset 1, progress 49 shows 50%.
    	textView.setText(String.format(format, progress + offset));
    	if(listener != null)
    		listener.onButtonClicked(progress + offset);
    }

	@Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

	
	@Override
    public void onStartTrackingTouch(SeekBar seekBar) {}
}
