package app.ui;

import androidx.fragment.app.FragmentActivity;

import com.syrolix.lib_classicboy.BaseMainActivity;

/**
 * Posts a ROM list refresh; does nothing when getActivity() yields null or any type other than
 * BaseMainActivity.
 */
public class MainActivityRunnable implements Runnable {
    public final RomScanFragment host;

    public MainActivityRunnable(RomScanFragment host) {
        this.host = host;
    }

    @Override
    public void run() {
        FragmentActivity activity = this.host.getActivity();
        if (activity != null && (activity instanceof BaseMainActivity)) {
            ((BaseMainActivity) activity).refreshRomList();
        }
    }
}
