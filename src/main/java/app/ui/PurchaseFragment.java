package app.ui;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.store.sku.BaseListBinding;
import app.ui2.InventoryAdapter;

import b.r.a0;
import b.r.z;

import com.syrolix.classicboypro.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists in-app and subscription SKUs in a recycler view, backed by a PurchaseViewModel kept in the
 * fragment's store.
 */
public class PurchaseFragment extends b.o.b.l
{
    public final List<InventoryAdapter.InventoryItem> skuItems = new ArrayList<>();
    public PurchaseViewModel viewModel;
    public BaseListBinding binding;
    
    /**
     * Builds the displayed title for one SKU. Nothing is posted until both the base title and
     * billable flag have values. Subscription titles lose everything from the last "(" onward, so
     * "Pro (1 month)" becomes "Pro ".
     */
    public final void bindSkuTitle(b.r.o<CharSequence> skuTitle, LiveData<String> baseTitle,
            LiveData<Boolean> billableFlag, String sku)
    {
        
        String baseString = baseTitle.d();
        Boolean billable = billableFlag.d();
        if (baseString != null && billable != null)
        {
            String[] subscriptionSkus = ((EmulatorApp)k().getApplication()).subscriptionSkus;
            List<String> subscriptionList = subscriptionSkus == null ? new ArrayList<>() : Arrays.asList(subscriptionSkus);
            if (subscriptionList.contains(sku))
            {
                // Strip out the period appended onto the title for subscription items.
                int endIndex = baseString.lastIndexOf("(");
                // An index of -1 (no "(") or 0 (title starts with "(") leaves the title unchanged.
                if (endIndex>0) {
                    baseString = baseString.substring(0, endIndex);
                }
            }
            
            // Only a billable subscription gets a link, spanning the whole title, to its Play
            // Store subscription page. Everything else gets plain text.
            if (billable && subscriptionList.contains(sku))
            {
                // Create a clickable link to visit this subscription on the play store website.
                SpannableString spannableString = new SpannableString(baseString);
                String urlString = String.format("https://play.google.com/store/account/subscriptions?sku=%s&package=%s",
                        sku, n().getPackageName());
                spannableString.setSpan(new URLSpan(urlString), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                skuTitle.l(spannableString);
            }
            else
            {
                skuTitle.l(new SpannableString(baseString));
            }
        }
    }
    
    @Override
    public View S(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        binding = (BaseListBinding) b.k.e_2.c(inflater, R.layout.fragment_purchase, container,
        false);
        // Allow Data Binding to Observe LiveData with the lifecycle of this Fragment
        binding.m(this);
    
        EmulatorApp app = ((EmulatorApp)k().getApplication());
        String[] inAppSkus = app.inAppSkus;
        String[] subscriptionSkus = app.subscriptionSkus;
        // Either array may be null and is then skipped. In-app SKUs are listed before subscription
        // SKUs.
        if (inAppSkus != null) {
            for (String sku : inAppSkus) {
                skuItems.add(new InventoryAdapter.InventoryItem(sku, 1));
            }
        }
        if (subscriptionSkus != null) {
            for (String sku : subscriptionSkus) {
                skuItems.add(new InventoryAdapter.InventoryItem(sku, 1));
            }
        }
        
        return binding.k;
    }
    
    @Override
    public void V()
    {
        super.V();
        // Clearing binding releases the view hierarchy it holds. S assigns it again when a view is
        // next created.
        binding = null;
    }
    
    @Override
    public void k0(View view, Bundle savedInstanceState)
    {
        PurchaseViewModel.PurchaseViewModelFactory factory =
                new PurchaseViewModel.PurchaseViewModelFactory(((EmulatorApp)k().getApplication()).billingSource);
        // Look up the view model in the store, creating it with the factory when missing.
        a0 store = D();
        String canonicalName = PurchaseViewModel.class.getCanonicalName();
        if (canonicalName == null)
        {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        }
        // This key follows the default key format of androidx.lifecycle.ViewModelProvider, so the
        // lookup shares entries stored under that format.
        String key = "androidx.lifecycle.ViewModelProvider.DefaultKey:" + canonicalName;
        b.r.y model = store.a.get(key);
        if (PurchaseViewModel.class.isInstance(model))
        {
            // An existing PurchaseViewModel is reused; the factory only receives it through b when
            // it implements that interface.
            if ((Object) factory instanceof z.e_2)
            {
                ((z.e_2) (Object) factory).b(model);
            }
        }
        else
        {
            model = (Object) factory instanceof z.c_2
                    ? ((z.c_2) (Object) factory).c(key, PurchaseViewModel.class)
                    : factory.a(PurchaseViewModel.class);
            // Any model previously stored under this key is replaced and has a() called on it.
            b.r.y previous = store.a.put(key, model);
            if (previous != null)
            {
                previous.a();
            }
        }
        viewModel = (PurchaseViewModel) model;
        binding.setViewModel(viewModel);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(n()));
        binding.recyclerView.setAdapter(new InventoryAdapter(skuItems, viewModel, this));
    }
}
