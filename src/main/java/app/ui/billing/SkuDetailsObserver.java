package app.ui.billing;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import com.android.billingclient.api.SkuDetails;
import com.syrolix.lib_classicboy.billing.BillingDataSource;

/**
 * Recomputes whether a SKU can be bought when its details change.
 */
public final class SkuDetailsObserver implements Observer<SkuDetails> {
    public final BillingDataSource billing;
    public final MediatorLiveData<Boolean> result;
    public final LiveData<SkuDetails> skuDetails;
    public final LiveData<BillingDataSource.SkuState> skuState;

    public SkuDetailsObserver(final BillingDataSource billing, final MediatorLiveData<Boolean> result,
            final LiveData<SkuDetails> skuDetails, final LiveData<BillingDataSource.SkuState> skuState) {
        this.billing = billing;
        this.result = result;
        this.skuDetails = skuDetails;
        this.skuState = skuState;
    }

    @Override
    public final void onChanged(final SkuDetails value) {
        // The value itself is not used; both sources are read again.
        billing.updateEnabled(result, skuDetails, skuState);
    }
}
