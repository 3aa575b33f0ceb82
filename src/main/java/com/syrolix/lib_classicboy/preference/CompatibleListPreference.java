package com.syrolix.lib_classicboy.preference;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertController;
import androidx.preference.ListPreference;

import app.dialog.BaseActivity.DialogBindable;
import app.dialog.DialogUtils;

import b.b.c.k;
import b.o.b.m;
import b.u.l;

import com.syrolix.classicboypro.R;

/**
 * List preference whose dialog is built as a single-choice list using its own row layout.
 */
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
  public void prepareDialog(Context prefsContext, k.a_2 dialogBuilder) {
    ArrayAdapter adapter = new ArrayAdapter<>(prefsContext, R.layout.list_item_preference, V);
    // Position of the current value, shown as the checked row.
    int selected = X(k(null));

    CharSequence title = i;
    AlertController.b_2 AC = dialogBuilder.a;
    AC.e = title;

    AlertController.b_2 alertParams = dialogBuilder.a;

    DialogInterface.OnClickListener listener =
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // A tap stores W's entry at the tapped position and closes the dialog at once, so no
            // confirm step follows.
            a0(CompatibleListPreference.this.W[which].toString());
            dialog.dismiss();
          }
        };

    alertParams.q = adapter;
    alertParams.r = listener;

    alertParams.w = selected;
    alertParams.v = true;
    dialogBuilder.i(null, null);
  }

  @Override
  public void onDialogClosed(boolean isChecked) {}

  @Override
  public void bindDialog(Dialog dialog, m fragmentManager) {
    DialogUtils.bindDialog(this, dialog, fragmentManager);
  }

  @Override
  public void bindView(View view, m fragmentManager) {}

  @Override
  public CharSequence o() {
    // Only the first line of the summary is shown: "Fast\nMore" gives "Fast". A newline at index 0
    // keeps the whole string, since only a positive index truncates.
    if (super.o() == null) return null;
    String string = super.o().toString();
    int hasToTruncate = string.indexOf('\n');
    return hasToTruncate > 0 ? string.substring(0, hasToTruncate) : string;
  }

  @Override
  public void w(l viewHolder) {
    super.w(viewHolder);
  }
}
