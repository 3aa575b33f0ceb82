/*
 * A plain preference that, after the standard row binding, forces the row's icon view to 60 by 60
 * dp, converted to pixels with the stored context.
 */
package com.syrolix.lib_classicboy.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import app.util.Utility;


public class CorePreference extends Preference {

  public Context context;

  public CorePreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }

  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {

    super.onBindViewHolder(holder);
    ImageView picture = (ImageView) holder.findViewById(android.R.id.icon);
    // Row layouts without an android.R.id.icon view are left exactly as bound.
    if (picture != null) {
      picture.setLayoutParams(new LinearLayout.LayoutParams(Utility.dpToPx(context,60), Utility.dpToPx(context,60)));
    }
  }
}
