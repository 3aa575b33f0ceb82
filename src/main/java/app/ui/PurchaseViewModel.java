/*
 * View model built on a BillingDataSource. The constructor rebuilds the shared skuIcons map from
 * the known in-app and subscription SKUs. It also feeds the billing source's new purchases into
 * purchaseStatus through SkuPurchaseObserver2. SkuItem derives title, description and price
 * LiveData from the billing source's per-SKU details through mapper functions and reads its icon
 * from skuIcons. The factory builds this model for a ViewModelProvider.
 */
package app.ui;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.ui.billing.SkuDescriptionMapper;
import app.ui.billing.SkuPriceMapper;
import app.ui.billing.SkuTitleMapper;
import app.util.EventLiveData;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.billing.BillingDataSource;

import java.util.HashMap;
import java.util.Map;

public class PurchaseViewModel extends ViewModel
{
    /**
     * Static and shared by every instance. Each constructor clears and refills it, so SkuItem
     * reads the icons set by the most recently built model.
     */
    public static final Map<String, Integer> skuIcons = new HashMap<>();
    
    public final BillingDataSource billing;
    public final EventLiveData<Integer> purchaseStatus = new EventLiveData<>();
    
    public PurchaseViewModel(BillingDataSource billing)
    {
        this.billing = billing;
        
        // Add the SkuDetails' icon resource id to use later.
        skuIcons.clear();
        // i counts only subscription SKUs. The first subscription gets the monthly icon, the
        // second the yearly icon, and each later one the generic icon, whatever number of in-app
        // SKUs precede them.
        int i = 0;
        for (String sku : billing.knownInAppSkus) {
            skuIcons.put(sku, R.drawable.ic_sku_premium);
        }
        for (String sku : this.billing.knownSubscriptionSkus) {
            if (i == 0)
                skuIcons.put(sku, R.drawable.ic_sku_subscription_mon);
            else if (i == 1)
                skuIcons.put(sku, R.drawable.ic_sku_subscription_year);
            else
                skuIcons.put(sku, R.drawable.ic_sku_subscription);
            i++;
        }
        // Each list posted on billing.newPurchases goes through SkuPurchaseObserver2, which sets
        // purchaseStatus.
        purchaseStatus.addSource(this.billing.newPurchases, new SkuPurchaseObserver2(this));
    }
    
    static public class SkuItem {
        public final String sku;
        public final LiveData<String> title;
        public final LiveData<String> description;
        public final LiveData<String> price;
        public final int iconRes;
        
        public SkuItem(String sku, BillingDataSource billing) {
            this.sku = sku;
            // skuDetailsLiveDataMap must contain the SKU. Each mapped LiveData recomputes whenever
            // that SKU's details change.
            this.title = Transformations.map(billing.skuDetailsLiveDataMap.get(sku), SkuTitleMapper.INSTANCE);
            this.description = Transformations.map(billing.skuDetailsLiveDataMap.get(sku), SkuDescriptionMapper.INSTANCE);
            this.price = Transformations.map(billing.skuDetailsLiveDataMap.get(sku), SkuPriceMapper.INSTANCE);
            // The SKU must have been in skuIcons when the model was built, or unboxing the missing
            // entry throws NullPointerException.
            this.iconRes = PurchaseViewModel.skuIcons.get(sku).intValue();
        }
    }
    
    public static class PurchaseViewModelFactory implements ViewModelProvider.Factory {
        
        public final BillingDataSource billing;
        
        public PurchaseViewModelFactory(BillingDataSource billing) {
            this.billing = billing;
        }
        
        @SuppressWarnings("unchecked")
        @Override public <T extends ViewModel> T create(Class<T> modelClass) {
            // True when modelClass is PurchaseViewModel or a supertype such as ViewModel. Any
            // other class is rejected with IllegalArgumentException.
            if (modelClass.isAssignableFrom(PurchaseViewModel.class)) {
                return (T) new PurchaseViewModel(billing);
            }
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }
}
