/*
 * Abstract data-binding base for a toolbar screen; its constructor receives the fragment
 * container, the container layout and the toolbar, but only the LinearLayoutCompat container is
 * kept as a field.
 */
package app.store.sku;

import android.view.View;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentContainerView;

public abstract class BaseToolbarBinding extends ViewDataBinding {
  public final LinearLayoutCompat container;

  public BaseToolbarBinding(Object _bindingComponent, View _root, int _localFieldCount,
      FragmentContainerView fragmentContainerView,
      LinearLayoutCompat container, Toolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.container = container;
  }
}
