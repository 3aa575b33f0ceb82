/*
 * Abstract data-binding base holding a single title text view, passed in through the constructor
 * alongside the standard ViewDataBinding arguments.
 */
package app.store.sku;

import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

public abstract class BaseTextBinding extends ViewDataBinding {
  public final AppCompatTextView titleView;

  public BaseTextBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatTextView titleView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.titleView = titleView;
  }
}
