/*
 * Forwards LiveData change events to PurchaseFragment.bindSkuTitle, passing the mediator, both
 * sources and the key captured at construction. The captured arguments never change, so every
 * callback makes the same call whichever source emitted, and bindSkuTitle computes the combined
 * result from current values.
 */
package app.ui;

import androidx.lifecycle.LiveData;

import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

public final class CombinedFlagObserver implements Observer {
    public final PurchaseFragment owner;
    /**
     * The MediatorLiveData handed unchanged to bindSkuTitle on each change.
     */
    public final MediatorLiveData lifecycleOwner;
    public final LiveData firstSource;
    public final LiveData secondSource;
    public final String key;

    public CombinedFlagObserver(final PurchaseFragment owner, final MediatorLiveData lifecycleOwner, final LiveData firstSource, final LiveData secondSource, final String key) {
        this.owner = owner;
        this.lifecycleOwner = lifecycleOwner;
        this.firstSource = firstSource;
        this.secondSource = secondSource;
        this.key = key;
    }

    @Override
    public final void onChanged(final Object value) {
        // The delivered value is ignored. Both sources are read again by bindSkuTitle.
        this.owner.bindSkuTitle(this.lifecycleOwner, this.firstSource, this.secondSource, this.key);
    }
}
