package app.ui;

import android.content.Context;
import android.os.Bundle;

import app.util.Logger;

import com.syrolix.lib_classicboy.BaseMainLibraryFragment;

public class LibraryFragment extends BaseMainLibraryFragment {

	@Override
	public void onAttach(Context context) {
		// Reads a Logger field; the value is not used
		super.onAttach(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Delegates to the superclass with no added behavior.
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDetach() {
		// Only marks the call as made; the superclass implementations do nothing more.
		super.onDetach();
	}
}
