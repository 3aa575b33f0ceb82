/*
 * Lets the user pick installed cores from a list and uninstall them in the background. loadPlugins
 * builds a CloudPlugin for each registry core whose extendedImages flag is set, and refreshList
 * mirrors those entries into itemMaps for PluginListAdapter. Item clicks toggle the selected flag
 * in both lists at the same index. The OK button collects the selected plugins into selectedItems
 * and selectedNames and starts UninstallTask, which removes each one through S3PluginDownloader
 * while a progress dialog shows its messages, then sets resultCode and finishes. The overridden
 * finish turns resultCode into the activity result, and onSaveInstanceState keeps the lists, names
 * and resultCode across recreation.
 */
package com.syrolix.lib_classicboy;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import app.core.CoreRegistry;
import app.core.RomInfo;
import app.dialog2.DialogUtils;
import app.input.controller.ControllerInputListener;
import app.plugin.cloud.CloudPlugin;
import app.plugin.cloud.PluginListAdapter;
import app.plugin.cloud.S3PluginDownloader;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.AppSettings;
import app.ui.ExtraKeys;
import app.ui.FileUtil;
import app.ui2.Messages;
import app.util.LocaleWrapper;
import app.util.Logger;
import app.util.StringUtil;
import app.util.Utility;

import com.bda.controller.Controller;
import com.syrolix.classicboypro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmuCloudDelActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener
{
    /**
     * Works on the activity's selectedItems; onStatus passes any status text to publishProgress so
     * it reaches the dialog on the UI thread.
     */
    public class UninstallTask
            extends AsyncTask<Integer, String, Integer>
            implements S3PluginDownloader.StatusListener
    {
        @Override
        public void onStatus(String message) {
            publishProgress(message);
        }
        
        @Override
        public Integer doInBackground(Integer... params)
        {
            int result;
            
            // An empty selection skips the downloader; onPostExecute ignores the returned value
            // either way.
            if (selectedItems.isEmpty()) {
                result = 16;
                
            } else {
                S3PluginDownloader downloader = new S3PluginDownloader(
                        EmuCloudDelActivity.this, installer,
                        storage, cloudState);
                // A failing plugin only produces a failure message naming it; the loop goes on and
                // the task still returns 0. For example, two items where the first fails show the
                // failure text and then the success text.
                for (CloudPlugin item : selectedItems) {
                    String coreName = item.name;
                    int res = downloader.uninstallPlugin(coreName, null,
                            pluginRegistry.isBuiltinCore(coreName), true);
                    if (res != 0) {
                        String message = getString(R.string.toast_pluginUninstallOneFail, item.url);
                        publishProgress(message);
                    } else {
                        publishProgress(getString(R.string.toast_pluginUninstallSuccess));
                    }
                }
                result = 0;
            }
            
            return result;
        }
        
        @Override
        public void onPostExecute(Integer result)
        {
            // Releases the orientation fixed in onPreExecute and closes the dialog before
            // finishing.
            Utility.unlockOrientation(EmuCloudDelActivity.this);
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            
            // Any value other than RESULT_CANCELED (0) makes finish report RESULT_OK, so 1 marks
            // that an uninstall pass ran.
            resultCode = 1;
            finish();
        }
        
        @Override
        public void onPreExecute()
        {
            // Fixes the screen orientation for the length of the task and shows an indeterminate
            // dialog that cannot be cancelled, with a message naming the plugins in selectedNames.
            Utility.setOrientationFromRotation(EmuCloudDelActivity.this);
            progressDialog = ProgressDialog.show(EmuCloudDelActivity.this, "",
                    getString(R.string.cloudUninstall_message,
                            selectedNames), true, false);
            progressDialog.setCanceledOnTouchOutside(false);
            
        }
        
        @Override
        public void onProgressUpdate(String... msg)
        {
            // Only the first published string is used, and each new message replaces the one
            // before it.
            String message = msg[0];
            if (progressDialog != null) {
                progressDialog.setMessage(message);
            }
        }
    }
    
    public ProgressDialog progressDialog;
    public UninstallTask task;
    public AppConfig settings;
    public boolean cloudState;
    public CoreRegistry pluginRegistry;
    
    /**
     * Created in onCreate and passed to the downloader and to the name, text and icon lookups.
     */
    public AppData storage = null;
    public AppSettings installer = null;
    
    public View panel = null;
    public ListView listView = null;
    public Button okButton = null;
    /**
     * Holds one map per entry of pluginItems at the same index, with the values the adapter binds
     * to the row views.
     */
    public List<Map<String, Object>> itemMaps = new ArrayList<>();
    public PluginListAdapter adapter = null;
    
    public ArrayList<CloudPlugin> pluginItems = new ArrayList<>();
    public ArrayList<CloudPlugin> selectedItems = new ArrayList<>();
    public String selectedNames = null;
    /**
     * Starts as cancelled; only UninstallTask changes it, and it is saved and restored with the
     * instance state.
     */
    public int resultCode = RESULT_CANCELED;
    public Controller controller = null;
    
    @Override
    public void attachBaseContext(Context context) {
        // Get locale wrapped base context and pass to the super.
        if (LocaleWrapper.isEnabled())
            super.attachBaseContext(LocaleWrapper.wrap(context));
        else
            super.attachBaseContext(context);
    }
    
    /**
     * The result is set from resultCode right before finishing on every exit path, and the
     * returned Intent carries no extras.
     */
    @Override
    public void finish()
    {
        Intent data = new Intent();
        if (resultCode == RESULT_CANCELED) {
            if (BuildConfig.DEBUG) Logger.writeDebug("RESULT_CANCELED");
            setResult(RESULT_CANCELED, data);
        } else {
            if (BuildConfig.DEBUG) Logger.writeDebug("RESULT_OK");
            setResult(RESULT_OK, data);
        }
        super.finish();
    }
    
    public void onButtonCancelClick(View view)
    {
        if (BuildConfig.DEBUG) Logger.debug();
        finish();
    }
    
    public void onButtonOkClick(View view)
    {
        if (BuildConfig.DEBUG) Logger.debug();
        // An empty list means nothing was loaded, so this reports a failure rather than an empty
        // selection.
        if (pluginItems.isEmpty()) {
            Messages.showToast(this, getString(R.string.toast_operationFailed));
            return;
        }
        // Rebuilt on every press. selectedNames joins the display names with ", ", so two picks
        // give "A" and then "A, B". The first match assigns rather than appends, so a value left
        // from an earlier press is replaced.
        selectedItems.clear();
        for (int i = 0; i < pluginItems.size(); i++) {
            CloudPlugin pluginItem = pluginItems.get(i);
            if (pluginItem.selected) {
                selectedItems.add(pluginItem);
                if (selectedItems.size() == 1) {
                    selectedNames = pluginItem.url;
                } else {
                    selectedNames += ", " + pluginItem.url;
                }
            }
        }
        if (selectedItems.isEmpty()) {
            Messages.showToast(this, getString(R.string.toast_itemNotSelected));
            
        } else {
            task = new UninstallTask();
            // AsyncTask.execute throws IllegalStateException when the task is not pending; that
            // case is only logged.
            try {
                task.execute(1);
            } catch (IllegalStateException e) {
                Logger.error("CBLOG_ERROR", "IllegalStateException !");
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (BuildConfig.DEBUG) Logger.debug();
        
        settings = AppConfig.getInstance();
        pluginRegistry = CoreRegistry.getInstance();
        
        // The controller exists only when this setting is on, and onPause, onResume and onDestroy
        // forward to it only when it is non-null.
        if (settings.mogaAModeEnabled) {
            controller = Controller.getInstance(this);
            FileUtil.rebindMogaController(controller, this);
            new ControllerInputListener(null, controller);
        }
        
        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras, because getExtras is used without a null check.
        // cloudState (the full-version state the caller passes) defaults to false.
        cloudState = bundle.getBoolean(ExtraKeys.appVerStateKey, false);
        
        storage = new AppData(this);
        installer = new AppSettings(this, storage);

        setTitle(R.string.menuItem_uninstall);
        setContentView(R.layout.emu_cloud_del_activity);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        
        panel = findViewById(R.id.pluginListPanel);
        listView = findViewById(R.id.pluginListView);
        okButton = findViewById(R.id.button_ok);
        Button cancelButton = findViewById(R.id.button_cancel);
        
        // Both lists start empty, then are filled either from the registry or from the saved
        // state.
        pluginItems.clear();
        itemMaps.clear();
        
        if (savedInstanceState == null) {
            loadPlugins();
            // 强制刷新列表
            refreshList();
        } else {
            // The saved lists replace the fresh ones. An empty or missing plugin list falls back
            // to reloading from the registry, and a missing selection becomes an empty list.
            pluginItems = savedInstanceState.getParcelableArrayList("optionArray");
            selectedItems = savedInstanceState.getParcelableArrayList("uninstallArray");
            selectedNames = savedInstanceState.getString("uninstall");
            resultCode = savedInstanceState.getInt("pluginDelOp", RESULT_CANCELED);
            
            if (selectedItems == null) selectedItems = new ArrayList<>();
            
            if (pluginItems == null || pluginItems.isEmpty()) {
                pluginItems = new ArrayList<>();
                loadPlugins();
                // 强制刷新列表
                refreshList();
            } else {
                refreshList();
            }
        }
    }
    
    @Override
    public void onDestroy()
    {
        if (BuildConfig.DEBUG) Logger.debug();
        DialogUtils.dismissAll();
        if (controller != null)
            controller.exit();
        super.onDestroy();
    }
    
    @Override
    public void onItemClick(AdapterView<?> a, View v, int index, long id)
    {
        if (BuildConfig.DEBUG) Logger.debug();
        // The same index is used for pluginItems and itemMaps, which relies on refreshList having
        // built them in the same order.
        CloudPlugin pluginItem = pluginItems.get(index);
        pluginItem.selected = !pluginItem.selected;
        itemMaps.get(index).put("selected", pluginItem.selected);
        adapter.notifyDataSetChanged();
    }
    
    @Override
    public boolean onItemLongClick(AdapterView<?> a, View v, int index, long id)
    {
        CloudPlugin item = pluginItems.get(index);
        String title = item.url;
        String summary = item.summary;
        String description = item.description;
        // The description is added after a blank line only when it has text.
        if (!TextUtils.isEmpty(description)) {
            summary = summary + "\n\n" + description;
        }
        DialogUtils.showMessage(this, title, summary, null);
        return true;
    }
    
    @Override
    public void onPause()
    {
        if (BuildConfig.DEBUG) Logger.debug();
        super.onPause();
        if (controller != null)
            controller.onPause();
    }
    
    @Override
    public void onResume()
    {
        if (BuildConfig.DEBUG) Logger.debug();
        super.onResume();
        if (controller != null)
            controller.onResume();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // These keys must match the ones read in onCreate; CloudPlugin is parcelled, so the
        // selection flags survive recreation.
        outState.putParcelableArrayList("optionArray", pluginItems);
        outState.putParcelableArrayList("uninstallArray", selectedItems);
        outState.putString("uninstall", selectedNames);
        outState.putInt("pluginDelOp", resultCode);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onStop()
    {
        if (BuildConfig.DEBUG) Logger.debug();
        super.onStop();
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public boolean loadPlugins()
    {
        // Only cores with extendedImages set are listed. Fields are copied from RomInfo into the
        // plugin entry, and pageIndex goes into revision, which refreshList shows through
        // StringUtil.formatSize.
        for (RomInfo coreInfo : pluginRegistry.cores) {
            if (coreInfo.extendedImages) {
                CloudPlugin pluginItem;
                
                String coreName = coreInfo.romPath;
                pluginItem = new CloudPlugin(coreName);
                // Copy fields
                pluginItem.url = installer.getDisplayName(coreInfo);
                pluginItem.summary = installer.getLocalizedString(
                        coreInfo.directory);
                pluginItem.fileName = coreInfo.getCoverPath();
                pluginItem.versionCode = coreInfo.rating;
                pluginItem.revision = coreInfo.pageIndex;
                pluginItems.add(pluginItem);
            }
        }
        
        // Returns true on every path.
        return true;
    }
    
    public final void refreshList()
    {
        // Rebuilds one map per plugin, in pluginItems order, from its icon, display name,
        // formatted revision, version and selected flag.
        if (pluginItems != null && itemMaps != null) {
            itemMaps.clear();
            for (CloudPlugin item : pluginItems) {
                Map<String, Object> map = new HashMap<>();
                map.put("icon", item.loadIcon(this, storage));
                map.put("title", item.url);
                map.put("summary", StringUtil.formatSize(item.revision));
                map.put("version", item.getFormattedVersion());
                map.put("selected", item.selected);
                itemMaps.add(map);
            }
        }
        
        if (!pluginItems.isEmpty()) {
            // 重新启动列表
            String[] keys = new String[] {
                    "icon",
                    "title",
                    "summary",
                    "version",
                    "selected"
            };
            // Keys and ids pair up by position, so "icon" binds to R.id.pluginIcon, "selected" to
            // R.id.pluginSelect, and so on.
            int[] ids = new int[] {
                    R.id.pluginIcon,
                    R.id.pluginTitle,
                    R.id.pluginSummary,
                    R.id.pluginVersion,
                    R.id.pluginSelect
            };
            adapter = new PluginListAdapter(this, itemMaps,
                    R.layout.list_item_emu_cloud_del, keys, ids, pluginItems);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);
        } else {
            // With nothing to uninstall, the list panel is hidden but keeps its space, and OK is
            // disabled.
            panel.setVisibility(View.INVISIBLE);
            okButton.setEnabled(false);
        }
    }
}
