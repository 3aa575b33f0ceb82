/*
 * Fragment that lists purchasable SKUs. onCreateView inflates the data binding, ties it to the
 * fragment's lifecycle, and appends an InventoryItem for every in-app and then every subscription
 * SKU held by the application. onViewCreated gets a PurchaseViewModel through a factory wrapping
 * the app's billing source. It then shows skuItems in a vertical RecyclerView. bindSkuTitle turns
 * a base title and a billable flag into the displayed title. onDestroyView drops the binding, so
 * code that uses binding must run between onCreateView and onDestroyView.
 */
package app.ui;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.store.sku.BaseListBinding;
import app.ui2.InventoryAdapter;

import com.syrolix.classicboypro.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PurchaseFragment extends Fragment
{
    /**
     * Filled in onCreateView and handed to the adapter in onViewCreated, so the list is complete
     * before the adapter sees it.
     */
    public final List<InventoryAdapter.InventoryItem> skuItems = new ArrayList<>();
    public PurchaseViewModel viewModel;
    public BaseListBinding binding;
    
    /**
     * Writes skuTitle only when both the base title and the billable flag have values; otherwise
     * skuTitle keeps its previous value.
     */
    public final void bindSkuTitle(MediatorLiveData<CharSequence> skuTitle, LiveData<String> baseTitle,
            LiveData<Boolean> billableFlag, String sku)
    {
        
        String baseString = baseTitle.getValue();
        Boolean billable = billableFlag.getValue();
        if (baseString != null && billable != null)
        {
            String[] subscriptionSkus = ((EmulatorApp)getActivity().getApplication()).subscriptionSkus;
            // A null subscription array counts as no subscription SKUs, so every SKU is treated as
            // in-app.
            List<String> subscriptionList = subscriptionSkus == null ? new ArrayList<>() : Arrays.asList(subscriptionSkus);
            if (subscriptionList.contains(sku))
            {
                // Strip out the period appended onto the title for subscription items.
                int endIndex = baseString.lastIndexOf("(");
                // Example: "Premium (Monthly)" has its last "(" at index 8, leaving "Premium "
                // with the trailing space. A title with no "(" (-1) or one starting with "(" (0)
                // is kept whole.
                if (endIndex>0) {
                    baseString = baseString.substring(0, endIndex);
                }
            }
            
            if (billable && subscriptionList.contains(sku))
            {
                // Create a clickable link to visit this subscription on the play store website.
                SpannableString spannableString = new SpannableString(baseString);
                // The SKU and this app's package name fill the two %s slots of the subscription
                // page address.
                String urlString = String.format("https://play.google.com/store/account/subscriptions?sku=%s&package=%s",
                        sku, requireContext().getPackageName());
                // The link span covers the whole title, so any part of it opens the address.
                spannableString.setSpan(new URLSpan(urlString), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                skuTitle.setValue(spannableString);
            }
            else
            {
                // Non-billable items and in-app SKUs get the title as plain text with no link.
                skuTitle.setValue(new SpannableString(baseString));
            }
        }
    }
    
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        // attachToParent is false because the fragment returns the root view and the framework
        // attaches it.
        binding = (BaseListBinding) DataBindingUtil.inflate(inflater, R.layout.fragment_purchase, container,
        false);
        // Allow Data Binding to Observe LiveData with the lifecycle of this Fragment
        binding.setLifecycleOwner(this);
    
        // The host application must be an EmulatorApp, or the cast throws.
        EmulatorApp app = ((EmulatorApp)getActivity().getApplication());
        String[] inAppSkus = app.inAppSkus;
        String[] subscriptionSkus = app.subscriptionSkus;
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
        
        return binding.getRoot();
    }
    
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Clearing binding releases the view hierarchy it holds. onCreateView assigns it again when a view is
        // next created.
        binding = null;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        PurchaseViewModel.PurchaseViewModelFactory factory =
                new PurchaseViewModel.PurchaseViewModelFactory(((EmulatorApp)getActivity().getApplication()).billingSource);
        // Look up the view model in the store, creating it with the factory when missing.
        viewModel = new ViewModelProvider(this, factory).get(PurchaseViewModel.class);
        // Relies on binding having been created in onCreateView, which runs before onViewCreated.
        binding.setViewModel(viewModel);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        binding.recyclerView.setAdapter(new InventoryAdapter(skuItems, viewModel, this));
    }
}
