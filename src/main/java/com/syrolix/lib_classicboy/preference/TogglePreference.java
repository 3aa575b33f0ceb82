/*
 * A preference with a toggle widget whose checked state is stored as a boolean. The state can
 * change through the widget's onCheckedChanged, a long press on the row, or D-pad left and right
 * through handleDpadKey. setCheckedInternal persists the change and notifies dependents and the
 * list, while setCheckedSilently and onCheckedChanged only update the field and persist it.
 * onBindViewHolder attaches the long-click listener and pushes the field into the widget each time
 * the row is bound.
 */
package com.syrolix.lib_classicboy.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;

import androidx.preference.Preference;

import androidx.preference.PreferenceViewHolder;


import com.syrolix.classicboypro.R;

public class TogglePreference extends Preference implements View.OnLongClickListener, CompoundButton.OnCheckedChangeListener
{
	
	public boolean checked;
    
    public TogglePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        setWidgetLayoutResource(R.layout.widget_toggle);
    }
    
    @Override
    public Object onGetDefaultValue(TypedArray a, int index) {
        return a.getBoolean(index, false);
    }

    @Override
    public void onSetInitialValue(Object defaultValue)
    {
		// A stored value wins. The fallback passed in is the field's current value, which is false
		// on a fresh instance.
		if (getSharedPreferences().contains(getKey()))
        checked = getPersistedBoolean( checked );
		else checked = (Boolean) defaultValue;
		// The stored or default value is written back without notifying dependents.
		setCheckedSilently( checked );
    }

	/**
	 * Left turns the toggle off and right turns it on. It returns true only when the state
	 * actually changed, so a key that would not change it is left for other handlers.
	 */
	public boolean handleDpadKey(int keyCode)
	{
		if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
		{
			if (checked)
			{
				setCheckedInternal( false );
				return true;
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
		{
			if (!checked)
			{
				setCheckedInternal( true );
				return true;
			}
		}
		return false;
	}
	
	public void setCheckedInternal(boolean newValue)
	{
		// Returns early when nothing changed, so persisting and the notifications run only on a real change.
		boolean changed = checked != newValue;
        if (changed)
        {
			checked = newValue;
        	persistBoolean( checked );
        	notifyDependencyChange( shouldDisableDependents() );
        	notifyChanged();
        }
	}
	
	public void setCheckedSilently(boolean newValue)
	{
		// Unlike setCheckedInternal, this calls neither notifyDependencyChange nor notifyChanged.
		checked = newValue;
        if (shouldPersist()) 
        	persistBoolean( checked );
	}
    
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        checked = isChecked;
        if (shouldPersist())
        persistBoolean( checked );
    }

    @Override
    public boolean onLongClick(View view) {
        // A disabled row leaves the long press unconsumed.
        if (!isEnabled()) return false;
    	setCheckedSilently( !checked );
    	// Looks up the toggle inside the long-pressed row view and pushes the new state into it.
    	// setChecked then fires onCheckedChanged, which stores the same value again.
    	CompoundButton c = (CompoundButton)view.findViewById(R.id.widgetToggle);
        c.setOnCheckedChangeListener( this );
        c.setChecked( checked );
        return true;
    }
    
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // A long press anywhere on the row toggles the state.
        holder.itemView.setOnLongClickListener( this );
        CompoundButton c = (CompoundButton)holder.findViewById(R.id.widgetToggle);
        c.setOnCheckedChangeListener( this );
        c.setChecked( checked );
    }
    
}
