/*
 * Abstract data-binding base for a list screen that keeps its RecyclerView and leaves setting the
 * PurchaseViewModel variable to subclasses.
 */
package app.store.sku;

import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.PurchaseViewModel;

public abstract class BaseListBinding extends ViewDataBinding {
  public PurchaseViewModel viewModel;
  public final RecyclerView recyclerView;

  public BaseListBinding(Object _bindingComponent, View _root, int _localFieldCount,
                            RecyclerView recyclerView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.recyclerView = recyclerView;
  }

  /**
   * ListBinding implements this by storing the model, marking bit 0x2 dirty and requesting a
   * rebind.
   */
  public abstract void setViewModel(PurchaseViewModel viewModel);

}
