package app.dialog;

import android.os.Bundle;

import b.o.b.m;
import b.u.f_2;
import b.u.j;

public class ResourceDialogFragment extends f_2 {
	@Override
	public void J0(Bundle savedInstanceState, String rootKey) {
		Bundle bundle=i_2;
		// Without arguments nothing is loaded and the host is not notified.
		if (bundle == null) return;
		String name = bundle.getString("STATE_SHATED_PREFS_NAME");
		int ref = bundle.getInt("STATE_RESOURCE_ID");
		if (name != null) {
			j m = Y;
			m.f = name;
			m.c_4 = null;
		}
		if (rootKey == null) {
			H0(ref);
		} else {
			N0(ref, rootKey);
		}
		m p = k();
		// Only a host implementing ArgsReceiver is notified.
		if (p instanceof PreferenceHost.ArgsReceiver) {
			((PreferenceHost.ArgsReceiver) p).onPreferencesCreated(savedInstanceState, rootKey);
		}
	}
}
