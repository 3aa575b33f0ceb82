package app.dialog2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.input.controller.ControllerInputListener;
import app.input.controller.GenericMotionHandler;
import app.input.controller.InputDispatcher;
import app.input.controller.KeyInputHandler;
import app.settings.AppData;
import app.settings.AppSettings;
import app.ui.FileUtil;
import app.util.Utility;

import com.bda.controller.Controller;
import com.syrolix.classicboypro.R;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Shared prompts. Only one of them is tracked at a time, in dialog, so that activities can close
 * it when they go away. Every callback gets the DialogInterface.BUTTON_* constant of the button
 * that closed the prompt; a back press counts as BUTTON_NEGATIVE.
 */
public final class DialogUtils
{
	/** The prompt shown last; cleared again when it is dismissed. */
	public static AlertDialog dialog;
	/** First status text reported by the archive extractor, handed to its FileNameCallback. */
	public static String extractTitle;

	/** Runs only when the positive button closes the prompt. */
	public interface ActionCallback
	{
		void onConfirm();
	}

	public interface ButtonCallback
	{
		void onButtonClicked(int which);
	}

	/** Number picker result or checkbox state (1 = checked), with the button. */
	public interface ConfirmCallback
	{
		void onValueSelected(Integer value, int which);

		/** Each value the number picker moves to, before a button is pressed. */
		default void onButtonClicked(int value)
		{
			DialogHelper.apply(this, value);
		}
	}

	public interface TextInputCallback
	{
		void onInput(CharSequence text, int which);
	}

	/** which is the list position of file, or a negative button constant with no file. */
	public interface FileLoadCallback
	{
		void onFileSelected(File file, int which);
	}

	public interface FileNameCallback
	{
		void onFinished(String name, int which);
	}

	/** inputCode and device of the captured input, or 0 for both when a button was pressed. */
	public interface BindingCallback
	{
		void onBindingResult(int inputCode, int device, int which);
	}

	/** Marker for the target of the gesture capture prompt. */
	public interface IndexCallback
	{
	}

	/** Answer of a prompt shown from a worker thread, which waits on this object for it. */
	public static class PromptState
	{
		public int result;
		public String password;
		public AlertDialog dialog;

		public PromptState(int result, String password)
		{
			this.result = result;
			this.password = password;
		}
	}

	public static void dismissAll()
	{
		if (dialog != null)
		{
			dialog.dismiss();
		}
		dialog = null;
	}

	/** Title, message and OK/Cancel buttons that both report to listener. */
	public static AlertDialog.Builder createBuilder(Context context, CharSequence title, CharSequence message,
		DialogInterface.OnClickListener listener)
	{
		return new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener);
	}

	public static void showConfirmDialog(Context context, CharSequence title, CharSequence message,
		final ActionCallback callback)
	{
		showConfirmDialog(context, title, message, new ButtonCallback()
		{
			@Override
			public void onButtonClicked(int which)
			{
				if (which == DialogInterface.BUTTON_POSITIVE && callback != null)
					callback.onConfirm();
			}
		});
	}

	public static void showConfirmDialog(Context context, CharSequence title, CharSequence message,
		final ButtonCallback callback)
	{
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface d, int which)
			{
				if (callback != null)
					callback.onButtonClicked(which);
			}
		};
		show(createBuilder(context, title, message, listener), listener);
	}

	public static void showMessage(Context context, CharSequence title, CharSequence message,
		ActionCallback callback)
	{
		showMessage(context, title, message, false, callback);
	}

	/**
	 * Message with an OK button; callback runs when OK closes it. selectable lets the reader copy
	 * the text, as for version and report texts.
	 */
	public static void showMessage(Context context, CharSequence title, CharSequence message,
		boolean selectable, final ActionCallback callback)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface d, int which)
				{
					if (callback != null)
						callback.onConfirm();
				}
			});
		show(builder, null);
		TextView text = dialog.findViewById(android.R.id.message);
		if (text != null)
			text.setTextIsSelectable(selectable);
	}

	/** OK/Cancel prompt with a checkbox; the callback gets 1 if the box is ticked, else 0. */
	public static void showConfirmWithCheckbox(Context context, CharSequence title, CharSequence message,
		boolean checked, final ConfirmCallback callback)
	{
		View view = View.inflate(context, R.layout.dialog_reminder, null);
		final CheckBox checkBox = view.findViewById(R.id.reminderchecked);
		checkBox.setChecked(checked);
		TextView text = view.findViewById(R.id.textMessage);
		text.setText(message);

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface d, int which)
			{
				if (callback != null)
					callback.onValueSelected(checkBox.isChecked() ? 1 : 0, which);
			}
		};
		show(createBuilder(context, title, null, listener).setView(view), listener);
	}

	/**
	 * Single-line text prompt. text is the starting value when textIsValue is set, otherwise only
	 * the hint.
	 */
	public static void showTextInput(Context context, CharSequence title, CharSequence message,
		CharSequence text, int inputType, boolean textIsValue, final TextInputCallback callback)
	{
		final EditText editText = new EditText(context);
		editText.setInputType(inputType);
		editText.setSingleLine(true);
		if (textIsValue)
		{
			editText.setText(text);
			editText.selectAll();
		} else
		{
			editText.setHint(text);
		}

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface d, int which)
			{
				if (callback != null)
					callback.onInput(editText.getText(), which);
			}
		};
		show(createBuilder(context, title, message, listener).setView(editText), listener);
	}

	/** Seek bar from min to max starting at value; format shows the value, e.g. "%1$d %%". */
	public static void showNumberPicker(Context context, CharSequence title, String format, int value,
		int min, int max, ConfirmCallback callback)
	{
		View view = View.inflate(context, R.layout.seek_bar_preference, null);
		TextView valueText = view.findViewById(R.id.textFeedback);
		SeekBar seekBar = view.findViewById(R.id.seekbar);
		seekBar.setMax(max - min);
		seekBar.setProgress(Math.max(0, Math.min(value, max) - min));
		valueText.setText(String.format(format, seekBar.getProgress() + min));
		seekBar.setOnSeekBarChangeListener(new SeekBarProgressListener(valueText, format, min, callback));

		ProgressClickListener listener = new ProgressClickListener(callback, seekBar, min);
		show(createBuilder(context, title, null, listener).setView(view), listener);
	}

	/**
	 * Lists dir: its parent as "..", sub-folders, files accepted by filter (all when null) and
	 * hidden entries, as the flags allow. The callback gets the tapped entry, or null with
	 * BUTTON_NEGATIVE when the list is closed.
	 */
	public static void showFileChooser(Context context, CharSequence title, CharSequence message, File dir,
		boolean showParent, boolean showFolders, boolean showFiles, boolean showHidden, FileFilter filter,
		final FileLoadCallback callback)
	{
		final List<File> entries = new ArrayList<>();
		List<CharSequence> names = new ArrayList<>();
		File parent = dir == null ? null : dir.getParentFile();
		if (showParent && parent != null)
		{
			entries.add(parent);
			names.add("..");
		}

		File[] files = dir == null ? null : dir.listFiles();
		if (files != null)
		{
			Arrays.sort(files, new Comparator<File>()
			{
				@Override
				public int compare(File a, File b)
				{
					// Folders first, then by name.
					if (a.isDirectory() != b.isDirectory())
						return a.isDirectory() ? -1 : 1;
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
			for (File file : files)
			{
				if (file.isHidden() && !showHidden)
					continue;
				if (file.isDirectory() ? showFolders
					: showFiles && (filter == null || filter.accept(file)))
				{
					entries.add(file);
					names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
				}
			}
		}

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface d, int which)
			{
				if (callback != null)
					callback.onFileSelected(which >= 0 ? entries.get(which) : null, which);
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
			.setTitle(TextUtils.isEmpty(message) ? title : message)
			.setItems(names.toArray(new CharSequence[0]), listener)
			.setNegativeButton(android.R.string.cancel, listener);
		show(builder, listener);
	}

	/** Files accepted by filter in dir, without folders. */
	public static void showFileChooser(Context context, CharSequence title, CharSequence message, File dir,
		FileFilter filter, FileLoadCallback callback)
	{
		showFileChooser(context, title, message, dir, false, false, true, false, filter, callback);
	}

	/**
	 * Waits for a key, button or axis from any input device and reports it with BUTTON_POSITIVE;
	 * neutral unmaps, cancel leaves the binding. The item is shown with its images or icon.
	 */
	public static void showBindingDialog(Activity activity, int id, Controller controller, CharSequence itemTitle,
		CharSequence title, CharSequence message, CharSequence neutral, List<Integer> ignoredKeys,
		List<Drawable> drawables, int iconId, BindingCallback callback)
	{
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT));

		List<Drawable> images = new ArrayList<>();
		if (drawables != null)
		{
			for (Drawable drawable : drawables)
				if (drawable != null)
					images.add(drawable);
		} else if (iconId != 0)
		{
			images.add(activity.getResources().getDrawable(iconId));
		}
		for (Drawable image : images)
		{
			ImageView imageView = new ImageView(activity);
			imageView.setImageDrawable(image);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utility.dpToPx(activity, 40),
				Utility.dpToPx(activity, 40));
			params.setMargins(Utility.dpToPx(activity, 8), Utility.dpToPx(activity, 16), Utility.dpToPx(activity, 8), 0);
			params.gravity = Gravity.CENTER;
			layout.addView(imageView, params);
		}
		if (!TextUtils.isEmpty(itemTitle))
		{
			TextView label = new TextView(activity);
			label.setText(itemTitle);
			label.setGravity(Gravity.CENTER);
			layout.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		// Takes the focus, so key presses reach the key handler below rather than a button.
		layout.setFocusable(true);
		layout.setFocusableInTouchMode(true);
		layout.requestFocus();

		ArrayList<InputDispatcher> dispatchers = new ArrayList<>();
		dispatchers.add(new KeyInputHandler(layout, 1, ignoredKeys));
		if (controller != null)
			dispatchers.add(new ControllerInputListener(layout, controller));
		if (AppData.isHoneycombMr1OrLater)
			dispatchers.add(new GenericMotionHandler(layout));

		ApplyItemsClickListener listener = new ApplyItemsClickListener(dispatchers, callback);
		AlertDialog.Builder builder = createBuilder(activity, title, message, listener)
			.setPositiveButton(null, null)
			.setNeutralButton(neutral, listener)
			.setView(layout);
		ChoiceDialogListener choiceListener = new ChoiceDialogListener(dispatchers, callback);
		for (InputDispatcher dispatcher : dispatchers)
			dispatcher.addListener(choiceListener);
		show(builder, listener);
	}

	/** Shows the documentation of the selected core (about.txt in its doc folder). */
	public static void showHelp(Activity activity, AppData appData, AppSettings settings)
	{
		try
		{
			String text = FileUtil.readText(new File(appData.docDir, "about.txt"));
			showMessage(activity, activity.getTitle(), text, true, null);
		} catch (IOException e)
		{
			e.printStackTrace();
			showMessage(activity, activity.getTitle(), e.toString(), null);
		}
	}

	/**
	 * Creates and shows the prompt and makes it the current one. A back press is passed to
	 * cancelListener as BUTTON_NEGATIVE.
	 */
	private static void show(AlertDialog.Builder builder, final DialogInterface.OnClickListener cancelListener)
	{
		if (cancelListener != null)
		{
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface d)
				{
					cancelListener.onClick(d, DialogInterface.BUTTON_NEGATIVE);
				}
			});
		}
		builder.setOnDismissListener(new DismissClearListener());
		dialog = builder.create();
		dialog.show();
	}
}
