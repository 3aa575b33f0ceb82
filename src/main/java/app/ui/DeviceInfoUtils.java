/*
 * Static helpers for several jobs: input-device and motion-event text for diagnostics, a hardware
 * report, file-list adapters with type icons, preference toggling and repair, little-endian long
 * packing, RSA key parsing and signature checks, HTTP method tests, and bitmap loading. The
 * diagnostic methods read axes through getMotionRanges, which picks a method by API level, and
 * label source bits through sourceName. When the AppData version flags rule out the needed APIs,
 * these methods return empty text.
 */
package app.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import app.settings.AppData;
import app.util.Logger;
import app.util.Utility;

import com.syrolix.classicboypro.R;

import okhttp3.HttpUrl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class DeviceInfoUtils {

	/**
	 * Appends sourceName(flag) when value shares at least one bit with flag; for example, value
	 * 0x11 with flag 0x10 adds one name.
	 */
	public static void addFlagName(int value, int flag, List<String> nameList) {
		if ((value & flag) > 0) {
			nameList.add(sourceName(flag));
		}
	}

	/**
	 * Returns false, so no new load starts, when the view already holds a task for the same
	 * non-zero artId. Otherwise it calls cancel(true) on any existing task and returns true. An
	 * artId of 0 never counts as a match.
	 */
	public static boolean cancelPreviousLoad(long artId, ImageView imageView)
	{
		app.ui2.ArtDownloadTask artDownloadTask = getTaskFromView(imageView);
		if (artDownloadTask != null)
		{
			long bitmapArtId = artDownloadTask.artId;
			if (bitmapArtId != 0l && bitmapArtId == artId)
			{
				return false;
			}
			else
			{
				artDownloadTask.cancel(true);
			}
		}
		return true;
	}

	/**
	 * Returns null when the view is null or its drawable is not a WeakBitmapDrawable.
	 */
	public static app.ui2.ArtDownloadTask getTaskFromView(ImageView imageView)
	{
		if (imageView != null)
		{
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof app.ui2.WeakBitmapDrawable)
			{
				return ((app.ui2.WeakBitmapDrawable) drawable).task.get();
			}
		}
		return null;
	}

	/**
	 * Both layout arguments use the two-text-with-icon row layout, with text1 as the text view id.
	 */
	public static <T> ArrayAdapter<T> createItemAdapter(Context context, List<T> values, app.dialog2.ItemViewBinder<T> itemViewBinder)
	{
		app.dialog2.ViewBinder<T> viewBinder = new app.ItemLists.Binder<T>(itemViewBinder);

		return new app.dialog2.ItemListAdapter<>(context,
				R.layout.list_item_two_text_icon,
				R.id.text1,
				values,
				R.layout.list_item_two_text_icon,
				viewBinder);
	}

	/**
	 * values holds full paths and charSequenceArrayList holds the display names at the same
	 * positions, so both lists must match in length and order.
	 */
	public static ArrayAdapter<String> createFileListAdapter(Context context, List<String> values, final List<CharSequence> charSequenceArrayList)
	{
		return createItemAdapter(context, values, new app.dialog2.ItemViewBinder<String>()
		{
			@Override
			public void bind(String item, int position, TextView text1, TextView text2, ImageView icon)
			{
				if (!TextUtils.isEmpty(item))
				{

					String name = charSequenceArrayList.get(position).toString();

					// A ".." display name marks the parent-folder row and always gets the up icon.
					if (name.equals(".."))
					{
						text1.setText(R.string.pathPreference_parentFolder);

						icon.setVisibility(View.VISIBLE);
						icon.setImageResource(R.drawable.ic_browser_up);
					}
					else
					{
						text1.setText(name);

						// 8 = folder, 5 = supported game file, 4 = archive, 0 = any other file
						int type = 0;
						boolean missingExtension = false;

						File file = new File(item);
						// Checks run in order: directory, then the core's extension list, then the
						// archive test. For example, "Game.GB" with "gb" in the list becomes type
						// 5.
						if (file.exists() && file.isDirectory())
						{
							type = 8;
						}
						else
						{
							ArrayList<String> coreExtensions = app.core.CoreRegistry.getInstance().getSelectedCore().getSelectedItem().extensions;
							// missingExtension is set only inside this branch, so when the core
							// has no extension list, extensionless names still reach the archive
							// test.
							if (coreExtensions != null && !coreExtensions.isEmpty())
							{
								String fileName = file.getName();
								int dotIndex = fileName.lastIndexOf(".");
								if (dotIndex < 0)
								{
									// Files without an extension are never checked for archives
									type = 0;
									missingExtension = true;
								}
								else
								{
									dotIndex++;

									// Lowercasing with Locale.US makes "ROM.GBA" match a "gba"
									// entry. A name ending in "." gives an empty extension, stays
									// type 0 and is still tested as an archive.
									String ext = fileName.substring(dotIndex).toLowerCase(Locale.US);

									if (!TextUtils.isEmpty(ext))
									{
										if (coreExtensions.contains(ext))
										{
											type = 5;
										}
									}
								}
							}
							if(type == 0 && !missingExtension)
							{
								if (app.files.FileTypes.isArchive(file.getAbsolutePath()))
								{
									type = 4;
								}
							}
						}

						if (type == 8)
						{
							icon.setVisibility(View.VISIBLE);
							icon.setImageResource(R.drawable.ic_folder);
						}
						else if (type == 4)
						{
							icon.setVisibility(View.VISIBLE);
							icon.setImageResource(R.drawable.ic_file_zip);
						}
						else if (type == 5)
						{
							icon.setVisibility(View.VISIBLE);
							icon.setImageResource(R.drawable.ic_file_game);
						}
						else
						{
							icon.setVisibility(View.VISIBLE);
							icon.setImageResource(R.drawable.ic_file);
						}
					}

					text2.setVisibility(View.GONE);
					text2.setText(null);
				}
			}
		});
	}

	/**
	 * If no preference exists under key, nothing changes. Any exception is caught and logged
	 * rather than passed to the caller.
	 */
	public static void updatePreferenceState(app.dialog.BaseActivity baseActivity, String key, boolean enabled)
	{
		try
		{
			Preference preference = baseActivity.preferenceScreen.findPreference(key);
			if(preference != null)
			{
				preference.setEnabled(enabled);
			}
		}
		catch (Exception e)
		{
			Logger.error("CBLOG_ERROR", "Background thread exception!");
			e.printStackTrace();
		}
	}

	/**
	 * Builds a long from width bytes starting at offset, with the lowest index as the least
	 * significant byte. For example, {0x34, 0x12} with width 2 gives 0x1234. A width of 0 returns
	 * 0, and a width above 8 throws.
	 */
	public static long readLittleEndianLong(byte[] bytes, int offset, int width)
	{
		if (width > 8)
		{
			String message = "Can't read more than eight bytes into a long value";
			throw new IllegalArgumentException(message);
		}

		long result = 0;
		for (int i = 0; i < width; i++)
		{
			// Masking with 0xFF stops sign extension, so byte 0x80 adds 128 rather than a negative
			// value.
			long currentByte = bytes[offset + i] & 0xFF;
			result |= currentByte << (i * 8);
		}

		return result;
	}

	/**
	 * Writes the default string when the stored value is absent or matches no entry of the
	 * allowed-values array. For example, a stored "x" with allowed {"a","b"} is replaced; a valid
	 * value is left untouched.
	 */
	public static void setDefaultIfInvalid(Resources resources, SharedPreferences prefs, String settingKey, int defaultValResId, int possibleValuesResId)
	{
		String currentValue = prefs.getString(settingKey, null);
		String defaultValue = resources.getString(defaultValResId);
		String[] possibleValues = resources.getStringArray(possibleValuesResId);

		int index = -1;
		if (possibleValues != null)
		{
			for (int i = 0; i < possibleValues.length; i++)
			{
				if (currentValue == null ? possibleValues[i] == null : currentValue.equals(possibleValues[i]))
				{
					index = i;
					break;
				}
			}
		}

		boolean isValidChoice = (index != -1);

		if (!isValidChoice)
		{
			prefs.edit().putString(settingKey, defaultValue).apply();
		}
	}

	/**
	 * Decodes a Base64 X.509 public key blob into an RSA key. A bad key structure becomes an
	 * IOException, a missing RSA provider becomes a RuntimeException, and malformed Base64 lets
	 * decode's IllegalArgumentException pass through.
	 */
	public static PublicKey parsePublicKey(String encodedPublicKey) throws IOException
	{
		try
		{
			byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e);
		}
		catch (InvalidKeySpecException e)
		{
			String message = "Invalid key specification: " + e;
			throw new IOException(message);
		}
	}

	/**
	 * Callers must pass the masked action: a raw 261 (pointer 1 down) matches no case and returns
	 * ACTION_261. ACTION_MOVE reads MOVE when invalidDevice is true and MULTIPLE otherwise.
	 */
	public static String motionActionName(int action, boolean invalidDevice)
	{
		switch(action)
		{
			case MotionEvent.ACTION_DOWN: return "DOWN";
			case MotionEvent.ACTION_UP: return "UP";
			case MotionEvent.ACTION_MOVE: return invalidDevice ? "MOVE" : "MULTIPLE";
			case MotionEvent.ACTION_POINTER_DOWN: return "POINTER_DOWN";
			case MotionEvent.ACTION_POINTER_UP: return "POINTER_UP";
			case MotionEvent.ACTION_CANCEL: return "CANCEL";
			case MotionEvent.ACTION_SCROLL: return "SCROLL";
			case MotionEvent.ACTION_OUTSIDE: return "OUTSIDE";
			case MotionEvent.ACTION_HOVER_ENTER: return "HOVER_ENTER";
			case MotionEvent.ACTION_HOVER_EXIT: return "HOVER_EXIT";
			case MotionEvent.ACTION_HOVER_MOVE: return "HOVER_MOVE";
		}
		return "ACTION_" + Integer.toString(action);
	}

	/**
	 * Matching is exact and case-sensitive, so "get" counts as non-safe.
	 */
	public static boolean isNonSafeMethod(String method) {
		return !method.equals("GET") && !method.equals("HEAD");
	}

	/**
	 * Lists each device whose axis mapping has a non-empty signature, with its type, signature,
	 * the signature's String hashCode and a mode label for each axis whose source is exactly
	 * SOURCE_JOYSTICK. Modes 0 to 3 print Unknown, Ignored, Stick and Trigger; any other mode
	 * prints an empty label.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public static String describeInputDevices()
	{
		StringBuilder buffer = new StringBuilder();

		if(AppData.isHoneycombMr1OrLater)
		{
			int[] deviceIds = InputDevice.getDeviceIds();
			for (int i = 0; i < deviceIds.length; i++)
			{
				InputDevice inputDevice = InputDevice.getDevice(deviceIds[i]);

				app.core.touch.layout.AxisMapping axisMapping = app.core.touch.layout.AxisMapping.forDevice(inputDevice);

				if(TextUtils.isEmpty(axisMapping.signature))
				{
					continue;
				}

				buffer.append("Device: " + inputDevice.getName() + "\n");
				buffer.append("Type: " + axisMapping.type + "\n");
				buffer.append("Signature: " + axisMapping.signature + "\n");
				buffer.append("Hash: " + axisMapping.signature.hashCode() + "\n");

				List<InputDevice.MotionRange> motionDeviceAxes = getMotionRanges(inputDevice);
				for (InputDevice.MotionRange axis : motionDeviceAxes)
				{
					if (axis.getSource() == InputDevice.SOURCE_JOYSTICK)
					{
						int axisId = axis.getAxis();

						String axisName = MotionEvent.axisToString(axisId);

						int axisValue = axisMapping.axisModes.get(axisId);

						String valueDescription = "";
						switch (axisValue)
						{
							case 0:
								valueDescription = "Unknown";
								break;
							case 1:
								valueDescription = "Ignored";
								break;
							case 2:
								valueDescription = "Stick";
								break;
							case 3:
								valueDescription = "Trigger";
								break;
						}

						buffer.append("  " + axisName + ": " + valueDescription + "\n");
					}
				}

				buffer.append("\n");
			}
		}

		return buffer.toString();
	}

	/**
	 * Returns round(min * t + max * (1 - t)), so t = 0 gives max and t = 1 gives min. For example,
	 * min 0, max 10 and t 0.25 give 7.5, which rounds to 8.
	 */
	public static int lerpRound(float min, float max, float t)
	{
		float endpoint0 = min * t;
		float endpoint1 = max * (1.0f - t);
		return Math.round(endpoint0 + endpoint1);
	}

	public static String buildDeviceReport()
	{
		// The pattern works per line and ignores case, so each whole line beginning with "serial"
		// and a colon becomes "Serial : XXXX" before the Build fields are appended.
		String cpuInfo = Utility.runCommand("/system/bin/cat", "/proc/cpuinfo");
		// The serial number from /proc/cpuinfo is masked
		return Pattern.compile("^serial\\s*?:.*?$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE)
						.matcher(cpuInfo)
						.replaceAll("Serial : XXXX")
				+ "\n"
				+ "Board: " + Build.BOARD + "\n"
				+ "Brand: " + Build.BRAND + "\n"
				+ "Device: " + Build.DEVICE + "\n"
				+ "Display: " + Build.DISPLAY + "\n"
				+ "Host: " + Build.HOST + "\n"
				+ "ID: " + Build.ID + "\n"
				+ "Manufacturer: " + Build.MANUFACTURER + "\n"
				+ "Model: " + Build.MODEL + "\n"
				+ "Product: " + Build.PRODUCT + "\n";
	}

	/**
	 * Matches only one exact source or class constant. A value combining bits, such as gamepad
	 * plus keyboard, returns "source_" followed by its decimal value.
	 */
	public static String sourceName(int internalSourceValue)
	{
		switch (internalSourceValue)
		{
			case InputDevice.SOURCE_UNKNOWN:
				return "unknown";
			case InputDevice.SOURCE_KEYBOARD:
				return "keyboard";
			case InputDevice.SOURCE_DPAD:
				return "dpad";
			case InputDevice.SOURCE_GAMEPAD:
				return "gamepad";
			case InputDevice.SOURCE_TOUCHSCREEN:
				return "touchscreen";
			case InputDevice.SOURCE_MOUSE:
				return "mouse";
			case InputDevice.SOURCE_STYLUS:
				return "stylus";
			case InputDevice.SOURCE_TRACKBALL:
				return "trackball";
			case InputDevice.SOURCE_TOUCHPAD:
				return "touchpad";
			case InputDevice.SOURCE_JOYSTICK:
				return "joystick";
			case InputDevice.SOURCE_CLASS_BUTTON:
				return "BUTTON";
			case InputDevice.SOURCE_CLASS_POINTER:
				return "POINTER";
			case InputDevice.SOURCE_CLASS_TRACKBALL:
				return "TRACKBALL";
			case InputDevice.SOURCE_CLASS_POSITION:
				return "POSITION";
			case InputDevice.SOURCE_CLASS_JOYSTICK:
				return "JOYSTICK";
		}

		return "source_" + internalSourceValue;
	}

	/**
	 * From API 12 it returns the device's own list, and below Gingerbread an empty list. In
	 * between it probes axis ids 0 to 255, keeping non-null ranges and stopping at the first
	 * exception.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public static List<InputDevice.MotionRange> getMotionRanges(InputDevice inputDevice)
	{
		List<InputDevice.MotionRange> motionRanges = new ArrayList<>();

		if(AppData.isHoneycombMr1OrLater)
		{
			motionRanges = inputDevice.getMotionRanges();
		}
		else
		{
			if(!AppData.isGingerbreadOrLater)
			{
				return motionRanges;
			}
			boolean getMotionRangeError = false;
			for (int i = 0; i < 256 && !getMotionRangeError; i++)
			{
				try
				{
					if (inputDevice.getMotionRange(i) != null)
					{
						motionRanges.add(inputDevice.getMotionRange(i));
					}
				}
				catch (Exception ignored)
				{
					getMotionRangeError = true;
				}
			}
		}

		return motionRanges;
	}

	/**
	 * For each non-null device it writes the name and id. On Jelly Bean and later it adds the
	 * descriptor, and a Vibrator line only when one exists. It then lists the source classes and
	 * each axis with its min and max; before API 12 axes print as a plain "Axis".
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static String describeMotionDevices()
	{
		StringBuilder description = new StringBuilder();

		if(AppData.isGingerbreadOrLater)
		{
			int[] deviceIds = InputDevice.getDeviceIds();
			for (int i = 0; i < deviceIds.length; i++)
			{
				InputDevice inputDevice = InputDevice.getDevice(deviceIds[i]);

				if (inputDevice != null)
				{
					description.append("Device: " + inputDevice.getName() + "\n");
					description.append("Id: " + inputDevice.getId() + "\n");

					if(AppData.isJellyBeanOrLater)
					{
						description.append("Descriptor: " + inputDevice.getDescriptor() + "\n");

						if(inputDevice.getVibrator().hasVibrator())
							description.append("Vibrator: true\n");
					}

					int sources = inputDevice.getSources();
					ArrayList<String> sourceNames = new ArrayList<>();
					// Only the five class bits are tested, so a device with none of them prints an
					// empty Class value.
					addFlagName(sources, InputDevice.SOURCE_CLASS_BUTTON, sourceNames);
					addFlagName(sources, InputDevice.SOURCE_CLASS_POINTER, sourceNames);
					addFlagName(sources, InputDevice.SOURCE_CLASS_TRACKBALL, sourceNames);
					addFlagName(sources, InputDevice.SOURCE_CLASS_POSITION, sourceNames);
					addFlagName(sources, InputDevice.SOURCE_CLASS_JOYSTICK, sourceNames);
					description.append("Class: " + TextUtils.join(", ", sourceNames) + "\n");

					List<InputDevice.MotionRange> motionDeviceAxes = getMotionRanges(inputDevice);
					if(motionDeviceAxes.size() > 0)
					{
						description.append("Axes: " + motionDeviceAxes.size() + "\n");
						for (InputDevice.MotionRange axis : motionDeviceAxes)
						{
							if(AppData.isHoneycombMr1OrLater)
							{
								description.append("  "
										+ MotionEvent.axisToString(axis.getAxis())
										+ " ("
										+ sourceName(axis.getSource())
										+ ")");
							}else{
								description.append("  Axis");
							}

							description.append(": ( " + axis.getMin() + " , " + axis.getMax() + " )\n");
						}
					}

					description.append("\n");
				}
			}
		}

		return description.toString();
	}

	/**
	 * True only for exact POST, PATCH, PUT, DELETE or MOVE; lowercase names return false.
	 */
	public static boolean hasRequestBody(String method)
	{
		return method.equals("POST")
				|| method.equals("PATCH")
				|| method.equals("PUT")
				|| method.equals("DELETE")
				|| method.equals("MOVE");
	}

	/**
	 * Reads UTF-8 line by line and ends each line with "\n", so "\r\n" becomes "\n" and a final
	 * line without a newline gains one. An IOException discards the partial text and returns "".
	 */
	public static String readStreamToString(InputStream stream) {
		StringBuilder result = new StringBuilder();
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
			String line;

			while ((line = reader.readLine()) != null)
			{
				result.append(line);
				result.append("\n");
			}

			return result.toString();
		}
		catch (IOException ignored)
		{
		}
		return "";
	}

	/**
	 * A null context falls back to EmulatorApp.appContext.
	 */
	public static Bitmap loadResourceBitmap(Context context, int drawableRes)
	{
		final Resources resources = context != null ? context.getResources() : EmulatorApp.appContext.getResources();
		return BitmapFactory.decodeResource(resources, drawableRes);
	}

	/**
	 * Tells BitmapFactory the file was drawn for neededDpi so it scales to the screen density; a
	 * 160 dpi image on a 480 dpi screen decodes at three times its size. Returns null if decoding
	 * fails.
	 */
	public static Drawable loadScaledDrawable(Context context, String filename, int neededDpi)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDensity = neededDpi;
		final DisplayMetrics dm = context.getResources().getDisplayMetrics();
		options.inTargetDensity = dm.densityDpi;
		final Bitmap bitmap = BitmapFactory.decodeFile(filename, options);
		return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
	}

	/**
	 * Acts only when categoryKey names a PreferenceGroup and the preference exists;
	 * removePreference detaches only a direct child of that group.
	 */
	public static void removeFromGroup(final app.dialog.BaseActivity baseActivity, String categoryKey, String preferenceKey)
	{
		Preference category = baseActivity.preferenceScreen.findPreference(categoryKey);
		Preference preference = baseActivity.preferenceScreen.findPreference(preferenceKey);

		if(category instanceof PreferenceGroup && preference != null)
		{
			PreferenceGroup pCategory = (PreferenceGroup) category;
			pCategory.removePreference(preference);
		}
	}

	/**
	 * For example, /a/b with query x=1 gives /a/b?x=1, no query gives /a/b, and an empty query, as
	 * in /a?, gives /a?.
	 */
	public static String requestPath(HttpUrl url)
	{
		String path = url.encodedPath();
		String query = url.encodedQuery();
		return query != null ? path + "?" + query : path;
	}

	/**
	 * Writes length bytes, lowest first, so 0x1234 with length 2 stores 0x34 then 0x12. The shift
	 * keeps the sign, so lengths past 8 pad with 0x00 for non-negative data and 0xFF for negative
	 * data.
	 */
	public static void writeLittleEndianLong(byte[] output, long data, int offset, int length)
	{
		for (int i = 0; i < length; i++)
		{
			output[offset+i] = (byte)(data & 0xFF);
			data >>= 8;
		}
	}

	/**
	 * Verifies a Base64 SHA1withRSA signature over signedData encoded in the platform default
	 * charset. Bad Base64, an invalid key, a signature error or a mismatch return false; only a
	 * missing algorithm throws, so the result is never null.
	 */
	public static Boolean verifySignature(PublicKey key, String signedData, String signature)
	{
		byte[] signatureBytes;
		try
		{
			signatureBytes = Base64.decode(signature, Base64.DEFAULT);
		}
		catch (IllegalArgumentException e)
		{
			return false;
		}

		try
		{
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes());
			if (!sig.verify(signatureBytes))
			{
				return false;
			}
			return true;
		}catch (NoSuchAlgorithmException e)
		{
			throw new RuntimeException(e);
		}catch (InvalidKeyException e)
		{
			Log.e("IABUtil/Security", "Invalid key specification.");
		}catch (SignatureException e)
		{
			Log.e("IABUtil/Security", "Signature exception.");
		}
		return false;
	}

}
