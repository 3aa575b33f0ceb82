/*
 * Turns accelerometer samples into either an analog stick offset or four digital direction buttons
 * in the inherited controller state, and forwards the result through sendAccelerometer. Each
 * sample is rotated to the display orientation and smoothed by three SampleFilters (x, y, z). It
 * is then converted to pitch and roll in degrees. In analog mode it passes through a dead zone and
 * maximum tilt; in digital mode it is compared with a gesture threshold. Most setters change one
 * parameter and call refreshFilters, which clears the filter history and resets the state, so old
 * samples never mix with new settings. setEnabled is the gate: it registers or unregisters the
 * listener and can force the controller off.
 */
package app.core.touch;

import android.content.Context;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import app.util.SampleFilter;
import app.util.Utility;

import com.syrolix.lib_classicboy.EmuFunctionJni;
import com.syrolix.lib_classicboy.controllers.mapping.SensorSettingsActivity;

public class TiltSensorController extends ControllerState implements
		SensorEventListener {
	public final SensorManager sensorManager;
	public final TiltCallback callback;
	public WindowManager windowManager;
	public Display display;
	/**
	 * When set, analog output snaps to a single axis unless both axes are about equal; see the
	 * ratio test in onSensorChanged.
	 */
	public boolean dominantAxisOnly = false;
	/**
	 * This and the next two flags are true while the analog offset or the x or y button pair rests
	 * at center; any false flag makes every sample send.
	 */
	public boolean analogCentered;
	public boolean xCentered;
	public boolean yCentered;
	/**
	 * Set when an axis returns to center so that sample still sends; only resetState clears it
	 * again.
	 */
	public boolean stateChanged;
	public boolean analogMode;
	/**
	 * Fraction from 0 to 1 of how far the tilt lies between deadZone and maxTilt.
	 */
	public float tiltAmount;
	public PointF offset = new PointF();
	/**
	 * When true, setEnabled skips the native check, and neither resetState nor onSensorChanged
	 * calls sendAccelerometer.
	 */
	public final boolean locked;
	public boolean rollEnabled = false;
	public boolean pitchEnabled = false;
	/**
	 * In dominant axis mode, axes count as equal when their difference ratio is below half of this
	 * value; the default 0.8 gives 0.4.
	 */
	public float smoothing = 0.8f;
	/**
	 * This threshold, deadZone and maxTilt are angles in degrees, compared against pitch and roll.
	 */
	public float gestureThreshold = 5;
	public float deadZone = 5;
	public float maxTilt = 25;
	public int filterSize = 4;
	/**
	 * Index 0 filters screen x, 1 screen y, 2 the raw z axis.
	 */
	public SampleFilter filters[] = new SampleFilter[3];

	public boolean enabled = false;

	public float pitch;
	public float roll;

	/**
	 * Clears every button, stick, trigger and offset value and sends that neutral state unless
	 * locked.
	 */
	public void resetState() {
		for (int i = 0; i < current.buttons.length; ++i)
			current.buttons[i] = false;
		tiltAmount = 0;
		current.leftX = offset.x = current.leftY = offset.y = current.rightY = current.rightX = current.leftTrigger = current.rightTrigger = 0;
		if (!locked)
			sendAccelerometer(pitchEnabled, rollEnabled, analogMode);
		analogCentered = xCentered = yCentered = true;
		stateChanged = false;
	}

	public void startListening() {
		if (enabled)
			sensorManager.registerListener(this,
					sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_GAME);
	}

	public void stopListening() {
		sensorManager.unregisterListener(this);
	}

	/**
	 * Discards filter history so the next samples are not averaged with readings taken under older
	 * settings.
	 */
	public final void refreshFilters() {
		filters[0].reset();
		filters[1].reset();
		filters[2].reset();
		resetState();
	}

	public interface TiltCallback {
	}

	/**
	 * samples below 1 are raised to 1, so 0 becomes 1; the listener is not registered until
	 * setEnabled(true).
	 */
	public TiltSensorController(Context context, SensorManager sensorManager,
								TiltCallback callback, int samples, boolean analogMode,
								boolean dominantAxisOnly, boolean locked)
	{
		this.sensorManager = sensorManager;
		this.analogMode = analogMode;
		this.callback = callback;
		this.locked = locked;
		if (samples < 1)
			samples = 1;
		filterSize = samples;
		filters[0] = new SampleFilter(samples);
		filters[1] = new SampleFilter(samples);
		filters[2] = new SampleFilter(samples);
		this.dominantAxisOnly = dominantAxisOnly;

		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// onSensorChanged reads this display's rotation on every sample to remap the axes.
		display = windowManager.getDefaultDisplay();
		enabled = false;
		analogCentered = xCentered = yCentered = true;
		stateChanged = false;
	}

	public void setAnalogRange(float deadZone, float maxTilt) {
		this.maxTilt = maxTilt;
		this.deadZone = deadZone;
		refreshFilters();
	}

	public float setGestureThreshold(float value) {
		float oldvalue = gestureThreshold;
		gestureThreshold = value;
		refreshFilters();
		return oldvalue;
	}

	/**
	 * Values outside 0..1 are ignored without a reset, but the previous value is still returned.
	 */
	public float setSmoothing(float value) {
		float oldvalue = smoothing;
		if (value >= 0 && value <= 1) {
			smoothing = value;
			refreshFilters();
		}
		return oldvalue;
	}

	/**
	 * Replaces all three filters with new ones of the given size and returns the previous size.
	 */
	public int setFilterSize(int value) {
		int oldvalue = filterSize;
		filterSize = value;
		filters[0] = new SampleFilter(value);
		filters[1] = new SampleFilter(filterSize);
		filters[2] = new SampleFilter(filterSize);
		refreshFilters();
		return oldvalue;
	}

	public void setEnabled(boolean enable) {
		// Unless locked, enabling also needs a nonzero result from the native call; otherwise
		// enabled is forced to false whatever was asked.
		if (locked || EmuFunctionJni.CB3C80AD49C4FD7AF0A00E9A34BD844E26() != 0)
			enabled = enable;
		else
			enabled = false;
		// Filters are cleared before registering so the first samples start clean; when disabling,
		// the listener is removed before the neutral state is sent.
		if (enabled) {
			refreshFilters();
			startListening();
		} else {
			sensorManager.unregisterListener(this);
			refreshFilters();
		}
	}

	public void setRollEnabled(boolean rollEnabled) {
		this.rollEnabled = rollEnabled;
		refreshFilters();
	}

	public void setPitchEnabled(boolean pitchEnabled) {
		this.pitchEnabled = pitchEnabled;
		refreshFilters();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x, y;
		// Maps device axes to screen axes; at 90 degrees, screen x is minus device y. An unknown
		// rotation yields zero for both.
		switch (display.getRotation()) {
			case Surface.ROTATION_0:
				x = event.values[0];
				y = event.values[1];
				break;
			case Surface.ROTATION_90:
				x = -event.values[1];
				y = event.values[0];
				break;

			case Surface.ROTATION_180:
				x = -event.values[0];
				y = -event.values[1];
				break;

			case Surface.ROTATION_270:
				x = event.values[1];
				y = -event.values[0];
				break;

			default:
				x = 0;
				y = 0;
				break;
		}
		float p_x = filters[0].apply(x);
		float p_y = filters[1].apply(y);
		float v_z = filters[2].apply(event.values[2]);
		// A device lying flat (x=0, y=0, z≈9.8) gives roll 0 and pitch 0; pitch measures x against
		// the combined y and z magnitude.
		roll = (float) (Math.atan2(p_y, v_z) * 180. / Math.PI);
		pitch = (float) (Math.atan2(p_x, Math.sqrt(p_y * p_y + v_z * v_z)) * 180. / Math.PI);
		// the tilt is evaluated on the angles in degrees
		p_x = pitch;
		p_y = roll;
		// Disabled axes are zeroed so they add nothing to the magnitude and never trigger buttons.
		if (!pitchEnabled)
			p_x = 0;
		if (!rollEnabled)
			p_y = 0;
		if (analogMode) {
			float magnitude = (float) Math.sqrt(p_x * p_x + p_y * p_y);
			// Inside the dead zone, only the first centered sample clears the offset and flags
			// stateChanged.
			if (magnitude <= deadZone) {
				if (!analogCentered) {
					tiltAmount = 0;
					offset.x = current.leftX = 0;
					offset.y = current.leftY = 0;
					analogCentered = true;
					stateChanged = true;
				}
			} else {
				analogCentered = false;
				if (dominantAxisOnly) {
					float abs_px = Math.abs(p_x);
					float abs_py = Math.abs(p_y);
					// Example: px=10, py=9 gives magnitude ≈13.45 and r≈0.074, below 0.4, so both
					// axes become ±13.45; px=10, py=2 gives r≈0.78, so only x is kept, as +10.2.
					float r = Math.abs(abs_px - abs_py) / magnitude;
					if (r < smoothing * 0.5) {
						p_x = abs_px / p_x * magnitude;
						p_y = abs_py / p_y * magnitude;
					} else if (abs_px >= abs_py) {
						p_x = abs_px / p_x * magnitude;
						p_y = 0;
					} else {
						p_y = abs_py / p_y * magnitude;
						p_x = 0;
					}
				}
				// With deadZone 5 and maxTilt 25, magnitude 15 gives 0.5, and magnitude 30 is
				// clamped to 1.
				tiltAmount = Utility.clamp((magnitude - deadZone)
						/ (maxTilt - deadZone), 0.0f, 1.0f);
				// The direction is normalized, scaled by tiltAmount and negated; px=15, py=0 at
				// amount 0.5 gives leftX -0.5.
				offset.x = current.leftX = -tiltAmount * p_x / magnitude;
				offset.y = current.leftY = -tiltAmount * p_y / magnitude;
			}
		} else {
			// Pitch beyond +threshold presses button 2 and beyond -threshold button 3; back
			// inside, only the first centered sample clears both.
			if (p_x > gestureThreshold) {
				current.buttons[2] = true;
				current.buttons[3] = false;
				xCentered = false;
			} else if (p_x < -gestureThreshold) {
				current.buttons[2] = false;
				current.buttons[3] = true;
				xCentered = false;
			} else if (!xCentered) {
				current.buttons[2] = false;
				current.buttons[3] = false;
				xCentered = true;
				stateChanged = true;
			}
			// Roll below -threshold presses button 0 and above +threshold button 1, with the same
			// recentering rule.
			if (p_y < -gestureThreshold) {
				current.buttons[0] = true;
				current.buttons[1] = false;
				yCentered = false;
			} else if (p_y > gestureThreshold) {
				current.buttons[0] = false;
				current.buttons[1] = true;
				yCentered = false;
			} else if (!yCentered) {
				current.buttons[0] = false;
				current.buttons[1] = false;
				yCentered = true;
				stateChanged = true;
			}
		}
		// The callback receives every sample's output plus raw pitch and roll, whether or not the
		// controller is enabled or locked.
		if (callback != null) {
			if (analogMode)
				((SensorSettingsActivity) callback).notifyAnalogChanged(
						current.leftX, current.leftY, pitch, roll);
			else
				((SensorSettingsActivity) callback).notifyDirectionsChanged(
						current.buttons, pitch, roll);
		}
		// Sends while any axis is off center or after a recenter; a sample arriving while disabled
		// resets the state instead.
		if (!locked && enabled) {
			if (!analogCentered || !xCentered || !yCentered || stateChanged)
				sendAccelerometer(pitchEnabled, rollEnabled, analogMode);
		} else if (!enabled) {
			resetState();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

}
