package app.ui2;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.syrolix.classicboypro.R;

/**
 * Static UI message helpers. The last toast is kept so each new toast cancels the one before it.
 */
public class Messages {

	public static NotificationManager notificationManager;
	public static Toast toast;
	/** Last toast runnable posted to the ui thread */
	public static Runnable pendingToast;

	public static void cancelNotification(Activity activity){
		// The manager is looked up once from the first activity passed in and reused afterwards.
		if (notificationManager == null){
			notificationManager = (NotificationManager)activity.
					getSystemService(Context.NOTIFICATION_SERVICE);
		}
		if (notificationManager != null) {
			// Cancels only the notification posted with id 10001.
			notificationManager.cancel(10001);
		}
	}

	/**
	 * Stand alone method to show a Snackbar message
	 * 
	 * @param view
	 *            The main content view
	 */
	public static Snackbar makeSnackbar(View view, String message, int length) {
		Snackbar snackbar = Snackbar.make(view, message, length);
		snackbar.show();
		return snackbar;
	}

	/**
	 * Customize a snackbar to be colored for different purposes.
	 */
	public static Snackbar makeColoredSnackbar(View view, String message, int length, int color) {
		Snackbar snackbar;
		snackbar = Snackbar.make(view, message, length);
		// If the snackbar layout lacks this text view, the colour is silently skipped.
		TextView textView = snackbar.getView().findViewById(R.id
				.snackbar_text);
		if (textView != null) {
			textView.setTextColor(color);
		}
		snackbar.show();
		return snackbar;
	}

	/**
	 * Customize a snackbar with colored text and an action.
	 */
	public static Snackbar makeActionSnackbar(View view, String message, int length, int
			textColor, String actionMessage, View.OnClickListener onClickListener) {
		Snackbar snackbar = Snackbar.make(view, message, length);
		TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		snackbar.setAction(actionMessage, onClickListener);
		snackbar.show();
		return snackbar;
	}

	public static void showFormattedToast(final Activity activity, final int resId, final Object
			... params) {
		// activity must be non-null here, because getString runs before showToast's null check.
		showToast(activity, activity.getString(resId, params));
	}

	/**
	 * Version of toast that runs on the activity's ui thread
	 */
	public static void showToast(final Activity activity, final String text) {
		// A null activity drops the message without error.
		if (activity == null) return;
		// Only the latest runnable is kept in pendingToast. The toast is built inside it so that
		// creating, cancelling and showing all happen on the UI thread.
		pendingToast = new Runnable() {
			public void run() {
				if (toast != null){
					// Remove existing toast
					toast.cancel();
				}
				toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
				toast.show();
			}
		};
		activity.runOnUiThread(pendingToast);
	}

	/**
	 * Toast on activity's ui thread
	 *
	 * @param longLength
	 *            Length of toast duration
	 */
	public static void showToastWithLength(final Activity activity, final boolean longLength,
			final String text) {
		if (activity == null) return;
		pendingToast = new Runnable() {
			public void run() {
				if (toast != null){
					// Remove existing toast
					toast.cancel();
				}
				toast = Toast.makeText(activity, text, longLength ? Toast.LENGTH_LONG : Toast
						.LENGTH_SHORT);
				toast.show();
			}
		};
		activity.runOnUiThread(pendingToast);
	}
}
