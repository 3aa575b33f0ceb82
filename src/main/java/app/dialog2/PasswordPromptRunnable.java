package app.dialog2;

import android.content.Context;

import androidx.appcompat.app.AlertController;

import app.dialog2.Globals.PromptState;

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
		
		// Runs on the UI thread. Both buttons share prompt, so either one wakes the waiting
		// extractor thread.
		b.b.c.k.a_2 builder = new b.b.c.k.a_2(this.context);
		
		AlertController.b_2 params = builder.a;
		params.e = "Test Dialog";
		params.g = message;
		builder.h(android.R.string.ok, new PasswordOkListener(prompt));
		builder.e(android.R.string.cancel, new PasswordCancelListener(prompt));
		
		// Kept on prompt so resolveEntryPath can dismiss it after a timeout.
		prompt.dialog = builder.a();
		prompt.dialog.show();
	}
	
}
