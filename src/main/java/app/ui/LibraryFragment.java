package app.ui;

import android.content.Context;
import android.os.Bundle;

import app.util.Logger;

import com.syrolix.lib_classicboy.BaseMainLibraryFragment;

public class LibraryFragment extends BaseMainLibraryFragment {

	@Override
	public void M(Context context) {
		// Reads a Logger field; the value is not used
		Object logLock = Logger.lock;
		super.M(context);
	}

	@Override
	public void P(Bundle savedInstanceState) {
		// Delegates to the superclass with no added behavior.
		super.P(savedInstanceState);
	}

	@Override
	public void W() {
		// The superclass implementation is not called; only the field is set.
		G = true;
	}
}
