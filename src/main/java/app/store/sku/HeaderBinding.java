/*
 * Data binding for a header layout whose views are found once through mapBindings and which
 * declares no variables, so binding does nothing but clear dirty flags. The constructor and
 * invalidateAll both set bit 0x1 and request a rebind; executeBindings then resets the flags to
 * zero, after which hasPendingBindings reports false.
 */
package app.store.sku;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.syrolix.classicboypro.R;

public class HeaderBinding extends BaseTextBinding {
  /**
   * Maps view ids to binding slots: header_title goes to slot 1; slot 0, cast to the FrameLayout
   * container, is not listed here.
   */
  public static final SparseIntArray sViewsWithIds;

  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.header_title, 1);
  }

  public final FrameLayout container;

  /**
   * -1 sets every bit until the constructor overwrites it with 0x1.
   */
  public long mDirtyFlags = -1;

  public HeaderBinding(DataBindingComponent bindingComponent, View root) {
    // Two slots match indices 0 and 1 used by the private constructor; no included layouts are
    // passed.
    this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 2, null, sViewsWithIds));
  }

  private HeaderBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (AppCompatTextView) bindings[1]
        );
    this.container = (FrameLayout) bindings[0];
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
   * No observable fields are registered (local field count 0), so no change is ever handled.
   */
  @Override
  public boolean onFieldChange(int localFieldId, Object variable, int variableId) {
    switch (localFieldId) {
    }
    return false;
  }
}
