/*
 * Data binding for a screen with a toolbar over a fragment container, mapping three views and
 * declaring no variables. Construction and invalidateAll set bit 0x1 and request a rebind, and
 * executeBindings only clears the flags since nothing is bound.
 */
package app.store.sku;

import android.util.SparseIntArray;
import android.view.View;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

import com.syrolix.classicboypro.R;

public class ToolbarBinding extends BaseToolbarBinding {
  /**
   * Slot 1 holds the toolbar and slot 2 the fragment container; slot 0, cast to the
   * LinearLayoutCompat container, is absent from this table.
   */
  public static final SparseIntArray sViewsWithIds;

  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.toolbar, 1);
    sViewsWithIds.put(R.id.fragment_container_view, 2);
  }

  /**
   * -1 marks every bit until the constructor sets 0x1.
   */
  public long mDirtyFlags = -1;

  public ToolbarBinding(DataBindingComponent bindingComponent, View root) {
    // Three slots cover indices 0 to 2, which the private constructor casts and hands to the base
    // class in fragment, container, toolbar order.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, null, sViewsWithIds));
  }

  private ToolbarBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (FragmentContainerView) bindings[2]
        , (LinearLayoutCompat) bindings[0]
        , (Toolbar) bindings[1]
        );
    this.container.setTag(null);
    root.setTag(R.id.dataBinding, this);
    synchronized(this) {
      // Bit 0x1 is set under the lock before requestRebind() is called.
      mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean setVariable(int variableId, Object variable) {
    // The layout declares no variables.
    return false;
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      return mDirtyFlags != 0;
    }
  }

  @Override
  public void executeBindings() {
    synchronized(this) {
      mDirtyFlags = 0;
    }
  }

  /**
   * With local field count 0 no observable is registered, so changes are never handled.
   */
  @Override
  public boolean onFieldChange(int localFieldId, Object variable, int variableId) {
    switch (localFieldId) {
    }
    return false;
  }
}
