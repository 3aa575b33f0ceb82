/*
 * Answers the replace prompt's cancel button by setting the PromptState result to 1 under its lock
 * and waking the thread waiting in extractFile.
 */
package app.dialog2;

import android.content.DialogInterface;

import app.dialog2.DialogUtils.PromptState;

public final class ReplaceCancelListener implements DialogInterface.OnClickListener
{
	public final PromptState prompt;

	@Override
    public final void onClick(DialogInterface dialog, int which)
    {
        synchronized (prompt)
        {
        	prompt.result = 1;
            prompt.notifyAll();
        }
    }

    public ReplaceCancelListener(PromptState prompt)
    {
		this.prompt = prompt;
	} 
}
