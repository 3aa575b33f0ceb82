/*
 * A list preference that builds its own single-choice dialog from a supplied AlertDialog.Builder.
 * The row matching the persisted value starts checked. Tapping a row stores that row's entry value
 * and closes the dialog at once, so onDialogClosed and bindView have nothing left to do. The
 * summary it reports is cut to its first line.
 */
package com.syrolix.lib_classicboy.preference;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.preference.ListPreference;

import app.dialog.BaseActivity.DialogBindable;
import app.dialog.DialogUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceViewHolder;

import com.syrolix.classicboypro.R;

public class CompatibleListPreference
    extends
    ListPreference
    implements
    DialogBindable {
  public CompatibleListPreference(Context context) {
    super(context);
  }

  public CompatibleListPreference(Context context, AttributeSet attr) {
    super(context, attr);
  }

  @Override
  public void prepareDialog(Context prefsContext, AlertDialog.Builder dialogBuilder) {
    ArrayAdapter adapter = new ArrayAdapter<>(prefsContext, R.layout.list_item_preference, getEntries());
    // findIndexOfValue gives -1 when nothing is persisted or the stored string matches no entry
    // value, and a checked position of -1 leaves every row unchecked.
    int selected = findIndexOfValue(getPersistedString(null));

    CharSequence title = getTitle();
    dialogBuilder.setTitle(title);

    DialogInterface.OnClickListener listener =
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // which is a row position in the adapter built from getEntries, so it indexes
            // getEntryValues only while both arrays line up.
            setValue(CompatibleListPreference.this.getEntryValues()[which].toString());
            dialog.dismiss();
          }
        };

    dialogBuilder.setSingleChoiceItems(adapter, selected, listener);
    dialogBuilder.setPositiveButton(null, null);
  }

  @Override
  public void onDialogClosed(boolean isChecked) {}

  @Override
  public void bindDialog(Dialog dialog, FragmentActivity fragmentManager) {
    DialogUtils.bindDialog(this, dialog, fragmentManager);
  }

  @Override
  public void bindView(View view, FragmentActivity fragmentManager) {}

  @Override
  public CharSequence getSummary() {
    if (super.getSummary() == null) return null;
    String string = super.getSummary().toString();
    int hasToTruncate = string.indexOf('\n');
    // For "Fast\nUses more battery" the index is 4 and "Fast" is shown; with no newline, or one at
    // index 0, the whole string is returned.
    return hasToTruncate > 0 ? string.substring(0, hasToTruncate) : string;
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder viewHolder) {
    super.onBindViewHolder(viewHolder);
  }
}
