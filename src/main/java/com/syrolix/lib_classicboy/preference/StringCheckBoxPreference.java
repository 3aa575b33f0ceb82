/*
 * A checkbox preference that stores its state as one of two strings rather than a boolean. The
 * strings are read from styled attributes 1 and 0, falling back to "True" and "False".
 */
package com.syrolix.lib_classicboy.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.CheckBoxPreference;

import app.ui.ThemeAttrIds;

public class StringCheckBoxPreference extends CheckBoxPreference
{
    public final String trueValue, falseValue;
    
    public StringCheckBoxPreference(Context context, AttributeSet attrs)
    {
		super(context, attrs);
		
        TypedArray a = context.obtainStyledAttributes(attrs, ThemeAttrIds.dimenAttrs);
        
        String tv;
        tv = a.getString(1);
        trueValue = tv != null ? tv : "True";
        tv = a.getString(0);
        falseValue = tv != null ? tv : "False";
        
        a.recycle();
    }
    
    @Override
    public boolean persistBoolean(boolean value)
    {
		return persistString(value ? trueValue : falseValue);
    }
    
    @Override
    public boolean getPersistedBoolean(boolean defaultValue)
    {
		// Without a stored entry, the caller's default is returned unchanged.
		if (getSharedPreferences().contains(getKey()))
		{
			String val = getPersistedString(defaultValue ? trueValue : falseValue);
			// Any stored text other than trueValue, including falseValue or unrelated text, reads
			// as unchecked.
			return trueValue.equals(val);
		}
        return defaultValue;
    }
}
