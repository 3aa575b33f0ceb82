/*
 * Binds one SKU list row to a card showing a title, price, description and icon, and to the card's
 * enabled state. The data comes from three variables (item, text, state) and up to four LiveData
 * sources. Setters and LiveData change callbacks OR bits into dirtyFlags and request a rebind.
 * executeBindings then snapshots the bits, rebuilds or rereads only the sources whose inputs
 * changed, registers them in slots 0 to 3 so that onFieldChange can mark them dirty again, and
 * writes only the affected views. A null value shows a "not found" string resource instead.
 */
package app.store.sku;

import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Transformations;

import app.ui.billing.SkuDescriptionMapper;
import app.ui.billing.SkuDetailsObserver;
import app.ui.billing.SkuPriceMapper;
import app.ui.billing.SkuStateObserver;
import app.ui.billing.SkuTitleMapper;
import app.ui.CombinedFlagObserver;
import app.ui.CombinedStringObserver;
import app.ui.PurchaseFragment;
import app.ui.PurchaseViewModel;
import app.ui.list.ListItemClickListener;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.BR;
import com.syrolix.lib_classicboy.billing.BillingDataSource;

/**
 * Binds one SKU row. Bits in dirtyFlags: 0x1 price, 0x2 description, 0x4 enabled, 0x8 title
 * source, 0x10 item, 0x20 text, 0x40 state, 0x80 first full bind. A section of executeBindings() runs when its
 * mask overlaps the snapshot; for example, price uses 0xc1 = 0x80 | 0x40 | 0x1.
 */
public class SkuItemBinding extends BaseItemBinding implements ListItemClickListener.Host {
    /**
     * Maps the view id R.id.sku_divider to slot 5 of the array that mapBindings fills; the
     * constructor passes that slot to the base class as a plain View.
     */
    public static final SparseIntArray VIEW_INDEXES = new SparseIntArray();

    static {
        VIEW_INDEXES.put(R.id.sku_divider, 5);
    }

    /**
     * The card from slot 0 of the bindings array; its enabled state, clickability and click
     * listener follow the enabled LiveData.
     */
    public final CardView cardView;
    /**
     * Built once in the constructor with this binding as host and id 1, then attached again on
     * every pass that hits mask 0xd4.
     */
    public final View.OnClickListener clickListener;
    /**
     * Every read and write goes through synchronized(this), because setters and LiveData callbacks
     * set bits that executeBindings snapshots.
     */
    public long dirtyFlags = -1;

    public SkuItemBinding(DataBindingComponent bindingComponent, View root) {
        // The 6 passed here sizes the bindings array to match slots 0 to 5 used by the private
        // constructor.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 6, null, VIEW_INDEXES));
    }

    private SkuItemBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 4 is the count of LiveData registration slots, which matches slots 0 to 3 used by
        // updateLiveDataRegistration and onFieldChange.
        super(bindingComponent, root, 4
                , (AppCompatTextView) bindings[4]
                , (android.view.View) bindings[5]
                , (AppCompatImageView) bindings[3]
                , (AppCompatTextView) bindings[1]
                , (AppCompatTextView) bindings[2]
        );
        this.cardView = (CardView) bindings[0];
        // Clears the layout tags that mapBindings used to locate these views.
        this.cardView.setTag(null);
        this.titleView.setTag(null);
        this.iconView.setTag(null);
        this.subtitleView.setTag(null);
        this.valueView.setTag(null);
        // Storing the binding under R.id.dataBinding lets the data binding library find this
        // binding again from the root view.
        root.setTag(R.id.dataBinding, this);
        clickListener = new ListItemClickListener(this, 1);
        synchronized (this) {
            // 0x80 is part of every mask in executeBindings(), so the first pass fills every view. It replaces
            // the -1 set by the field initializer.
            dirtyFlags = 0x80L;
        }
        // Schedules the first executeBindings pass, which fills every view because of the 0x80
        // bit.
        requestRebind();
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Snapshot and clear under the lock. A change that lands while executeBindings() runs sets fresh
            // bits for the next pass instead of being lost.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        CharSequence item_sku_titleNwTitlesTitleFromMap1 = null;
        String text = this.text;
        MediatorLiveData<Boolean> item_sku_enabledNwEnableSkuItemSku2 = null;
        LiveData item_sku_titleNwGetTitleFromMap1 = null;
        PurchaseFragment item = this.item;
        CharSequence item_sku_titleNwNoEntryTotalTitlesTitleFromMap4 = null;
        boolean item_sku_enabledNw2Enable1 = false;
        String item_sku_descriptionNwNoEntryDescriptionSkusDesc4 = null;
        PurchaseViewModel.SkuItem state = this.state;
        int state_iconRes2Icon = 0;
        boolean item_sku_titleNwTitlesTitleFromMap1NotFound = false;
        Drawable state_iconRes2IconGetContextGetDrawableIconResE = null;
        Boolean item_sku_enabledNwEnableSkuItemSku = null;
        String state_sku2 = null;
        LiveData<String> item_sku_priceNwPriceSkusSkuPrice = null;
        String state_price2 = null;
        boolean item_sku_priceNwNoEntryPriceSkusSkuPrice = false;
        boolean item_sku_descriptionNwNoEntryDescriptionSkusDesc3 = false;
        LiveData<String> state_description3og2 = null;
        String item_sku_priceNwGetPriceFromMapSkuPriceE = null;
        String item_sku_descriptionNwDescriptionSkusDesc3 = null;

        // Mask 0xb8 covers 0x80, 0x20 (text), 0x10 (item) and 0x8 (title source). Even a 0x8
        // change alone builds a fresh MediatorLiveData here, and updateLiveDataRegistration then
        // moves slot 3 onto it.
        if (((dirtyFlags & 0xb8L) != 0)) {

            if (item != null) {
                final BillingDataSource billingDataSource = item.viewModel.billing;
                final LiveData titleLive = Transformations.map(billingDataSource.skuDetailsLiveDataMap.get(text), SkuTitleMapper.INSTANCE);
                // the results of these lookups are not used
                Transformations.map(billingDataSource.skuDetailsLiveDataMap.get(text), SkuPriceMapper.INSTANCE);
                Transformations.map(billingDataSource.skuDetailsLiveDataMap.get(text), SkuDescriptionMapper.INSTANCE);
                PurchaseViewModel.skuIcons.get(text).intValue();

                final LiveData<Boolean> skuEnableLive = item.viewModel.billing.getSkuEnabled(text);

                // Merges the title and enabled sources into one LiveData; each observer receives
                // both sources and the SKU text.
                final MediatorLiveData<String> pair = new MediatorLiveData<>();

                final CombinedStringObserver combinedStringObserver = new CombinedStringObserver(item, pair, titleLive, skuEnableLive, text);
                pair.addSource(titleLive, combinedStringObserver);
                final CombinedFlagObserver combinedFlagObserver = new CombinedFlagObserver(item, pair, titleLive, skuEnableLive, text);
                pair.addSource(skuEnableLive, combinedFlagObserver);

                item_sku_titleNwGetTitleFromMap1 = pair;
            } else {
                item_sku_titleNwGetTitleFromMap1 = null;
            }
            // Slot 3 matches case 3 in onFieldChange(), which sets 0x8 when this source changes.
            updateLiveDataRegistration(3, item_sku_titleNwGetTitleFromMap1);


            // getValue is null until a value is posted, and null selects the debug_title_not_found
            // text further down.
            if (item_sku_titleNwGetTitleFromMap1 != null) {
                item_sku_titleNwTitlesTitleFromMap1 = (CharSequence) item_sku_titleNwGetTitleFromMap1.getValue();
            }

            item_sku_titleNwTitlesTitleFromMap1NotFound = (item_sku_titleNwTitlesTitleFromMap1) == (null);
            if (((dirtyFlags & 0xb8L) != 0)) {
                if (item_sku_titleNwTitlesTitleFromMap1NotFound) {
                    // Records which branch was taken in the local copy only; the field was already
                    // cleared above.
                    dirtyFlags |= 0x800L;
                } else {
                    dirtyFlags |= 0x400L;
                }
            }
        }

        // 0xd7 is the union of the price (0xc1), description (0xc2), icon (0xc0) and enabled
        // (0xd4) masks, so the block is skipped when only item-free title bits are set.
        if (((dirtyFlags & 0xd7L) != 0)) {

            if (((dirtyFlags & 0xc1L) != 0)) {

                // A null state leaves the source null, which drops the slot 0 registration and
                // later shows debug_price_not_found.
                if (state != null) {
                    item_sku_priceNwPriceSkusSkuPrice = state.price;
                }
                // Slot 0 matches case 0 in onFieldChange(), which sets 0x1.
                updateLiveDataRegistration(0, item_sku_priceNwPriceSkusSkuPrice);


                if (item_sku_priceNwPriceSkusSkuPrice != null) {
                    item_sku_priceNwGetPriceFromMapSkuPriceE = item_sku_priceNwPriceSkusSkuPrice.getValue();
                }

                item_sku_priceNwNoEntryPriceSkusSkuPrice = (item_sku_priceNwGetPriceFromMapSkuPriceE) == (null);
                if (((dirtyFlags & 0xc1L) != 0)) {
                    if (item_sku_priceNwNoEntryPriceSkusSkuPrice) {
                        dirtyFlags |= 0x2000L;
                    } else {
                        dirtyFlags |= 0x1000L;
                    }
                }
            }

            if (((dirtyFlags & 0xc2L) != 0)) {
                if (state != null) {
                    state_description3og2 = state.description;
                }
                // Slot 1 matches case 1 in onFieldChange(), which sets 0x2.
                updateLiveDataRegistration(1, state_description3og2);

                if (state_description3og2 != null) {
                    item_sku_descriptionNwDescriptionSkusDesc3 = state_description3og2.getValue();
                }

                item_sku_descriptionNwNoEntryDescriptionSkusDesc3 = (item_sku_descriptionNwDescriptionSkusDesc3) == (null);
                if (((dirtyFlags & 0xc2L) != 0)) {
                    if (item_sku_descriptionNwNoEntryDescriptionSkusDesc3) {
                        dirtyFlags |= 0x200L;
                    } else {
                        dirtyFlags |= 0x100L;
                    }
                }
            }

            // Runs only on the first pass or after a state change; when state is null, iconRes
            // stays at its default of 0.
            if (((dirtyFlags & 0xc0L) != 0)) {

                if (state != null) {
                    state_iconRes2Icon = state.iconRes;
                }


                state_iconRes2IconGetContextGetDrawableIconResE = getRoot().getContext().getDrawable(state_iconRes2Icon);
            }

            // 0xd4 is 0x80, 0x40 (state), 0x10 (item) and 0x4 (enabled source). The SKU key comes
            // from state.sku here, not from text as in the title block.
            if (((dirtyFlags & 0xd4L) != 0)) {

                if (state != null) {
                    state_sku2 = state.sku;
                }

                if (item != null) {
                    BillingDataSource billingDataSource = item.viewModel.billing;
                    final String skuId = state_sku2;
                    final MediatorLiveData<Boolean> result = new MediatorLiveData<>();
                    final LiveData titles = billingDataSource.skuDetailsLiveDataMap.get(skuId);
                    final LiveData skuDetails = billingDataSource.skuStateLiveDataMap.get(skuId);
                    // updateEnabled seeds the result from the current details and state before the
                    // two observers attach, so getValue below can already hold a value.
                    billingDataSource.updateEnabled(result, titles, skuDetails);
                    result.addSource(titles, new SkuDetailsObserver(billingDataSource, result, titles, skuDetails));
                    result.addSource(skuDetails, new SkuStateObserver(billingDataSource, result, titles, skuDetails));
                    item_sku_enabledNwEnableSkuItemSku2 = result;
                } else {
                    item_sku_enabledNwEnableSkuItemSku2 = null;
                }
                // Slot 2 matches case 2 in onFieldChange(), which sets 0x4.
                updateLiveDataRegistration(2, item_sku_enabledNwEnableSkuItemSku2);


                if (item_sku_enabledNwEnableSkuItemSku2 != null) {
                    item_sku_enabledNwEnableSkuItemSku = item_sku_enabledNwEnableSkuItemSku2.getValue();
                }

                // safeUnbox maps null to false, so the card stays disabled and unclickable until
                // the enabled source posts true.
                item_sku_enabledNw2Enable1 = ViewDataBinding.safeUnbox(item_sku_enabledNwEnableSkuItemSku);
            }
        }
        // The fallback strings are resolved after all sources are read, so each view update below
        // uses a final value.
        if (((dirtyFlags & 0xc2L) != 0)) {

            if (item_sku_descriptionNwNoEntryDescriptionSkusDesc3) {
                item_sku_descriptionNwNoEntryDescriptionSkusDesc4 = titleView.getResources().getString(R.string.debug_description_not_found);
            } else {
                item_sku_descriptionNwNoEntryDescriptionSkusDesc4 = item_sku_descriptionNwDescriptionSkusDesc3;
            }
        }
        if (((dirtyFlags & 0xb8L) != 0)) {

            if (item_sku_titleNwTitlesTitleFromMap1NotFound) {
                item_sku_titleNwNoEntryTotalTitlesTitleFromMap4 = valueView.getResources().getString(R.string.debug_title_not_found);
            } else {
                item_sku_titleNwNoEntryTotalTitlesTitleFromMap4 = item_sku_titleNwTitlesTitleFromMap1;
            }
        }
        if (((dirtyFlags & 0xc1L) != 0)) {

            if (item_sku_priceNwNoEntryPriceSkusSkuPrice) {
                state_price2 = subtitleView.getResources().getString(R.string.debug_price_not_found);
            } else {
                state_price2 = item_sku_priceNwGetPriceFromMapSkuPriceE;
            }
        }
        // setOnClickListener makes a view clickable as a side effect, so setClickable must come
        // after it to apply the enabled flag.
        if ((dirtyFlags & 0xd4L) != 0) {

            this.cardView.setEnabled(item_sku_enabledNw2Enable1);
            this.cardView.setOnClickListener(clickListener);
            this.cardView.setClickable(item_sku_enabledNw2Enable1);
        }
        if ((dirtyFlags & 0xc2L) != 0) {

            // titleView shows the description, not the title.
            TextViewBindingAdapter.setText(this.titleView, item_sku_descriptionNwNoEntryDescriptionSkusDesc4);
        }
        if ((dirtyFlags & 0xc0L) != 0) {

            this.iconView.setImageDrawable(state_iconRes2IconGetContextGetDrawableIconResE);
        }
        if ((dirtyFlags & 0xc1L) != 0) {

            // subtitleView shows the price.
            TextViewBindingAdapter.setText(this.subtitleView, state_price2);
        }
        if ((dirtyFlags & 0xb8L) != 0) {

            // valueView shows the SKU title built from the merged title source.
            TextViewBindingAdapter.setText(this.valueView, item_sku_titleNwNoEntryTotalTitlesTitleFromMap4);
        }
    }

    @Override
    public void invalidateAll() {
        // Overwrites any pending bits with 0x80; since 0x80 is in every mask, the next pass
        // recomputes all sections.
        synchronized (this) {
            dirtyFlags = 0x80L;
        }
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        // Returns false for any other id so the caller knows this binding has no such variable.
        if (BR.item == variableId) {
            setItem((PurchaseFragment) variable);
        } else if (BR.text == variableId) {
            setText((String) variable);
        } else if (BR.state == variableId) {
            setState((PurchaseViewModel.SkuItem) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Reports true for any set bit, including the 0x80 set before the first pass.
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Each slot id matches the one passed to updateLiveDataRegistration in executeBindings; an
        // unknown slot returns false and triggers no rebind.
        switch (localFieldId) {
            case 0:
                return onChangeStateSkuDetailsPrice((LiveData) object, fieldId);
            case 1:
                return onChangeStateSkuDetailsDescription((LiveData) object, fieldId);
            case 2:
                return onChangeStateSkuEnable((LiveData) object, fieldId);
            case 3:
                return onChangeItemSkuTitle((LiveData) object, fieldId);
        }
        return false;
    }

    private boolean onChangeStateSkuDetailsPrice(LiveData StateSkuDetailsPrice, int fieldId) {
        // fieldId 0 means the LiveData value itself changed; returning true makes the framework
        // request a rebind, which picks up the 0x1 bit.
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x1L;
            }
            return true;
        }

        return false;
    }

    private boolean onChangeStateSkuDetailsDescription(LiveData StateSkuDetailsDescription, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x2L;
            }
            return true;
        }

        return false;
    }

    private boolean onChangeStateSkuEnable(LiveData StateSkuEnable, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x4L;
            }
            return true;
        }

        return false;
    }

    private boolean onChangeItemSkuTitle(LiveData ItemSkuTitle, int fieldId) {
        if (fieldId == 0) {
            synchronized (this) {
                dirtyFlags |= 0x8L;
            }
            return true;
        }

        return false;
    }

    @Override
    public void setItem(PurchaseFragment Item) {
        // For example, setItem followed by setText before a pass leaves 0x30, which hits the title
        // (0xb8) and enabled (0xd4) masks but not price (0xc1).
        this.item = Item;
        synchronized (this) {
            dirtyFlags |= 0x10L;
        }
        notifyPropertyChanged(BR.item);
        requestRebind();
    }

    @Override
    public void setText(String Text) {
        this.text = Text;
        synchronized (this) {
            dirtyFlags |= 0x20L;
        }
        notifyPropertyChanged(BR.text);
        requestRebind();
    }

    @Override
    public void setState(PurchaseViewModel.SkuItem State) {
        // Bit 0x40 is in the price, description, icon and enabled masks, so a new state refreshes
        // all four of those sections.
        this.state = State;
        synchronized (this) {
            dirtyFlags |= 0x40L;
        }
        notifyPropertyChanged(BR.state);
        requestRebind();
    }

}
