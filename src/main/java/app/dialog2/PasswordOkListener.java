package app.dialog2;

import android.content.DialogInterface;

import app.dialog2.DialogUtils.PromptState;

public final class PasswordOkListener implements DialogInterface.OnClickListener
{
	public final PromptState prompt;

	@Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // Stores an empty password under the prompt's lock and wakes the waiting extractor thread.
        synchronized (prompt)
        {
        	prompt.password = "";
            prompt.notifyAll();
        }
    }

    public PasswordOkListener(PromptState prompt)
    {
		this.prompt = prompt;
	} 
}
