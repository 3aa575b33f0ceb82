/*
 * Abstract data-binding base for a purchase row. The constructor keeps the title, icon, subtitle
 * and value views as final fields, and subclasses supply the three setters for the fragment, text
 * and SKU state variables held in the public fields.
 */
package app.store.sku;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.ViewDataBinding;

import app.ui.PurchaseFragment;
import app.ui.PurchaseViewModel;

public abstract class BaseItemBinding extends ViewDataBinding {
  public final AppCompatTextView titleView;
  public final AppCompatImageView iconView;
  public final AppCompatTextView subtitleView;
  public final AppCompatTextView valueView;
  public PurchaseFragment item;
  public String text;
  public PurchaseViewModel.SkuItem state;

  /**
   * The marker view is accepted but not stored; the first three arguments go unchanged to
   * ViewDataBinding.
   */
  public BaseItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatTextView titleView,
      View marker,
      AppCompatImageView iconView,
      AppCompatTextView subtitleView,
      AppCompatTextView valueView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.titleView = titleView;
    this.iconView = iconView;
    this.subtitleView = subtitleView;
    this.valueView = valueView;
  }

  public abstract void setItem(PurchaseFragment item);
  public abstract void setText(String text);
  public abstract void setState(PurchaseViewModel.SkuItem state);

}
