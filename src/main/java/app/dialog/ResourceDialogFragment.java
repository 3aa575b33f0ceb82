/*
 * Loads a preference screen from a resource id passed in the fragment's arguments, optionally
 * stored in a named preferences file, then tells a host activity implementing ArgsReceiver.
 */
package app.dialog;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

public class ResourceDialogFragment extends PreferenceFragmentCompat {
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		Bundle bundle=getArguments();
		// Without arguments nothing is loaded and the host is not told.
		if (bundle == null) return;
		String name = bundle.getString("STATE_SHATED_PREFS_NAME");
		int ref = bundle.getInt("STATE_RESOURCE_ID");
		if (name != null) {
			getPreferenceManager().setSharedPreferencesName(name);
		}
		// A null root key appends the whole resource; otherwise the screen starts at that key.
		if (rootKey == null) {
			addPreferencesFromResource(ref);
		} else {
			setPreferencesFromResource(ref, rootKey);
		}
		FragmentActivity p = getActivity();
		if (p instanceof ArgsReceiver) {
			((ArgsReceiver) p).onPreferencesCreated(savedInstanceState, rootKey);
		}
	}

	/** A host activity implementing this is told when the preferences have been loaded. */
	public interface ArgsReceiver {
		void onPreferencesCreated(Bundle savedInstanceState, String rootKey);
	}
}
