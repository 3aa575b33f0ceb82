package app.ui;

import androidx.lifecycle.LiveData;

import b.r.o;
import b.r.r;

/**
 * Recomputes a SKU's state from both sources whenever either one changes.
 */
public final class CombinedFlagObserver implements r {
    public final PurchaseFragment owner;
    public final o lifecycleOwner;
    public final LiveData firstSource;
    public final LiveData secondSource;
    public final String key;

    public CombinedFlagObserver(final PurchaseFragment owner, final o lifecycleOwner, final LiveData firstSource, final LiveData secondSource, final String key) {
        this.owner = owner;
        this.lifecycleOwner = lifecycleOwner;
        this.firstSource = firstSource;
        this.secondSource = secondSource;
        this.key = key;
    }

    @Override
    public final void c(final Object value) {
        // The delivered value is ignored. Both sources are read again by updateSkuState.
        this.owner.updateSkuState(this.lifecycleOwner, this.firstSource, this.secondSource, this.key);
    }
}
