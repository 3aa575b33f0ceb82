package app.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Xml;

import androidx.appcompat.app.AlertDialog;

import app.ui.FileUtil;

import com.syrolix.classicboypro.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the change log kept in the assets: the About screens show it from version 0, and an
 * update shows the versions after the last one run. The asset CHANGELOG lists releases in order:
 * {@code <changelog><release version="2.4.1" versionCode="84"><change>text</change>...</release></changelog>}.
 */
public class AssetCopier {
    public static final String CHANGELOG = "changelog.xml";

    public final AssetManager assets;

    public AssetCopier(AssetManager assets) {
        this.assets = assets;
    }

    /** Shows the changes of the versions from fromVersion to toVersion, both included; nothing if none. */
    public void copy(Context context, int fromVersion, int toVersion) {
        String text = readChanges(fromVersion, toVersion);
        if (text.isEmpty()) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.actionAbout_changelog)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public String readChanges(int fromVersion, int toVersion) {
        StringBuilder text = new StringBuilder();
        try (InputStream in = assets.open(CHANGELOG)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            boolean inRange = false;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if ("release".equals(parser.getName())) {
                    int code = FileUtil.parseIntOr(parser.getAttributeValue(null, "versionCode"), -1);
                    inRange = code >= fromVersion && code <= toVersion;
                    if (inRange) {
                        if (text.length() > 0) text.append('\n');
                        text.append(parser.getAttributeValue(null, "version")).append('\n');
                    }
                } else if (inRange && "change".equals(parser.getName())) {
                    text.append("\u2022 ").append(parser.nextText().trim()).append('\n');
                }
            }
        } catch (IOException | XmlPullParserException e) {
            Logger.log("CBLOG_WARNING", "Change log not read: " + e);
        }
        return text.toString().trim();
    }
}
