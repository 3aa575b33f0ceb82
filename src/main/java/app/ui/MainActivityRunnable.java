package app.ui;

import com.syrolix.lib_classicboy.BaseMainActivity;

/**
 * Posts a ROM list refresh; does nothing when k() yields null or any type other than
 * BaseMainActivity.
 */
public class MainActivityRunnable implements Runnable {
    public final RomScanFragment host;

    public MainActivityRunnable(RomScanFragment host) {
        this.host = host;
    }

    @Override
    public void run() {
        b.o.b.m activity = this.host.k();
        if (activity != null && (activity instanceof BaseMainActivity)) {
            ((BaseMainActivity) activity).refreshRomList();
        }
    }
}
