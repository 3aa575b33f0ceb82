/*
 * Receives generic motion events from a view and routes them by source. Joystick events are split
 * into per-direction axis slot values and sent through dispatchAxes. Mouse, touchscreen and stylus
 * events are handled only when their flag is enabled. They are packed into an action-plus-flags
 * word and sent through dispatchMotion. On platforms without relative axes, the last mouse and
 * stylus positions are kept to derive movement deltas. The constructor installs the listener and
 * requests focus; events it does not handle are returned unclaimed.
 */
package app.input.controller;

import android.annotation.TargetApi;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import app.core.touch.layout.AxisMapping;
import app.settings.AppData;

public class GenericMotionHandler extends InputDispatcher {
   public boolean mouseEnabled;
   public boolean touchEnabled;
   /**
    * Encoded slot ids used when a device has no AxisMapping: entry 0 is -1 (axis 0 negative),
    * entry 1 is -2 (axis 0 positive), matching encodeSlot.
    */
   public int[] pointerSlots = new int[128];
   /**
    * Integer.MIN_VALUE marks that no earlier position exists, so the first event reports a zero
    * delta.
    */
   public int lastMouseX;
   public int lastMouseY;
   public int lastTouchX;
   public int lastTouchY;

   @TargetApi(12)
   public GenericMotionHandler(View view) {
      // slots for both directions of the first 64 axes
      for (int i = 0; i < pointerSlots.length; ++i)
         pointerSlots[i] = -(i + 1);
      lastTouchX = lastTouchY = lastMouseX = lastMouseY = Integer.MIN_VALUE;
      view.setOnGenericMotionListener(new GenericMotionListener());
      // Joystick generic motion events are delivered to the focused view, so the view takes focus
      // here.
      view.requestFocus();
   }

   public void setMouseEnabled(boolean enable) {
      mouseEnabled = enable;
   }

   public void setTouchEnabled(boolean enable) {
      touchEnabled = enable;
   }

   public boolean getMouseEnabled() {
      return mouseEnabled;
   }

   public boolean getTouchEnabled() {
      return touchEnabled;
   }

   @TargetApi(12)
   public class GenericMotionListener implements View.OnGenericMotionListener {
      // rescales an axis value according to its mapping mode
      public final float mapAxisValue(float value, AxisMapping map, InputDevice dev, int index) {
         // Without a mapping the value passes through unchanged; mode 1 always zeroes it; other
         // modes need the device and its joystick range, otherwise they pass through too.
         if (null != map) {
            int mappingType = map.axisModes.get(index);
            if (mappingType == 1) {
               value = 0;
            } else if (null != dev) {
               InputDevice.MotionRange range = dev.getMotionRange(index, InputDevice.SOURCE_JOYSTICK);
               if (null != range)
                  switch (mappingType) {
                     case 2:
                        // Maps the range to -1..1; with range 0..255, 255 gives 1 and 0 gives -1.
                        value = (2 * ((value - range.getMin()) / range.getRange())) - 1;
                        break;
                     case 3:
                        // Maps the range to 0..1; with range 0..255, 127.5 gives 0.5.
                        value = (value - range.getMin()) / range.getRange();
                        break;
                     case 102:
                        // Scales by 1/0.63, so 0.63 becomes 1.0; any other mode leaves the value
                        // as read.
                        value = value / 0.63f;
                        break;
                  }
            }
         }
         return value;
      }

      @Override
      public boolean onGenericMotion(View v, MotionEvent evt) {
         boolean claimed = false;
         int source = evt.getSource();
         // The source must equal SOURCE_JOYSTICK exactly; combined source values fall through to
         // the later branches.
         if (source == InputDevice.SOURCE_JOYSTICK) {
            InputDevice dev = evt.getDevice();
            AxisMapping map = AxisMapping.forDevice(dev);
            float[] vals;
            int[] aix;
            // With no mapping all 128 default slots are sampled; otherwise only the slots listed
            // by the mapping.
            if (null == map) {
               vals = new float[pointerSlots.length];
               aix = pointerSlots;
               for (int i = 0; i < aix.length; ++i) {
                  int slot = aix[i];
                  int axisIdx = toAxisIndex(slot);
                  float value = mapAxisValue(evt.getAxisValue(axisIdx), map, dev, axisIdx);
                  // A slot gets the absolute value when its direction flag equals (value > 0),
                  // otherwise 0, so for a nonzero value exactly one of an axis's two slots is set.
                  if (isNegativeSlot(slot) == (value > 0))
                     vals[i] = Math.abs(value);
                  else
                     vals[i] = 0;
               }
            } else {
               aix = map.slots;
               vals = new float[aix.length];
               for (int i = 0; i < aix.length; ++i) {
                  int slot = aix[i];
                  int axisIdx = toAxisIndex(slot);
                  float value = mapAxisValue(evt.getAxisValue(axisIdx), map, dev, axisIdx);
                  if (isNegativeSlot(slot) == (value > 0))
                     vals[i] = Math.abs(value);
                  else
                     vals[i] = 0;
               }
            }
            // Every joystick event is claimed, even if all values are zero.
            dispatchAxes(aix, vals, evt.getDeviceId());
            claimed = true;
         } else if (mouseEnabled && (source == InputDevice.SOURCE_MOUSE || source == InputDevice.SOURCE_MOUSE_RELATIVE)) {
            float x = evt.getAxisValue(0 /*MotionEvent.AXIS_X*/);
            float y = evt.getAxisValue(1 /*MotionEvent.AXIS_Y*/);
            float vz = evt.getAxisValue(9 /*MotionEvent.AXIS_VSCROLL*/);
            float pressure = evt.getPressure();
            float dx;
            float dy;
            // Nougat and later report relative motion directly; older platforms derive it from the
            // previous absolute position.
            if (AppData.isNougatOrLater) {
               dx = evt.getAxisValue(27 /*MotionEvent.AXIS_RELATIVE_X*/);
               dy = evt.getAxisValue(28 /*MotionEvent.AXIS_RELATIVE_Y*/);
            } else {
               // derive relative movement from the last position
               if (lastMouseX == Integer.MIN_VALUE) {
                  lastMouseX = (int) x;
                  dx = 0;
               } else {
                  dx = (int) x - lastMouseX;
                  lastMouseX = (int) x;
               }
               if (lastMouseY == Integer.MIN_VALUE) {
                  lastMouseY = (int) y;
                  dy = 0;
               } else {
                  dy = (int) y - lastMouseY;
                  lastMouseY = (int) y;
               }
            }
            // The low 8 bits hold the masked action; bits 8, 9 and 10 mark primary, secondary and
            // tertiary buttons.
            int flags = evt.getAction() & MotionEvent.ACTION_MASK;
            if (AppData.isLollipopOrLater) {
               if (evt.isButtonPressed(MotionEvent.BUTTON_PRIMARY))
                  flags |= 1 << 8;
               if (evt.isButtonPressed(MotionEvent.BUTTON_SECONDARY))
                  flags |= 1 << 9;
               if (evt.isButtonPressed(MotionEvent.BUTTON_TERTIARY))
                  flags |= 1 << 10;
            } else {
               final int buttons = evt.getButtonState();
               if ((buttons & MotionEvent.BUTTON_PRIMARY) != 0)
                  flags |= 1 << 8;
               if ((buttons & MotionEvent.BUTTON_SECONDARY) != 0)
                  flags |= 1 << 9;
               if ((buttons & MotionEvent.BUTTON_TERTIARY) != 0)
                  flags |= 1 << 10;
            }
            // Bit 12 marks scrolling up and bit 13 down; the scroll value is sent times 100, so
            // 0.5 becomes 50. Bit 16 marks a mouse event.
            if (vz > 0)
               flags |= 1 << 12;
            else if (vz < 0)
               flags |= 1 << 13;
            flags |= 1 << 16;
            dispatchMotion(flags, pressure, (int) x, (int) y, (int) (100 * vz),
                    (int) dx, (int) dy);
            claimed = true;
         } else if (touchEnabled) {
            if (source == InputDevice.SOURCE_TOUCHSCREEN) {
               float x = evt.getAxisValue(0/*MotionEvent.AXIS_X*/);
               float y = evt.getAxisValue(1/*MotionEvent.AXIS_Y*/);
               float pressure = evt.getPressure();
               // Bit 18 marks a touchscreen event; no scroll or relative motion is sent.
               final int flags = (evt.getAction() & MotionEvent.ACTION_MASK) | 1 << 18;
               dispatchMotion(flags, pressure, (int) x, (int) y, 0, 0, 0);
               claimed = true;
            } else if (source == InputDevice.SOURCE_STYLUS ||
                    source == InputDevice.SOURCE_BLUETOOTH_STYLUS ||
                    source == (InputDevice.SOURCE_STYLUS | InputDevice.SOURCE_TOUCHSCREEN)) {
               float x = evt.getAxisValue(MotionEvent.AXIS_X);
               float y = evt.getAxisValue(MotionEvent.AXIS_Y);
               float dx;
               float dy;
               if (AppData.isNougatOrLater) {
                  dx = evt.getAxisValue(MotionEvent.AXIS_RELATIVE_X);
                  dy = evt.getAxisValue(MotionEvent.AXIS_RELATIVE_Y);
               } else {
                  // Stylus deltas use their own last positions so mouse movement never skews them.
                  if (lastTouchX == Integer.MIN_VALUE) {
                     lastTouchX = (int) x;
                     dx = 0;
                  } else {
                     dx = (int) x - lastTouchX;
                     lastTouchX = (int) x;
                  }
                  if (lastTouchY == Integer.MIN_VALUE) {
                     lastTouchY = (int) y;
                     dy = 0;
                  } else {
                     dy = (int) y - lastTouchY;
                     lastTouchY = (int) y;
                  }
               }
               // Bit 17 marks a stylus event, and pressure is always sent as 0.
               int flags = (1 << 17) | (evt.getAction() & MotionEvent.ACTION_MASK);
               dispatchMotion(flags, 0f, (int) x, (int) y, 0,
                       (int) dx, (int) dy);
               claimed = true;
            }
         }
         // False lets the view's default handling process the event.
         return claimed;
      }
   }
}
