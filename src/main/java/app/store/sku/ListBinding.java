/*
 * Data binding for the purchase list screen that enables or disables the RecyclerView from the
 * view model's billing-ready LiveData. Three dirty bits drive rebinding: 0x1 when the observed
 * LiveData changes, 0x2 when setViewModel stores a new model, and 0x4 from the constructor or
 * invalidateAll. executeBindings takes and clears the bits under the lock, then re-registers the
 * LiveData in local slot 0 and recomputes the enabled state whenever any of them was set.
 */
package app.store.sku;

import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.PurchaseViewModel;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.BR;

public class ListBinding extends BaseListBinding {
  public final FrameLayout container;

  public long mDirtyFlags = -1;

  public ListBinding(DataBindingComponent bindingComponent, View root) {
    // With no id table, both slots come from the layout's binding tags: 0 is the root FrameLayout,
    // 1 the RecyclerView.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 2, null, null));
  }

  private ListBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Local field count 1 reserves slot 0 for the LiveData observed in executeBindings.
    super(bindingComponent, root, 1
        , (RecyclerView) bindings[1]
        );
    this.recyclerView.setTag(null);
    this.container = (FrameLayout) bindings[0];
    this.container.setTag(null);
    root.setTag(R.id.dataBinding, this);
    synchronized(this) {
      mDirtyFlags = 0x4L;
    }
    requestRebind();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      mDirtyFlags = 0x4L;
    }
    requestRebind();
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    boolean variableSet = true;
    // Only the viewModel variable is accepted; any other id returns false.
    if (BR.viewModel == variableId) {
      setViewModel((PurchaseViewModel) variable);
    } else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      return mDirtyFlags != 0;
    }
  }

  @Override
  public void executeBindings() {
    // Flags are copied and cleared together under the lock, so a change arriving during the bind
    // sets fresh bits and triggers another pass.
    long dirtyFlags = 0;
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    boolean isBillingReadyGetValueFalse = false;
    LiveData botViewModelIsBillingReady = null;
    PurchaseViewModel viewModel = this.viewModel;

    if ((dirtyFlags & 0x7L) != 0) {
        if (viewModel != null) {
          // read viewModel.billing.isBillingReady
          botViewModelIsBillingReady = viewModel.billing.isBillingReady;
        }
        // Called even with a null view model, passing null; slot 0 matches case 0 in onFieldChange.
        updateLiveDataRegistration(0, botViewModelIsBillingReady);
        // read !viewModel.billing.isBillingReady.getValue()
        isBillingReadyGetValueFalse = ViewDataBinding.safeUnbox(!ViewDataBinding.safeUnbox(
            botViewModelIsBillingReady != null ? (Boolean) botViewModelIsBillingReady.getValue() : null));
    }
    // batch finished
    if ((dirtyFlags & 0x7L) != 0) {
        // Trace: a value of true gives false (list disabled); false gives true; a null model or
        // null value unboxes to false, so the list is enabled.
        this.recyclerView.setEnabled(isBillingReadyGetValueFalse);
    }
  }

  @Override
  public boolean onFieldChange(int localFieldId, Object variable, int variableId) {
    switch (localFieldId) {
      case 0 :
        return onChangeViewModelIsBillingReady((LiveData<Boolean>) variable, variableId);
    }
    return false;
  }
  private boolean onChangeViewModelIsBillingReady(LiveData<Boolean> ViewModelIsBillingReady, int fieldId) {
    // Only fieldId 0 marks bit 0x1; any other id reports the change as not handled.
    if (fieldId == 0) {
      synchronized(this) {
          mDirtyFlags |= 0x1L;
      }
      return true;
    }
    return false;
  }

  @Override
  public void setViewModel(PurchaseViewModel viewModel) {
    this.viewModel = viewModel;
    synchronized(this) {
      // Bit 0x2 is set under the lock before the change is notified and a rebind requested.
      mDirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(BR.viewModel);
    super.requestRebind();
  }

}
