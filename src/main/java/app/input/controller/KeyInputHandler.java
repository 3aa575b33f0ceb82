/*
 * Receives key events from a view or a dialog and turns each into a key code and an analog value,
 * sent through dispatchKey. Keys are dropped when the view lacks window focus, remapped when an
 * iCade device was detected, and skipped when listed as ignored. Large key codes are split into
 * code and value depending on mappingType.
 */
package app.input.controller;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

import app.core.touch.BluetoothKeyMapper;

import java.util.List;

public class KeyInputHandler extends InputDispatcher implements View.OnKeyListener, DialogInterface.OnKeyListener {
   public final List<Integer> ignoredKeys;
   public View view;
   public final int mappingType;

   public KeyInputHandler(View view, int mappingType, List<Integer> ignoredKeys) {
      this.mappingType = mappingType;
      this.ignoredKeys = ignoredKeys;
      this.view = view;
      view.setOnKeyListener(this);
      view.requestFocus();
   }

   @Override
   public boolean onKey(View v, int keyCode, KeyEvent evt) {
      return handleKey(keyCode, evt);
   }

   @Override
   public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent evt) {
      return handleKey(keyCode, evt);
   }

   public boolean handleKey(int keyCode, KeyEvent evt) {
      // Without window focus the key is returned unhandled so normal handling applies.
      if (view != null && !view.hasWindowFocus()) {
         return false;
      }
      if (BluetoothKeyMapper.iCadeDetected) {
         KeyEvent translated = BluetoothKeyMapper.remapKeyEvent(evt);
         // A null translation means the remapper swallowed the key, so it is reported as handled.
         if (null == translated) {
            return true;
         }
         evt = translated;
         keyCode = translated.getKeyCode();
      }
      // Ignored keys are returned unhandled and never reach listeners.
      if (null != ignoredKeys && ignoredKeys.contains(keyCode)) {
         return false;
      }
      float value = 1f;
      // codes above 0xff carry an analog value packed with the key code
      if (keyCode > 0xff) {
         // For mappingType other than 4, 1932 gives value 32/64 = 0.5 and code 19; for type 4,
         // (128 << 8) | 19 gives value 128/255 ≈ 0.5 and code 19.
         if (mappingType - 1 != 3) {
            value = (keyCode % 100) / 64.0f;
            keyCode /= 100;
         } else {
            value = (keyCode >> 8) / 255.0f;
            keyCode &= 0xff;
         }
      }
      // A release always sends value 0, whatever value was decoded.
      if (evt.getAction() == KeyEvent.ACTION_UP)
         value = 0;
      // Handled when any listener claims the key.
      return dispatchKey(keyCode, value, evt.getDeviceId());
   }

}
