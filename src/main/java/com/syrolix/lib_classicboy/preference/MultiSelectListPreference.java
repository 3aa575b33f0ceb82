/*
 * Keeps several choices of a list preference in one string, with the chosen entry values joined by
 * valueSeparator. checkedItems mirrors that string: syncSelection rebuilds it whenever the value
 * or the entries change and right before the dialog is built. Dialog clicks then flip single
 * flags, and onDialogClosed joins the checked values back into a new value. The summary lists the
 * captions of the checked entries unless some other summary has been set.
 */
package com.syrolix.lib_classicboy.preference;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.ListPreference;

import app.ui.ThemeAttrIds;
import app.dialog.BaseActivity.DialogBindable;
import app.dialog.DialogUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultiSelectListPreference
    extends
    ListPreference
    implements
    DialogInterface.OnMultiChoiceClickListener,
    DialogBindable {
  public final String valueSeparator;
  public final String summarySeparator;
  public boolean[] checkedItems;
  private CharSequence builtSummary;

  public MultiSelectListPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray a = context.obtainStyledAttributes(attrs, ThemeAttrIds.viewAttrs);
    String customSeparator = a.getString(2);
    String summarySeparatorAttr = a.getString(5);
    a.recycle();
    valueSeparator = TextUtils.isEmpty(customSeparator) ? "~" : customSeparator;
    summarySeparator = TextUtils.isEmpty(summarySeparatorAttr) ? ", " : summarySeparatorAttr;
    // With no change listener, callChangeListener accepts any value, so onDialogClosed stores the
    // selection whenever isChecked is true.
    setOnPreferenceChangeListener(null);
  }

  @Override
  public void setEntries(CharSequence[] entries) {
    super.setEntries(entries);
    // New entries mean the checked flags and summary must be rebuilt from the value.
    syncSelection(getValue());
  }

  @Override
  public void onDialogClosed(boolean isChecked) {
    List selectedItems = new ArrayList<>();
    CharSequence[] values = getEntryValues();
    for (int i = 0; i < values.length; i++) {
      // checkedItems was sized from getEntryValues in the last syncSelection, so each value index
      // has a flag.
      if (checkedItems[i]) {
        selectedItems.add(values[i].toString());
      }
    }
    String completedSelection = TextUtils.join(valueSeparator, selectedItems);
    // Values "a", "b", "c" with the first and third checked give "a~c". The value is stored only
    // when isChecked is true and callChangeListener accepts it.
    if (isChecked && callChangeListener(completedSelection)) {
      setValue(completedSelection);
    }
  }

  @Override
  public void setValue(String value) {
    super.setValue(value);
    syncSelection(getValue());
  }

  public final void syncSelection(String selectedValue) {
    // split reads the separator as a regular expression; with the default "~", "a~c" becomes ["a",
    // "c"]. A null value is read as an empty one.
    List valuesList = Arrays.asList((selectedValue == null ? "" : selectedValue).split(valueSeparator));

    CharSequence[] values = getEntryValues();
    // A fresh array on each call, so prepareDialog hands the dialog flags that match the current
    // value rather than leftover clicks.
    checkedItems = new boolean[values.length];
    for (int i = 0; i < values.length; i++) {
      CharSequence value = values[i];
      checkedItems[i] = valuesList.contains(value.toString());
    }

    // The summary is built from the checked captions only while getSummary() is empty or still
    // holds the summary built here last time.
    if (TextUtils.isEmpty(getSummary()) || TextUtils.equals(getSummary(), builtSummary)) {
      String separator = summarySeparator;
      List selectedCaptions = new ArrayList<>();
      CharSequence[] captions = getEntries();
      // Captions are indexed with flags sized from the entry values, so entries and entry values
      // must have the same length.
      for (int index = 0; index < captions.length; index++) {
        if (checkedItems[index]) {
          selectedCaptions.add(captions[index]);
        }
      }
      builtSummary = TextUtils.join(separator, selectedCaptions);
      // builtSummary is kept so that the next call can tell the summary is still its own and may
      // replace it.
      setSummary(builtSummary);
    }
  }

  @Override
  public void prepareDialog(Context prefsContext, AlertDialog.Builder dialogBuilder) {
    syncSelection(getValue());
    dialogBuilder.setMultiChoiceItems(getEntries(), checkedItems, this);
  }

  @Override
  public void onClick(DialogInterface dialog, int which, boolean isChecked) {
    // Only the flag changes here; nothing is stored until onDialogClosed joins the flags.
    checkedItems[which] = isChecked;
  }

  @Override
  public void bindDialog(Dialog dialog, FragmentActivity fragmentManager) {
    DialogUtils.bindDialog(this, dialog, fragmentManager);
  }

  @Override
  public void bindView(View view, FragmentActivity fragmentManager) {

  }
}
