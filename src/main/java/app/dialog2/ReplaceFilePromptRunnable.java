package app.dialog2;

import android.content.Context;

import androidx.appcompat.app.AlertController;

import app.dialog2.Globals.PromptState;

public final class ReplaceFilePromptRunnable implements Runnable {
	
	public final String fileName;
	public final String archiveFileName;
	public final Context context;
	public final PromptState prompt;
	
	public ReplaceFilePromptRunnable(String fileName, String archiveFileName, Context context, PromptState prompt) {
		this.fileName = fileName;
		this.archiveFileName = archiveFileName;
		this.context = context;
		this.prompt = prompt;
	}
	
	@Override
	public final void run() {
		
		// The message names both the existing file and the archive file that would replace it.
		String message = "Would you like to replace the existing file:\n" + fileName + "\nwith the file from archive:\n" + archiveFileName;
		
		b.b.c.k.a_2 builder = new b.b.c.k.a_2(this.context);
		
		AlertController.b_2 params = builder.a;
		params.e = "Test Dialog";
		params.g = message;
		// OK sets result 2 and cancel sets 1, which extractFile returns.
		builder.h(android.R.string.ok, new ReplaceOkListener(prompt));
		builder.e(android.R.string.cancel, new ReplaceCancelListener(prompt));
		
		// Kept on prompt so extractFile can dismiss it when the result is 5.
		prompt.dialog = builder.a();
		prompt.dialog.show();
		
	}
	
}
