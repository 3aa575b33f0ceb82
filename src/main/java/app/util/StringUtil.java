/*
 * Static helpers that turn index sets, counts, byte sizes, version numbers and byte arrays into
 * display strings, and some strings back into values. The flag helpers pair up: formatFlags writes
 * the indices of true entries joined by a delimiter, and parseFlags reads such a string back into
 * a boolean array of a given length.
 */
package app.util;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import app.settings.AppData;
import app.ui.EmulatorApp;
import app.ui.FileUtil;

import com.syrolix.classicboypro.R;

public final class StringUtil {

    /**
     * Example: amount 3 with "," gives "0,1,2". An amount of 0 or less gives an empty string.
     */
    public static String joinIndices(int amount, String delimiter) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for(int i=0; i<amount; i++) {
            if(first) {
                sb.append(i);
                first = false;
            } else {
                sb.append(delimiter).append(i);
            }
        }
        return sb.toString();
    }
    public static boolean[] parseFlags(String joined, String delimiter, int amount) {
        boolean[] flags = new boolean[amount];
        if(TextUtils.isEmpty(joined)) return flags;
        // split takes a regular expression, so a delimiter such as "|" or "." must be escaped by
        // the caller.
        String[] tokens = joined.split(delimiter);
        for(String token : tokens) {
            int index = FileUtil.parseIntOr(token, -1);
            // Tokens that parseIntOr maps outside 0..amount-1 are skipped, and repeated indices
            // simply set the same entry again.
            if(index < 0 || index >= amount) continue;
            flags[index] = true;
        }
        return flags;
    }

    public static String formatFlags(boolean[] flags, String delimiter) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for(int i=0; i<flags.length; i++) {
            if(!flags[i]) continue;
            if(first) {
                sb.append(i);
                first = false;
            } else {
                sb.append(delimiter).append(i);
            }
        }
        return sb.toString();
    }
    public static String formatCount(long count, String orGreaterThan) {
        long m = count / 1000000;
        long k = count % 1000000 / 1000;
        long b = count % 1000;
        // Only the largest nonzero unit is kept and the rest is dropped: 1,234,567 gives "1M " and
        // 5,300 gives "5K ". Zero returns orGreaterThan, or "0 " when that is null.
        if(m!=0) { return m+"M "; }
        else if(k!=0) { return k+"K "; }
        else if(b!=0) { return b+" "; }
        else return orGreaterThan == null ? "0 " : orGreaterThan;
    }

    public static String formatSize(long sizeInByte) {
        // Units are decimal (1000), not 1024. A negative size is shown as the localized unknown
        // title.
        if(sizeInByte < 0) return EmulatorApp.appContext.getString(R.string.title_unknown);
        String output = "";
        int m = (int)(sizeInByte / 1000000);
        int k = (int)(sizeInByte % 1000000 / 1000);
        int b = (int)(sizeInByte % 1000);
        if(m!=0) { output += m+"M "; }
        else if(k!=0) { output += k+"K "; }
        else if(b!=0) { output += b+" "; }
        else if(TextUtils.isEmpty(output)) output += "0 ";
        return output;
    }

    public static String formatVersion(int version) {
        if(version == 0) return null;
        // Digits are taken as hundreds, tens and units: 123 gives "v1.2.3", and 1234 gives
        // "v12.3.4". Zero returns null instead of a string.
        return new StringBuilder("v")
               .append(version / 100).append(".")
               .append((version % 100) / 10).append(".")
               .append(version % 10).toString();
    }

    public static int[] splitToInts(String src, String delimiter) {
        // Returns null rather than an empty array for null or empty input; a token that fails to
        // parse is stored as -1, the fallback passed to parseIntOr.
        if(TextUtils.isEmpty(src)) return null;
        String[] strVals = src.split(delimiter);
        int[] intVals = new int[strVals.length];
        for(int i=0; i<strVals.length; i++) {
            intVals[i] = FileUtil.parseIntOr(strVals[i], -1);
        }
        return intVals;
    }

    public static String replacePrefix(String src, String oldPrefix, String newPrefix) {
        // A null oldPrefix returns src unchanged. Example: "/a/b" with "/a" and "/x" gives "/x/b".
        if(oldPrefix != null) {
            if(!src.startsWith(oldPrefix)) {
                return src;
            }
            src = new StringBuilder(newPrefix).append(src.substring(oldPrefix.length())).toString();
        }
        return src;
    }

    public static final char[] hexDigits = "0123456789ABCDEF".toCharArray();
    public static String toHex(byte[] data) {
        char[] hex = new char[data.length * 2];
        for( int i = 0; i < data.length; i++ ) {
            // Masking with 0xFF removes sign extension, so byte -1 becomes 255 and is written as
            // "FF". Each byte yields two uppercase digits.
            int v = data[ i ] & 0xFF;
            hex[ i * 2 + 0 ] = hexDigits[ v >>> 4 ];
            hex[ i * 2 + 1 ] = hexDigits[ v & 0xF ];
        }
        return new String(hex);
    }

    public static Spanned fromHtml(String htmlStr) {
        // Uses the two-argument overload with compact mode when AppData.isNougatOrLater is set,
        // otherwise the older one-argument form.
        if (AppData.isNougatOrLater) {
            return Html.fromHtml(htmlStr, Html.FROM_HTML_MODE_COMPACT);
        }else {
            return Html.fromHtml( htmlStr );
        }
    }

}
