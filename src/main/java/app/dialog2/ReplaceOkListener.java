/*
 * Answers the replace prompt's OK button by setting the PromptState result to 2 under its lock and
 * waking the thread waiting in extractFile.
 */
package app.dialog2;

import android.content.DialogInterface;

import app.dialog2.DialogUtils.PromptState;

public final class ReplaceOkListener implements DialogInterface.OnClickListener
{
	public final PromptState prompt;

	@Override
    public final void onClick(DialogInterface dialog, int which)
    {
        synchronized (prompt)
        {
        	prompt.result = 2;
            prompt.notifyAll();
        }
    }

    public ReplaceOkListener(PromptState prompt)
    {
		this.prompt = prompt;
	} 
}
