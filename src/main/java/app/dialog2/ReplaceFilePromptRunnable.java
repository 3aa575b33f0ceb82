/*
 * Runs on the UI thread to ask whether an existing file should be replaced by the archive's copy.
 * It shows both names and wires OK to result 2 and cancel to result 1 in the shared PromptState.
 */
package app.dialog2;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import app.dialog2.DialogUtils.PromptState;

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
		
		String message = "Would you like to replace the existing file:\n" + fileName + "\nwith the file from archive:\n" + archiveFileName;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		
		builder.setTitle("Test Dialog");
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, new ReplaceOkListener(prompt));
		builder.setNegativeButton(android.R.string.cancel, new ReplaceCancelListener(prompt));
		
		// The dialog is kept in the prompt so the extractor thread can dismiss it when the result
		// is 5.
		prompt.dialog = builder.create();
		prompt.dialog.show();
		
	}
	
}
