/*
 * Lets the user pick an integer with a seek bar in a dialog, snapping it to a step and bounding it
 * by minValue and maxValue, then stores it as an int or as decimal text depending on valueType.
 * The constructor reads the bounds, step, unit and type from styled attributes. onSetInitialValue
 * loads the stored or default value and passes it to setValue, which clamps it, updates the
 * summary, persists it and notifies. bindView wires the dialog's seek bar, whose progress is
 * always the value minus minValue. onProgressChanged snaps the thumb while it is dragged, and
 * onDialogClosed commits only on a positive close.
 */
package com.syrolix.lib_classicboy.preference;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.DialogPreference;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import app.ui.ThemeAttrIds;
import app.dialog.BaseActivity;
import app.dialog.DialogUtils;
import app.preference.IntPreferenceState;

import com.syrolix.classicboypro.R;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener, BaseActivity.DialogBindable
{
	/**
	 * Current clamped value; it stays 50 until onSetInitialValue or setValue replaces it.
	 */
	public int value = 50;
	public int minValue = 0;
	public int maxValue = 100;
	/**
	 * Used as the divisor in clampValue, so every committed value is a multiple of it unless it
	 * equals minValue or maxValue.
	 */
	public int step = 10;
	public String unit = "%";
	public String valueType = "int";
	/**
	 * Both views are assigned only in bindView and stay null until a dialog has been bound.
	 */
	public TextView valueText;
	public SeekBar seekBar;
	
    public SeekBarPreference(Context context)
    {
        this(context, null);
    }

    public SeekBarPreference(Context context, AttributeSet attrs) 
    {   
        super(context, attrs);
        
		// Reads attribute indices 5, 3, 9, 10 and 6 of ThemeAttrIds.styleAttrs. valueType keeps
		// "int" and unit keeps "%" when their attributes are absent.
		TypedArray a = context.obtainStyledAttributes(attrs, ThemeAttrIds.styleAttrs);
        minValue = a.getInteger(5, 0);
        maxValue = a.getInteger(3, 100);
        step = a.getInteger(9, 10);
		String u = a.getString(10);
		if (u != null) unit = u;
		String vt = a.getString(6);
		if (vt != null) valueType = vt;
        a.recycle();
        
        setDialogLayoutResource(R.layout.seek_bar_preference);
        // With no listener set, callChangeListener in onDialogClosed approves every value.
        setOnPreferenceChangeListener(null);
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index) 
    {
        // Falls back to 50 when the default-value attribute is absent.
        return a.getInteger(index, 50);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        // States of any other class belong to the superclass alone.
        if (!state.getClass().equals(IntPreferenceState.class))
        {
            super.onRestoreInstanceState(state);
            return;
        }

        IntPreferenceState myState = (IntPreferenceState) state;
        super.onRestoreInstanceState(myState.getSuperState());

        // When no dialog is bound, the saved value is dropped; otherwise it is turned back into
        // progress by subtracting minValue.
        if (seekBar != null)
   		seekBar.setProgress(myState.savedValue - minValue);
    }

    @Override
    public Parcelable onSaveInstanceState()
    {
        Parcelable 
        superState = super.onSaveInstanceState();

        IntPreferenceState myState = new IntPreferenceState(superState);
        // The seek bar's progress is converted back to an absolute value by adding minValue.
        if (seekBar != null)
        myState.savedValue = seekBar.getProgress() + minValue;

        return myState;
    }
    
    @Override
    public void onSetInitialValue(Object defaultValue)
    {
		int val = value;
		// A stored value takes priority over the XML default. For "string" type, text that fails
		// to parse falls back to the current value, and any other valueType keeps the current
		// value.
		if (getSharedPreferences().contains(getKey()))
		{
			if (valueType.equals("int"))
				val = getPersistedInt(value);
			else if (valueType.equals("string"))
			{
				try
				{
					val = Integer.parseInt( getPersistedString( Integer.toString(val) ) );
				}
				catch (NumberFormatException e)
				{
					val = value;
				}
			}
		}
		else val = (Integer) defaultValue;
		
        // setValue clamps the loaded value and writes it straight back to storage.
        setValue( val );
    }
    
    public String formatSummary(int val)
    {
		return getContext().getString(R.string.seekBarPreference_summary, val, unit);
	}
    
    public void setValue(int val)
    {
		// Clamping happens before the summary and storage see the value, so neither can hold an
		// off-step number.
		value = clampValue( val );
		setSummary( formatSummary( value ) );
        if (shouldPersist())
        {
			if (valueType.equals("int"))
				persistInt( value );
			else if (valueType.equals("string"))
				persistString( Integer.toString(value) );
        }
		notifyChanged();
	}
    
    // Rounds to the nearest step and keeps the result within the min/max range.
    public final int clampValue(int val)
    {
		// Rounds to the nearest multiple of step: with step 10, 37 gives round(3.7)=4, so 40, and
		// 95 gives round(9.5)=10, so 100.
		int res = (int) Math.round( (float) val / step ) * step;
        // An exact minValue or maxValue is kept even when it is off-step: with minValue 5 and step
        // 10, 5 would round to 10 but stays 5.
        if (val == minValue || res < minValue) res = minValue;
        if (val == maxValue || res > maxValue) res = maxValue;
        return res;
	}

	@Override
	public void onDialogClosed(boolean positive)
	{
		if (positive)
		{
			// The change listener can veto the value, in which case nothing is stored.
			int val = seekBar.getProgress() + minValue;
			if (callChangeListener(val))
			setValue( val );
		}
	}
    
	@Override
	public void prepareDialog(Context context, AlertDialog.Builder builder) { }
    
    @Override
    public void bindDialog(Dialog dialog, FragmentActivity fragment) {
        DialogUtils.bindDialog(this, dialog, fragment);
    }
    
    @Override
    public void bindView(View view, FragmentActivity fragment) {
		valueText = (TextView)view.findViewById(R.id.textFeedback);
		seekBar = (SeekBar)view.findViewById(R.id.seekbar);
		// Progress runs from 0 to maxValue - minValue, so it maps onto minValue through maxValue.
		seekBar.setMax( maxValue - minValue );
		seekBar.setOnSeekBarChangeListener( this );
		seekBar.setProgress( value - minValue );
		valueText.setText( formatSummary( value ) );
	}
    
	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
	{
		// Snaps a dragged position: with minValue 0 and step 10, progress 37 becomes 40.
		// setProgress re-enters this method with 40, which is already snapped, so the loop stops
		// there.
		int val = clampValue( minValue + progress );
		if (val != progress + minValue)
			bar.setProgress( val - minValue );
		valueText.setText( formatSummary( val ) );
	}
    
	@Override
	public void onStartTrackingTouch(SeekBar bar) { }
	
	@Override
	public void onStopTrackingTouch(SeekBar bar) { }
    
}
