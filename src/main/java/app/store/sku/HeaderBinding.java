package app.store.sku;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import b.k.d_2;

import com.syrolix.classicboypro.R;

public class HeaderBinding extends BaseTextBinding {
  public static final SparseIntArray sViewsWithIds;

  static {
    sViewsWithIds = new SparseIntArray();
    // Slot 1 is the title; slot 0 is the root, kept as container.
    sViewsWithIds.put(R.id.header_title, 1);
  }

  public final FrameLayout container;

  public long mDirtyFlags = -1;

  public HeaderBinding(d_2 bindingComponent, View root) {
    // Array size 2 covers slots 0 and 1.
    this(bindingComponent, root, ViewDataBinding.g(bindingComponent, root, 2, sViewsWithIds));
  }

  private HeaderBinding(d_2 bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
        , (AppCompatTextView) bindings[1]
        );
    this.container = (FrameLayout) bindings[0];
    this.container.setTag(null);
    root.setTag(R.id.dataBinding, this);
    synchronized(this) {
      // Bit 0x1 is set under the lock before k() is called.
      mDirtyFlags = 0x1L;
    }
    k();
  }

  @Override
  public boolean d() {
    synchronized(this) {
      // True while any dirty bit is set.
      return mDirtyFlags != 0;
    }
  }

  @Override
  public void b() {
    // Clears all bits; no view is updated here.
    synchronized(this) {
      mDirtyFlags = 0;
    }
  }

  @Override
  public boolean h(int localFieldId, Object variable, int variableId) {
    switch (localFieldId) {
    }
    // No observed fields, so every change is ignored.
    return false;
  }
}
