/*
 * Base for input sources that fan key, axis and motion events out to registered Listener objects.
 * Subclasses call the dispatch methods; listeners are held in a SubscriberList. Static helpers
 * pack an axis index and a direction into one negative slot id and unpack it again.
 */
package app.input.controller;

import android.annotation.TargetApi;
import android.view.InputDevice;

import app.settings.AppData;
import app.util.SubscriberList;

public abstract class InputDispatcher {
   public interface Listener {
      void onAxes(int[] axes, float[] values, int deviceId);

      boolean onKey(int keyCode, float value, int deviceId);

      boolean onMotion(int action, float pressure, int x, int y, int delta, int xRel, int yRel);
   }

   public final SubscriberList<Listener> listeners = new SubscriberList<>();

   public void addListener(Listener l) {
      // A listener already present is not added twice, so it never receives an event twice.
      if (!listeners.subscribers.contains(l))
         listeners.subscribers.add(l);
   }

   public void clearListeners() {
      listeners.subscribers.clear();
   }

   public void dispatchAxes(int[] axes, float[] values, int deviceId) {
      // Each listener gets its own array copies, so one listener changing them cannot affect
      // another.
      for (Listener l : listeners.subscribers)
         l.onAxes(axes.clone(), values.clone(), deviceId);
   }

   public boolean dispatchKey(int keyCode, float value, int deviceId) {
      boolean ret = false;
      // Every listener is called even after one handles the key; the result is true if any did.
      for (Listener l : listeners.subscribers)
         if (l.onKey(keyCode, value, deviceId))
            ret = true;
      return ret;
   }

   public boolean dispatchMotion(int action, float pressure, int x, int y, int delta, int xRel, int yRel) {
      // Listener results are ignored; motion always counts as handled.
      for (Listener l : listeners.subscribers)
         l.onMotion(action, pressure, x, y, delta, xRel, yRel);
      return true;
   }

   public static int encodeSlot(int index, boolean negative) {
      // Index 3 negative gives -7 and positive gives -8; index 0 gives -1 and -2.
      return -(index * 2 + (negative ? 1 : 2));
   }

   public static int toAxisIndex(int slot) {

      // Inverse of encodeSlot by integer division: -7 gives 3, and -8 gives (8-1)/2 = 3.
      return (-slot - 1) / 2;
   }

   public static boolean isNegativeSlot(int slot) {
      // Odd magnitudes are negative directions: -7 gives true, -8 gives false.
      return (-slot) % 2 == 1;
   }

   @TargetApi(9)
   public static String getDeviceName(int deviceId) {
      // Null results when no device matches or the platform is older than Gingerbread.
      String deviceName = null;
      // ids 1001..1010 are MOGA controllers
      if ((deviceId > 1000) && (deviceId <= 1010)) {
         deviceName = "MOGA " + (deviceId - 1000);
      } else if (AppData.isGingerbreadOrLater) {
         InputDevice dev = InputDevice.getDevice(deviceId);
         if (dev != null)
            deviceName = dev.getName();
      }
      return deviceName;
   }
}
