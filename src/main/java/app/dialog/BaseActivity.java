package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import java.util.ArrayList;

import app.emulator.core.dialog.PreferenceKeyNavigator;

/**
 * Activity showing one preference screen, loaded from an XML resource into a
 * ResourceDialogFragment. Preferences that implement DialogBindable get their dialog from here.
 */
public class BaseActivity extends AppCompatActivity implements PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback,
		PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

	/** Set before super.onCreate: the action bar then gets an up button that closes the screen. */
	public boolean settingsMode;
	/** The fragment holding the loaded preferences; null until loadPreferences. */
	public ResourceDialogFragment preferenceScreen;

	/**
	 * A preference whose dialog is built by the activity. The hooks run in order: bindView with the
	 * inflated dialog layout, prepareDialog with the builder, bindDialog once it is shown, and
	 * onDialogClosed when it is gone.
	 */
	public interface DialogBindable {
		void prepareDialog(Context context, AlertDialog.Builder builder);

		void bindDialog(Dialog dialog, FragmentActivity activity);

		void bindView(View view, FragmentActivity activity);

		void onDialogClosed(boolean positiveResult);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (settingsMode) {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null)
				actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (settingsMode && item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Screens that implement PreferenceKeyNavigator.Listener get the D-pad left and right presses. */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (this instanceof PreferenceKeyNavigator.Listener)
			PreferenceKeyNavigator.dispatch(preferenceScreen, (PreferenceKeyNavigator.Listener) this, event);
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Shows the preferences of xmlRes, from the screen rootKey (null for the whole file), then
	 * calls configurePreferences.
	 */
	public void loadPreferences(String rootKey, int xmlRes) {
		ResourceDialogFragment fragment = new ResourceDialogFragment();
		Bundle args = new Bundle();
		args.putInt("STATE_RESOURCE_ID", xmlRes);
		args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, rootKey);
		fragment.setArguments(args);
		// Committed now, so the preferences exist when configurePreferences looks them up.
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
		preferenceScreen = fragment;
		configurePreferences(rootKey);
	}

	/** The screens left for a nested one opened from them, innermost last. */
	private final ArrayList<PreferenceScreen> openedFrom = new ArrayList<>();

	/** A nested PreferenceScreen clicked: the fragment shows it in place, with its listeners kept. */
	@Override
	public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
		openedFrom.add(caller.getPreferenceScreen());
		caller.setPreferenceScreen(pref);
		return true;
	}

	/** Back (and the up button) leave a nested screen for the one it was opened from. */
	@Override
	public void onBackPressed() {
		if (preferenceScreen != null && !openedFrom.isEmpty())
			preferenceScreen.setPreferenceScreen(openedFrom.remove(openedFrom.size() - 1));
		else
			super.onBackPressed();
	}

	/** Called once the preferences are loaded, to look them up and attach listeners. */
	public void configurePreferences(String rootKey) {
	}

	public Preference findPreference(String key) {
		return preferenceScreen == null ? null : preferenceScreen.findPreference(key);
	}

	@Override
	public boolean onPreferenceDisplayDialog(PreferenceFragmentCompat caller, Preference pref) {
		// Other preferences get the library's own dialogs.
		if (!(pref instanceof DialogBindable))
			return false;

		final DialogBindable bindable = (DialogBindable) pref;
		final int[] pressed = {DialogInterface.BUTTON_NEGATIVE};
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				pressed[0] = which;
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (pref instanceof DialogPreference) {
			DialogPreference dialogPref = (DialogPreference) pref;
			builder.setTitle(dialogPref.getDialogTitle());
			builder.setIcon(dialogPref.getDialogIcon());
			builder.setPositiveButton(dialogPref.getPositiveButtonText(), listener);
			builder.setNegativeButton(dialogPref.getNegativeButtonText(), listener);
			int layout = dialogPref.getDialogLayoutResource();
			if (layout != 0) {
				View view = LayoutInflater.from(this).inflate(layout, null);
				bindable.bindView(view, this);
				builder.setView(view);
			} else {
				builder.setMessage(dialogPref.getDialogMessage());
			}
		}
		bindable.prepareDialog(this, builder);

		AlertDialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				bindable.onDialogClosed(pressed[0] == DialogInterface.BUTTON_POSITIVE);
			}
		});
		dialog.show();
		bindable.bindDialog(dialog, this);
		return true;
	}
}
