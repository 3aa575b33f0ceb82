/*
 * Shows a checklist of plugins fetched from a cloud store and installs the chosen ones, or
 * installs a plugin archive picked from local storage. On first creation a PluginListTask runs
 * with operation 0 to load the remote list into options, and refreshList mirrors options into
 * listItems, one map per row in the same order, for the list adapter. The OK button gathers
 * selected rows into installList and runs a PluginListTask with operation 1, which downloads and
 * unzips each plugin in installer.visiblePlugins and then calls reloadPlugins to recompute row
 * states from the installed core versions. The static PluginInstallTask handles a single local zip
 * and reports back through InstallCallback. installOp becomes 1 after any reload, so finish
 * reports RESULT_OK; options, installList and installOp survive rotation through the saved
 * instance state.
 */
package com.syrolix.lib_classicboy;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;

import app.ui.EmptyConfirmCallback;
import app.ui.Extractor;
import app.ui.ExtraKeys;
import app.ui.FileUtil;
import app.dialog2.DialogUtils;
import app.content.item.GameLibrary;
import app.core.CoreRegistry;
import app.plugin.cloud.CloudPlugin;
import app.plugin.cloud.PluginListAdapter;
import app.plugin.cloud.PluginInstallPrompt;
import app.plugin.cloud.PluginInstallTarget;
import app.plugin.cloud.CloudClientFactory;
import app.plugin.cloud.S3ClientShutdownTask;
import app.plugin.cloud.S3PluginDownloader;
import app.plugin.cloud.BackgroundRunner;
import app.plugin.cloud.VerifyErrorToast;
import app.files.ConfigFile;
import app.files.FileCallback;
import app.files.PluginFileFilter;
import app.archive.ArchiveExtractor2;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.AppSettings;
import app.util.ErrorHolder;
import app.util.LocaleWrapper;
import app.util.Logger;
import app.util.StringUtil;
import app.util.Utility;
import app.ui2.Messages;
import app.input.controller.ControllerInputListener;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.bda.controller.Controller;
import com.syrolix.classicboypro.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class EmuCloudActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener 
{
    public static final int defaultOp = 0;

	/**
	 * Shared singleton configuration; onCreate reads mogaAModeEnabled from it and reloadPlugins
	 * reads useEmuCoresEnabled.
	 */
	public AppConfig settings;
    /**
     * Singleton registry of installed cores; reloadPlugins reloads it from classicboy.cfg and
     * reads each core's installed version, and the uninstall menu checks its pluginCoreCount.
     */
    public CoreRegistry cloudStore;
    /**
     * Built in onCreate and rebuilt in reloadPlugins after the config reload; passed to every
     * S3PluginDownloader this activity creates.
     */
    public AppData storage = null;
    public AppSettings pluginManager = null;
    public View listPanel = null;
    public ListView pluginListView = null;
    public View pluginInformation = null;
    public Button okButton = null;
    /**
     * Row maps for the adapter, kept index-aligned with options: refreshList and reloadPlugins
     * rebuild them in the same order, and onItemClick uses one position to index both lists.
     */
    public List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
    public PluginListAdapter adapter = null;
    /**
     * Plugins shown in the list; replaced wholesale by clones of installer.plugins after a
     * successful list fetch, and restored from the saved state after rotation.
     */
    public ArrayList<CloudPlugin> options = new ArrayList<CloudPlugin>();
    /**
     * Selected plugins gathered by onButtonOkClick; saved across rotation, with an empty list
     * substituted when none was saved.
     */
    public ArrayList<CloudPlugin> installList = new ArrayList<CloudPlugin>();
    /**
     * Set by PluginListTask.doInBackground from its first parameter (0 fetches the list, 1
     * installs) and read back in onPostExecute and onCancelled to choose the follow-up.
     */
    public int operation;
    /**
     * Most recently started PluginListTask; each start creates a new instance because an AsyncTask
     * can be executed only once.
     */
    public PluginListTask currentTask;
    public boolean fullVersion;
    /**
     * Stays 0 until reloadPlugins runs; finish turns 0 into RESULT_CANCELED and any other value
     * into RESULT_OK.
     */
    public int installOp = 0;
    /**
     * Created only when MOGA A mode is enabled; the lifecycle methods forward to it only when it
     * is non-null.
     */
    public Controller controller = null;
    /**
     * Progress dialog of the running PluginListTask; null when none is shown, which
     * onProgressUpdate checks before writing to it.
     */
    public ProgressDialog progressDialog;
    /**
     * Replaced by each PluginListTask in onPreExecute, or built lazily by the local install menu
     * when none exists yet.
     */
    public S3PluginDownloader installer;

    @Override
    public void attachBaseContext(Context newBase) {
        // The context is wrapped before super receives it, so the activity is attached to whatever
        // LocaleWrapper.wrap returns.
        if (LocaleWrapper.isEnabled()) {
            // 로케일 재조정
            super.attachBaseContext(LocaleWrapper.wrap(newBase));
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Keeps the controller's resume and pause in step with the activity.
        if (controller != null) {
            controller.onResume();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (controller != null) {
            controller.onPause();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        // Dialogs are dismissed and the controller exited before super.onDestroy tears the
        // activity down.
        DialogUtils.dismissAll();
        if (controller != null) {
            controller.exit();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        // 플러그인 설치・삭제 후、결과를 부모 액티비티에 전달한다
        Intent intent = new Intent();
        // reloadPlugins sets installOp to 1, so any cloud install, local install or uninstall
        // return that triggered a reload reports RESULT_OK; an empty intent is returned either
        // way.
        if (installOp == 0) {
            setResult(RESULT_CANCELED, intent);
        }
        else {
            setResult(RESULT_OK, intent);
        }
        super.finish();
    }

    // 툴바의 위로 버튼
    @Override
    public boolean onSupportNavigateUp() {
        // Treats the toolbar's up arrow exactly like the back key and reports it as handled.
        onBackPressed();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 3 is the one used when the uninstall screen is opened from the options
        // menu; the reload also sets installOp, so this screen in turn reports RESULT_OK.
        if (requestCode == 3 && resultCode == RESULT_OK) {
            // 플러그인 삭제 후、플러그인 상태 재확인
            reloadPlugins();
        }
    }

    public void onButtonCancelClick(View view) {
        finish();
    }

    public void onButtonOkClick(View view)
    {
        // options is empty when the list fetch failed or returned nothing, so there is nothing to
        // install.
        if (options.isEmpty()) {
            Messages.showToast(this, getString(R.string.toast_operationFailed));
            return;
        }
        // 다운로드 리스트 갱신
        installList.clear();
        // installList is rebuilt from scratch so a selection from an earlier run is not carried
        // over.
        for (int i = 0; i < options.size(); i++) {
            CloudPlugin node = options.get(i);
            if (node.selected) {
                installList.add(node);
            }
        }
        if (installList.isEmpty()) {
            Messages.showToast(this, getString(R.string.toast_itemNotSelected));
            return;
        }
        // 플러그인 설치
        currentTask = new PluginListTask();
        try {
            // Operation 1 makes doInBackground download and unzip; execute can throw
            // IllegalStateException, which is only logged.
            currentTask.execute(new Integer[]{1});
        } catch (IllegalStateException ex) {
            Logger.error("CBLOG_ERROR", "[getPluginLists] IllegalStateException !");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both singletons are read first because the MOGA check here and later reloads depend on
        // them.
        settings = AppConfig.getInstance();
        cloudStore = CoreRegistry.getInstance();
        // The MOGA controller is set up only in this mode; the input listener is built with the
        // controller and not kept in a field.
        if (settings.mogaAModeEnabled) {
            controller = Controller.getInstance(this);
            FileUtil.rebindMogaController(controller, this);
            new ControllerInputListener(null, controller);
        }

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // extras is dereferenced directly, so this activity must be started with extras; a missing
        // full-version key defaults to false.
        fullVersion = extras.getBoolean(ExtraKeys.appVerStateKey, false);

        storage = new AppData(this);
        pluginManager = new AppSettings(this, storage);

        setTitle(R.string.menuItem_plugins);
        setContentView(R.layout.emu_cloud_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar ab = getSupportActionBar();
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }

        pluginInformation = findViewById(R.id.pluginInformation);
        ImageView icon = (ImageView) findViewById(R.id.exceptionIcon);
        TextView description = (TextView) findViewById(R.id.pluginDescription);
        // The information panel starts hidden; refreshList shows it only when options is empty.
        pluginInformation.setVisibility(View.GONE);

        listPanel = findViewById(R.id.pluginListPanel);
        pluginListView = (ListView) findViewById(R.id.pluginListView);
        okButton = (Button) findViewById(R.id.button_ok);
        Button cancelButton = (Button) findViewById(R.id.button_cancel);

        options.clear();
        listItems.clear();
        // Clears the static handle to a running PluginListTask, which the next task's onPreExecute
        // sets again.
        CloudClientFactory.tokenTask = null;

        // 화면 회전 대응
        if (savedInstanceState == null) {
            // A fresh start fetches the list over the network; after rotation the saved lists are
            // restored instead, so no second fetch is made.
            startPluginListTask();
        }
        else {
            options = savedInstanceState.getParcelableArrayList("optionArray");
            installList = savedInstanceState.getParcelableArrayList("installArray");
            installOp = savedInstanceState.getInt("installOP", 0);
            refreshList();

            // getParcelableArrayList returns null when the key was never saved, so installList
            // falls back to an empty list.
            if (installList == null) {
                installList = new ArrayList<CloudPlugin>();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_cloud, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, final View view, final int which, long id) 
    {
        // A long press shows the plugin's url as the title, with its summary and any description
        // as the text.
        CloudPlugin node = options.get(which);
        String title = node.url;
    	String info = node.summary;
    	if (!TextUtils.isEmpty(node.description)) {
    		info = info + "\n\n" + node.description;
    	}
        DialogUtils.showMessage(this, title, info, null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        boolean result = false;

        if (id == R.id.menuItem_install) {
            // 로컬 파일에서 플러그인 설치
        	if (installer == null) {
                // The downloader is created once and reused for later local installs; a
                // PluginListTask started afterwards replaces it.
                installer = new S3PluginDownloader(this, pluginManager, storage, fullVersion);
        	}

            String tsTitle = getString(R.string.menuItem_install);
            // Files under storage.dataParentPath accepted by PluginFileFilter are offered under
            // the install title; each file reported through onFileFound starts its own
            // PluginInstallTask.
            FileUtil.forEachFile(this, new File(storage.dataParentPath),
            		tsTitle, new PluginFileFilter(), new FileCallback()
            {
                @Override
                public void onFileFound(File file) {
                    InstallCallback listener = new InstallCallback() {

                        // The result code is ignored; the list is reloaded whatever it is, which
                        // also sets installOp.
                        @Override
                        public void onInstallFinished(File srcPath, int result0) {

                            // 플러그인 설치 완료 후、플러그인 다시 로드（options목록 갱신）
                            reloadPlugins();
                        }

                    };

                    // overwrite is false for a local install, and a fresh task is created per file
                    // since each AsyncTask runs once.
                    PluginInstallTask task = new PluginInstallTask(EmuCloudActivity.this,
                            installer, file, false, listener);
                    try {
                        task.execute(new Integer[]{0});
                    } catch (IllegalStateException ex) {
                        Log.e("APP_JAVA", "[PluginInstallation] IllegalStateException !");
                    }
                }
            });
            result = true;
        }
        else if (id == R.id.menuItem_uninstall) {
            // With no installed plugin cores the uninstall screen would have nothing to list, so a
            // toast is shown instead.
            int n = cloudStore.pluginCoreCount;
            if (n == 0) {
                Messages.showToast(this, getString(R.string.cloudNoFound_message));
            }
            else 
            {
                // 플러그인 삭제 화면을 열고 결과를 받는다
            	final boolean fullVersion = Extractor.checkFullVersionState();
                Intent intent = new Intent(this, EmuCloudDelActivity.class);
                intent.putExtra(ExtraKeys.appVerStateKey, fullVersion);
                // Request code 3 is matched in onActivityResult to reload the plugins when the
                // uninstall screen returns RESULT_OK.
                startActivityForResult(intent, 3);
            }
            result = true;
        }

        // Returns false for any other id, so unhandled menu items are reported as not consumed.
        return result;
    }

    /**
     * Rebuilds listItems from options and installs a new adapter each call; reloadPlugins instead
     * refreshes the existing adapter in place.
     */
    public final void refreshList() 
    {
        // 플러그인 목록（체크박스 사용）
        if (options != null && listItems != null) {
            listItems.clear();
            for (CloudPlugin node : options) {
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("icon", node.loadIcon(this, storage));
                item.put("title", node.url);
                item.put("summary", node.summary);
                item.put("state", node.getStateLabel(this));
                item.put("version", node.getFormattedVersion());
                item.put("selected", node.selected);
                item.put("size", StringUtil.formatSize(node.position));
                listItems.add(item);
            }
        }

        if (!options.isEmpty()) {
            // Each key is bound to the view id at the same index in to, e.g. "state" is the fourth
            // key and lands in pluginUpdate, and "selected" drives pluginSelect.
            final String[] from = new String[]{"icon", "title", "summary", "state", "version", "selected", "size"};
            final int[] to = new int[]{R.id.pluginIcon, R.id.pluginTitle, R.id.pluginSummary, R.id.pluginUpdate, R.id.pluginVersion, R.id.pluginSelect, R.id.pluginSize};
            // 플러그인 목록 어댑터（체크박스용）
            adapter = new PluginListAdapter(this, listItems, R.layout.list_item_emu_cloud, from, to, options);
            // The activity handles both taps and long presses on rows.
            pluginListView.setAdapter(adapter);
            pluginListView.setOnItemClickListener(this);
            pluginListView.setOnItemLongClickListener(this);
        }
        else 
        {
            // 플러그인이 없으면 정보를 표시한다
            listPanel.setVisibility(View.INVISIBLE);
            pluginInformation.setVisibility(View.VISIBLE);
            // OK is disabled because there is nothing to select.
            okButton.setEnabled(false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
    {
        // position indexes options and listItems alike because both are filled in the same order.
        CloudPlugin node = options.get(position);

        // Locked plugins can never be selected: a tap forces selected to false and shows a toast.
        if (!node.locked) {
            node.selected = !node.selected;
        }
        else {
            node.selected = false;
            Messages.showToast(this, getString(R.string.toast_function_unavailable));
        }

        // Only the row map's selected entry changes, so notifyDataSetChanged is enough to redraw
        // the check box.
        Map<String, Object> item = listItems.get(position);
        item.put("selected", node.selected);
        adapter.notifyDataSetChanged();
    }

    /**
     * 플러그인 설정을 다시 로드하고 목록을 갱신한다。
     */
    public final void reloadPlugins()
    {
        // Reloads the core registry from classicboy.cfg so getCoreVersion below sees newly
        // installed or removed cores.
        cloudStore.loadConfig(this, "classicboy.cfg");
        if (settings.useEmuCoresEnabled) {
            // The game library is rebuilt only when emulator cores are in use.
            GameLibrary.recreate(this);
        }

        // New AppData and AppSettings objects are built after the reload, and later downloaders
        // and loadIcon calls use them.
        storage = new AppData(this);
        pluginManager = new AppSettings(this, storage);

        // notifyDataSetChanged below relies on adapter having been set by refreshList, which
        // happens whenever refreshList ran with a non-empty options list.
        if (!options.isEmpty()) {
            // 설치된 버전과 비교해서 상태 갱신
            for (CloudPlugin node : options) {
                int oldState = node.state;
                int installed = CoreRegistry.getInstance().getCoreVersion(node.name);
                // State comes from the installed core version. A negative value means not
                // installed (0), a value below node.versionCode gives 1, and anything else gives 2.
                // For example, installed 3 with version 5 gives 1; installed 5 with version 5 gives 2.
                node.state = (installed < 0 ? 0 : (installed < node.versionCode ? 1 : 2));
            }

            // 플러그인 목록（체크박스 사용）
            listItems.clear();
            for (CloudPlugin node : options) {
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("icon", node.loadIcon(this, storage));
                item.put("title", node.url);
                item.put("summary", node.summary);
                item.put("state", node.getStateLabel(this));
                item.put("version", node.getFormattedVersion());
                item.put("selected", node.selected);
                item.put("size", StringUtil.formatSize(node.position));
                listItems.add(item);
            }
            adapter.notifyDataSetChanged();
        }
        // Marks that plugins changed so finish returns RESULT_OK; it is set even when options is
        // empty.
        installOp = 1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys match those read back in onCreate, so the list, selection and result flag survive
        // rotation without a new fetch.
        outState.putParcelableArrayList("optionArray", options);
        outState.putParcelableArrayList("installArray", installList);
        outState.putInt("installOP", installOp);
        super.onSaveInstanceState(outState);
    }

    /**
     * 플러그인 목록 재취득
     */
    public boolean startPluginListTask()
    {
    	// Operation 0 fetches the plugin list; the method always returns true.
    	currentTask = new PluginListTask();
        try {
            currentTask.execute(new Integer[]{0});
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * 플러그인 목록 액세스용 AsyncTask。
     */
    public class PluginListTask extends AsyncTask implements S3PluginDownloader.StatusListener
    {
        /**
         * Called by the downloader during background work; the text ends up as the progress dialog
         * message.
         */
        @Override
        public void onStatus(String status) {
            String[] message = { status };
            // publishProgress→onProgressUpdate()
            publishProgress(message);
        }

        @Override
        public Object doInBackground(Object[] params)
        {
            Integer[] array = (Integer[]) params;
            int result = 0;
            // Stored on the activity rather than the task, so onPostExecute and onCancelled branch
            // on the same value.
            operation = array[0];

            // Routes downloader status messages to this task's progress updates; onPreExecute
            // created this installer just before.
            installer.statusListener = this;

            if (operation == 0) {
                // 플러그인 목록 취득
                String message = getString(R.string.cloudConnect_message);
                String[] status = { message };
                publishProgress(status);

                // A cancel that arrives before the fetch starts skips the network call and returns
                // 32.
                if (isCancelled()) {
                    result = 32;
                }
                else {
                    // syncPluginList fills installer.plugins, which onPostExecute clones into
                    // options when the result is 0.
                    result = installer.syncPluginList(this);
                }
            }
            // install
            else if (operation == 1)
            {
                String message = getString(R.string.cloudInstall_message);
                String[] status = { message };
                publishProgress(status);

                if (installer == null) {
                    return 16;
                }

                // 선택 상태를 포함한 플러그인 목록을 복사
                if (options != null) {
                    installer.plugins.clear();
                    for (CloudPlugin node : options) {
                        try {
                            installer.plugins.add(node.clone());
                        } catch (CloneNotSupportedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                // A non-zero result from preparing the cache directories ends the task with that
                // code.
                result = installer.prepareCacheDirs();
                if (result != 0) {
                    return result;
                }

                // Counters and name lists are reset so onPostExecute reports only this run;
                // lastResult counts successes and installedNames collects the urls that failed.
                installer.lastResult = 0;
                installer.pendingNames.clear();
                installer.installedNames.clear();
                ErrorHolder.message = null;
                installer.versionChanged = false;

                try {
                    // Fills installer.visiblePlugins, which the loop below walks; an empty list
                    // ends with 16.
                    installer.getVisiblePlugins();

                    if (!installer.visiblePlugins.isEmpty())
                    {
                        File tempFile = null;
                        String semaphore1;
                        String semaphore2;

                        // 선택된 플러그인을 다운로드해서 설치한다
                        for (CloudPlugin node : installer.visiblePlugins) {
                            semaphore1 = installer.context.getString(R.string.cloudDownload_message, node.url);
                            installer.statusListener.onStatus(semaphore1);

                            // The checksum is passed for both key arguments, along with a
                            // PluginInstallTarget built from the download message.
                            tempFile = installer.downloadFile(this, node.checksum, node.checksum,
                                    new PluginInstallTarget(installer, semaphore1));
                            // A failed download records the url in both pendingNames and
                            // installedNames; the failure dialog in onPostExecute lists
                            // installedNames.
                            if (tempFile == null) {
                                // 다운로드 실패
                                installer.pendingNames.add(node.url);
                                installer.installedNames.add(node.url);
                                continue;
                            }
                            // Cancellation is checked after each download and after each install,
                            // so a cancelled run stops between plugins and still reaches the
                            // config flush below.
                            if (isCancelled()) {
                                break;
                            }

                            // 다운로드 성공、설치
                            semaphore2 = installer.context.getString(R.string.cloudInstall_message, node.url);
                            installer.statusListener.onStatus(semaphore2);

                            // 압축 해제 크기로 여유 용량 확인
                            ArchiveExtractor2 extract = new ArchiveExtractor2(installer.context, installer.settings, tempFile);
                            // The archive's total uncompressed size is the free-space requirement
                            // checked against the app's files directory.
                            long checkSize = extract.totalSize;
                            long checkKB = checkSize / 1024;
                            if (!FileUtil.ensureFreeSpace(installer.context, checkSize, installer.context.getFilesDir(), 3, null, false)) {
                                Logger.error("CBLOG_ERROR", "Storage space is not available to install plugin:" + node.name);
                                // A space shortage sets ErrorHolder.message, which onPostExecute
                                // shows in its own dialog after the failure list.
                                ErrorHolder.message = installer.context.getString(R.string.error_storage_lack);
                                installer.installedNames.add(node.url);
                                continue;
                            }
                            // unzipPlugin gets both flags false here, whereas the local install
                            // path passes true and its overwrite flag.
                            if (installer.unzipPlugin(tempFile, node.name, false, false) != 0) {
                                // 설치 실패
                                installer.installedNames.add(node.url);
                                continue;
                            }
                            // 설치 성공
                            installer.lastResult++;
                            // The state change is on the clone; onPostExecute runs reloadPlugins,
                            // which recomputes state for the displayed options.
                            node.state = 2;
                            if (isCancelled()) {
                                break;
                            }
                        }

                        // 설정 저장에 실패하면 백업에서 복원한다
                        if (!installer.configBackup.flush()) {
                            S3PluginDownloader.ConfigBackup backup = installer.configBackup;
                            File backupFile = backup.backupFile;
                            if (backupFile != null) {
                                FileUtil.copyFile(backupFile, backup.target);
                            }
                            result = 16;
                        }
                    }
                    else {
                        Logger.error("CBLOG_ERROR", "[Install] empty list!");
                        result = 16;
                    }
                } catch (AmazonServiceException ase) {
                    Log.e("APP_JAVA", "AmazonServiceException!");
                    Log.e("APP_JAVA", "Caught Exception: " + ase.getMessage());
                    Log.e("APP_JAVA", "Response Status Code: " + ase.getStatusCode());
                    Log.e("APP_JAVA", "Error Code: " + ase.getErrorCode());
                    Log.e("APP_JAVA", "Request ID: " + ase.getRequestId());
                    result = 257;
                } catch (AmazonClientException ace) {
                    Log.e("APP_JAVA", "AmazonClientException!");
                    Log.e("APP_JAVA", "Caught an AmazonClientException, which means the client encountered an internal error while trying to communicate with S3, such as not being able to access the network.");
                    Log.e("APP_JAVA", "Error Message: " + ace.getMessage());
                    result = 256;
                } catch (Exception ex) {
                    Log.e("APP_JAVA", "AWS IOException!");
                    ex.printStackTrace();
                    result = 258;
                }
            }
            else {
                // Any other operation value returns 16 without doing work.
                result = 16;
            }
            return result;
        }

        @Override
        public void onPostExecute(Object taskResult) {
            // Runs on the UI thread for both operations; the shared cleanup comes first so
            // orientation, screen-on and the dialog are released even on failure.
            Integer result = (Integer) taskResult;
            // 화면 회전 잠금 해제
            Utility.unlockOrientation(EmuCloudActivity.this);

            // The static task handle is cancelled if still set, then cleared.
            if (CloudClientFactory.tokenTask != null) {
                CloudClientFactory.tokenTask.cancel(true);
            }
            CloudClientFactory.tokenTask = null;

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (operation == 0) {
                // Only result 0 replaces options; on any other result options keeps its previous
                // content and a failure dialog is shown.
                if (result == 0) {
                    // 플러그인 목록 백업
                    ArrayList<CloudPlugin> list = new ArrayList<CloudPlugin>();
                    ArrayList<CloudPlugin> temp = installer.plugins;
                    for (CloudPlugin node : temp) {
                        try {
                            // Clones decouple options from installer.plugins, which a later
                            // install run clears and refills.
                            list.add(node.clone());
                        } catch (CloneNotSupportedException ex) {
                            ex.printStackTrace();
                        }
                    }
                    options = list;
                }
                else {
                    String info = getString(R.string.title_failure);
                    // 플러그인 목록을 취득할 수 없음
                    String message = getString(R.string.cloudNetFail_message);
                    DialogUtils.showMessage(EmuCloudActivity.this,
                            info,
                            message,
                            new EmptyConfirmCallback(this));
                }
                // Runs on success and failure, so an empty options list ends up showing the
                // information panel.
                refreshList();
            }
            else if (operation == 1)
            {
                // 플러그인 설치 후、플러그인 목록을 다시 로드한다
                reloadPlugins();

                int installCount = installer.lastResult;

                ArrayList<String> array = installer.pendingNames;
                if (!array.isEmpty()) {
                    String echo = array.toString();
                }
                array = installer.installedNames;
                // installedNames holds urls that failed to download, lacked space or failed to
                // unzip; they are joined with commas, e.g. "a,b", into the failure message.
                if (!array.isEmpty()) {
                    // 설치에 실패한 플러그인 목록 표시
                    String echo = array.toString();
                    String[] tempArray = new String[array.size()];
                    String name = TextUtils.join(",", array.toArray(tempArray));
                    String tip = getString(R.string.toast_pluginInstallOneFail, name);
                    String title = getString(R.string.title_failure);
                    DialogUtils.showMessage(EmuCloudActivity.this, title, tip, null);
                }

                // A stored error message is shown once and then cleared so a later run does not
                // repeat it.
                if (ErrorHolder.hasError()) {
                    String statusLabel = getString(R.string.confirm_title);
    				DialogUtils.showMessage(EmuCloudActivity.this, statusLabel, ErrorHolder.message, null);
    				ErrorHolder.message = null;
    			}
            }
        }

        @Override
        public void onCancelled(Object taskResult) 
        {
            // Runs instead of onPostExecute once the task is cancelled; it repeats the
            // orientation, screen-on and token cleanup but does not touch progressDialog.
            Integer result = (Integer) taskResult;
        	// 화면 회전 잠금 해제
        	Utility.unlockOrientation(EmuCloudActivity.this);
            // 화면 켜짐 유지 해제
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (CloudClientFactory.tokenTask != null) {
                CloudClientFactory.tokenTask.cancel(true);
            }
            CloudClientFactory.tokenTask = null;

            // An interrupted install may already have unpacked some plugins, so the list is
            // reloaded; a cancelled fetch leaves options as it was.
            if (operation == 1) {
                // 플러그인 설치 후、플러그인 목록을 다시 로드한다
                reloadPlugins();
            }
        }

        @Override
        public void onPreExecute() 
        {
        	// 화면 회전 잠금
        	Utility.setOrientationFromRotation(EmuCloudActivity.this);
            // Publishes this task as the running one so the cleanup paths can cancel it.
            CloudClientFactory.tokenTask = this;
            // Each run uses a new downloader built from the current pluginManager, storage and
            // full-version flag.
            installer = new S3PluginDownloader(EmuCloudActivity.this, pluginManager, storage, fullVersion);
            if (installer.useTestServer) {
                Messages.showToastWithLength(EmuCloudActivity.this, true, "Running in Test Mode");
            }

            String message = getString(R.string.cloudConnect_message);

            // 화면 켜짐 유지
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The dialog is indeterminate and can be cancelled with back, but not by touching
            // outside it.
            progressDialog = ProgressDialog.show(EmuCloudActivity.this, "",
                    message, true, true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // cancel(true) returns false when the task has already finished, in which case
                    // nothing else happens.
                    if (PluginListTask.this.cancel(true)) {
                        // 취소 후 클라이언트를 종료한다
                        S3ClientShutdownTask shutdown = new S3ClientShutdownTask();
                        // The S3 client shutdown is posted to a UI-thread Handler with no delay,
                        // so it runs after this listener returns rather than inside it.
                        Runnable task = new BackgroundRunner(shutdown);
                        Handler handler = new Handler();
                        handler.postDelayed(task, 0);
                        // The field is cleared so onProgressUpdate stops writing to the cancelled
                        // dialog; refreshList then redraws the unchanged options.
                        progressDialog = null;
                        refreshList();

                        Messages.showFormattedToast(EmuCloudActivity.this, R.string.toast_operationCancelled);
                    }
                }

            });
        }

        @Override
        public void onProgressUpdate(Object[] status) 
        {
            // Status always arrives as a one-element String array, from onStatus or from
            // doInBackground's direct publishProgress calls.
            String message = ((String[]) status)[0];
            if (progressDialog != null) {
                progressDialog.setMessage(message);
            }
        }

    }

    /**
     * 플러그인 설치 용 AsyncTask。
     */
    public static class PluginInstallTask extends AsyncTask implements S3PluginDownloader.StatusListener
    {
        /**
         * Created in onPreExecute and dismissed in onPostExecute.
         */
        public ProgressDialog progressDialog;
        public S3PluginDownloader installer;
        public File pluginFile;   // 플러그인 파일
        public InstallCallback callback;  // 설치 후 콜백
        /**
         * Must be an Activity, since it is cast to Activity for locking and unlocking the
         * orientation.
         */
        public Context context;
        /**
         * Passed to unzipPlugin and PluginInstallPrompt; the menu install path passes false.
         */
        public boolean overwrite;

        /**
         * 파일명과 콜백을 지정해서 설치한다
         */
        public PluginInstallTask(Context context, S3PluginDownloader installer,
                                 File pluginFile, boolean overwrite, InstallCallback callback)
        {
            this.installer = installer;
            this.pluginFile = pluginFile;
            this.overwrite = overwrite;
            this.progressDialog = null;
            this.context = context;
            this.callback = callback;
        }

        @Override
        public void onStatus(String status) {
            String[] message = { status };
            // publishProgress→onProgressUpdate()
            publishProgress(message);
        }

        @Override
        public Object doInBackground(Object[] params) {
            Integer[] array = (Integer[]) params;
            // 화면 회전 잠금
            Utility.setOrientationFromRotation((Activity) context);

            // Starts at 1, which is returned when the temporary file cannot be created.
            int result = 1;
            File tempFile;
            try {
                // The temporary file receives the extracted config.cfg and is deleted before the
                // method returns.
                tempFile = File.createTempFile("config", ".tmp");
            } catch (IOException ex) {
                Logger.error("CBLOG_ERROR", "Installing plugin failed!");
                Messages.showToast((Activity) installer.context,
                        installer.context.getString(R.string.toast_pluginInstallOneFail, pluginFile.getName()));
                return result;
            }

            // 압축 파일에서 config.cfg 를 읽는다
            String config = null;
            ZipFile zipFile = null;
            try {
                zipFile = new ZipFile(pluginFile);
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                // Only the first non-directory entry whose name, after Utility.getFileName2,
                // equals config.cfg is read.
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (entry != null && !entry.isDirectory()
                            && Utility.getFileName2(entry.toString()).equals("config.cfg")) {
                        config = Utility.extractZipEntry(zipFile, entry, tempFile);
                        break;
                    }
                }
            } catch (ZipException ex) {
                Log.e("Utility", "ZipException in method unzipAll", ex);
            } catch (IOException ex) {
                Log.e("Utility", "IOException in method unzipAll", ex);
            } catch (Exception ex) {
                Log.e("Utility", "Unzip error", ex);
            } finally {
                if (zipFile != null) {
                    try {
                        zipFile.close();
                    } catch (IOException ex) {
                        Log.e("Utility", "IOException in method unzipAll", ex);
                    }
                }
            }

            if (config == null) {
                Logger.error("CBLOG_ERROR", "Installing plugin failed!");
                Messages.showToast((Activity) installer.context,
                        installer.context.getString(R.string.toast_pluginInstallOneFail, pluginFile.getName()));
                result = 8;
            }
            else {
                ConfigFile configFile = new ConfigFile(config);
                // The emu key of the INFO section names the core, and that core's own section
                // supplies ver, if_hex_ver and neon.
                String emuName = configFile.getValue("INFO", "emu");
                if (emuName == null) {
                    Logger.error("CBLOG_ERROR", "Installing plugin failed!");
                    Messages.showToast((Activity) installer.context,
                            installer.context.getString(R.string.toast_pluginInstallOneFail, pluginFile.getName()));
                    result = 16;
                }
                else if (installer.coreRegistry.isBuiltinCore(emuName)) {
                    Logger.error("CBLOG_ERROR", "Installing plugin failed!");
                    Messages.showToast((Activity) installer.context,
                            installer.context.getString(R.string.toast_pluginInstallBuiltinOneFail, pluginFile.getName()));
                    result = 16;
                }
                else {
                    // ver is parsed with 0 as the fallback value.
                    int version = FileUtil.parseIntOr(configFile.getValue(emuName, "ver"), 0);
                    int interfaceVersion = EmuFunctionJni.cbInterfaceVersionGet();
                    String hexVersion = configFile.getValue(emuName, "if_hex_ver");
                    int requiredVersion;
                    // if_hex_ver is hexadecimal, e.g. "1A" gives 26; a missing, empty or malformed
                    // value gives 0.
                    if (!TextUtils.isEmpty(hexVersion)) {
                        try {
                            requiredVersion = Integer.parseInt(hexVersion, 16);
                        } catch (NumberFormatException ex) {
                            requiredVersion = 0;
                        }
                    } else {
                        requiredVersion = 0;
                    }

                    // The package is accepted when its required interface version does not exceed
                    // the one the native library reports, e.g. required 26 with native 27 passes.
                    if (requiredVersion <= interfaceVersion) {
                        int neon = FileUtil.parseIntOr(configFile.getValue(emuName, "neon"), 0);
                        // When the installed core is newer than the package, PluginInstallPrompt
                        // takes over on the UI thread and this task does not unzip.
                        if (installer.coreRegistry.getCoreVersion(emuName) > version) {
                            // 설치된 버전이 더 새로우면 확인한다
                            ((Activity) installer.context).runOnUiThread(
                                    new PluginInstallPrompt(installer, emuName, pluginFile, neon, overwrite));
                        }
                        else if (installer.unzipPlugin(pluginFile, emuName, true, overwrite) != 0) {
                            String message = installer.context.getString(R.string.toast_pluginInstallOneFail, pluginFile.getName());
                            Messages.showToast((Activity) installer.context, message);
                        }
                        else {
                            String message = installer.context.getString(R.string.toast_pluginInstallSuccess);
                            Messages.showToast((Activity) installer.context, message);
                        }
                        // result is 0 whenever the interface check passed, including the branch
                        // where unzipping failed.
                        result = 0;
                    }
                    else {
                        // 지원하지 않는 인터페이스 버전
                        ((Activity) installer.context).runOnUiThread(new VerifyErrorToast(installer, emuName));
                        result = 16;
                    }
                }
            }
            // The temp file is removed on every path that got past its creation.
            tempFile.delete();
            return result;
        }

        @Override
        public void onPostExecute(Object taskResult) {
            Integer result = (Integer) taskResult;
            // 화면 회전 잠금 해제
            Utility.unlockOrientation((Activity) context);

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // The callback runs on the UI thread after the dialog is gone; the menu install path
            // uses it to reload the plugin list.
            if (callback != null) {
                // 설치 완료 콜백을 실행한다
                callback.onInstallFinished(pluginFile, result);
            }
        }

        @Override
        public void onPreExecute() {
            String message = context.getString(R.string.cloudInstall_message, pluginFile.getName());
            // Unlike the list task's dialog, this one cannot be cancelled.
            progressDialog = ProgressDialog.show(context, "", message, true, false);
            progressDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        public void onProgressUpdate(Object[] status) {
            String message = ((String[]) status)[0];
            if (progressDialog != null) {
                progressDialog.setMessage(message);
            }
        }
    }

    /**
     * 플러그인 설치용 콜백
     */
    public interface InstallCallback {
        /**
         * Receives the archive that was processed and the task's result code, on the UI thread.
         */
        void onInstallFinished(File pluginFile, int result);
    }
}
