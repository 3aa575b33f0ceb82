/*
 * Turns gamepad key and axis events into the shared pad state of one player and fires emulator
 * hotkeys. Each instance registers itself with the given InputDispatchers. onKey and onAxes accept
 * only devices linked to this player, pass each input through applyInput, and then call
 * sendPadState, so only changed state reaches native code. In applyInput, profile binding 0 to 15
 * are pad buttons, 16 to 23 are stick half-axes combined with scale and dead zone, 24 and 25 are
 * triggers, and 26 to 40 are hotkeys acted on at press or release edges. onMotion forwards pointer
 * data on a separate path.
 */
package app.core.touch;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.InputDevice;
import android.view.KeyEvent;

import app.ui.Extractor;
import app.ui.FileUtil;
import app.core.CoreRegistry;
import app.settings.AppData;
import app.settings.AppSettings;
import app.input.controller.InputDispatcher;
import app.core.touch.layout.ControllerPresetMap;
import app.core.touch.layout.PlayerSlotMap;
import app.util.Logger;
import app.util.Utility;

import com.syrolix.lib_classicboy.EmuFunctionJni;
import com.syrolix.lib_classicboy.GameActivity;

import java.util.ArrayList;

public class GamepadControllerState extends ControllerState implements InputDispatcher.Listener {
    public final PlayerSlotMap playerDevices;
    public final ArrayList<InputDispatcher> handlers;

    // Scale and deadZone, given in percent and stored as fractions
    public final float scale;
    public final float deadZone;

    // Local Controller Profile
    public final ControllerPresetMap profile;

    // Keep last stick values, so we can adjust before storing current state
    public float leftX;
    public float leftY;
    public float leftXStart;
    public float leftYStart;

    public float rightX;
    public float rightY;
    public float rightXStart;
    public float rightYStart;

    public float leftTriggerValue;
    public float rightTriggerValue;

    public GamepadControllerState(int playerIndex, PlayerSlotMap playerDevices, ControllerPresetMap profile,
                                  int deadZone, int gamepadScale,
                                  InputDispatcher... dispatchers) {
        this.playerIndex = playerIndex;
        // playerIndex counts from 1 and selects one of the four shared slots, so only 1 to 4 are
        // valid.
        this.current = states.get(playerIndex-1);

        // Building the player-1 controller zeroes every shared pad, the hotkeys and the pointer,
        // clearing any earlier state.
        if(playerIndex == 1)
            resetStates();

        this.playerDevices = playerDevices;
        this.profile = profile;

        // Percent becomes a fraction: a dead zone of 20 becomes 0.2, and a scale of 150 becomes
        // 1.5.
        this.deadZone = deadZone / 100.0f;
        this.scale = gamepadScale / 100.0f;
        this.handlers = new ArrayList<InputDispatcher>();
        for (InputDispatcher d : dispatchers) {
            // Null dispatchers are skipped and are not listened to.
            if (d != null) {
                handlers.add(d);
                d.addListener(this);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public boolean onKey(int keyCode, float pressCount, int deviceId) {
        // With inputEnabled, every device drives this player. Otherwise the device must be bound
        // to this player's number. Unbound devices look up as 0, which never equals a player
        // number starting at 1.
        boolean deviceLinked = playerDevices.inputEnabled
                || playerDevices.bindings.get(deviceId, 0) == playerIndex;
        if (!deviceLinked) {
            return false;
        }
        // Every accepted key event registers the device's vibrator for this player, so the
        // registration follows the device used last.
        if (AppData.isJellyBeanOrLater) {
            InputDevice dev = InputDevice.getDevice(deviceId);
            if (dev != null) {
                EmuFunctionJni.registerVibrator(this.playerIndex, dev.getVibrator());
            }
        }

        boolean consumed = applyInput(keyCode, pressCount);
        sendPadState();
        return consumed;
    }

    @Override
    public void onAxes(int[] axes, float[] values, int deviceId) {
        boolean deviceLinked = playerDevices.inputEnabled
                || playerDevices.bindings.get(deviceId, 0) == playerIndex;
        if (!deviceLinked) {
            return;
        }
        // axes and values are parallel arrays. All axes are applied before the single send, so a
        // combined move goes out as one update.
        for (int i = 0; i < axes.length; i++) {
            applyInput(axes[i], values[i]);
        }
        sendPadState();
    }

    @Override
    public boolean onMotion(int id, float pressure, int x, int y, int pointerIndex, int action, int type) {
        // The shared pointer is updated before the block check, so blocked input still changes
        // pointer state and still counts as handled.
        pointer.id = id;
        pointer.pressure = pressure;
        pointer.x = x;
        pointer.y = y;
        pointer.index = pointerIndex;

        if((flags & 0x10) != 0)
        {
            Logger.log("CBLOG_WARNING", "Block pointer input!");
            return true;
        }



        // A pressure of 0.5 becomes 128 after scaling by 255 and rounding 127.5.
        int intPressure = Math.round(pressure * 255.0f);

        EmuFunctionJni.CBF05088615127F48027FBFF4D2D4D81FC(pointer.id, intPressure, pointer.x, pointer.y, pointer.index, 0, 0);

        return true;
    }

    /**
     * Updates current with input, i.e. maps input event to global button index,
     * stick values or hotkeys.
     */
    public final boolean applyInput(int keyCode, float value) {
        boolean consumed = true;
        // Values above 0.5 count as pressed, so an axis bound to a button behaves like a button.
        boolean pressed = value > .5f;
        // An unbound code gives -1. It fails the button range, then reaches the default of the
        // switch below and returns false.
        int button = profile.bindings.get(keyCode, -1);

        // buttons
        if (button >= 0 && button < 16) {
            current.buttons[button] = pressed;
            return true;
        }

        // Codes 16 to 23 set half of a stick axis, and the Start field is subtracted from the
        // plain one. For example, leftX 0.7 with leftXStart 0 gives 0.7, while leftX 0 with
        // leftXStart 0.7 gives -0.7.
        if (button < 26) {
            switch (button) {
                // analog sticks (left & right)
                case 16:
                    leftY = value;
                    updateLeftStick();
                    break;
                case 17:
                    leftYStart = value;
                    updateLeftStick();
                    break;
                case 18:
                    leftXStart = value;
                    updateLeftStick();
                    break;
                case 19:
                    leftX = value;
                    updateLeftStick();
                    break;
                case 20:
                    rightY = value;
                    updateRightStick();
                    break;
                case 21:
                    rightYStart = value;
                    updateRightStick();
                    break;
                case 22:
                    rightXStart = value;
                    updateRightStick();
                    break;
                case 23:
                    rightX = value;
                    updateRightStick();
                    break;

                // triggers
                case 24:
                    // The raw value is kept, but current receives it only above the dead zone and
                    // without rescaling. With a dead zone of 0.2, an input of 0.3 passes as 0.3.
                    leftTriggerValue = value;
                    if(value > deadZone)
                        current.leftTrigger = value;
                    else
                        current.leftTrigger = 0.0f;
                    break;
                case 25:
                    rightTriggerValue = value;
                    if(value > deadZone)
                        current.rightTrigger = value;
                    else
                        current.rightTrigger = 0.0f;
                    break;
                default:
                    return false;
            }
            // stick and trigger input is not reported as consumed
            return false;
        }

        // hotkeys
        if (button >= 41) {
            return false;
        }
        // The index is the code minus 26, so hotkey codes 26 to 40 use slots 0 to 14.
        if (hotkeys.buttons[button-26] == pressed) {
            // button is (1) already active and still pressed (ignore as hotkey is triggered),
            // or (2) not active and still released (ignore as it's meaningless)
            return true;
        }
        // The state is recorded before acting. An unhandled code such as 29 still tracks press and
        // release but reports not consumed.
        hotkeys.buttons[button-26] = pressed;

        // This is null when there is no game activity. Actions that need it check first, and the
        // others call native code directly.
        GameActivity emulatorActivity = Extractor.getGameActivity();

        if (pressed) {
            switch (button) {
                case 26:
                    // Enable all cheats while held
                    if(CoreRegistry.getInstance().isSelectedN64())
                        EmuFunctionJni.emuGameShark(true);
                    else
                        EmuFunctionJni.CB3B3A68A63ECC360B0D9BCD58FBD631BA(1);
                    break;
                case 27:
                    if (emulatorActivity != null) {
                        // Code 27 is the save-slot hotkey (InputMapActivity.keyNames).
                        emulatorActivity.quickSaveState();
                    }
                    break;
                case 28:
                    if (emulatorActivity != null) {
                    AppSettings settings = emulatorActivity.gameSettings;
                    CoreRegistry emulator = CoreRegistry.getInstance();
                    // If settings are missing or neither condition holds, a native message is sent
                    // instead.
                    if (settings != null 
                    			&& (settings.isGestureEnabled() 
                    				|| emulator.isSelectedExternal())) {
                    	// Code 28 is the load-slot hotkey, gated like ScreenMenu's quick load.
                    	emulatorActivity.quickLoadState();
                    } else {
                        // let the core handle the zoom
                        EmuFunctionJni.msgActivity = emulatorActivity;
                        // msgActivity holds the activity only for the duration of this call and is
                        // reset to null right after.
                        EmuFunctionJni.CB3A35308F3C867122156DD86215B33427(3);
                        EmuFunctionJni.msgActivity = null;
                    }
                    }
                    break;
                case 30:
                    if (emulatorActivity != null) {
                        Extractor.shutdownEmulator(0);
                    }
                    break;
                case 32:
                    // Code 32 acts on both edges: the press sets speed 300 and the release opens
                    // the menu.
                    EmuFunctionJni.emuSetSpeed(300);
                    break;
                case 33:
                    EmuFunctionJni.emuAdvanceFrame();
                    break;
                // Codes 34 to 36 are consumed without any action.
                case 34:
                case 35:
                case 36:
                    break;
                case 39:
                    // Codes 39 and 40 set pad buttons 22 and 23. Their release clears the
                    // buttons again.
                    current.buttons[22] = true;
                    break;
                case 40:
                    current.buttons[23] = true;
                    break;
                default:
                    consumed = false;
                    break;
            }
        } else {
            switch (button) {
            case 26:
                // disable all cheat code
            	if(CoreRegistry.getInstance().isSelectedN64())
                    EmuFunctionJni.emuGameShark(false);
                else
                    EmuFunctionJni.CB3B3A68A63ECC360B0D9BCD58FBD631BA(0);
				break;
			case 31:
				// Code 31 fires on release and toggles between pause and resume.
				if (!Extractor.isEmuPause()) {
					Extractor.pauseEmulator();
				} else {
					Extractor.resumeEmulator();
				}
				break;
			case 32:
				if (emulatorActivity != null) {
					emulatorActivity.showMenu();
				}
				break;
			case 37:
				// Sends a system Back key by running the input shell command.
				FileUtil.execCommand(new String[] { "input", "keyevent",
						String.valueOf(KeyEvent.KEYCODE_BACK)}, false);
				break;
			case 38:
				if (emulatorActivity != null) {
					// Code 38 sends Back while the context menu is open, which closes it, and
					// sends Menu otherwise.
					if (emulatorActivity.isContextMenuOpen) {
						// simulate back key to close the menu
						FileUtil.execCommand(new String[] { "input", "keyevent",
								String.valueOf(KeyEvent.KEYCODE_BACK)}, false);
					} else {
						FileUtil.execCommand(new String[] { "input", "keyevent",
								String.valueOf(KeyEvent.KEYCODE_MENU)}, false);
					}
				}
				break;
			case 39:
				current.buttons[22] = false;
				break;
			case 40:
				current.buttons[23] = false;
				break;
			default:
				consumed = false;
				break;
            }
        }
        return consumed;
    }

    public final void updateLeftStick() {
        // Fast path: with scale 1 and no dead zone, the raw difference is used without clamping.
        if (scale == 1.0f && deadZone == 0f) {
            // no scale/deadzone
            current.leftX = leftX - leftXStart;
            current.leftY = leftY - leftYStart;
        } else {
            float ax = (leftX - leftXStart) * scale;
            float ay = (leftY - leftYStart) * scale;
            // distance to center (0,0)
            float sd = (float) Math.sqrt(ay*ay + ax*ax);
            if (sd > deadZone) {
                // The clamp caps the output length at 1, so a scale above 1 saturates instead of
                // going past the range.
                float sdead = Utility.clamp((sd - deadZone) / (1 - deadZone), 0f, 1f);
                current.leftX = ax / sd * sdead;
                current.leftY = ay / sd * sdead;
            } else {
                // dead zone reset
                current.leftX = 0f;
                current.leftY = 0f;
            }
        }
    }

    public final void updateRightStick() {
        // Uses the same fast path, dead zone and clamp as updateLeftStick, applied to the right
        // stick fields.
        if (scale == 1f && deadZone == 0f) {
            // no scale/deadzone
            current.rightX = rightX - rightXStart;
            current.rightY = rightY - rightYStart;
        } else {
            float ax = (rightX - rightXStart) * scale;
            float ay = (rightY - rightYStart) * scale;
            // distance to center (0,0)
            float sd = (float) Math.sqrt(ay*ay + ax*ax);
            if (sd > deadZone) {
                float sdead = Utility.clamp((sd - deadZone) / (1 - deadZone), 0f, 1f);
                current.rightX = ax / sd * sdead;
                current.rightY = ay / sd * sdead;
            } else {
                // dead zone reset
                current.rightX = 0f;
                current.rightY = 0f;
            }
        }
    }
}
