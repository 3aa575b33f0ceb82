package app.emu.lib.settings;

import app.settings.AppSettings;
import app.settings.ConfigHelper;

/**
 * Input set-up run before the N64 core starts.
 */
public final class InputSetup {
    /**
     * The core's input plugin is used unless an external adapter takes the controllers, and only
     * when at least one player has input.
     */
    public static void setup(boolean useAdapter, ConfigHelper helper, AppSettings settings) {
        if (helper == null) return;
        helper.featureConfig.active = !useAdapter && (settings.input1Active || settings.input2Active
                || settings.input3Active || settings.input4Active);
    }
}
