package app.dialog2;

import android.content.DialogInterface;
import android.widget.EditText;

import app.dialog2.DialogUtils.PromptState;

public final class PasswordOkListener implements DialogInterface.OnClickListener
{
	public final PromptState prompt;
	public final EditText input;

	@Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // Stores the typed password under the prompt's lock and wakes the waiting extractor thread.
        synchronized (prompt)
        {
        	prompt.password = input.getText().toString();
            prompt.notifyAll();
        }
    }

    public PasswordOkListener(PromptState prompt, EditText input)
    {
		this.prompt = prompt;
		this.input = input;
	} 
}
