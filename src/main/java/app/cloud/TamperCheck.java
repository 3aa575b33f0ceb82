/*
 * Runs a check that marks the shared singleton as tampered when the app is debuggable, a debugger
 * is connected, or a numeric field read from a file is above zero. In that case it also calls a
 * native routine. Both the file path and the field prefix come from native calls, and checked is
 * set as soon as the check begins.
 */
package app.cloud;

import android.content.Context;
import android.os.Debug;

import com.syrolix.lib_classicboy.EmuFunctionJni;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class TamperCheck {

    public boolean checked;
    public boolean tampered;

    public static TamperCheck instance;

    public static TamperCheck getInstance() {
        if (instance == null) {
            instance = new TamperCheck();
        }
        return instance;
    }

    public TamperCheck() {
    }

    public void check(Context context) {
        checked = true;
        boolean hasDebugger;

        // The buffer length comes from one native call and its content from a second call with the
        // same argument; the bytes are decoded with the platform default charset.
        byte[] pathBytes = new byte[EmuFunctionJni.CB819A7E85291748CB208EF036148CC522(16)];
        EmuFunctionJni.CBC8CDCE9C0B068E0604EC3C658642B9C3(pathBytes, 16);
        String filePath = new String(pathBytes);

        byte[] prefixBytes = new byte[EmuFunctionJni.CB819A7E85291748CB208EF036148CC522(15)];
        EmuFunctionJni.CBC8CDCE9C0B068E0604EC3C658642B9C3(prefixBytes, 15);
        String prefix = new String(prefixBytes);

        boolean flagSet = false;

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath)), 1000);

            try {
                String line = reader.readLine();

                // first line starting with the prefix carries a number after one separator char
                while (line != null) {
                    if (line.length() > prefix.length()) {
                        String head = line.substring(0, prefix.length());
                        if (head.equalsIgnoreCase(prefix)) {
                            // One character after the prefix is skipped before parsing.
                            // Integer.decode also accepts hex such as 0x10. A missing file or a
                            // parse failure is caught below and leaves flagSet false.
                            flagSet = Integer.decode(line.substring(prefix.length() + 1).trim()) > 0;
                            break;
                        }
                    }

                    line = reader.readLine();
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Flag value 2 is ApplicationInfo.FLAG_DEBUGGABLE.
        hasDebugger = (context.getApplicationInfo().flags & 2) != 0 || Debug.isDebuggerConnected();

        // tampered is only ever set to true here and is never reset.
        if (hasDebugger || flagSet) {
            tampered = true;
            EmuFunctionJni.CBF91AEE9FFB751EEB1A497FCC6B5168AA();
        }
    }
}
