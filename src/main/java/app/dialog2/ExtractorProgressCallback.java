/*
 * Connects a background extractor thread to the UI. Both prompt methods post a dialog runnable to
 * the UI thread, then block on the shared PromptState monitor for up to ten minutes until a button
 * listener stores an answer and calls notifyAll. Progress reports are also posted to the UI
 * thread, where they update the status text and the progress bar.
 */
package app.dialog2;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.archive.ArchiveExtractor2;
import app.dialog2.DialogUtils.FileNameCallback;
import app.dialog2.DialogUtils.PromptState;
import app.ui.Extractor;

import com.syrolix.classicboypro.R;

public class ExtractorProgressCallback implements Extractor.ExtractorCallback
{
	public final Context context;
	public final TextView statusText;
	public final ProgressBar progressBar;
	public final PromptState prompt;
	public final FileNameCallback listener;
	
	public ExtractorProgressCallback(Context context, TextView statusText,
							ProgressBar progressBar, int messageIndex,
							ProgressBar progressBar0, FileNameCallback callback, PromptState prompt)
	{
		this.context = context;
		this.statusText = statusText;
		this.progressBar = progressBar0;
		this.listener = callback;
		this.prompt = prompt;
	}
	
	@Override
	public int extractFile(String fileName, long fileSize, long fileTime, String lastString, long lastf, long lastf2)
	{
		
		// Ask on the UI thread whether to replace the file.
		Activity a = (Activity) context;
		a.runOnUiThread(new ReplaceFilePromptRunnable(fileName, lastString, context, prompt));
		
		// wait releases this lock so the listener on the UI thread can take it, store the answer
		// and notify.
		synchronized (prompt)
		{
			try
			{
				// Wait up to 10 minutes for the user's choice.
				prompt.wait(10 * 60 * 1000);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		
		// Get the state from the prompt here.
		int result = prompt.result;
		
		
		// Result 5 stops the extraction and closes any open prompt; the value, such as 2 from OK
		// or 1 from cancel, is returned unchanged.
		if(prompt.result == 5)
		{
			// stop the extractor and close the prompt
			ArchiveExtractor2.cancel();
			if(prompt.dialog != null)
				prompt.dialog.dismiss();
		}
		
		return prompt.result;
	}
	
	@Override
	public String resolveEntryPath(String entry)
	{
		Activity a = (Activity) context;
		a.runOnUiThread(new PasswordPromptRunnable(context, prompt));
		
		synchronized (prompt)
		{
			try
			{
				// Wait up to 10 minutes for the user's choice.
				prompt.wait(10 * 60 * 1000);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		
		// Get the state from the prompt here.
		
		if(prompt.password == null)
		{
			// If no password was stored by the time the wait ended, the prompt is closed and an
			// empty string is returned instead of null.
			if(prompt.dialog != null)
				prompt.dialog.dismiss();
			prompt.password = "";
		}
		
		return prompt.password;
	}
	
	@Override
	public void reportExtractProgress(final String text, int progress, int filesextracted, final int progressb, final int totalf)
	{
		
		Activity a = (Activity) context;
		a.runOnUiThread(new Runnable()
		{
			
			@Override
			public void run()
			{
				
				if(text != null)
				{
					statusText.setText(text);
					
					if(DialogUtils.extractTitle == null)
						DialogUtils.extractTitle = text;
				}
				
				// A nonzero total updates the bar. Once progressb reaches the total, say 10 of 10,
				// the first saved status text is passed with -1 to the file-name callback. A zero
				// total means failure.
				if(totalf != 0)
				{
					progressBar.setProgress(progressb);
					progressBar.setMax(totalf);
				}
				
				// Extraction done
				if(totalf != 0 && totalf == progressb && listener != null)
					listener.onFinished(DialogUtils.extractTitle, -1);
				
				// Extraction failed
				if(totalf == 0)
				{
					String titleText = context.getString(R.string.fileExtractor_fail);
					if(!TextUtils.isEmpty(text))
						titleText = text;
					
					DialogUtils.dialog.setMessage(context.getString(R.string.fileExtractor_fail));
				}
			}
		});
		
	}
	
}
