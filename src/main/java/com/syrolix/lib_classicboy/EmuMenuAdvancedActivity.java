/*
 * Builds and runs the advanced settings screen for the selected emulator core.
 * configurePreferences turns the sections of the core's settings file into preferences and records
 * each path preference's key, in order, in the static PrefsLoader.prefKeys list, with its target
 * folder in prefKeyNames. A click on a path preference opens the system document picker with
 * request code 800 plus that key's position in the list. onActivityResult maps the code back to
 * the key, reads the picked document's name and size, and hands them to importFile, which copies
 * the document into the recorded folder and stores the new path. The list must stay unchanged
 * between the click and the result, or the index will point at a different key.
 */
package com.syrolix.lib_classicboy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;

import androidx.lifecycle.ViewModelProvider;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;

import androidx.preference.PreferenceManager;

import app.ui.AdvancedCleanupCallback;
import app.ui.AdvancedMenuObserver;
import app.ui.DeviceInfoUtils;
import app.ui.ExtraKeys;
import app.ui.FileUtil;
import app.dialog.BaseActivity;
import app.core.CoreRegistry;
import app.core.PrefsLoader;
import app.dialog2.DialogUtils;
import app.files.ConfigFile;
import app.input.controller.ControllerInputListener;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.AppSettings;
import app.ui2.Messages;
import app.ui2.TextViewModel;
import app.util.LocaleWrapper;
import app.util.Logger;

import com.bda.controller.Controller;
import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.preference.CompatibleListPreference;
import com.syrolix.lib_classicboy.preference.MultiSelectListPreference;
import com.syrolix.lib_classicboy.preference.PathPreference;
import com.syrolix.lib_classicboy.preference.SeekBarPreference;
import com.syrolix.lib_classicboy.preference.TogglePreference;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Activity holding the advanced core preferences; it also acts as the click listener for path
 * preferences and as a shared-preference listener that is registered only while resumed.
 */
public class EmuMenuAdvancedActivity extends BaseActivity
implements Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener 
{
	// app configuration
	public AppConfig settings;
	// path/file and settings helper
	public AppData pathHelper = null;
	/**
	 * Created in onCreate from pathHelper; it reads and writes the stored values that
	 * configurePreferences and importFile use.
	 */
	public AppSettings prefHelper = null;
	// controller instance
	public Controller controller = null;
	public static final int DEFAULT_VALUE = 0;
	// view model instance
	public TextViewModel viewModel;
	// preference object
	public PreferenceGroup advancedGroup;
	// key settings
	public Set<String> preferenceKeys; 
	// core configuration
	public CoreRegistry coreConfig;
	
	
	/**
	 * When LocaleWrapper is enabled, the activity is built on the wrapped context, so every later
	 * getString call resolves through it.
	 */
	@Override
    public void attachBaseContext(Context newBase) 
	{
		if (LocaleWrapper.isEnabled())
			super.attachBaseContext(LocaleWrapper.wrap(newBase));
		else
			super.attachBaseContext(newBase);
    }
    
    // method to turn off the screen transition animation
	@Override
	public void finish() 
	{
	    super.finish();
	    overridePendingTransition(0, 0);
	}
	
	// callback for file manager return action
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    // Only request codes issued by onPreferenceClick are handled here. With three path keys,
	    // codes 800, 801 and 802 are accepted and everything else goes to the base class,
	    // including the code 1 used to launch SettingsActivity.
	    if ((requestCode >= 800) && (requestCode < 800 + PrefsLoader.prefKeys.size())) 
	    {
	        if (resultCode != RESULT_OK)
	        {
	        	// Messages reach the user through the view model's LiveData, which the
	        	// AdvancedMenuObserver set up in onCreate displays.
	        	viewModel.text.postValue(getString(R.string.toast_operationCancelled));
	        	return;
	        }
	        
	    	// The offset back to the list position, for example 802 - 800 = 2, which is the third
	    	// path key.
	    	int prefKeyIndex = requestCode - 800;
	        String prefKey = PrefsLoader.prefKeys.get(prefKeyIndex);

	        // With RESULT_OK the intent is expected to be present; a null URI is ignored and no
	        // message is posted.
	        Uri uri = data.getData();
	        
	        if (uri != null) 
	        {
	            String fileName = "";
	            long fileSize = 0;
	            
	            // Queries the document's metadata. If the cursor is null or empty, the name stays
	            // "" and the size stays 0, so no import follows.
	            Cursor cursor = getContentResolver().query(uri, null, null, null, null, null);
	            try
	            {
	                if (cursor != null && cursor.moveToFirst()) 
	                {
	                	int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
	                    fileName = cursor.getString(index);	
	                    index = cursor.getColumnIndex(OpenableColumns.SIZE);
	                    fileSize = cursor.getLong(index);
	                }
	            }
	            finally
	            {
	            	// Closed in finally so the cursor is released even when reading a column
	            	// throws.
	            	if (cursor != null) cursor.close();
	            }
	            
	            try 
	            {
	            	// The descriptor only checks that the document can be opened for reading. It
	            	// is closed before importFile reopens the URI to copy it, and a size of 0
	            	// silently skips the import.
	            	ParcelFileDescriptor inputPfd = getContentResolver().openFileDescriptor(uri, "r");
	            	
	                // import only when a descriptor is available and the size is known
	                if (inputPfd != null && fileSize != 0) 
	                {
		                inputPfd.close();
		                
		                importFile(uri, fileName, fileSize, prefKeyIndex);
	                }
	                else if (inputPfd != null)
	                {
	                	inputPfd.close();
	                }
		            	
	            } 
	            catch (Exception ex) 
	            {
	                // Log errors.
	                ex.printStackTrace();
	                Logger.error("CBLOG_ERROR", "Save Game state failed, file = " + fileName);
	                // Any exception from opening the descriptor or from importFile ends here and
	                // posts the failure message.
	                viewModel.text.postValue(getString(R.string.toast_operationFailed));
	            }
	        }
	    } 
	    else 
	    {
	    	super.onActivityResult(requestCode, resultCode, data);
	    }
	}
    
    /**
     * settingsMode is set before super.onCreate so the base class sees it during creation. The
     * helpers are built before loadPreferences because configurePreferences reads pathHelper and
     * prefHelper. The view model is created afterwards, so only the later callbacks use it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	settingsMode = true;
        super.onCreate(savedInstanceState);

        // get configuration
        settings = AppConfig.getInstance();
        coreConfig = CoreRegistry.getInstance();
        // get the Moga controller
		Intent intent = getIntent();
		intent.getBooleanExtra(ExtraKeys.coreIsSettingsHackKey, false);
		// The controller exists only when this mode is enabled; onPause, onResume and onDestroy
		// check for null before using it.
		if (settings.mogaAModeEnabled)
		{
			controller = Controller.getInstance(this);
			FileUtil.rebindMogaController(controller, this);
			// set up a trivial controller listener for Moga controller
			new ControllerInputListener(null, controller);
		}		
        // helpers
		pathHelper = new AppData(this);
		prefHelper = new AppSettings(this, pathHelper);
		// set the title for this activity
		setTitle(prefHelper.getLocalizedString(coreConfig.getSelectedTitle()) + " " + getString(R.string.screenCoreSettings_title));
        // load settings
		loadPreferences(null, R.xml.preferences_emu_advanced);
		// create the viewModel instance
        viewModel = new ViewModelProvider(this).get(TextViewModel.class);
        // viewModel LiveData instance
        viewModel.text.observe(this, new AdvancedMenuObserver(this));
    }
   
	/**
	 * Stand-alone mode shows the main menu, otherwise the settings menu; onOptionsItemSelected
	 * handles items from both.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
    {
		if (coreConfig.settings.standAloneEnabled)
			getMenuInflater().inflate(R.menu.menu_main, menu);
		else 
			getMenuInflater().inflate(R.menu.menu_settings, menu);  
		return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onDestroy() 
    {
        // Open dialogs are dismissed and the controller released before the base class tears the
        // activity down.
        DialogUtils.dismissAll();
        if (controller != null) controller.exit();
        super.onDestroy();            
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
        // Help opens a dialog built from the path and settings helpers.
        if (item.getItemId() == R.id.menuItem_help) 
        {
			DialogUtils.showHelp(this, pathHelper, prefHelper);
			return true;
		}	        
        if (item.getItemId() == R.id.menuItem_reset) 
        {
        	// Reset asks for confirmation first; the reset work itself runs in
        	// AdvancedCleanupCallback once confirmed.
        	DialogUtils.showConfirmDialog(this, 
        			getString(R.string.confirm_title), 
        			getString(R.string.actionResetModulePrefs_popupMessage, getString(R.string.screenCoreSettings_title)), 
        			new AdvancedCleanupCallback(this));
			return true;
		}
        else if (item.getItemId() == R.id.menuItem_browser) 
		{
			Intent browserIntent = new Intent(this, BrowserActivity.class);
			startActivity(browserIntent);
			return true;
		} 
		else if (item.getItemId() == R.id.menuItem_settings) 
        {
	        Intent settingsIntent = new Intent(this, SettingsActivity.class);
	        // Request code 1 lies outside the 800 range, so onActivityResult passes its result to
	        // the base class.
	        startActivityForResult(settingsIntent, 1);
			return true;
		} 
        // default action
        return super.onOptionsItemSelected(item);
	}
    
    @Override
    public void onPause()
    {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Unregistered here and registered again in onResume, so the listener is attached only
        // while the screen is in the foreground.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        // pause Moga player
        if (controller != null) controller.onPause();
    }

    @Override
    public void onResume() 
    {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
        
        // resume Moga player
        if (controller != null) controller.onResume();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
    }

    /**
     * Has an empty body, so the registration done in onResume triggers no work on a change.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
    {
    }

    @Override
    public void onStop() 
    {
        super.onStop();
    }    

    /**
	 * Programmatically configure the advanced core preferences, including the ones
	 * described by the core's own settings file.
	 */
	@Override
	public void configurePreferences(String mediaPath)
	{
		// fetch advanced settings core menu
		if (preferenceScreen.findPreference("screenAdvanced") == null)
			return;

		// Every generated preference and category is attached under this group, and dependency
		// lookups search the whole group.
		advancedGroup = (PreferenceGroup)preferenceScreen.findPreference("screenAdvanced");
		
		// hide emulator custom category when not necessary
		ArrayList<String> nativeKeys = new ArrayList<String>();
    	// For cores other than N64 the custom category is removed, and nativeKeys stays empty.
    	if (coreConfig.isSelectedN64() == false)
    	{
    		// not an N64 core, hide the entire emulator custom category
    		DeviceInfoUtils.removeFromGroup(this, "screenAdvanced", "categoryCoreCustom");
    	}
    	else
    	{
			// The low-spec profile flag selects which of the two profile preferences is removed:
			// "N64_EmuProfileLow" when set, "N64_EmuProfile" otherwise.
			boolean useLowSpecialSettingsProfile = AppData.lowSpecProfile;
			
    		PreferenceGroup nativeGroup = (PreferenceGroup) preferenceScreen.findPreference("categoryCoreCustom");
    		
    		if (useLowSpecialSettingsProfile)
    		{
	    		Preference nativePref = preferenceScreen.findPreference("N64_EmuProfileLow");
	    		if (nativePref != null) 
	    		{
	    			nativeGroup.removePreference(nativePref);
	    		}			
    		}
    		else
    		{
	    		Preference nativePref = preferenceScreen.findPreference("N64_EmuProfile");
	    		if (nativePref != null) 
	    		{
	    			nativeGroup.removePreference(nativePref);
	    		}			
    		}
    		
    		// collect the keys of the native core preferences
    		int count = nativeGroup.getPreferenceCount();
    		// Keys are collected after that removal, so the removed profile key is not among them.
    		for (int i = 0; i < count; i++)
    		{
	    		Preference pref = nativeGroup.getPreference(i);
	        	if (pref != null)
	        	{
	        		nativeKeys.add(pref.getKey());
	        	}
    		}
    	}
    
    	// build the preferences described by the core's settings file
    	PrefsLoader.prefKeys.clear();
    	PrefsLoader.prefKeyNames.clear();
    	CoreRegistry registry = CoreRegistry.getInstance();
    	Set<String> keys = new HashSet<String>();
    	if (advancedGroup != null)
    	{
    		String xmlPath = pathHelper.findConfigFile();
    		File xmlFile = new File(xmlPath);
    		if (xmlFile.isFile() && xmlFile.exists())
    		{
    			ConfigFile configFile = new ConfigFile(xmlPath);
    			// The attribute set parsed from the screen's XML resource is passed to each
    			// generated preference's constructor.
    			PrefsLoader.attributes = Xml.asAttributeSet(getResources().getXml(R.xml.preferences_emu_advanced));
    			ArrayList<PreferenceCategory> addedCategories = new ArrayList<PreferenceCategory>();
    			// Entries after a PreferenceCategory section go into that category until the next
    			// one; entries before any category go directly into advancedGroup.
    			PreferenceGroup currentGroup = advancedGroup;
    			
    			for (ConfigFile.ConfigSection entry : configFile.sections)
    			{
    				String tag = entry.name;
    				// Sections whose name starts with "@ignore:", or whose hardware requirement is
    				// not met, are skipped.
    				if (tag.startsWith("@ignore:") || !PrefsLoader.isHardwareSupported(entry))
    					continue;
    				
    				// skip entries bound to another core
    				String coreId = CoreRegistry.getInstance().getSelectedCore().romPath;
    				String bindCore = entry.get("bindCore");
    				if (!(TextUtils.isEmpty(bindCore) || bindCore.equals(coreId)))
    					continue;
    				
    				if (tag.equals("PreferenceCategory"))
    				{
    					String key = entry.get("key");
    					// An existing category with the same key is reused. Only newly created
    					// ones are tracked, so only those can be removed later for being empty.
    					PreferenceCategory category = (PreferenceCategory) advancedGroup.findPreference(key);
    					if (category == null)
    					{
    						String title = prefHelper.getLocalizedString(entry.get("title"));
    						category = new PreferenceCategory(this);
    						category.setKey(key);
    						category.setTitle(title);
    						advancedGroup.addPreference(category);
    						addedCategories.add(category);
    					}
    					currentGroup = category;
    				}
    				else if (tag.equals("TogglePreference"))
    				{
    					// The key is recorded even when the preference already exists in the
    					// current group, so preferenceKeys covers it either way. The duplicate
    					// check looks only in currentGroup.
    					String key = PrefsLoader.prefKey(entry.get("key"));
    					keys.add(key);
    					if (currentGroup.findPreference(key) == null)
    					{
    						String dependency = PrefsLoader.prefKey(entry.get("dependency"));
    						String title = prefHelper.getLocalizedString(entry.get("title"));
    						String summary = prefHelper.getLocalizedString(entry.get("summary"));
    						Drawable icon = PrefsLoader.loadIcon(this, pathHelper, entry.get("icon"));
    						String defaultValue = entry.get("defaultValue");
    						// Only the literal "true" gives a checked default; a missing value or
    						// any other text gives unchecked.
    						boolean defaultChecked = defaultValue != null && defaultValue.equals("true");
    						TogglePreference preference = new TogglePreference(this, PrefsLoader.attributes);
    						preference.setKey(key);
    						preference.setTitle(title);
    						if (summary != null)
    							preference.setSummary(summary);
    						if (icon != null && AppData.isHoneycombOrLater)
    							preference.setIcon(icon);
    						boolean checked = prefHelper.getBooleanPref(key, defaultChecked);
    						// The resolved value is written back, so the key exists in storage
    						// before the preference is shown.
    						prefHelper.prefs.edit().putBoolean(key, checked).apply();
    						preference.setPersistent(true);
    						preference.setCheckedInternal(checked);
    						currentGroup.addPreference(preference);
    						// A dependency is wired only when advancedGroup.findPreference(dependency) is
    						// non-null at this moment. The preference it depends on must therefore
    						// appear earlier in the config file.
    						if (dependency != null && advancedGroup.findPreference(dependency) != null)
    						{
    							preference.setDependency(dependency);
    						}
    					}
    				}
    				else if (tag.equals("ListPreference"))
    				{
    					String key = PrefsLoader.prefKey(entry.get("key"));
    					keys.add(key);
    					if (currentGroup.findPreference(key) == null)
    					{
    						String dependency = PrefsLoader.prefKey(entry.get("dependency"));
    						String title = prefHelper.getLocalizedString(entry.get("title"));
    						String selectedValue = getString(R.string.selectedValue);
    						Drawable icon = PrefsLoader.loadIcon(this, pathHelper, entry.get("icon"));
    						// Entries are comma-separated display names, and the stored values are
    						// their positions as strings: "Low,Mid,High" gives values "0", "1" and
    						// "2". A defaultEntryValue must therefore be a position.
    						String[] entries = entry.get("entries").split(",");
    						int length = entries.length;
    						String[] entryNames = new String[length];
    						String[] entryValues = new String[entries.length];
    						for (int i = 0; i < length; i++)
    						{
    							entryNames[i] = prefHelper.getLocalizedString(entries[i]);
    							entryValues[i] = "" + i;
    						}
    						String defaultValue = entry.get("defaultEntryValue");
    						if (defaultValue == null)
    							defaultValue = "";
    						CompatibleListPreference preference = new CompatibleListPreference(this, PrefsLoader.attributes);
    						preference.setKey(key);
    						preference.setTitle(title);
    						preference.setDialogTitle(title);
    						preference.setSummary(selectedValue);
    						if (icon != null && AppData.isHoneycombOrLater)
    							preference.setIcon(icon);
    						// The default is written only when the stored value equals it, which
    						// covers a key that has never been stored.
    						String value = prefHelper.getStringSafe(key, defaultValue);
    						if (value.equals(defaultValue))
    							prefHelper.prefs.edit().putString(key, value).apply();
    						preference.setPersistent(true);
    						preference.setEntries(entryNames);
    						preference.setEntryValues(entryValues);
    						preference.setValue(value);
    						currentGroup.addPreference(preference);
    						if (dependency != null && advancedGroup.findPreference(dependency) != null)
    						{
    							preference.setDependency(dependency);
    						}
    					}
    				}
    				else if (tag.equals("MultiSelectListPreference"))
    				{
    					String key = PrefsLoader.prefKey(entry.get("key"));
    					keys.add(key);
    					if (currentGroup.findPreference(key) == null)
    					{
    						String dependency = PrefsLoader.prefKey(entry.get("dependency"));
    						String title = prefHelper.getLocalizedString(entry.get("title"));
    						Drawable icon = PrefsLoader.loadIcon(this, pathHelper, entry.get("icon"));
    						String[] entries = entry.get("entries").split(",");
    						int length = entries.length;
    						String[] entryNames = new String[length];
    						String[] entryValues = new String[entries.length];
    						String defaultValue = entry.get("defaultEntryValue");
    						if (defaultValue == null)
    							defaultValue = "";
    						// A default such as "0,2" is rejoined with "~" as "0~2", the stored
    						// form of a multi-selection. An empty default becomes "".
    						List<String> defaultValues = Arrays.asList(defaultValue.split(","));
    						for (int i = 0; i < length; i++)
    						{
    							entryNames[i] = prefHelper.getLocalizedString(entries[i]);
    							entryValues[i] = "" + i;
    						}
    						String joinedDefault;
    						if (defaultValues == null)
    							joinedDefault = "";
    						else
    							joinedDefault = TextUtils.join("~", defaultValues);
    						MultiSelectListPreference preference = new MultiSelectListPreference(this, PrefsLoader.attributes);
    						preference.setKey(key);
    						preference.setTitle(title);
    						preference.setDialogTitle(title);
    						if (icon != null && AppData.isHoneycombOrLater)
    							preference.setIcon(icon);
    						String value = prefHelper.getStringSafe(key, joinedDefault);
    						if (value.equals(joinedDefault))
    							prefHelper.prefs.edit().putString(key, value).apply();
    						preference.setPersistent(true);
    						preference.setEntryValues(entryValues);
    						preference.setEntries(entryNames);
    						preference.setValue(value);
    						preference.setEntries(entryNames);
    						currentGroup.addPreference(preference);
    						if (dependency != null && advancedGroup.findPreference(dependency) != null)
    						{
    							preference.setDependency(dependency);
    						}
    					}
    				}
    				else if (tag.equals("CheckboxPreference"))
    				{
    					String key = PrefsLoader.prefKey(entry.get("key"));
    					keys.add(key);
    					if (currentGroup.findPreference(key) == null)
    					{
    						String dependency = PrefsLoader.prefKey(entry.get("dependency"));
    						String title = prefHelper.getLocalizedString(entry.get("title"));
    						Drawable icon = PrefsLoader.loadIcon(this, pathHelper, entry.get("icon"));
    						String summaryAttribute = entry.get("summary");
    						String defaultValue = entry.get("defaultValue");
    						boolean defaultChecked = defaultValue != null && defaultValue.equals("true");
    						CheckBoxPreference preference = new CheckBoxPreference(this, PrefsLoader.attributes);
    						preference.setKey(key);
    						preference.setTitle(title);
    						if (summaryAttribute != null)
    						{
    							String summary = prefHelper.getLocalizedString(entry.get("summary"));
    							if (summary != null)
    								preference.setSummary(summary);
    						}
    						if (icon != null && AppData.isHoneycombOrLater)
    							preference.setIcon(icon);
    						boolean checked = prefHelper.getBooleanPref(key, defaultChecked);
    						prefHelper.prefs.edit().putBoolean(key, checked).apply();
    						preference.setPersistent(true);
    						preference.setChecked(checked);
    						currentGroup.addPreference(preference);
    						if (dependency != null && advancedGroup.findPreference(dependency) != null)
    						{
    							preference.setDependency(dependency);
    						}
    					}
    				}
    				else if (tag.equals("SeekBarPreference"))
    				{
    					String key = PrefsLoader.prefKey(entry.get("key"));
    					keys.add(key);
    					if (currentGroup.findPreference(key) == null)
    					{
    						String dependency = PrefsLoader.prefKey(entry.get("dependency"));
    						String title = prefHelper.getLocalizedString(entry.get("title"));
    						Drawable icon = PrefsLoader.loadIcon(this, pathHelper, entry.get("icon"));
    						entry.get("floatScale");
    						// Missing values fall back to a default of 50, a range of 0 to 100 and
    						// a step of 1.
    						int defaultValue = FileUtil.parseIntOr(entry.get("defaultValue"), 50);
    						int minimumValue = FileUtil.parseIntOr(entry.get("minimumValue"), 0);
    						int maximumValue = FileUtil.parseIntOr(entry.get("maximumValue"), 100);
    						int stepSize = FileUtil.parseIntOr(entry.get("stepSize"), 1);
    						String units = entry.get("units");
    						if (units == null)
    							units = "";
    						SeekBarPreference preference = new SeekBarPreference(this, PrefsLoader.attributes);
    						preference.setKey(key);
    						preference.setTitle(title);
    						if (icon != null && AppData.isHoneycombOrLater)
    							preference.setIcon(icon);
    						// An int equal to the default is stored, mirroring the string
    						// preferences above.
    						int value = prefHelper.getSafeInt(key, defaultValue);
    						if (value == defaultValue)
    							prefHelper.prefs.edit().putInt(key, value).apply();
    						preference.setPersistent(true);
    						preference.setValue(value);
    						preference.minValue = minimumValue;
    						preference.maxValue = maximumValue;
    						preference.step = stepSize;
    						preference.unit = units;
    						currentGroup.addPreference(preference);
    						if (dependency != null && advancedGroup.findPreference(dependency) != null)
    						{
    							preference.setDependency(dependency);
    						}
    					}
    				}
    				else if (tag.equals("PathPreference"))
    				{
    					String key = PrefsLoader.prefKey(entry.get("key"));
    					keys.add(key);
    					if (currentGroup.findPreference(key) == null)
    					{
    						String dependency = PrefsLoader.prefKey(entry.get("dependency"));
    						String title = prefHelper.getLocalizedString(entry.get("title"));
    						String iconName = entry.get("icon");
    						Drawable icon = PrefsLoader.loadIcon(this, pathHelper, iconName);
    						// Without a selectionMode attribute the picker mode is 1.
    						int selectionMode = FileUtil.parseIntOr(entry.get("selectionMode"), 1);
    						String defaultValue = entry.get("defaultValue");
    						String subPath = entry.get("path");
    						String folder = registry.getSelectedCoreDirectory(this);
    						// On Lollipop and later, a default of "bios" or "cheats" uses the
    						// core's folder of that type when one is returned; otherwise the core
    						// directory stays.
    						if ((defaultValue.equals("bios") || defaultValue.equals("cheats")) && AppData.isLollipopOrLater)
    						{
    							String typedFolder = registry.getSelectedSubDirectory(this, defaultValue);
    							if (!TextUtils.isEmpty(typedFolder))
    								folder = typedFolder;
    						}
    						// remember the target folder of each file picker key
    						PrefsLoader.prefKeys.add(key);
    						// The folder is stored before subPath is appended. With folder
    						// "/x/core" and path "saves", the preference's default path is
    						// "/x/core/saves", but imports are copied into "/x/core".
    						PrefsLoader.prefKeyNames.put(key, folder);
    						if (!TextUtils.isEmpty(subPath))
    							folder = folder + "/" + subPath;
    						PathPreference preference = new PathPreference(this, PrefsLoader.attributes);
    						preference.setKey(key);
    						preference.setTitle(title);
    						preference.attach(this, prefHelper);
    						preference.defaultPath = folder;
    						if (icon != null && AppData.isHoneycombOrLater)
    							preference.setIcon(icon);
    						preference.setPersistent(true);
    						preference.pickerMode = selectionMode;
    						// When nothing is stored yet, the value falls back to the folder and
    						// is written, so a new path preference starts out holding a directory.
    						String value = prefHelper.getStringSafe(key, folder);
    						if (value.equals(folder))
    							prefHelper.prefs.edit().putString(key, value).apply();
    						preference.setValue(value);
    						preference.setSummary(value);
    						currentGroup.addPreference(preference);
    						if (dependency != null && advancedGroup.findPreference(dependency) != null)
    						{
    							preference.setDependency(dependency);
    						}
    					}
    				}
    			}
    			
    			// remove the added categories that stayed empty
    			for (PreferenceCategory category : addedCategories)
    			{
    				if (category.getPreferenceCount() == 0)
    				{
    					advancedGroup.removePreference(category);
    				}
    			}
    			// The parsed file is released once all its sections have been turned into
    			// preferences.
    			configFile.clear();
    		}
    	}
    	// The final key set is the file-defined keys plus the native N64 keys.
    	preferenceKeys = keys;
    	
    	// append native keys to the set of all keys
    	preferenceKeys.addAll(nativeKeys);

    	// hide category if it is empty
    	PreferenceGroup category = (PreferenceGroup) (preferenceScreen.findPreference("categoryInputCustom"));
    	// The input category is removed only when it has no children.
    	if (category != null)
    	{
    		if (category.getPreferenceCount() == 0)
    		{
	    		advancedGroup.removePreference(category);
    		}
    	}
    
    	// connect the custom file picker buttons
    	// The decompiled line "preferenceScreen.g0 = true;" set an obfuscated field of the
    	// preference fragment that no public member corresponds to; the click listeners below
    	// work without it.
    	// Below Lollipop, path preferences get no click listener and no document picker.
    	if (AppData.isLollipopOrLater)
    	{
			// Every key in prefKeys came from the PathPreference branch, which is why the cast
			// below holds.
			for (String key: PrefsLoader.prefKeys)
			{
				Preference prefItem = preferenceScreen.findPreference(key);
				if (prefItem != null)
			    {
					prefItem.setOnPreferenceClickListener(this);
			    }
				
		    	PathPreference pathPref = (PathPreference) findPreference(key);
		    	if (pathPref != null)
		    	{
			        // Because the stored value defaults to a folder, the summary shows a name only
			        // after a file has been imported. It replaces the full-path summary set while
			        // the preference was built.
			        String value = prefHelper.getStringSafe(key,  null);
					
			        String fileName = "";
			    	if ((!TextUtils.isEmpty(value)) && (new File(value).exists()))
			    	{
			    		File file = new File(value);
			        	if ((file.exists()) && (file.isFile()))
		        		{
			    			fileName = file.getName();
		        		}
			    	}
			    	
			    	pathPref.setSummary(fileName);
			    	// Marks the preference as wired to this activity's picker.
			    	pathPref.attached = true;
		    	}
			}
    	}
	}
	
	// callback for file picker
	@Override
    public boolean onPreferenceClick(Preference preference) 
    {
    	// A linear scan over prefKeys, in which i tracks the position that becomes the request
    	// code; every matching position launches a picker. The method returns true for any key,
    	// including keys that are not path keys.
    	String key = preference.getKey();

        int i = 0;
        for (String prefKey: PrefsLoader.prefKeys)
        {
        	if (prefKey.equals(key))
        	{
		    	Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		    	intent.addCategory(Intent.CATEGORY_OPENABLE);
		    	intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    	intent.setType("application/*");
		    	intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
		    	
		    	// Without a picker on the device a toast appears and no request is started.
		    	if (intent.resolveActivity(getPackageManager()) != null) 
		    	{
		    		startActivityForResult(Intent.createChooser(intent, getString(R.string.dialogSelectFile_title)), 800 + i);
		    	} 
		    	else 
		    	{
		    		Messages.showToast(this, getString(R.string.toast_message_NoFileManagerFound));
		    	}
        	}
        	i++;
        }
    	
		return true;
    }    	

	public final void importFile(Uri fileUri, String fileName, long fileSize, int prefKeyIndex)
	{
        // Resolves the target folder through the same key that onPreferenceClick recorded at this
        // position.
        String prefKey = PrefsLoader.prefKeys.get(prefKeyIndex);
        String folderPath = PrefsLoader.prefKeyNames.get(prefKey);
        
    	File destFile = new File(folderPath, fileName);
    	// Rejects names that resolve outside the folder, such as "../x.bin", and posts the failure
    	// message without copying anything.
    	if (!isInsideFolder(new File(folderPath == null ? "" : folderPath), destFile))
    	{
		    viewModel.text.postValue(getString(R.string.toast_operationFailed));
		    return;
    	}
    	File destFolder = destFile.getParentFile();
    	// Creates the target folder if it does not exist, so the copy has a place to write.
    	destFolder.mkdirs();
        String destPath = destFile.getAbsolutePath();
    	long copyLength = FileUtil.copyUriToFile(this, destFile, fileUri);
    	// With a known size the copy must match it exactly: 1024 expected but 1000 copied fails.
    	// With an unknown size of 0, any non-empty copy counts. onActivityResult only calls with a
    	// non-zero size.
    	boolean success = (fileSize != 0 && copyLength == fileSize) || (fileSize == 0 && copyLength != 0);
        
    	// clean up existing file and store path
    	if (success)
    	{
    		boolean changed = true;
    			
        	// If the stored path already names the destination, the copy has overwritten it and
        	// nothing else changes.
        	String currentPath = prefHelper.getStringSafe(prefKey, "");
        	if (currentPath.equals(destPath))
        		changed = false;
        	else if (!TextUtils.isEmpty(currentPath))
        	{
        		// A previously imported file at a different path is deleted, so each key keeps a
        		// single imported file. A stored folder is never deleted because it fails the
        		// isFile check.
        		File file = new File(currentPath);        	
        		if ((file.exists()) && (file.isFile()))        		
        		{
        			file.delete();
        		}        		
        	}
        	
        	if (changed)
        	{
	        	// The new path is stored, and the summary shows only the file name, matching
	        	// configurePreferences.
	        	prefHelper.setStringPref(prefKey, destPath);
	        	Preference pref = findPreference(prefKey);
	        	if (pref != null) pref.setSummary(destFile.getName());
        	}
    	}
    	
    	// notify the user
    	if (success)
    	{
    		// The outcome is posted once, whether the path changed or not.
    		viewModel.text.postValue(getString(R.string.toast_loadingFile, fileName));
    	}
    	else
    	{
		    viewModel.text.postValue(getString(R.string.toast_operationFailed));
    	}
	}    

	/**
	 * Both paths are made canonical, which resolves ".." and links. A separator is appended to the
	 * base so that base "/a/bios" does not accept "/a/bios2/x". Any IOException counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file)
	{
		try
		{
			String base = folder.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
