/*
 * Builds a read-only text screen from three parts: a version line computed from the selected
 * core's rating, the lines of about.txt in the app's document directory, and, if the user name
 * check passes, a core-info block from native code. onCreate assembles the text once and uses
 * readStream to read the file. When MOGA A mode is on, a Controller is bound in onCreate, and the
 * lifecycle methods pass pause, resume and exit on to it.
 */
package com.syrolix.lib_classicboy;

import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.Extractor;
import app.ui.FileUtil;
import app.core.CoreRegistry;
import app.dialog2.DialogUtils;
import app.input.controller.ControllerInputListener;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.AppSettings;
import app.util.LocaleWrapper;

import app.util.StringUtils;

import com.bda.controller.Controller;
import com.syrolix.classicboypro.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Activity that displays the core version, the about text and, when enabled, the core info.
 */
public class AboutActivity extends AppCompatActivity {

    public AppData storage = null;
    public AppSettings uiHelper = null;
    public CoreRegistry coreConfig;
    /**
     * Set only when MOGA A mode is enabled, so each lifecycle method checks it for null before
     * using it.
     */
    public Controller gameController = null;
    public AppConfig appConfig;

    @Override
    public void attachBaseContext(Context base) {
        if (LocaleWrapper.isEnabled()) {
            super.attachBaseContext(LocaleWrapper.wrap(base));
        } else {
            super.attachBaseContext(base);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appConfig = AppConfig.getInstance();
        coreConfig = CoreRegistry.getInstance();

        if (appConfig.mogaAModeEnabled) {
            gameController = Controller.getInstance(this);
            FileUtil.rebindMogaController(gameController, this);
            new ControllerInputListener(null, gameController);
        }

        storage = new AppData(this);
        uiHelper = new AppSettings(this, storage);
        setTitle(uiHelper.getLocalizedString(coreConfig.getSelectedTitle()));
        setContentView(R.layout.about_activity);
        Window window = getWindow();
        window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        TextView textView = (TextView) findViewById(R.id.TextView01);

        // The result is docDir followed by "/about.txt".
        final String absolutePath = StringUtils.appendAndBuild(new StringBuilder(), storage.docDir, "/about.txt");
        InputStream is = null;
        String logText;

        StringBuilder versionBuilder = StringUtils.newBuilder("-- Version -- \n\nCore: ");

        // Stays -1 if selectedIndex is outside the cores list, and that leads to "Unknown" below.
        int coreVersion = -1;
        try {
            coreVersion = coreConfig.cores.get(coreConfig.selectedIndex).rating;
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        String coreVer = "Unknown";
        if (coreVersion > 0) {
            // Splits the rating into hundreds, tens and units. For example, 123 gives "1.2.3" and
            // 1045 gives "10.4.5", because 1045/100 is 10, (1045%100)/10 is 4 and 1045%10 is 5.
            coreVer = "" + (coreVersion / 100) + "." + ((coreVersion % 100) / 10) + "." + (coreVersion % 10);
        }
        logText = StringUtils.appendAndBuild(versionBuilder, coreVer, "\n\n");

        // If the file is missing or unreadable, only a stack trace is printed, and the screen
        // still shows the version section.
        try {
            is = new FileInputStream(absolutePath);
            try {
                logText = StringUtils.concat(logText, readStream(is));
            } finally {
                // Close the InputStream
                is.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The core-info block is added only when the user name check passes. Otherwise the text
        // ends with the about file.
        if (uiHelper.isUserNameMatched()) {
            String coreStr;
            // N64 cores take their info string from a single native call. Other cores set the
            // plugin attach path and then make native calls in the order shown, passing the
            // selected plugin name twice. The second of those calls returns the options text.
            if (coreConfig.isSelectedN64()) {
                final String libInfo = EmuFunctionJni.getCoreLibInfo();
                coreStr = StringUtils.newBuilder("\n-- Core Info --\n".toString()).append(libInfo).toString();
            } else {
                String opts = null;

                EmuFunctionJni.CBFB66A42A2419B3455ECAB462D8647C42();
                Extractor.setPluginAttachPath(this);
                EmuFunctionJni.CB823533AC4B3A86FD46939FAA5CEC79AB(coreConfig.getSelectedPluginName());
                opts = EmuFunctionJni.CBF405070E66047F70DFDC61F282A47564(coreConfig.getSelectedPluginName());
                coreStr = "\n-- Core Info --\n" + opts;
                EmuFunctionJni.CBDA31B87E7BB384237DBF158BD5B40D74();
                EmuFunctionJni.CBCBA4EF99C52E784567A0886EAAC178C9();
            }
            logText = StringUtils.concat(logText, coreStr);
        }
        textView.setText(logText);
    }

    /**
     * Dialogs are dismissed and the controller is exited before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        DialogUtils.dismissAll();
        if (gameController != null) {
            gameController.exit();
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (gameController != null) {
            gameController.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (gameController != null) {
            gameController.onResume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Attempt to read the InputStream into a String
     * @param inputStream the InputStream to read, closed afterwards
     * @return String representation of the InputStream, one line per read line
     */
    public String readStream(InputStream inputStream) throws IOException {
        // Decodes the stream as UTF-8 and adds "\n" after each line. A final line without a
        // newline still gets one, CRLF endings become "\n", and an empty stream returns "".
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } finally {
            // The stream is closed here even when reading throws, so the caller cannot reuse it.
            inputStream.close();
        }
        return sb.toString();
    }
}
