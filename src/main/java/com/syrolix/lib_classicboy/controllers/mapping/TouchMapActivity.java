/*
 * Loads a touch controller layout into one ControllerSkin in onCreate, and TouchMapView rebuilds
 * its sprites from that skin whenever the view gets a size, so prefs, layoutPath and layoutBuilder
 * must be set before the view is created. Dragging moves the sprites in place. The menu either
 * reloads the built-in file into the same skin and rebuilds the sprites, or hands the current view
 * size to saveConfig. The optional Moga gamepad controller follows the activity's pause, resume
 * and destroy calls.
 */
package com.syrolix.lib_classicboy.controllers.mapping;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.ui.FileUtil;
import app.core.touch.layout.ControllerSkin;
import app.core.touch.layout.Sprite;
import app.dialog2.DialogUtils;
import app.input.controller.ControllerInputListener;
import app.settings.AppConfig;
import app.settings.AppData;
import app.settings.AppSettings;
import app.ui2.Messages;
import app.util.LocaleWrapper;

import com.bda.controller.Controller;
import com.syrolix.classicboypro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Editor of the custom touch controller layout: the buttons and pads of the current layout are
 * dragged to new places, and Save writes their positions to the custom layout file
 * (AppSettings.customTouchIniPath) with ControllerSkin.saveConfig and returns RESULT_OK. The
 * screen keeps the game's orientation, since the custom file is kept per orientation.
 */
public class TouchMapActivity extends AppCompatActivity {
    /**
     * Only mogaAModeEnabled is read from it, to decide whether a gamepad controller is set up.
     */
    public AppConfig settings;
    /**
     * Stays null unless Moga mode is on; onPause, onResume and onDestroy check for that before
     * using it.
     */
    public Controller gamepadController = null;
    public AppData settingsStore;
    public AppSettings prefs;
    public ControllerSkin layoutBuilder;
    public TouchMapView mapView;
    /** The layout file being edited: the custom one once it exists, else the built-in one. */
    public String layoutPath;

    /**
     * Runs before onCreate, so getResources, setTitle and getString later go through whichever
     * context is passed up here.
     */
    public void attachBaseContext(Context c) {
        if (LocaleWrapper.isEnabled()) {
            super.attachBaseContext(LocaleWrapper.wrap(c));
        } else {
            super.attachBaseContext(c);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.settings = AppConfig.getInstance();
        if (this.settings.mogaAModeEnabled) {
            gamepadController = Controller.getInstance(this);
            FileUtil.rebindMogaController(gamepadController, this);
            new ControllerInputListener(null, gamepadController);
        }

        this.settingsStore = new AppData(this);
        this.prefs = new AppSettings(this, this.settingsStore);
        // The orientation is requested before the layout is loaded, and load is told the same
        // orientation through isPortrait.
        setRequestedOrientation(this.prefs.videoOrientation);

        File customFile = new File(this.prefs.customTouchIniPath);
        // Example: on the first visit no custom file exists, so the built-in path from
        // getTouchIniPath is edited; after a save the custom file is a regular file and is loaded
        // instead.
        this.layoutPath = customFile.isFile() ? customFile.getAbsolutePath() : this.prefs.getTouchIniPath();
        this.layoutBuilder = new ControllerSkin(getResources(), this.prefs.touchscreenStyleSelected,
                this.prefs.touchscreenAlpha, this.prefs.touchscreenDeadzone, this.prefs.touchscreenDpadArea, false);
        this.layoutBuilder.load(this.layoutPath, this.settingsStore.controllerImagesPath,
                this.prefs.touchscreenDirectionMode, this.prefs.isPortrait());

        setTitle(R.string.touchMap_title);
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
        // No controls exist yet; they are placed when onSizeChanged first reports the view's size.
        this.mapView = new TouchMapView(this);
        setContentView(this.mapView);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.touch_map_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.menuItem_touchMapSave) {
            saveLayout();
        } else if (i == R.id.menuItem_touchMapDefault) {
            // Back to the built-in layout; it becomes the custom one only when saved.
            this.layoutPath = this.prefs.getTouchIniPath();
            this.layoutBuilder.load(this.layoutPath, this.settingsStore.controllerImagesPath,
                    this.prefs.touchscreenDirectionMode, this.prefs.isPortrait());
            // Rebuilding at the current size swaps the sprites for ones made from the reloaded
            // file; if the view has no size yet, the list is only cleared.
            this.mapView.placeControls(this.mapView.getWidth(), this.mapView.getHeight());
        } else if (i == android.R.id.home) {
            onBackPressed();
        } else {
            // False tells the framework the item was not handled here.
            return false;
        }
        return true;
    }

    public void onDestroy() {
        DialogUtils.dismissAll();
        if (this.gamepadController != null) {
            this.gamepadController.exit();
        }
        if (this.layoutBuilder != null) {
            this.layoutBuilder.reset();
        }
        super.onDestroy();
    }

    public void onPause() {
        super.onPause();
        if (this.gamepadController != null) {
            this.gamepadController.onPause();
        }
    }

    public void onResume() {
        super.onResume();
        if (this.gamepadController != null) {
            this.gamepadController.onResume();
        }
    }

    /**
     * Positions are stored as percentages of the editing area, so they carry over to the game
     * screen.
     */
    public final void saveLayout() {
        File customFile = new File(this.prefs.customTouchIniPath);
        File folder = customFile.getParentFile();
        // getParentFile is null for a bare file name, and then no folder is made; the result of
        // mkdirs is not checked, so a folder that could not be made shows up as a failed
        // saveConfig.
        if (folder != null) {
            folder.mkdirs();
        }
        // The view's width and height are the base of the percentages: a control centred at x 360
        // in a 720-pixel-wide view is stored at half the width.
        if (this.layoutBuilder.saveConfig(customFile.getAbsolutePath(), this.mapView.getWidth(), this.mapView.getHeight())) {
            // Only a successful write returns RESULT_OK; leaving by Back or Up keeps the
            // activity's default result, RESULT_CANCELED, and writes nothing.
            setResult(RESULT_OK);
            finish();
        } else {
            Messages.showToast(this, getString(R.string.toast_fileWriteError));
        }
    }

    /**
     * Draws the controls of the layout and moves the one that is touched with the finger. Its
     * focus image shows while it is held.
     */
    public class TouchMapView extends View {
        /**
         * Kept in draw order; onTouchEvent searches it from the end so the control drawn on top
         * wins.
         */
        public final List<Sprite> controls = new ArrayList<Sprite>();
        /**
         * Null whenever no control is held; offsetX and offsetY are the distance from the finger
         * to the held control's centre at ACTION_DOWN.
         */
        public Sprite dragged;
        public int offsetX;
        public int offsetY;

        public TouchMapView(Context context) {
            super(context);
        }

        public final void placeControls(int width, int height) {
            // Cleared first, so a zero width or height leaves an empty view rather than sprites
            // from an earlier size.
            controls.clear();
            if (width <= 0 || height <= 0) {
                return;
            }
            // The skin is laid out over the whole view with no offset, scaled by the
            // touchscreenScale setting.
            layoutBuilder.layout(width, height, 0, 0, getResources().getDisplayMetrics(), prefs.touchscreenScale);
            // The labels share the images of the buttons and pads, so moving a label moves the
            // control, and saveConfig writes the labels' centres.
            Sprite[] buttons = layoutBuilder.createButtonLabels(1.0f);
            if (buttons != null) {
                for (Sprite button : buttons) {
                    if (button != null) {
                        controls.add(button);
                    }
                }
            }
            Sprite digital = layoutBuilder.createDigitalLabel(1.0f);
            if (digital != null) {
                controls.add(digital);
            }
            Sprite analog = layoutBuilder.createAnalogLabel(1.0f);
            if (analog != null) {
                controls.add(analog);
            }
            invalidate();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // The first call with a real size lands here, so controls are first placed here and
            // placed again on each resize.
            placeControls(w, h);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            for (Sprite control : controls) {
                control.draw(canvas);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The topmost control under the finger, i.e. the last one drawn
                    for (int i = controls.size() - 1; i >= 0; i--) {
                        Sprite control = controls.get(i);
                        if (control.hitTest(x, y)) {
                            PointF center = control.getCenter();
                            dragged = control;
                            // Example: centre (100, 200) and finger down at (90, 215) give offsets
                            // (10, -15); moving the finger to (150, 215) then asks for centre
                            // (160, 200), so the control keeps its place under the finger instead
                            // of jumping to it.
                            offsetX = (int) center.x - x;
                            offsetY = (int) center.y - y;
                            dragged.active = true;
                            invalidate();
                            return true;
                        }
                    }
                    // Returning false for the down event means the view gets no further events of
                    // that gesture.
                    return false;
                case MotionEvent.ACTION_MOVE:
                    if (dragged != null) {
                        // The whole control stays inside the editing area
                        dragged.view.clampPosition(x + offsetX, y + offsetY, getWidth(), getHeight());
                        Point center = dragged.view.getCenter();
                        // The shadow image is centred on the view's centre after clamping, so both
                        // images stay together.
                        dragged.shadowView.centerAt(center.x, center.y);
                        invalidate();
                    }
                    return dragged != null;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (dragged != null) {
                        dragged.active = false;
                        dragged = null;
                        invalidate();
                    }
                    return true;
                default:
                    // Other actions, such as extra pointers, are consumed only while a control is
                    // held.
                    return dragged != null;
            }
        }
    }
}
