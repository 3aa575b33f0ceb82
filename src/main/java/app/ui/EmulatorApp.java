/*
 * Application class that loads the native library when the class is initialised and keeps
 * process-wide state in static fields. On start, onCreate stores the application context, creates
 * the configuration singleton, makes a native call, creates the core registry, runs the tamper
 * check and may apply the saved locale. It then creates the billing data source. loadClassByName
 * depends on onCreate having set appContext whenever no packageOverride is given.
 */
package app.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import app.cloud.TamperCheck;
import app.core.CoreRegistry;
import app.settings.AppConfig;
import app.settings.AppSettings;
import app.util.StringUtils;
import app.util.LocaleWrapper;

import com.syrolix.lib_classicboy.EmuFunctionJni;
import com.syrolix.lib_classicboy.billing.BillingDataSource;

public class EmulatorApp extends MultiDexApplication
{
	public static String dataDirPath, defaultTag, packageOverride;
	public static int bootStage, bootFlags, sessionCount;
	public static String[] romNames, romPaths;
	public static long[] romSizes;
	public static Context appContext;
	public static boolean debugMode, preloadOnStart;
	// Set by a flavour that shows core names without the console name.
	public static boolean displayNameOnly;
	public BillingDataSource billingSource;
	public String[] inAppSkus, subscriptionSkus, promoSkus;

	static
	{
		EmuFunctionJni.loadNativeLibName("classicboy");
	}
	
	/**
	 * Drops a leading "Base" and looks up the rest under packageOverride, or under the app package
	 * when that is null or empty. For example, "BaseMenu" with package a.b loads a.b.Menu. A
	 * missing class is logged and gives null rather than an exception.
	 */
	public static Class<?> loadClassByName(String className)
	{
		String searchName = className;
		if (searchName.startsWith("Base"))
			searchName = searchName.substring(4);

		String pkg = packageOverride;
		// Needs appContext, so calling this before onCreate with no override throws a
		// NullPointerException.
		if (TextUtils.isEmpty(pkg))
			pkg = appContext.getPackageName();

		Class<?> result = null;
		className = StringUtils.concat(pkg, ".", searchName);
		try
		{
			result = Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
			Log.e("CBLOG_ERROR", "Class not found! name = " + className);
		}
		return result;
	}

	public static int getSessionCount()
	{
		return sessionCount;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		appContext = getApplicationContext();
		defaultTag = "";

		// The configuration singleton is created first, and the locale check below reads its
		// emuGameProcessEnabled flag.
		AppConfig.getInstance();
		EmuFunctionJni.CB17BB399E99C60C668149343F9076C278();
		CoreRegistry.getInstance();
		
		TamperCheck tamp_check = TamperCheck.getInstance();
		tamp_check.check(appContext);
		
		if (AppConfig.getInstance().emuGameProcessEnabled)
			LocaleWrapper.setLocale(AppSettings.getLocaleCode(this));

		// Created last, with the three SKU arrays as they are at this point; nothing in this class
		// assigns them.
		billingSource = BillingDataSource.getInstance(this, inAppSkus, subscriptionSkus, promoSkus);
	}
}
