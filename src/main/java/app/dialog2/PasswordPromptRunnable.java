/*
 * Runs on the UI thread to build and show a password dialog with a text field. Its OK and cancel
 * buttons go to listeners that fill the shared PromptState and wake the waiting extractor thread.
 */
package app.dialog2;

import android.content.Context;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.dialog2.DialogUtils.PromptState;

public final class PasswordPromptRunnable implements Runnable {
	public final Context context;
	public final PromptState prompt;
	
	public PasswordPromptRunnable(Context context, PromptState prompt) {
		this.context = context;
		this.prompt = prompt;
	}
	
	@Override
	public final void run() {
		
		String message = "Enter password: ";
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		
		builder.setTitle("Test Dialog");
		builder.setMessage(message);
		EditText input = new EditText(this.context);
		builder.setView(input);
		builder.setPositiveButton(android.R.string.ok, new PasswordOkListener(prompt, input));
		builder.setNegativeButton(android.R.string.cancel, new PasswordCancelListener(prompt));
		
		// The dialog is kept in the prompt so the waiting thread can dismiss it if no password
		// arrives.
		prompt.dialog = builder.create();
		prompt.dialog.show();
	}
	
}
