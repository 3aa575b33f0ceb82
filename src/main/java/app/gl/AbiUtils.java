package app.gl;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Process;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.WindowManager;

import app.ui.EmulatorApp;

import com.syrolix.lib_classicboy.EmuFunctionJni;

/**
 * What the device offers the native cores: the ABI this process runs, the CPU family and
 * features (the values of the NDK's cpu-features: family 1 arm, 2 x86, 4 arm64, 5 x86_64;
 * arm feature bit 2 is NEON), OpenGL ES 2 support and a few screen facts. cpuFamily and
 * cpuFeatures stay 0 until read from the native library.
 */
public class AbiUtils {
    public static final int FAMILY_ARM = 1;
    public static final int FAMILY_X86 = 2;
    public static final int FAMILY_MIPS = 3;
    public static final int ARM_FEATURE_NEON = 1 << 2;

    public static int cpuFamily;
    public static long cpuFeatures;

    public static AbiUtils instance;

    /** The CPU family, which the video settings also use as the default hardware type. */
    public final int family;
    public final boolean backButtonSupported;

    public AbiUtils() {
        family = getCpuFamily();
        backButtonSupported = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    }

    public static synchronized AbiUtils getInstance() {
        if (instance == null) {
            instance = new AbiUtils();
        }
        return instance;
    }

    public static int getCpuFamily() {
        if (cpuFamily == 0) {
            cpuFamily = EmuFunctionJni.CB5A21FD48A68C50E974ECDB885760A8CD();
        }
        return cpuFamily;
    }

    public static long getCpuFeatures() {
        if (cpuFeatures == 0) {
            cpuFeatures = EmuFunctionJni.CB963D8CD7480C265293C959D2E3B777FE();
        }
        return cpuFeatures;
    }

    /** The ABI of this process, e.g. "arm64-v8a", or "armeabi-v7a" for a 32-bit process on it. */
    public static String getAbi() {
        String[] abis = Process.is64Bit() ? Build.SUPPORTED_64_BIT_ABIS : Build.SUPPORTED_32_BIT_ABIS;
        if (abis.length == 0) {
            abis = Build.SUPPORTED_ABIS;
        }
        return abis.length > 0 ? abis[0] : "";
    }

    public static boolean isArm() {
        return getCpuFamily() == FAMILY_ARM;
    }

    public static boolean hasArmNeon() {
        return isArm() && (getCpuFeatures() & ARM_FEATURE_NEON) != 0;
    }

    /** An arm CPU without NEON, which needs the "_no_neon" builds of the libraries. */
    public static boolean lacksNeon() {
        return isArm() && !hasArmNeon();
    }

    public static boolean is32Bits() {
        int family = getCpuFamily();
        return family == FAMILY_ARM || family == FAMILY_X86 || family == FAMILY_MIPS;
    }

    public static boolean isGlSupported() {
        ActivityManager manager = (ActivityManager) EmulatorApp.appContext.getSystemService(Context.ACTIVITY_SERVICE);
        return manager != null && manager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    public static boolean isLargeLayout(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The size of the default display; real includes the system bars. */
    public static Point getDisplaySize(Context context, boolean real) {
        Point size = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (real) {
            display.getRealSize(size);
        } else {
            display.getSize(size);
        }
        return size;
    }
}
