package com.syrolix.lib_classicboy.preference;

import android.content.Context;
import android.util.AttributeSet;

import app.ui.FileUtil;

/**
 * Seek bar whose int value is written as its decimal string.
 */
public class StringSeekBarPreference extends SeekBarPreference
{
	
    public StringSeekBarPreference(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }
    
    @Override
    public int j(int defaultValue)
    {
		if (n().contains(m))
		{
			// defaultValue serves both as k's fallback text and as the fallback when parsing
			// fails.
			return FileUtil.parseIntOr( k( String.valueOf(defaultValue) ), defaultValue );
		}
		
		return defaultValue;
	}
    
    @Override
    public boolean J(int val)
    {
		return K( String.valueOf(val) );
	}
	
}
