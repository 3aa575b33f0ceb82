/*
 * A seek-bar preference whose int reads and writes go through decimal strings, so its "int"
 * valueType path still stores text. Unparsable stored text yields the default value.
 */
package com.syrolix.lib_classicboy.preference;

import android.content.Context;
import android.util.AttributeSet;

import app.ui.FileUtil;

public class StringSeekBarPreference extends SeekBarPreference
{
	
    public StringSeekBarPreference(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }
    
    @Override
    public int getPersistedInt(int defaultValue)
    {
		if (getSharedPreferences().contains(getKey()))
		{
			// defaultValue serves both as getPersistedString's fallback text and as the fallback when parsing
			// fails.
			return FileUtil.parseIntOr( getPersistedString( String.valueOf(defaultValue) ), defaultValue );
		}
		
		return defaultValue;
	}
    
    @Override
    public boolean persistInt(int val)
    {
		// Stores the integer as its decimal text, for example 40 as "40".
		return persistString( String.valueOf(val) );
	}
	
}
