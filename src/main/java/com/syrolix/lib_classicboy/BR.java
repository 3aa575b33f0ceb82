package com.syrolix.lib_classicboy;

/**
 * What the data-binding compiler generates: the ids of the binding variables, as the bindings in
 * app.store.sku notify them.
 */
public class BR {
  public static final int _all = 0;

  public static final int viewModel = 1;

  public static final int item = 2;

  public static final int text = 3;

  public static final int state = 4;
}
