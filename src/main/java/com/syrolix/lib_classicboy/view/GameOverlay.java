/*
 * Draws the on-screen gamepad layer over the emulator picture and routes touch input to it. Touch
 * callbacks from GamepadTouchHandler update the ControllerSkin, the optional ScreenMenu and the
 * speed mark, and each change ends in an invalidate so onDraw repaints. init must run before the
 * view is sized or touched, because onSizeChanged, onDraw and the callbacks read the activity,
 * settings and skin it stores; onSizeChanged then places every drawable for the current width and
 * height. Showing and hiding the controls is animated by two Runnables posted on one Handler,
 * which step the shared fadeProgress between 0 and 1, while paused records whether the controls
 * are currently hidden. The gesture and tilt-sensor switches are saved per core in the settings
 * preferences.
 */
package com.syrolix.lib_classicboy.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.util.StringUtils;
import app.ui.Extractor;
import app.settings.AppData;
import app.settings.AppSettings;
import app.core.touch.GamepadTouchHandler;
import app.core.touch.TiltSensorController;
import app.input.controller.GenericMotionHandler;
import app.core.touch.layout.ControllerSkin;
import app.core.touch.layout.GestureState;
import app.core.touch.layout.PadLayout;
import app.core.touch.layout.PadLayout.PadButton;
import app.ui2.ScreenMenu;
import app.util.Utility;

import com.syrolix.classicboypro.R;
import com.syrolix.lib_classicboy.GameActivity;

import java.util.List;

public class GameOverlay extends View implements GamepadTouchHandler.TouchCallback, Extractor.EmuPauseCallback
{
    /**
     * Notified near the end of setGestureSwitchOn, after the frame alphas are updated, with the
     * new switch value.
     */
    public static interface GestureSwitchListener
    {
        public void onGestureSwitch(boolean on);
    }

    public static interface OverlayRevealListener
    {
    }

    public static interface SensorSwitchListener
    {
    }

    /**
     * Two-digit counter built from digit images, with the tens digit on the left and the units
     * digit on the right. Both are sized from the static iconSize whenever layoutDigits runs, so
     * iconSize must hold its final value before construction or relayout.
     */
    public class FpsWidget
    {
        /**
         * The index is the digit value; separate arrays for units and tens let each position keep
         * its own bounds.
         */
        public final Drawable[] unitDrawables = new Drawable[10];
        public final Drawable[] tensDrawables = new Drawable[10];
        public int padding;

        /**
         * Area covered by both digits, set in layoutDigits and inset by padding from the top-left
         * corner.
         */
        public Rect frame;
        public boolean visible;
        /**
         * Value shown by draw3; only 0 to 99 can be drawn.
         */
        public int count;

        public FpsWidget(Context context, int alpha)
        {
            padding = Utility.dpToPx(context, 2);

            frame = new Rect();

            unitDrawables[0] = ContextCompat.getDrawable(context, R.drawable.ic_num_0);
            unitDrawables[0].setAlpha(alpha);
            unitDrawables[1] = ContextCompat.getDrawable(context, R.drawable.ic_num_1);
            unitDrawables[1].setAlpha(alpha);
            unitDrawables[2] = ContextCompat.getDrawable(context, R.drawable.ic_num_2);
            unitDrawables[2].setAlpha(alpha);
            unitDrawables[3] = ContextCompat.getDrawable(context, R.drawable.ic_num_3);
            unitDrawables[3].setAlpha(alpha);
            unitDrawables[4] = ContextCompat.getDrawable(context, R.drawable.ic_num_4);
            unitDrawables[4].setAlpha(alpha);
            unitDrawables[5] = ContextCompat.getDrawable(context, R.drawable.ic_num_5);
            unitDrawables[5].setAlpha(alpha);
            unitDrawables[6] = ContextCompat.getDrawable(context, R.drawable.ic_num_6);
            unitDrawables[6].setAlpha(alpha);
            unitDrawables[7] = ContextCompat.getDrawable(context, R.drawable.ic_num_7);
            unitDrawables[7].setAlpha(alpha);
            unitDrawables[8] = ContextCompat.getDrawable(context, R.drawable.ic_num_8);
            unitDrawables[8].setAlpha(alpha);
            unitDrawables[9] = ContextCompat.getDrawable(context, R.drawable.ic_num_9);
            unitDrawables[9].setAlpha(alpha);

            tensDrawables[0] = ContextCompat.getDrawable(context, R.drawable.ic_num_0);
            tensDrawables[0].setAlpha(alpha);
            tensDrawables[1] = ContextCompat.getDrawable(context, R.drawable.ic_num_1);
            tensDrawables[1].setAlpha(alpha);
            tensDrawables[2] = ContextCompat.getDrawable(context, R.drawable.ic_num_2);
            tensDrawables[2].setAlpha(alpha);
            tensDrawables[3] = ContextCompat.getDrawable(context, R.drawable.ic_num_3);
            tensDrawables[3].setAlpha(alpha);
            tensDrawables[4] = ContextCompat.getDrawable(context, R.drawable.ic_num_4);
            tensDrawables[4].setAlpha(alpha);
            tensDrawables[5] = ContextCompat.getDrawable(context, R.drawable.ic_num_5);
            tensDrawables[5].setAlpha(alpha);
            tensDrawables[6] = ContextCompat.getDrawable(context, R.drawable.ic_num_6);
            tensDrawables[6].setAlpha(alpha);
            tensDrawables[7] = ContextCompat.getDrawable(context, R.drawable.ic_num_7);
            tensDrawables[7].setAlpha(alpha);
            tensDrawables[8] = ContextCompat.getDrawable(context, R.drawable.ic_num_8);
            tensDrawables[8].setAlpha(alpha);
            tensDrawables[9] = ContextCompat.getDrawable(context, R.drawable.ic_num_9);
            tensDrawables[9].setAlpha(alpha);

            layoutDigits();
        }

        public void reset()
        {
            this.count = 0;
        }

        public boolean isVisible()
        {
            return this.visible;
        }

        /**
         * Splits count into digits with % and /; for example, 47 draws units image 7 and tens
         * image 4. At 100 or more nothing is drawn, because the tens index would pass 9.
         */
        public void draw3(Canvas canvas)
        {
            if ( this.count < 100 )
            {
                this.unitDrawables[this.count % 10].draw(canvas);
                this.tensDrawables[this.count / 10].draw(canvas);
            }
        }

        /**
         * Scales the digit images to fill iconSize minus padding on both sides while keeping their
         * aspect ratio. Only the 0 image is measured, so all digits are taken to share its size.
         * Example: iconSize 64 and padding 4 with a 24x32 image give ratio 56/32 = 1.75, digits of
         * 42x56, and a frame from (4,4) to (88,60).
         */
        public final void layoutDigits()
        {
            int oriWidth = unitDrawables[0].getIntrinsicWidth();
            int oriHeight = unitDrawables[0].getIntrinsicHeight();

            int targetSize = iconSize - padding * 2;
            int targetWidth;
            int targetHeight;
            float ratio = (float) targetSize / oriHeight;
            targetWidth = (int) (oriWidth * ratio);
            targetHeight = (int) (oriHeight * ratio);

            frame.left = padding;
            frame.top = padding;
            frame.right = frame.left + 2 * targetWidth;
            frame.bottom = frame.top + targetHeight;

            // units digit occupies the right half, tens digit the left half
            for ( Drawable drawable : unitDrawables )
            {
                drawable.setBounds(frame.left + targetWidth, frame.top, frame.right, frame.bottom);
            }
            for ( Drawable drawable : tensDrawables )
            {
                drawable.setBounds(frame.left, frame.top, frame.left + targetWidth, frame.bottom);
            }
        }

        /**
         * Called from onSizeChanged so the digits follow the current iconSize.
         */
        public void relayout()
        {
            layoutDigits();
        }
    }

    /**
     * Shared by all instances. init overwrites it with 32dp in pixels before building the
     * FpsWidget, which reads it in layoutDigits.
     */
    public static int iconSize = 64;
    public AppSettings config;
    public AppData settings;
    public Context context;
    public Point dimension;
    public GameActivity activity;
    /**
     * True while the controls are hidden or fading away. startFadeOut runs only when it is true
     * and startFadeIn only when it is false, so neither animation is restarted over itself. It is
     * separate from the emulator pause reported by Extractor.
     */
    public boolean paused;
    public ControllerSkin touchMap;
    public GestureState controller;
    public TiltSensorController sensorInput;
    public ScreenMenu screenMenu;
    public float scale;

    public Drawable pauseIcon;
    public Paint textPaint;
    public RectF textBounds;
    /**
     * Copied from touchscreenAlpha in init and passed to Drawable.setAlpha on every frame and
     * mark, which takes 0 to 255. When it is 0, onDraw skips the gesture frames.
     */
    public int alpha;
    public FpsWidget fpsWidget;
    public boolean active;

    /**
     * Button ids that init locks on the skin through setButtonsLocked.
     */
    public List<Integer> touchIds;
    /**
     * Corner frames of the direction gesture area, and in buttonFrames of the button area, ordered
     * top-left, bottom-left, top-right, bottom-right. Both arrays exist only when init received a
     * controller and gestureHideBorderEnabled is off.
     */
    public Drawable[] inputFrames;
    public Drawable[] buttonFrames;
    public GenericMotionHandler axisProvider;
    /**
     * Gesture areas handed to the controller. After a swap the left field holds the right half of
     * the view, and it is null when the direction gesture is disabled.
     */
    public Rect leftTouchRect;
    public Rect rightTouchRect;

    /**
     * Menu button of the skin, kept so it can be shown alone while the rest of the controls are
     * inactive.
     */
    public PadButton menuElement;

    // 创建重置处理器
    public final Handler handler;
    public long lastTouchTime;

    /**
     * Animation position shared by both fade tasks, 0 at the hidden end and 1 at the shown end,
     * stepped by 0.1 every 20 ms.
     */
    public float fadeProgress;
    /**
     * Flipped by togglePause and set by setOverlayHide; true means the overlay has been asked to
     * hide.
     */
    public boolean overlayHide;
    // While set, ScreenMenu.encodeState leaves the overlay toggle and hide bits out of the saved state.
    public boolean overlayLocked;
    public GestureSwitchListener gestureSwitchListener;
    public OverlayRevealListener overlayRevealListener;
    public boolean gestureSwitchOn = false;
    public SensorSwitchListener sensorSwitchListener;
    public boolean sensorSwitchOn = false;
    public Drawable sensorMark;
    public Drawable speedMark;
    /**
     * Set to 4 when the speed mark is pressed. onDraw draws the mark while this is above zero or
     * while showSpeedMark is set.
     */
    public int speedMarkTicks;
    public boolean showSpeedMark;

    /**
     * Obtained only when AppData reports vibrate permission, so it may stay null.
     */
    public Vibrator vibrator;
    /**
     * Counts analog offset events, so that onOffsetChanged moves the stick image only on every
     * touchInterval-th event.
     */
    public int touchCounter;
    /**
     * A value of 0 turns off the stick and direction redraws in the touch callbacks; in onDraw it
     * makes drawButtons depend on touchscreenAutoHold.
     */
    public int touchInterval = 0;

    /**
     * Only sets defaults; the view is not usable until init supplies the activity, settings and
     * skin. The no-argument Handler binds to the looper of the thread that builds the view, and
     * the fade tasks run on that thread.
     */
    public GameOverlay(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.active = true;
        this.context = context;
        this.touchInterval = 0;
        this.touchCounter = 0;
        this.dimension = new Point(0, 0);
        this.scale = 1f;
        this.gestureSwitchOn = false;
        this.sensorSwitchOn = false;

        requestFocus();

        // create the reset handler
        handler = new Handler();
    }

    /**
     * Acts only when gestureHideButtonEnabled is set. It turns the controller's mapped buttons on
     * or off and, with the direction gesture enabled, also switches the stick that gestures
     * replace: the analog stick when controller.isEnabled() holds, otherwise the digital pad. This
     * is the same test init uses to pick analog or digital frame images.
     */
    private void setTouchMapButtonsEnabled(boolean enable)
    {
        if ( this.config.gestureHideButtonEnabled )
        {
            this.touchMap.setButtonsActive(this.controller.mappedKeys(), enable);
            if ( this.config.gestureDpadEnabled )
            {
                if ( this.controller.isEnabled() )
                {
                    this.touchMap.setAnalogEnabled(enable);
                }
                else
                {
                    this.touchMap.setDigitalEnabled(enable);
                }
            }
        }
    }

    /**
     * While gameSpeed is not 0, the speed mark gets first claim on touches. A release inside it
     * sets the speed back to 0, plays a short vibration and repaints only the mark's bounds; a
     * press sets speedMarkTicks to 4 so the mark stays drawn. Returning true consumes the touch.
     * Other touches go to the screen menu, or are reported as unhandled when there is none.
     */
    @Override
    public boolean onStickTouch(int action, int x, int y)
    {
        this.lastTouchTime = System.currentTimeMillis();

        if ( this.activity.gameSpeed != 0 && this.speedMark != null )
        {
            Rect bounds;

            bounds = this.speedMark.getBounds();
            if ( bounds.contains(x, y) )
            {
                if ( action == MotionEvent.ACTION_UP )
                {
                    this.activity.setGameSpeed(0);
                    if ( this.vibrator != null )
                    {
                        // Stops any vibration still running so the pattern starts fresh.
                        this.vibrator.cancel();
                        // VibrationEffect exists only from Android 8.0 (API 26), so older systems
                        // use the pattern overload; -1 means the pattern plays once without
                        // repeating.
                        if ( AppData.isOreoOrLater )
                        {
                            this.vibrator.vibrate(
                                VibrationEffect.createWaveform(GamepadTouchHandler.VIBRATE_PATTERN, -1));
                        }
                        else
                        {
                            this.vibrator.vibrate(GamepadTouchHandler.VIBRATE_PATTERN, -1);
                        }
                    }

                    // Passing the bounds limits the repaint to the mark, and postInvalidate can be
                    // called from any thread.
                    this.postInvalidate(bounds.left, bounds.top, bounds.right, bounds.bottom);
                }
                else if ( action == MotionEvent.ACTION_DOWN )
                {
                    this.speedMarkTicks = 4;
                }

                return true;
            }
        }

        if ( this.screenMenu != null )
        {
            return this.screenMenu.onTouch(action, x, y);
        }
        else
        {
            return false;
        }
    }

    @Override
    public void onDirectionsChanged(boolean[] directions)
    {
        // Redraws only when touchInterval is positive, the overlay is active and setDirections
        // reports a change.
        if ( this.touchInterval > 0 && this.active && this.touchMap.setDirections(directions) )
        {
            this.invalidate();
        }
    }

    /**
     * Throttles stick drawing: with touchInterval 3, the stick image moves on the 3rd, 6th and
     * later events. A zero offset resets the counter to 0, and 0 % 3 is 0, so a return to centre
     * is always drawn at once. The touching state is updated and the view invalidated on every
     * event, whatever the throttle decides.
     */
    @Override
    public void onOffsetChanged(float x, float y)
    {
        if ( this.touchInterval > 0 && this.active )
        {
            this.touchCounter++;
            if ( x == 0 && y == 0 )
            {
                this.touchCounter = 0;
            }

            if ( this.touchCounter % this.touchInterval == 0 && this.touchMap != null )
            {
                if ( this.touchMap.moveAnalogStick(x, y) )
                {
                    this.invalidate();
                }
            }
            if ( this.touchMap != null )
            {
                this.touchMap.setAnalogTouching(x, y);
                this.invalidate();
            }
        }
    }

    @Override
    public void onTouchEnd(int player, int button, int keyCode)
    {
    }

    /**
     * With idle hiding on, a touch while the skin is hidden and no menu is open does one of two
     * things. If the overlay is active, the full controls animate back; if it is inactive and the
     * menu is enabled, only the menu button is revealed.
     */
    @Override
    public void onTouchStart(int x, int y)
    {
        if ( this.config.touchscreenIdleHide )
        {
            if ( this.touchMap.isHidden() && (this.screenMenu == null || !this.screenMenu.isMenuOpen()) )
            {
                if ( this.active )
                {
                    if ( this.overlayRevealListener != null )
                    {
                        this.overlayRevealListener.getClass();
                    }

                    this.startFadeOut();
                }
                else if ( this.screenMenu != null && this.screenMenu.isEnabled() )
                {
                    if ( this.menuElement != null )
                    {
                        this.menuElement.setAlpha(this.touchMap.getTintColor());
                        this.touchMap.setHidden(false, false);
                        this.paused = false;
                        this.postInvalidate();
                    }
                }
            }
        }
    }

    /**
     * Brings the controls back with the fade animation only while paused is set, and records this
     * moment as the latest touch first.
     */
    public void restoreIfHidden()
    {
        if ( this.paused )
        {
            if ( this.overlayRevealListener != null )
            {
                this.overlayRevealListener.getClass();
            }

            this.lastTouchTime = System.currentTimeMillis();
            this.startFadeOut();
        }
    }

    /**
     * Going inactive hides the skin at once, without animation, when idle hiding is configured,
     * and marks it paused. A later setActive(true) or restoreIfHidden then animates it back.
     */
    public void setActive(boolean active)
    {
        this.active = active;
        if ( this.active )
        {
            this.restoreIfHidden();
        }
        else
        {
            if ( this.config.touchscreenIdleHide && this.touchMap != null )
            {
                this.touchMap.setHidden(true, false);
            }
            this.paused = true;
        }
        this.postInvalidate();
    }

    /**
     * Saves the switch under the core id plus "_GestureCustomSwitchOn", so each core keeps its own
     * value. It then sets controller vibration and disables the touch buttons the gestures replace
     * while the switch is on. Gesture area frames are shown at the overlay alpha when on and set
     * to alpha 0 when off; the input frames follow only when the direction gesture is enabled.
     * Expects init to have received a controller, because the frame arrays exist only then.
     */
    public void setGestureSwitchOn(boolean on)
    {
        this.gestureSwitchOn = on;
        StringUtils.putBoolean(this.config.prefs,
                      StringUtils.appendAndBuild(new StringBuilder(), this.config.coreId, "_GestureCustomSwitchOn"), on);
        this.controller.setVibrate(on);
        this.setTouchMapButtonsEnabled(!on);
        if ( !this.config.gestureHideBorderEnabled )
        {
            if ( this.config.gestureDpadEnabled )
            {
                if ( on )
                {
                    if ( this.inputFrames[0] != null )
                    {
                        this.inputFrames[0].setAlpha(this.alpha);
                    }
                    if ( this.inputFrames[1] != null )
                    {
                        this.inputFrames[1].setAlpha(this.alpha);
                    }
                    if ( this.inputFrames[2] != null )
                    {
                        this.inputFrames[2].setAlpha(this.alpha);
                    }
                    if ( this.inputFrames[3] != null )
                    {
                        this.inputFrames[3].setAlpha(this.alpha);
                    }
                }
                else
                {
                    if ( this.inputFrames[0] != null )
                    {
                        this.inputFrames[0].setAlpha(0);
                    }
                    if ( this.inputFrames[1] != null )
                    {
                        this.inputFrames[1].setAlpha(0);
                    }
                    if ( this.inputFrames[2] != null )
                    {
                        this.inputFrames[2].setAlpha(0);
                    }
                    if ( this.inputFrames[3] != null )
                    {
                        this.inputFrames[3].setAlpha(0);
                    }
                }
            }
            if ( on )
            {
                if ( this.buttonFrames[0] != null )
                {
                    this.buttonFrames[0].setAlpha(this.alpha);
                }
                if ( this.buttonFrames[1] != null )
                {
                    this.buttonFrames[1].setAlpha(this.alpha);
                }
                if ( this.buttonFrames[2] != null )
                {
                    this.buttonFrames[2].setAlpha(this.alpha);
                }
                if ( this.buttonFrames[3] != null )
                {
                    this.buttonFrames[3].setAlpha(this.alpha);
                }
            }
            else
            {
                if ( this.buttonFrames[0] != null )
                {
                    this.buttonFrames[0].setAlpha(0);
                }
                if ( this.buttonFrames[1] != null )
                {
                    this.buttonFrames[1].setAlpha(0);
                }
                if ( this.buttonFrames[2] != null )
                {
                    this.buttonFrames[2].setAlpha(0);
                }
                if ( this.buttonFrames[3] != null )
                {
                    this.buttonFrames[3].setAlpha(0);
                }
            }
        }

        if ( this.gestureSwitchListener != null )
        {
            this.gestureSwitchListener.onGestureSwitch(on);
        }

        // Any switch change also reveals controls that are hidden while paused.
        this.restoreIfHidden();

        this.postInvalidate();
    }

    /**
     * Stores the collaborators and builds all drawables, in an order that matters. iconSize is set
     * before FpsWidget because its constructor lays out the digits from it, and alpha is read
     * before any drawable is tinted. A non-null touchMap must be a PadLayout, since its menu
     * button is read through that cast. The method ends by registering this view for emulator
     * pause callbacks.
     */
    @SuppressLint({"NewApi"})
    public void init(GameActivity activity, AppData settings, AppSettings config, ControllerSkin touchMap,
                     boolean active, float scale, int touchInterval, GestureState controller,
                     TiltSensorController sensorInput, List<Integer> touchIds)
    {
        this.active = active;
        this.scale = scale;
        this.touchInterval = touchInterval;
        this.activity = activity;
        this.settings = settings;
        this.config = config;
        this.touchMap = touchMap;
        this.controller = controller;
        this.sensorInput = sensorInput;
        this.touchIds = touchIds;
        this.alpha = this.config.touchscreenAlpha;
        iconSize = Utility.dpToPx(activity, 32);
        this.fadeProgress = 1.0f;

        this.textPaint = new Paint();
        this.textPaint.setColor(Color.LTGRAY);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setTextSize((float)Utility.dpToPx(activity, 30));

        if ( settings != null )
        {
            if ( settings.hasVibratePermission )
            {
                this.vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
            }
        }

        this.pauseIcon = ContextCompat.getDrawable(this.context, R.drawable.ic_emu_pause);
        this.fpsWidget = new FpsWidget(this.context, this.alpha);

        if ( controller != null && !this.config.gestureHideBorderEnabled )
        {
            // controller.isEnabled() picks the analog or the digital set of direction frames; the
            // button frames are the same in both cases.
            int lu = controller.isEnabled() ? R.drawable.analog_input_frame_lu : R.drawable.digital_input_frame_lu;
            int ld = controller.isEnabled() ? R.drawable.analog_input_frame_ld : R.drawable.digital_input_frame_ld;
            int ru = controller.isEnabled() ? R.drawable.analog_input_frame_ru : R.drawable.digital_input_frame_ru;
            int rd = controller.isEnabled() ? R.drawable.analog_input_frame_rd : R.drawable.digital_input_frame_rd;

            this.buttonFrames = new Drawable[4];
            this.inputFrames = new Drawable[4];

            this.buttonFrames[0] = ContextCompat.getDrawable(this.context, R.drawable.button_input_frame_lu);
            this.buttonFrames[0].setAlpha(this.alpha);
            this.buttonFrames[1] = ContextCompat.getDrawable(this.context, R.drawable.button_input_frame_ld);
            this.buttonFrames[1].setAlpha(this.alpha);
            this.buttonFrames[2] = ContextCompat.getDrawable(this.context, R.drawable.button_input_frame_ru);
            this.buttonFrames[2].setAlpha(this.alpha);
            this.buttonFrames[3] = ContextCompat.getDrawable(this.context, R.drawable.button_input_frame_rd);
            this.buttonFrames[3].setAlpha(this.alpha);

            this.inputFrames[0] = ContextCompat.getDrawable(this.context, lu);
            this.inputFrames[0].setAlpha(alpha);
            this.inputFrames[1] = ContextCompat.getDrawable(this.context, ld);
            this.inputFrames[1].setAlpha(alpha);
            this.inputFrames[2] = ContextCompat.getDrawable(this.context, ru);
            this.inputFrames[2].setAlpha(alpha);
            this.inputFrames[3] = ContextCompat.getDrawable(this.context, rd);
            this.inputFrames[3].setAlpha(alpha);
        }

        if ( sensorInput != null )
        {
            this.sensorMark = ContextCompat.getDrawable(this.context, R.drawable.ic_mark_sensor);
            this.sensorMark.setAlpha(this.alpha);
            this.sensorSwitchOn = false;
        }

        this.speedMark = ContextCompat.getDrawable(this.context, R.drawable.ic_mark_speed);
        this.speedMark.setAlpha(this.alpha);
        if ( touchMap != null )
        {
            this.menuElement = ((PadLayout) touchMap).getTouchButton();
        }

        if ( touchMap != null )
        {
            if ( touchIds != null && !touchIds.isEmpty() )
            {
                // Buttons listed in touchIds are locked on the skin; a null or empty list locks
                // nothing.
                touchMap.setButtonsLocked(touchIds, true);
            }
        }

        Extractor.setOnEmuPauseCallbackListener(this);
        this.lastTouchTime = System.currentTimeMillis();
    }

    /**
     * Reveals just the menu button, at an alpha taken from the skin's tint value, and clears
     * paused. It does not run the fade animation or set active.
     */
    public void showMenuElement()
    {
        if ( this.menuElement != null )
        {
            this.menuElement.setAlpha(this.touchMap.getTintColor());
            this.touchMap.setHidden(false, false);
            this.paused = false;
            this.postInvalidate();
        }
    }

    public void release()
    {
        if ( this.screenMenu != null )
        {
            this.screenMenu.release();
        }
        if ( this.fpsWidget != null )
        {
            this.fpsWidget.reset();
        }

        // Passing null removes every pending post on this handler, which stops a fade task that is
        // still stepping.
        handler.removeCallbacksAndMessages(null);
    }

    public GenericMotionHandler getAxisProvider()
    {
        return this.axisProvider;
    }

    public Point getDimension()
    {
        return this.dimension;
    }

    public PadButton getF0MenuElement()
    {
        return this.menuElement;
    }

    public FpsWidget getFpsWidget()
    {
        return this.fpsWidget;
    }

    public ControllerSkin getTouchMap()
    {
        return this.touchMap;
    }

    /**
     * Centres the speed mark horizontally in a 32dp strip along the top. Images shorter than 24dp
     * are enlarged to that height with their aspect ratio kept; taller images keep their size, and
     * top stays 0 when they do not fit the strip. Example at density 2: the strip is 64px and the
     * target 48px, so a 24x16 image gets ratio 3 and size 72x48, and in a 1080px wide view it gets
     * bounds (504,8,576,56).
     */
    public final void layoutSpeedMark(int vw)
    {
        Rect bounds;
        int targetHeight;
        int targetWidth;
        int containerHeight;
        int minSize;
        int imgWidth;
        int imgHeight;
        float ratio;
        int left;
        int top;

        minSize = Utility.dpToPx(this.activity, 2);
        containerHeight = Utility.dpToPx(this.activity, 32);
        targetHeight = Utility.dpToPx(this.activity, 24);
        imgWidth = this.speedMark.getIntrinsicWidth();
        imgHeight = this.speedMark.getIntrinsicHeight();

        target:
        {
            if ( imgHeight < targetHeight )
            {
                ratio = (float) targetHeight / imgHeight;
                targetWidth = (int) (imgWidth * ratio);
                targetHeight = (int) (imgHeight * ratio);
            }
            else
            {
                targetWidth = imgWidth;
                targetHeight = imgHeight;
            }
        }

        bounds = new Rect();
        left = (vw - targetWidth) / 2;

        bounds.left = left;
        if ( containerHeight > targetHeight )
        {
            top = (containerHeight - targetHeight) / 2;
            bounds.top = top;
        }
        bounds.right = bounds.left + targetWidth;
        bounds.bottom = bounds.top + targetHeight;

        speedMark.setBounds(bounds);
    }

    /**
     * Forwards pad key changes to the screen menu; without a menu the event is dropped.
     */
    @Override
    public void onButtonChanged(int keyCode, boolean active)
    {
        if ( this.screenMenu != null )
        {
            this.screenMenu.onButtonEvent(keyCode, active);
        }
    }

    @Override
    public void onButtonEvent(boolean fromPad, int keyCode)
    {
        // setButtonPressed reports whether the skin's look changed, and postInvalidate can be
        // called from any thread.
        if ( this.touchMap != null && this.touchMap.setButtonPressed(fromPad, keyCode) )
        {
            this.postInvalidate();
        }
    }

    /**
     * Splits the view into left and right halves for the gesture areas, with the vertical band
     * chosen by gestureLayout. For vh 1000, half_bottom gives 500 to 1000, half_top gives 0 to
     * 500, half_middle gives 250 to 750, and any other value gives the full height. Each run turns
     * the gesture switch off, and the sensor switch too when one is present, saving false for
     * both, so every size change resets them.
     */
    public final void layoutButtons(int vw, int vh)
    {
        Rect right;
        Rect left;

        if ( this.controller == null && this.sensorInput == null )
        {
            return;
        }

        if ( this.controller != null )
        {

            this.setGestureSwitchOn(false);

            left = new Rect();
            right = new Rect();

            left.left = 0;
            left.right = vw / 2;
            right.left = left.right;
            right.right = vw;

            // layoutButtons side by side
            if ( this.config.gestureLayout.equals("half_bottom") )
            {
                left.top = vh / 2;
                right.top = vh / 2;
                left.bottom = vh;
                right.bottom = vh;
            }
            else if ( this.config.gestureLayout.equals("half_top") )
            {
                left.top = 0;
                right.top = 0;
                left.bottom = vh / 2;
                right.bottom = vh / 2;
            }
            else if ( this.config.gestureLayout.equals("half_middle") )
            {
                left.top = vh / 4;
                right.top = vh / 4;
                left.bottom = vh - vh / 4;
                right.bottom = vh - vh / 4;
            }
            else
            {
                left.top = 0;
                right.top = 0;
                left.bottom = vh;
                right.bottom = vh;
            }

            // Swapping exchanges the halves, so the direction area and its frames move to the
            // right side.
            if ( this.config.gestureAreaSwapEnabled )
            {
                this.leftTouchRect = right;
                this.rightTouchRect = left;
            }
            else
            {
                this.leftTouchRect = left;
                this.rightTouchRect = right;
            }
            // Without the direction gesture only the button area exists, and a null left area is
            // passed to the controller.
            if ( !this.config.gestureDpadEnabled )
            {
                this.leftTouchRect = null;
            }

            if ( this.leftTouchRect != null )
            {
                Rect lu, ld, ru, rd;
                int margin;
                int vw1;
                int vh1;

                // Frames are pinned to the four corners of the area at the intrinsic size of the
                // first frame, with margin 0. For an area (0,500)-(540,1000) and 60x60 frames:
                // top-left (0,500,60,560), bottom-left (0,940,60,1000), top-right
                // (480,500,540,560), bottom-right (480,940,540,1000).
                if ( !this.config.gestureHideBorderEnabled )
                {
                    vw1 = this.inputFrames[0].getIntrinsicWidth();
                    vh1 = this.inputFrames[0].getIntrinsicHeight();

                    lu = new Rect();
                    ld = new Rect();
                    ru = new Rect();
                    rd = new Rect();

                    margin = 0;

                    lu.left = this.leftTouchRect.left + margin;
                    lu.top = this.leftTouchRect.top + margin;
                    lu.right = lu.left + vw1;
                    lu.bottom = lu.top + vh1;

                    ld.left = this.leftTouchRect.left + margin;
                    ld.top = this.leftTouchRect.bottom - margin - vh1;
                    ld.right = ld.left + vw1;
                    ld.bottom = ld.top + vh1;

                    ru.left = this.leftTouchRect.right - margin - vw1;
                    ru.top = this.leftTouchRect.top + margin;
                    ru.right = ru.left + vw1;
                    ru.bottom = ru.top + vh1;

                    rd.left = this.leftTouchRect.right - margin - vw1;
                    rd.top = this.leftTouchRect.bottom - margin - vh1;
                    rd.right = rd.left + vw1;
                    rd.bottom = rd.top + vh1;

                    this.inputFrames[0].setBounds(lu);
                    this.inputFrames[1].setBounds(ld);
                    this.inputFrames[2].setBounds(ru);
                    this.inputFrames[3].setBounds(rd);
                }
            }

            if ( this.rightTouchRect != null )
            {

                Rect lu, ld, ru, rd;
                int margin;
                int vw1;
                int vh1;

                if ( !this.config.gestureHideBorderEnabled )
                {
                    vw1 = this.buttonFrames[0].getIntrinsicWidth();
                    vh1 = this.buttonFrames[0].getIntrinsicHeight();

                    lu = new Rect();
                    ld = new Rect();
                    ru = new Rect();
                    rd = new Rect();

                    margin = 0;

                    lu.left = this.rightTouchRect.left + margin;
                    lu.top = this.rightTouchRect.top + margin;
                    lu.right = lu.left + vw1;
                    lu.bottom = lu.top + vh1;

                    ld.left = this.rightTouchRect.left + margin;
                    ld.top = this.rightTouchRect.bottom - margin - vh1;
                    ld.right = ld.left + vw1;
                    ld.bottom = ld.top + vh1;

                    ru.left = this.rightTouchRect.right - margin - vw1;
                    ru.top = this.rightTouchRect.top + margin;
                    ru.right = ru.left + vw1;
                    ru.bottom = ru.top + vh1;

                    rd.left = this.rightTouchRect.right - margin - vw1;
                    rd.top = this.rightTouchRect.bottom - margin - vh1;
                    rd.right = rd.left + vw1;
                    rd.bottom = rd.top + vh1;

                    this.buttonFrames[0].setBounds(lu);
                    this.buttonFrames[1].setBounds(ld);
                    this.buttonFrames[2].setBounds(ru);
                    this.buttonFrames[3].setBounds(rd);
                }
            }
            this.controller.setLeftBounds(this.leftTouchRect);
            this.controller.setRightBounds(this.rightTouchRect);
        }

        if ( this.sensorInput != null )
        {
            Rect bounds;
            int iw, ih;
            // The sensor mark sits at the top right of a 32dp strip and is enlarged to 24dp high
            // if shorter. When it fits the strip, its right inset equals its vertical centring
            // gap; otherwise the inset is 2dp and top stays 0.
            if ( this.sensorMark != null )
            {
                int minSize;
                int containerHeight;
                int minHeight;
                int targetHeight;
                float ratio;
                int targetWidth;

                bounds = new Rect();
                iw = this.sensorMark.getIntrinsicWidth();
                ih = this.sensorMark.getIntrinsicHeight();
                minSize = Utility.dpToPx(this.activity, 2);
                containerHeight = Utility.dpToPx(this.activity, 32);
                minHeight = Utility.dpToPx(this.activity, 24);

                targetWidth = iw;
                targetHeight = ih;
                if ( ih < minHeight )
                {
                    ratio = (float) minHeight / ih;
                    targetWidth = (int) (iw * ratio);
                    targetHeight = (int) (ih * ratio);
                }
                bounds.right = vw - (containerHeight > targetHeight
                                     ? ((containerHeight - targetHeight) / 2) : minSize);
                bounds.left = bounds.right - targetWidth;
                if ( containerHeight > targetHeight )
                {
                    bounds.top = (containerHeight - targetHeight) / 2;
                }
                bounds.bottom = bounds.top + targetHeight;

                sensorMark.setBounds(bounds);
            }
            this.setSensorSwitchOn(false);
        }
    }

    /**
     * Centres the pause icon, enlarging it to 60dp wide if it is narrower while keeping its aspect
     * ratio. Example: a 24x24 image at 3x density (180px) becomes 180x180, and in a 1920x1080 view
     * it lands at (870,450,1050,630).
     */
    public final void layoutPauseIcon(int vw, int vh)
    {
        if ( this.pauseIcon != null )
        {
            Rect dest = new Rect();

            int targetWidth, targetHeight;
            int imgWidth = this.pauseIcon.getIntrinsicWidth();
            int imgHeight = this.pauseIcon.getIntrinsicHeight();
            int containerSize = Utility.dpToPx(this.activity, 60);

            if ( imgWidth < containerSize )
            {
                float ratio = (float) containerSize / imgWidth;
                targetWidth = (int) (imgWidth * ratio);
                targetHeight = (int) (imgHeight * ratio);
            }
            else
            {
                targetWidth = imgWidth;
                targetHeight = imgHeight;
            }

            dest.left = (vw - targetWidth) / 2;
            dest.right = dest.left + targetWidth;
            dest.top = (vh - targetHeight) / 2;
            dest.bottom = dest.top + targetHeight;

            pauseIcon.setBounds(dest);
        }
    }

    /**
     * Reuses the size recorded by onSizeChanged, so it gives a proper layout only after the view
     * has been sized.
     */
    public void updateTouchMap()
    {
        if ( this.touchMap != null )
        {
            this.touchMap.layout(this.dimension.x, this.dimension.y, 0, 0,
                                 Utility.getDisplayMetrics2(this, this.config.immersiveMode), this.scale);
        }
    }

    /**
     * Saves the switch under the core id plus "_SensorCustomSwitchOn" and turns tilt input on or
     * off. It needs sensorInput, which exists only when init received one, and like the gesture
     * switch it reveals controls hidden while paused.
     */
    public void setSensorSwitchOn(boolean on)
    {
        this.sensorSwitchOn = on;
        StringUtils.putBoolean(this.config.prefs,
                      StringUtils.appendAndBuild(new StringBuilder(), this.config.coreId, "_SensorCustomSwitchOn"), on);
        this.sensorInput.setEnabled(on);
        if ( this.sensorSwitchListener != null )
        {
            this.sensorSwitchListener.getClass();
        }

        this.restoreIfHidden();
        this.postInvalidate();
    }

    /**
     * Flips overlayHide. When there is no menu, or the menu's overlay toggle is set, hiding
     * deactivates the overlay but showing reveals only the menu button. Otherwise active simply
     * follows the flag. The menu itself is disabled while hidden and enabled when shown.
     */
    public void togglePause()
    {
        this.overlayHide = !this.overlayHide;

        if ( this.screenMenu == null || this.screenMenu.isOverlayToggled() )
        {
            if ( this.overlayHide )
            {
                this.setActive(false);
            }
            else
            {
                this.showMenuElement();
            }
        }
        else
        {
            this.setActive(!this.overlayHide);
        }

        if ( this.screenMenu != null )
        {
            if ( this.overlayHide )
            {
                this.screenMenu.disable();
            }
            else
            {
                this.screenMenu.enable();
            }
        }
    }

    /**
     * Paints layers in order, with later ones on top: status text, speed mark, gesture frames,
     * sensor mark, skin, FPS counter, pause icon. A shutting-down emulator shows only the closing
     * text, while during loading the loading text is drawn and drawing continues. An open or
     * paused screen menu replaces everything after the status text with the menu and its button.
     */
    @Override
    public void onDraw(Canvas canvas)
    {
        if ( canvas == null )
        {
            return;
        }

        // Status text needs textBounds, which onSizeChanged sets only once the skin reports ready.
        if ( Extractor.isEmuShuttingDown()
               && !Extractor.isEmuSettingHackClose()
               && this.textBounds != null )
        {
            String text = this.activity.getString(R.string.actionGameClosing_title);
            float tx = this.textBounds.centerX();
            float ty = this.textBounds.centerY();
            canvas.drawText(text, tx, ty, textPaint);

            return;
        }
        else if ( !Extractor.isGameLoadingDone()
                    && !Extractor.isEmuSettingHackOpen()
                    && this.textBounds != null )
        {
            String text = this.activity.getString(R.string.actionGameLoading_title);
            float tx = this.textBounds.centerX();
            float ty = this.textBounds.centerY();
            canvas.drawText(text, tx, ty, textPaint);
        }

        if ( this.screenMenu != null && ( this.screenMenu.isMenuOpen() || this.screenMenu.isPaused() ) )
        {
            this.screenMenu.draw2(canvas);

            if ( this.menuElement != null )
            {
                this.menuElement.draw(canvas);
            }
            return;
        }

        if ( this.activity.gameSpeed != 0 && this.speedMark != null )
        {
            if ( showSpeedMark || this.speedMarkTicks > 0 )
            {
                this.speedMark.draw(canvas);
            }
        }

        if ( this.controller != null )
        {
            if ( this.active && this.alpha != 0 )
            {

                // Frames are drawn only while the gesture switch is on and borders are shown;
                // setGestureSwitchOn has already set their alpha to match.
                if ( !this.config.gestureHideBorderEnabled && this.gestureSwitchOn )
                {
                    if ( this.config.gestureDpadEnabled )
                    {
                        if ( this.inputFrames[0] != null )
                        {
                            this.inputFrames[0].draw(canvas);
                        }
                        if ( this.inputFrames[1] != null )
                        {
                            this.inputFrames[1].draw(canvas);
                        }
                        if ( this.inputFrames[2] != null )
                        {
                            this.inputFrames[2].draw(canvas);
                        }
                        if ( this.inputFrames[3] != null )
                        {
                            this.inputFrames[3].draw(canvas);
                        }
                    }
                    if ( this.buttonFrames[0] != null )
                    {
                        this.buttonFrames[0].draw(canvas);
                    }
                    if ( this.buttonFrames[1] != null )
                    {
                        this.buttonFrames[1].draw(canvas);
                    }
                    if ( this.buttonFrames[2] != null )
                    {
                        this.buttonFrames[2].draw(canvas);
                    }
                    if ( this.buttonFrames[3] != null )
                    {
                        this.buttonFrames[3].draw(canvas);
                    }
                }
            }
        }

        if ( this.sensorMark != null && this.sensorSwitchOn )
        {
            this.sensorMark.draw(canvas);
        }

        if ( this.touchMap != null )
        {
            if ( this.active )
            {
                if ( this.touchMap != null )
                {
                    this.touchMap.drawDigital(canvas);
                    this.touchMap.drawAnalog(canvas);
                    if ( this.touchInterval == 0 && this.config.touchscreenAutoHold != 0 )
                    {
                        this.touchMap.drawButtons(canvas);
                    }
                }
            }
            else if ( this.screenMenu != null && this.screenMenu.isEnabled() && !this.touchMap.isHidden() )
            {
                // An inactive overlay with an enabled menu still shows the menu button unless the
                // skin is hidden.
                if ( this.menuElement != null )
                {
                    this.menuElement.draw(canvas);
                }
            }
        }

        if ( this.fpsWidget != null && this.fpsWidget.isVisible() )
        {
            // FPS digits are drawn only while gameSpeed is 0, the same condition under which the
            // speed mark is not drawn.
            if ( this.activity.gameSpeed == 0 )
            {
                this.fpsWidget.draw3(canvas);
            }
        }

        // The pause icon follows the emulator pause state from Extractor, not this view's paused
        // field, and is left out while the menu is open.
        if ( Extractor.isEmuPause() )
        {
            if ( this.pauseIcon != null )
            {
                if ( this.screenMenu == null || !this.screenMenu.isMenuOpen() )
                {
                    this.pauseIcon.draw(canvas);
                }
            }
        }
    }

    /**
     * Stores the new size first, since updateTouchMap later reads it, then lays out every element
     * for that size. The rectangle from getVideoRect serves both as the status text area and as
     * input to PadLayout.layoutButtons, but only once the skin reports ready; videoOrientation
     * values 1 and 9 set its boolean argument. The skin's general layout runs either way.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {

        this.dimension.x = w;
        this.dimension.y = h;

        if ( this.controller != null || this.sensorInput != null )
        {
            this.layoutButtons(w, h);
        }

        if ( this.speedMark != null )
        {
            this.layoutSpeedMark(w);
        }

        if ( this.touchMap != null )
        {
            DisplayMetrics displayMetrics2 = Utility.getDisplayMetrics2
                (this, this.config.immersiveMode);
            if ( ( (PadLayout)this.touchMap ).isReady() )
            {
                this.textBounds = this.config.getVideoRect(this.activity, w, h);
                int rotation = this.config.videoOrientation;
                ( (PadLayout)this.touchMap ).layoutButtons(
                    this.activity,
                    w, h,
                    this.textBounds,
                    this.config.touchscreenScale,
                    rotation == 1 || rotation == 9,
                    displayMetrics2, 1);
            }

            this.touchMap.layout(w, h, 0, 0, displayMetrics2, this.scale);
        }

        if ( this.fpsWidget != null )
        {
            this.fpsWidget.relayout();
        }

        if ( this.screenMenu != null )
        {
            this.screenMenu.layoutItems(w, h);
        }

        this.layoutPauseIcon(w, h);

        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Animates the controls back into view, and only while paused is set. It cancels a running
     * fadeInTask so the two never step fadeProgress together, restarts from 0, and clears paused
     * at once so a second call does nothing.
     */
    public void startFadeOut()
    {
        if ( this.touchMap != null && this.paused )
        {
            // 移除可能存在的恢复任务
            handler.removeCallbacks(fadeInTask);
            // 记录开始时间和当前进度
            this.fadeProgress = 0.0f;
            this.lastTouchTime = System.currentTimeMillis();
            // 开始恢复
            handler.post(fadeOutTask);
            this.paused = false;
        }
    }

    /**
     * Mirror of startFadeOut that animates the controls away, from fadeProgress 1 down to 0, and
     * sets paused at once.
     */
    public void startFadeIn()
    {
        if ( this.touchMap != null && !this.paused )
        {
            // 移除可能存在的重置任务
            handler.removeCallbacks(fadeOutTask);
            this.fadeProgress = 1.0f;
            handler.post(fadeInTask);
            this.paused = true;
        }
    }

    /**
     * Each run scales the skin by fadeProgress, raises it by 0.1 and reposts itself after 20 ms,
     * so the animation takes about ten steps, roughly 200 ms. While the menu is paused, its alpha
     * is lowered by the same step until it reaches zero. Once fadeProgress reaches 1, the skin is
     * unhidden and a paused menu is reset to alpha 0. screenMenu must be set before this runs,
     * since its fields are read on every step.
     */
    public final Runnable fadeOutTask = new Runnable()
    {
        @Override
        public void run()
        {
            if ( GameOverlay.this.touchMap != null )
            {
                if ( fadeProgress < 1.0 )
                {
                    // 计算当前应该显示的透明度
                    touchMap.scale(fadeProgress, screenMenu.menuOpen ? "MENU" : null);
                    touchMap.setHidden(false, false);
                    if ( screenMenu.paused && screenMenu.alpha > 0 )
                    {
                        screenMenu.applyAlpha(screenMenu.alpha);
                        screenMenu.alpha -= 0.1f;
                    }
                    postInvalidate();

                    fadeProgress += 0.1f;
                    handler.postDelayed(this, 20);
                }
                else
                {
                    // 动画结束，确保完全恢复
                    touchMap.setHidden(false, true);
                    if ( screenMenu.paused )
                    {
                        screenMenu.paused = false;
                        screenMenu.applyAlpha(0);
                    }

                    postInvalidate();
                }
            }
        }
    };

    /**
     * Reverse of fadeOutTask: lowers fadeProgress by 0.1 every 20 ms and raises a paused menu's
     * alpha toward 1 in step. At 0 it hides the skin and resets a paused menu to alpha 1; like
     * fadeOutTask, it needs screenMenu set.
     */
    public final Runnable fadeInTask = new Runnable()
    {
        @Override
        public void run()
        {
            if ( GameOverlay.this.touchMap != null )
            {
                if ( fadeProgress > 0.0f )
                {
                    // 计算当前应该显示的透明度
                    touchMap.scale(fadeProgress, screenMenu.menuOpen ? "MENU" : null);
                    if ( screenMenu.paused && screenMenu.alpha < 1.0f )
                    {
                        screenMenu.applyAlpha(screenMenu.alpha);
                        screenMenu.alpha += 0.1f;
                    }
                    postInvalidate();
                    fadeProgress -= 0.1f;

                    // 继续动画循环
                    handler.postDelayed(this, 20);
                }
                else
                {
                    touchMap.setHidden(true, false);
                    if ( screenMenu.paused )
                    {
                        screenMenu.paused = false;
                        screenMenu.applyAlpha(1.0f);
                    }

                    postInvalidate();
                }
            }
        }
    };

    public void setAxisProvider(GenericMotionHandler axisProvider)
    {
        this.axisProvider = axisProvider;
    }

    public void setGestureSwitchListener(GestureSwitchListener gestureSwitchListener)
    {
        this.gestureSwitchListener = gestureSwitchListener;
    }

    public void setOverlayHide(boolean overlayHide)
    {
        this.overlayHide = overlayHide;
    }

    public void setOverlayRevealListener(OverlayRevealListener overlayRevealListener)
    {
        this.overlayRevealListener = overlayRevealListener;
    }

    /**
     * Optional for drawing and touch routing, but both fade tasks read it directly.
     */
    public void setScreenMenu(ScreenMenu screenMenu)
    {
        this.screenMenu = screenMenu;
    }

    public void setSensorSwitchListener(SensorSwitchListener sensorSwitchListener)
    {
        this.sensorSwitchListener = sensorSwitchListener;
    }
}
