/*
 * Answers the password prompt's cancel button: under the PromptState lock it stores an empty
 * password and wakes the thread waiting in resolveEntryPath.
 */
package app.dialog2;

import android.content.DialogInterface;

import app.dialog2.DialogUtils.PromptState;

public final class PasswordCancelListener implements DialogInterface.OnClickListener
{
	public final PromptState prompt;

	@Override
    public final void onClick(DialogInterface dialog, int which)
    {
        synchronized (prompt)
        {
        	prompt.password = "";
            prompt.notifyAll();
        }
    }

    public PasswordCancelListener(PromptState prompt)
    {
		this.prompt = prompt;
	} 
}
