/*
 * Sets up the application once at launch by filling static fields of the base application class,
 * reading two subscription ids from native code and handing a startup flag list to native code.
 * The static block runs once, when the class loads, before onCreate. In onCreate the fields and
 * both ids are assigned before super.onCreate() runs, and the flag list is built and sent only
 * after it.
 */
package com.syrolix.classicboy;

import android.os.Build;

import app.core.options.AssetManifest;
import app.core.options.CoreOptionLabels;
import app.settings.AppData;
import app.ui.EmulatorApp;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.EmuFunctionJni;

import java.util.ArrayList;
import java.util.List;

/**
 * Start point when the app is loaded.
 *
 */
public class AppClassicboy extends EmulatorApp
{
	static
	{
		// Assigned in the static block, so it is set before any instance exists, not per onCreate
		// call.
		bootFlags = R.drawable.icon;
		CoreOptionLabels.registerAllLabels();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate()
	{
		dataDirPath = "com.syrolix.classicboypro";
		sessionCount = 2;
		packageOverride = AppClassicboy.class.getPackage().getName();
		debugMode = true;
		romNames = AssetManifest.systemNames;
		bootStage = 1;
		romPaths = AssetManifest.assetPaths;
		romSizes = AssetManifest.fileTimestamps;

		// Each id is read in two native calls: the first gives its byte length for the index, the
		// second fills a buffer of that size; a length of 0 skips the fill and leaves the id null.
		int firstSkuLength = EmuFunctionJni.CB71AD1E542DA6390C234BB05A30CCE0B7(1);
		byte[] firstSkuBytes = 
			(firstSkuLength == 0) ? null
			: new byte[firstSkuLength];
		if (firstSkuBytes != null)
			EmuFunctionJni.CB5CF1989FC2BD8A627CE854DC9D9A2F42(firstSkuBytes, 1);
		// The bytes are decoded with the platform default charset.
		String firstSku = (firstSkuBytes == null) ? null : new String(firstSkuBytes);
		int secondSkuLength = EmuFunctionJni.CB71AD1E542DA6390C234BB05A30CCE0B7(2);
		byte[] secondSkuBytes = 
			(secondSkuLength == 0) ? null
			: new byte[secondSkuLength];
		if (secondSkuBytes != null)
			EmuFunctionJni.CB5CF1989FC2BD8A627CE854DC9D9A2F42(secondSkuBytes, 2);
		String secondSku = (secondSkuBytes == null) ? null : new String(secondSkuBytes);
		inAppSkus = null;
		// Always two entries, in index order (1 then 2); either may be null when its length was 0.
		subscriptionSkus = new String[]{firstSku, secondSku};
		promoSkus = null;
		super.onCreate();

		defaultTag = getString(R.string.app_name_whole);
		// Holds alternating flag and value strings, such as "--minSdkVersion" then "18", so every
		// flag is directly followed by its value.
		List<Object> arrays = new ArrayList<>();
		List<String> strings = new ArrayList<>();
		strings.add("--appId");
		strings.add("androidx.multidex");
		strings.add("--buildType");
		strings.add("release");
		strings.add("--minSdkVersion");
		strings.add(""+18);
		strings.add("--sdkVersion");
		strings.add(""+Build.VERSION.SDK_INT);
		strings.add("--flavor");
		strings.add("lite");
		strings.add("--verName");
		strings.add("");
		strings.add("--verCode");
		strings.add(""+-1);
		strings.add("--gitHash");
		strings.add("f67edbee");
		strings.add("--buildTime");
		strings.add("20211024-10:20:58");


		strings.add("--workDir");
		// The parent of the files directory, which is the app's own data directory.
		strings.add(this.getFilesDir().getParentFile().getAbsolutePath());
		strings.add("--libDir");
		strings.add(AppData.getNativeLibPath(this));
		strings.add("--libGitHash");
		strings.add("f67edbee");
		strings.add("--libBuildTime");
		strings.add("20211024-10:20:58");
		
		arrays.addAll(strings);
		// The pairs go to native code as one Object[], so the flag-then-value order must be kept.
		EmuFunctionJni.CB07B94F02FCEC10B435DD0B72B9ED49FA(arrays.toArray(), 0);
	}
}
