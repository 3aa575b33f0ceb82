package app.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import app.settings.AppData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class Utility {

	/**
	 * Shared by all extractions; each extraction resets it when it starts and checks it once per
	 * 1024-byte chunk, so setting it from another thread stops the copy in progress.
	 */
	public static boolean cancelled = false;

	public static final String[] supportedExtensions = new String[]{
			".html", ".htm", ".txt", ".bmp", ".png", ".jpg", ".doc", ".docx", ".pdf"
	};

	/**
	 * Helper method to search an int array for a particular value using a
	 * binary search algorithm.
	 *
	 * @param val value to search for
	 * @param array array to search
	 * @return index of item if found, otherwise -1
	 */
	public static int binarySearch(int val, int[] array) {
		int left = 0;
		// right is the count of remaining candidates starting at left, not an end index; the array
		// must be sorted ascending. E.g. {1,3,5,7} with val 5 finds index 2 on the first probe.
		int right = array.length;
		while (right > 0) {
			int middle = right >> 1;
			int index = left + middle;
			int test = array[index] - val;
			if (test == 0)
				return index;
			if (test < 0) {
				left = index + 1;
				right -= middle + 1;
			} else {
				right = middle;
			}
		}
		return -1;
	}


	/**
	 * Helper method to normalize a device id made of two space-separated segments.
	 *
	 * @param deviceId device id to normalize (Eg 'bcfe00 ff2136a8')
	 * @return upper-case device id whose two segments are left-padded with zeros to 8 characters each
	 * (Eg '00BCFE00 FF2136A8'), or null if the deviceId is invalid
	 */
	public static String normalizeDeviceId(String deviceId) {
		if (deviceId == null || deviceId.length() < 3) return null;
		int space =  deviceId.indexOf(' ');
		// A space at the start or as the last char gives null.
		if (space >= 1 && space < deviceId.length()-1) {
			// Length 17 means two 8-char segments already, so only the case changes.
			if (deviceId.length() == 17) {
				deviceId = deviceId.toUpperCase(Locale.US);
			}
			else {
				// Padding to at least 8 then keeping the last 8 chars also cuts longer segments
				// down to their last 8 chars.
				String seg0 = ("00000000" + deviceId.substring(0, space).toUpperCase(Locale.US).trim());
				String seg1 = ("00000000" + deviceId.substring(space + 1, deviceId.length()).toUpperCase(Locale.US).trim());
				seg0 = seg0.substring(seg0.length()-8, seg0.length());
				seg1 = seg1.substring(seg1.length()-8, seg1.length());
				deviceId =  seg0 + " " + seg1;
			}
		}
		else  deviceId = null;
		return deviceId;
	}

	/**
	 * Helper method to return a value clamped to a range.
	 *
	 * @param value value to clamp (must implement the Comparable interface)
	 * @param min min value of range
	 * @param max max value of range
	 *
	 * @return clamped value
	 */
	public static <T extends Comparable<? super T>> T clamp(T value, T min, T max) {
		if (value.compareTo(max) >= 0) value = max;
		// Tested after max, so if min exceeds max the result is min.
		if (value.compareTo(min) <= 0) value = min;
		return value;
	}

	/**
	 * Helper method to get a Locale from a string Language tag (Eg GB, en_US, en_US_POSIX).
	 *
	 * @param localeTag language tag with up to three parts separated by '_'
	 * @return the Locale, or null if the tag has more than three parts
	 */
	public static Locale parseLocale(String localeTag) {
		// split drops trailing empty parts, so "en_" gives a one-part Locale.
		String[] languageTagParts = localeTag.split("_");
		int numParts = languageTagParts.length;
		switch (numParts) {
			case 1:
				return new Locale(languageTagParts[0]);
			case 2:
				return new Locale(languageTagParts[0], languageTagParts[1]);
			case 3:
				return new Locale(languageTagParts[0], languageTagParts[1], languageTagParts[2]);
			default:
				return null;
		}
	}


	public static class LabeledDrawable {
		public final String name;
		public final Drawable icon;

		public LabeledDrawable(String name, Drawable icon) {
			this.name = name;
			this.icon = icon;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/** Converts a density pixel (dp) value to an actual pixel (px) value, based on the screen density. */
	public static int dpToPx(Context context, int dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		// E.g. density 2.0 and 16 dp gives 32 px.
		return Math.round(dp * scale);
	}

	/** Helper method to return a filename portion of a path (eg "/sdcard/MyGame.html" will return "
	 * MyGame.html").
	 *
	 * @param filePath the file path
	 * @return the file name
	 */
	public static String getFileName2(String filePath) {
		try {
			int idx = filePath.lastIndexOf("/");
			// A path ending in '/' gives "", and a name with no '/' comes back unchanged.
			if (idx >= 0) filePath = filePath.substring(idx+1);
			return filePath;
		}
		catch (NullPointerException e) { return ""; }
		catch (IndexOutOfBoundsException e) { return ""; }
	}

	/** Helper method to return the folder name portion of a path (eg "/sdcard/folder/file.html" will
	 * return "folder").
	 *
	 * @param filePath the file path
	 * @return the folder name portion of the path
	 */
	public static String getParentFolderName(String filePath) {
		try {
			int idx = filePath.lastIndexOf("/");
			// A path with no '/' gives "", as does "/file.html", whose parent part is empty.
			if (idx >= 0) {
				filePath = filePath.substring(0, idx);
				idx = filePath.lastIndexOf("/");
				if (idx >= 0) filePath = filePath.substring(idx+1);
				return filePath;
			}
		}
		catch (NullPointerException e) {}
		catch (IndexOutOfBoundsException e) {}
		return "";
	}

	/**
	 * Helper method to return the portion of the supplied File path without the first segment.
	 *
	 * @param filePath the file path
	 * @return the path after the first '/', or null if filePath is null
	 */
	public static String removeFirstPathSegment(String filePath) {
		try {
			int idx = filePath.indexOf("/");
			if (idx >= 0) filePath = filePath.substring(idx+1);
			return filePath;
		}
		catch (NullPointerException e) { return null; }
		catch (IndexOutOfBoundsException e) { return filePath; }
	}

	/**
	 * Helper method to run a command and return its standard output.
	 * @param command the program and its arguments
	 * @return the output lines, or an empty string on an I/O error
	 */
	public static String runCommand(String... command) {
		try {
			Process process = Runtime.getRuntime().exec(command);
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String currentLine = null;
			StringBuilder log = new StringBuilder();
			//blocks until the command's output ends
			while ((currentLine = reader.readLine()) != null) {
				// Each line gets a trailing newline, so the last line ends with one too; only
				// standard output is read.
				log.append(currentLine + "\n");
			}
			return log.toString();
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * Helper method to return the current amount of free memory on Android.
	 *
	 * @param context context used to get the ActivityManager
	 * @return available memory in bytes
	 */
	public static long getAvailableMemory(Context context) {
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(memoryInfo);
		return memoryInfo.availMem;
	}

	/**
	 * Helper method to return the number of bits that an ABI is compiled to support.
	 *
	 * @param abiName name of the ABI
	 * @return number of bits (32 or 64)
	 */
	public static int getAbiBits(String abiName) {
		int bits;
		// Only these two names give 32; any other name, including an unknown one, gives 64.
		if (abiName.equals("x86") || abiName.equals("armeabi-v7a")) {
			bits = 32;
		} else {
			bits = 64;
		}
		return bits;
	}

	/**
	 * Helper method to return the Display metrics of the current screen.
	 *
	 * @param view view whose context must be an Activity
	 * @param includeNavigationBar whether to use the real display size
	 * @return the display metrics, or null if the view is not in an Activity
	 */
	@TargetApi(17)
	public static DisplayMetrics getDisplayMetrics2(View view, boolean includeNavigationBar) {
		Context c = view.getContext();
		if (!(c instanceof Activity)) return null;
		DisplayMetrics metrics = new DisplayMetrics();
		if (AppData.isKitKatOrLater && includeNavigationBar)  {
			//the real metrics include the area of the navigation bar
			((Activity) c).getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		} else {
			((Activity) c).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		}
		return metrics;
	}

	public static boolean isTablet(Activity context) {
		DisplayMetrics metrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// E.g. 1200x1920 px at 320 dpi is 3.75 x 6 inches, about 7.07 diagonal, so it counts as a
		// tablet.
		float widthInches = (float) metrics.widthPixels / metrics.densityDpi;
		float heightInches = (float) metrics.heightPixels / metrics.densityDpi;
		float diagonalInches = (float)Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));
		return (diagonalInches >= 7.0);
	}

	public static void setOrientationFromRotation(Activity activity) {
		if (activity == null) return;
		//lock the screen in the current orientation
		try {
			// Rotation 90 maps to landscape and 270 to reverse landscape.
			if (activity.getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_0) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if (activity.getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_90) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if (activity.getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_270) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			} else if (activity.getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_180) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			}
		}
		catch (IllegalStateException e) {
			Logger.error("CBLOG_ERROR", "IllegalStateException !");
		}
	}

	public static String md5Hex(byte[] bytes) {
		MessageDigest md;
		String MD5 = "MD5";
		try {
			md = MessageDigest.getInstance(MD5);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
		md.reset();
		md.update(bytes);
		byte [] hash = md.digest();
		// Signum 1 keeps the value non-negative; leading zero bytes are lost in toString, hence
		// the padding to 32 hex chars (16 bytes).
		BigInteger bigInt = new BigInteger(1, hash);
		String hashStr = bigInt.toString(16);
		// pad left with zeros
		while (hashStr.length() < 32) {
			hashStr = "0" + hashStr;
		}
		return hashStr;
	}

	public static boolean isDocumentFile(String p) {
		if (p == null) return false;
		for (String ext : supportedExtensions) {
			// Only the input is lower-cased, so every entry in supportedExtensions must be
			// lower-case.
			if (p.toLowerCase(Locale.US).endsWith(ext)) return true;
		}
		return false;
	}


	/**
	 * Matches text against a pattern. Flags: 0 exact, 1 begins with, 3 contains, 2 simple pattern
	 * where '.' matches any char, 'x*' skips a run of x, '.*' skips to the next pattern char and '\\'
	 * escapes the following char.
	 */
	public static boolean matchesPattern(String pattern, String text, int flags) {
		int p, pLen, tLen, match;
		char pc, tc, next;
		boolean leading;
		if (text == null) return false;
		switch (flags) {
			case 0:
				return pattern.equals(text);
			case 1:
				return text.startsWith(pattern);
			case 3:
				return text.contains(pattern);
			case 2:
				if ((pLen = pattern.length()) <= 0)
					return (text.length() <= 0);
				tLen = text.length();
				pc = pattern.charAt(0);
				// Invariant at the loop top: pc is the pattern char at index p, or 0 once p is
				// past the end.
				p = 0;
				match = 0;
				while (p < pLen && match < tLen) {
					if (++p < pLen) next = pattern.charAt(p);
					else next = 0;
					// A backslash makes the following char literal, so "\\." matches only a real
					// dot and "\\*" is not a wildcard.
					leading = (pc == '\\');
					if (leading) {
						pc = next;
						if (++p < pLen) next = pattern.charAt(p);
						else next = 0;
					}
					if (next == '*') {  // Wildcard section...
						if (!leading && pc == '.') {
							if (p >= pLen - 1)
								return true;  // Wildcard at end means success
							// skip ahead in the text to the pattern char after the wildcard
							tc = pattern.charAt(++p);
							if (tc == '\\') {
								if (++p < pLen) tc = pattern.charAt(p);
								else tc = 0;
							}
							// Stops at the first occurrence of the char after ".*", with no
							// backtracking: "a.*c" matches "abc" but not "abcc".
							while (text.charAt(match) != tc && ++match < tLen) {}
							if (match == tLen)
								return false;
							if (++p < pLen) pc = pattern.charAt(p);
							else pc = 0;
							match++;
							continue;
						}
						// skip a run of the repeated char
						while (text.charAt(match) == pc && ++match < tLen) {}
						if (++p < pLen)
							pc = pattern.charAt(p);
						else
							pc = 0;
						continue;
					}
					if (pc != '.' && text.charAt(match) != pc)
						return false;
					match++;
					pc = next;
				}
				if (p >= pLen && match >= tLen)
					return true;
				// A pattern ending in ".*" still matches when the text runs out first, e.g. "ab.*"
				// against "ab".
				if ((p == pLen-2) && (pattern.charAt(p) == '.') && (pattern.charAt(p+1) == '*'))
					return true;
				return false;
			default:
				return false;
		}
	}

	public static boolean intersectSegments(float originX1, float originY1, float endX1, float endY1,
	                                        float originX2, float originY2, float endX2, float endY2, Point rxy) {
		float vx1 = endX1 - originX1;
		float vy1 = endY1 - originY1;
		float vx2 = endX2 - originX2;
		float vy2 = endY2 - originY2;
		// Zero when the segments are parallel, collinear or of zero length; no point is reported
		// then.
		float denom = -vx2 * vy1 + vx1 * vy2;
		if (denom == 0) {
			return false;
		}
		// s is the position along the second segment and t along the first, both from 0 at the
		// origin to 1 at the end.
		float s = (-vy1 * (originX1 - originX2) + vx1 * (originY1 - originY2)) / denom;
		float t = (vx2 * (originY1 - originY2) - vy2 * (originX1 - originX2)) / denom;
		// The end point of the second segment is excluded (s < 1) while the end of the first is
		// included (t <= 1).
		if (!(s >= 0 && s < 1 && t >= 0 && t <= 1)) {
			return false;
		}
		// Written only on success, and truncated toward zero by the int cast.
		rxy.x = (int) (originX1 + (t * vx1));
		rxy.y = (int) (originY1 + (t * vy1));
		return true;
	}


	/**
	 * Helper method that looks up the source code location (file, class, method and line number)
	 * that called the currently executing method; nothing is logged.
	 */
	public static void logCallSite(String message) {
		int msgLen = message.length();
		StackTraceElement[] stack = new Throwable().getStackTrace();
		// Index 0 is this method itself, so index 1 is the method that called it.
		String fileName = stack[1].getFileName();
		String className = stack[1].getClassName();
		String methodName = stack[1].getMethodName();
		int lineNumber = stack[1].getLineNumber();
	}

	/**
	 * Helper method to remove all instances of a particular char from a String (a StringBuffer is
	 * used under the hood).
	 *
	 * @param text text to filter
	 * @param removeCh char to remove
	 * @return the filtered text, or null if text is null or nothing remains
	 */
	public static String removeChar(String text, char removeCh) {
		if (text == null) return null;
		StringBuffer record = new StringBuffer();
		int len = text.length();
		char ch;
		for (int i = 0; i < len; i++) {
			ch = text.charAt(i);
			if (ch != removeCh) record.append(ch);
		}
		// An empty input text also gives null.
		if (record.length() == 0) return null;
		return record.toString();
	}

	public static void unlockOrientation(Activity activity) {
		//unlock the screen orientation so the usual orientation changes are allowed again
		try {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		catch (IllegalStateException e) {
			Logger.error("CBLOG_ERROR", "IllegalStateException !");
		}
	}
	//Methods for copying files
	//****************************************************************************

	//a direct method for reading raw binary data from a ZipEntry
	public static int readZipEntry(ZipFile zipFile, ZipEntry entry, byte[] data) {
		BufferedInputStream in;
		if (entry.isDirectory()) {
			Logger.error("CBLOG_ERROR", "Error! .zip entry '" + entry.getName() + "' is a directory, not a file");
			return 0;
		}

		try {
			in = new BufferedInputStream(zipFile.getInputStream(entry));

			int len;
			try {
				// A single read, so it may return fewer bytes than the entry holds or than data
				// can take, and -1 when nothing is left.
				len = in.read(data);
			} finally {
				in.close();
			}
			return len;
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
	}


	private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();


	public static String extractZipEntry(ZipFile zipFile, ZipEntry zipEntry, File outputFile) {
		if (zipEntry.isDirectory()) {
			Logger.error("CBLOG_ERROR", "Error! .zip entry '" + zipEntry.getName() + "' is a directory, not a file");
			return null;
		}
		// Cleared first so a cancel left over from an earlier extraction does not abort this one.
		cancelled = false;
		BufferedInputStream in;
		try {
			in = new BufferedInputStream(zipFile.getInputStream(zipEntry));

			BufferedOutputStream out = null;
			try {
				out = new BufferedOutputStream(new FileOutputStream(outputFile));
				byte[] buf = new byte[1024];
				int len;
				try {
					while ((len = in.read(buf, 0, buf.length)) >= 0) {
						// On cancel the partly written output file is left on disk.
						if (cancelled) {
							out.close();
							in.close();
							return null;
						}
						out.write(buf, 0, len);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return outputFile.getAbsolutePath();
	}

	public static String extractZipEntryTo(ZipFile zipFile, ZipEntry zipEntry, String outputPath, String outputFileName) throws IOException {
		if (zipEntry.isDirectory()) {
			ErrorHolder.message = "Error! .zip entry '" + zipEntry.getName() + "' is a directory, not a file";
			Log.e("Utility", ErrorHolder.message);
			return null;
		}
		cancelled = false;
		File outputFile;
		if (outputFileName != null) {
			outputFile = new File(outputPath, outputFileName);
		} else {
			outputFile = new File(outputPath, zipEntry.getName());
			String canonicalPath = outputFile.getCanonicalPath();
			// The prefix check appends the separator so that a sibling folder sharing the prefix
			// (e.g. "out2" next to "out") is rejected too; it runs only when the name comes from
			// the entry, not from outputFileName.
			if (!canonicalPath.startsWith(new File(outputPath).getCanonicalPath() + File.separator)) {
				throw new SecurityException("Zip Path Traversal Vulnerability!");
			}
		}
		BufferedInputStream in;
		String outFilePath = outputFile.getAbsolutePath();
		// An existing file whose length equals the entry size counts as already extracted and its
		// contents are not compared; an unknown entry size (-1) never equals a file length, so
		// such entries are always rewritten.
		if (!outputFile.exists() || outputFile.length() != zipEntry.getSize()) {
			outputFile.getParentFile().mkdirs();
			in = new BufferedInputStream(zipFile.getInputStream(zipEntry));
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile));
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf, 0, buf.length)) >= 0) {
				if (cancelled) {
					out.close();
					in.close();
					return null;
				}
				out.write(buf, 0, len);
			}
			out.close();
			in.close();
		}
		else {
			//a previous copy of the same size is reused
			String outFileName = outputFile.getName();
		}
		return outFilePath;
	}

	public static int[] getZipStats(File zipFile, boolean checkTypes) {
		if (!zipFile.exists())
			ErrorHolder.message = "Zip file '" + zipFile.getAbsolutePath() + "' does not exist";
		else if (!zipFile.isFile())
			ErrorHolder.message = "Zip file '" + zipFile.getAbsolutePath() + "' is not a file (method unzipFirstROM)";

		if (ErrorHolder.hasError()) {
			Log.e("Utility", ErrorHolder.message);
			return null;
		}
		ZipFile zf;
		try {
			int numTotalFiles = 0, totalSizeUncompressed = 0, numSupportedFiles = 0;
			zf = new ZipFile(zipFile);
			Enumeration<? extends ZipEntry> entries = zf.entries();
			ZipEntry zipEntry;
			String entryFn;
			for (boolean firstZipEntry = true; entries.hasMoreElements(); ) {
				zipEntry = entries.nextElement();
				// Directories are left out of all three counts.
				if (zipEntry == null || zipEntry.isDirectory()) continue;
				numTotalFiles++;
				entryFn = zipEntry.getName();
				totalSizeUncompressed += zipEntry.getSize();
				boolean supportedExtension = true;
				if (checkTypes) {
					// The result is negated: with checkTypes set, only names that do NOT end in a
					// listed extension are counted as supported.
					supportedExtension = !Utility.isDocumentFile(entryFn);
				}
				if (supportedExtension) {
					numSupportedFiles++;
					if (firstZipEntry) {
						entryFn = zipEntry.getName();
						int idx = entryFn.lastIndexOf(".");
						if (idx > 0) {
							String defaultFileExtension = entryFn.substring(idx + 1);
							firstZipEntry = false;
						}
					}
				}
			}
			zf.close();
			// Order is {non-directory entries, sum of their uncompressed sizes, entries counted as
			// supported}.
			return new int[]{numTotalFiles, totalSizeUncompressed, numSupportedFiles};
		} catch (ZipException e) {
			ErrorHolder.message = "Zip Error!  Ensure file is a valid .zip archive and is not corrupt";
			Log.e("Utility", "ZipException in method unzipAll", e);
			return null;
		} catch (IOException e) {
			ErrorHolder.message = "IO Error!  Please report, so problem can be fixed in future update";
			Log.e("Utility", "IOException in method unzipAll", e);
			return null;
		} catch (Exception e) {
			ErrorHolder.message = "Error! Please report, so problem can be fixed in future update";
			Log.e("Utility", "Unzip error", e);
			return null;
		}
	}

}
