package com.syrolix.classicboy;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.InflateException;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import app.assets.AssetExtractTask;
import app.assets.ExtractFragment;
import app.settings.AppData;
import app.ui.PermissionErrorListener;
import app.ui.SplashRetryListener;
import app.ui.EmulatorApp;
import app.ui2.Messages;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.BaseSplashActivity;
import com.syrolix.lib_classicboy.EmuFunctionJni;

import java.io.IOException;
import java.io.OutputStream;

public class SplashActivity extends BaseSplashActivity implements AssetExtractTask.ExtractListener
{

	public ImageView logoUp, logoDown, logoBall;
	public ImageView starBg1, starBg2, starBg3;
	public TextView promptText, copyrightText, progressText;
	public ProgressBar progressBar;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A result for request code 1 closes the splash whatever the result code is.
		if (requestCode == 1)
		{
			finish();
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A test launch turns off the splash animation and both circular reveals, so screens open
		// without waiting on them.
		if (this.getIntent().getBooleanExtra("TAG_ANDROID_TEST", false))
		{
			prefs.splashLogoAnimationActive = false;
			prefs.circleRevealMainActivityActive = false;
			prefs.circleRevealScanActivityActive = false;
		}

		// Kept so the extraction fragment can be given this activity as its listener further down.
		settingsHelper = this;
		// The screen stays on while the splash is shown.
		getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON, LayoutParams.FLAG_KEEP_SCREEN_ON);

		try
		{
			setContentView(R.layout.activity_splash);
		}
		catch (InflateException e)
		{
			// On a failed inflate the method returns here, so no view fields are set and no
			// further setup runs.
			Log.e("SplashActivity", "Resource NOT found");
			Messages.showToast(this, getString(R.string.invalidInstallApp_message, new Object[0]));
			return;
		}
		//retrieve resources
		progressText = findViewById(R.id.textProgress);
		promptText = findViewById(R.id.textPrompt);
		copyrightText = findViewById(R.id.textcr);
		// Same two-step native read: first the byte length for index 10, then a buffer of that
		// size is filled and decoded with the default charset.
		byte[] crBytes = new byte[EmuFunctionJni.CB819A7E85291748CB208EF036148CC522(10)];
		EmuFunctionJni.CBC8CDCE9C0B068E0604EC3C658642B9C3(crBytes, 10);
		String crText = new String(crBytes);
		copyrightText.setText(crText);
		progressBar = findViewById(R.id.extractorProgressBar);
		// The progress bar is hidden when the stored version equals the last app version.
		if (gameState.versionCode == gameState.getLastAppVersion())
		{
			progressBar.setVisibility(View.INVISIBLE);
		}
		//create Tv Channel
		if (settingsManager.isTelevision && AppData.isOreoOrLater
				&& settingsManager.prefs.getLong("app:TVChannelId", -1L) == -1L)
		{
			// Runs only while no channel id is stored (default -1); the id saved below makes later
			// launches skip this block.
			ContentValues builder = new ContentValues();
			//create intent to start this activity
			Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
			// NEW_TASK is needed because the launch comes from outside any activity of this app.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			//add required information
			builder.put("type", "TYPE_PREVIEW");
			builder.put("display_name", getString(R.string.recentGames_title));
			// The intent becomes an intent: URI string that the channel stores as its app link.
			Uri intentUri = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME));
			builder.put("app_link_intent_uri", intentUri == null ? null : intentUri.toString());
			Context context = getApplicationContext();
			ContentResolver resolver = context.getContentResolver();
			Uri channelsUri = TvContract.Channels.CONTENT_URI;
			// Removals act on this copy, not on builder.
			ContentValues values = new ContentValues(builder);
			//remove the columns that this platform version does not know
			int sdkInt = Build.VERSION.SDK_INT;
			// Of the values set above, only app_link_intent_uri is in these lists; below level 23
			// it is dropped, leaving just type and display_name.
			if (sdkInt < 23)
			{
				values.remove("app_link_color");
				values.remove("app_link_text");
				values.remove("app_link_icon_uri");
				values.remove("app_link_poster_art_uri");
				values.remove("app_link_intent_uri");
				values.remove("internal_provider_flag1");
				values.remove("internal_provider_flag2");
				values.remove("internal_provider_flag3");
				values.remove("internal_provider_flag4");
			}
			if (sdkInt < 26)
			{
				values.remove("internal_provider_id");
				values.remove("transient");
				values.remove("configuration_display_order");
				values.remove("system_channel_key");
			}
			// These three columns are dropped on every platform level.
			values.remove("browsable");
			values.remove("locked");
			values.remove("system_approved");
			long channelId = ContentUris.parseId(resolver.insert(channelsUri, values));
			// The id is stored at once, before the logo write, so a failed logo does not make the
			// next launch create a second channel.
			settingsManager.prefs.edit().putLong("app:TVChannelId", channelId).apply();
			// The launcher icon is written to the channel as a full-quality PNG.
			Bitmap logo = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
			//write logo to channel
			Uri logoUri = TvContract.buildChannelLogoUri(channelId);
			try (OutputStream os = context.getContentResolver().openOutputStream(logoUri))
			{
				logo.compress(Bitmap.CompressFormat.PNG, 100, os);
				os.flush();
			}
			catch (SQLiteException | IOException e)
			{
				// the channel stays without a logo
			}
			// ask the system to show the channel
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				TvContract.requestChannelBrowsable(context, channelId);
		}

		logoUp = (ImageView)findViewById(R.id.appLogoUp);
		logoDown = (ImageView)findViewById(R.id.appLogoDown);
		logoBall = (ImageView)findViewById(R.id.appLogoBall);

		starBg1 = (ImageView)findViewById(R.id.bgStart1);
		starBg2 = (ImageView)findViewById(R.id.bgStart2);
		starBg3 = (ImageView)findViewById(R.id.bgStart3);

		// Two chains run side by side: logoUp moves down, then bounces while logoBall bounces;
		// logoDown moves up, then bounces. The stars blink on their own.
		if (prefs.splashLogoAnimationActive)
		{

			Animation starA1 = AnimationUtils.loadAnimation(this, R.anim.star_blink1);
			Animation starA2 = AnimationUtils.loadAnimation(this, R.anim.star_blink2);
			Animation starA3 = AnimationUtils.loadAnimation(this, R.anim.star_blink3);

			final Animation logoAnimD = AnimationUtils.loadAnimation(this, R.anim.move_down);
			final Animation logoAnimBounceD = AnimationUtils.loadAnimation(this, R.anim.down_bounce);
			final Animation logoAnimU = AnimationUtils.loadAnimation(this, R.anim.move_up);
			final Animation logoAnimBounceU = AnimationUtils.loadAnimation(this, R.anim.up_bounce);
			final Animation bounceAnim = AnimationUtils.loadAnimation(this, R.anim.logo_bounce);
			final Animation ballBounce = AnimationUtils.loadAnimation(this, R.anim.ball_bounce);

			starBg1.startAnimation(starA1);
			starBg2.startAnimation(starA2);
			starBg3.startAnimation(starA3);

			// The listener is set before startAnimation so the end callback is in place when the
			// move finishes.
			logoAnimD.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationStart(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					logoUp.startAnimation(logoAnimBounceD);
					logoBall.startAnimation(ballBounce);
				}
			});
			logoUp.startAnimation(logoAnimD);

			logoAnimU.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationStart(Animation animation)
				{
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					logoDown.startAnimation(logoAnimBounceU);
				}
			});
			logoDown.startAnimation(logoAnimU);
		}

		//
		//manage fragment
		//
		FragmentManager fragmentManager = getSupportFragmentManager();
		// After a recreation the same fragment is found by its tag, so extraction is not started
		// twice.
		splashController = (ExtractFragment)fragmentManager.findFragmentByTag("AssetsExtractFragment");
		if (splashController == null)
		{
			// Only a new fragment resets the flag; a saved state below can set it again.
			extractingAssets = false;
			Bundle mapping = new Bundle();
			// No source path is given; the destination and the auto ROM dir come from gameState,
			// and the asset path and timestamp arrays are the ones set by the application class.
			mapping.putString("srcPath", null);
			mapping.putString("destPath", gameState.dataParentPath);
			mapping.putString("autoRomDir", gameState.versionDataDir);
			//transfer arrays
			mapping.putStringArray("assetsArray", EmulatorApp.romPaths);
			mapping.putLongArray("timestampArray", EmulatorApp.romSizes);
			//create new fragment that is attached to activity
			splashController = new ExtractFragment();
			splashController.setArguments(mapping);
			splashController.listener = settingsHelper;
			// This tag must match the one used for the lookup above.
			//display fragment
			fragmentManager.beginTransaction().add(splashController, "AssetsExtractFragment").commit();
		}
		else
		{
			//re-attach listener
			splashController.listener = settingsHelper;
		}

		//retrieve state from the saved instance state
		if (savedInstanceState != null)
		{
			// Saved flags take priority over the value set when the fragment was created.
			requestingPermissions = savedInstanceState.getBoolean("STATE_REQUESTING_PERMISSIONS");
			extractingAssets = savedInstanceState.getBoolean("STATE_EXTRACTING_ASSETS");
			requestingAppUpdate = savedInstanceState.getBoolean("STATE_REQUESTING_APP_UPDATE");
		}
		//decide on the storage mode
		if (prefs.targetAtApi30Enabled)
		{
			// Android 10 or later uses non-legacy storage; from Lollipop to before 10, legacy
			// needs both read and write granted, so read alone gives non-legacy; earlier versions
			// use legacy.
			if (AppData.isAndroid10OrLater)
				gameState.setLegacyStorage(false);
			else if (AppData.isLollipopOrLater)
			{
				int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
				int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
				if (readPermission == PackageManager.PERMISSION_GRANTED)
					if (writePermission == PackageManager.PERMISSION_GRANTED)
						gameState.setLegacyStorage(true);
					else gameState.setLegacyStorage(false);
				else gameState.setLegacyStorage(false);
			}
			else gameState.setLegacyStorage(true);

			// On Android 10 or later, or once the first-run flag is stored (default false), the
			// permission routing below is skipped.
			if (AppData.isAndroid10OrLater || gameState.appPreferences.getBoolean("isAppRunFirstTime", false))
			{
				continueStartup();
				return;
			}
		}
		// route to the permissions check
		if (!requestingPermissions)
		{
			// && binds tighter than ||, so this reads (read and write granted) or before Lollipop;
			// either way startup goes on.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
					|| !AppData.isLollipopOrLater)
				continueStartup();
			else
			{
				// a rationale can only be asked for from Marshmallow on
				int sdkInt = Build.VERSION.SDK_INT;
				// Before Marshmallow each part is true, so the request is made directly; from
				// Marshmallow on, it is made only when neither permission needs a rationale, and
				// otherwise the dialog is shown.
				if ((sdkInt >= Build.VERSION_CODES.M ? !shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE) : true)
						&& (sdkInt >= Build.VERSION_CODES.M ? !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) : true))
					requestStoragePermissions();
				else
				{
					// let the user decide with the dialog buttons
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.assetExtractor_permissions_title));
					builder.setMessage(getString(R.string.assetExtractor_permissions_rationale));
					// OK goes to the retry listener and Cancel to the permission-error listener;
					// with setCancelable(false) the dialog can only be closed with one of the two
					// buttons.
					builder.setPositiveButton(getString(android.R.string.ok), new SplashRetryListener(this));
					builder.setNegativeButton(getString(android.R.string.cancel), new PermissionErrorListener(this));
					builder.setCancelable(false);
					// store reference
					dialog = builder.show();
				}
			}
		}
	}
}
