/*
 * Turns raw multi-touch events on an on-screen gamepad into controller state. onTouch records
 * per-pointer down flags, coordinates and press durations in arrays indexed by pointer id, then
 * hands them to processTouches. processTouches scans each pointer id up to the highest one in the
 * event. It hit-tests the digital pad and layout buttons, drives an analog stick from a ring, and
 * optionally reads swipes in the tracker's left and right areas. Results go into the inherited
 * current state through setButtonPressed and leftX/leftY, and each scan ends by sending the pad
 * state and reporting offsets and directions through TouchCallback. The buttonStates and
 * touchButtons maps and stickPointer carry, between events, which pointer holds which button or
 * the stick, so events must reach processTouches in the order they occur.
 */
package app.core.touch;

import android.annotation.TargetApi;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import app.core.touch.layout.GestureState;
import app.core.touch.layout.PadLayout;
import app.core.CoreRegistry;
import app.input.controller.GenericMotionHandler;
import app.settings.AppData;
import app.util.Sprite;
import app.util.Utility;

import java.util.Set;

/**
 * Listens for touches on the pad view and keeps per-pointer state across events; the suppressed
 * deprecation warnings cover the pointer-index shift and the pre-Oreo Vibrator calls below.
 */
@SuppressWarnings("deprecation")
public class GamepadTouchHandler extends ControllerState implements View.OnTouchListener {
	
	/**
	 * Gesture state for the swipe areas; when null the virtual pad scan in processTouches is
	 * skipped and tracker.vibrate is never touched.
	 */
	public final GestureState tracker;
	public final TouchCallback callback;
	public final PadLayout layout;
	/**
	 * Button ids that get hold handling according to vibrateMode; a null set means no button is
	 * active.
	 */
	public final Set<Integer> activeButtons;
	//
	public final SparseIntArray buttonStates = new SparseIntArray();
	/**
	 * An entry is released and removed when its pointer lifts, and replaced, after releasing the
	 * old button, when a gesture maps the pointer to a different button.
	 */
	public final SparseIntArray touchButtons = new SparseIntArray(); // Buttons pressed through gestures (pointer id -> button id)
	/**
	 * These arrays are indexed directly by MotionEvent pointer id, so ids must stay below 256;
	 * pointerDown is the pressed map passed to processTouches.
	 */
	public final boolean[] pointerDown = new boolean[256];
	public final int[] pointerX = new int[256];
	public final int[] pointerY = new int[256];
	/**
	 * Reset in processTouches whenever the pointer's layout button changes, so it marks when the
	 * pointer reached its current button.
	 */
	public final long[] pointerDownTime = new long[256];
	/**
	 * Milliseconds between press and release, filled on pointer up and passed to processTouches as
	 * its time array for the one-second hold rule.
	 */
	public final long[] pointerDuration = new long[256];
	/**
	 * A new pointer entering the ring's active band takes ownership from the previous one.
	 */
	public int stickPointer = -1; // Pointer id acting on the stick
	public Vibrator vibrator = null; // Vibrator service
	public final boolean vibrateEnabled;
	/**
	 * 0 releases an active button normally, 1 holds it when it is released after at least a
	 * second, 2 holds it when the pointer slides off onto empty space.
	 */
	public final int vibrateMode;
	/**
	 * When true, neither processTouches nor refresh calls sendPadState.
	 */
	public final boolean suppressPadState;
	/**
	 * When true, the stick offset is clamped to an octagon around the ring before its influence is
	 * computed.
	 */
	public final boolean clampToRing;
	
	/**
	 * True only when the constructor's intersect string is exactly "8ways"; this enables ids 16 to
	 * 19 as diagonals made of two direction buttons.
	 */
	public final boolean eightWays;
	public GenericMotionHandler motionListener;
	//
	public static final long[] VIBRATE_PATTERN = { 0, 50, 50, 50 };
	
	/**
	 * Callback for controller events.
	 */
	public interface TouchCallback {
		/**
		 * Called when a special button changes state.
		 */
		void onButtonChanged(int id, boolean pressed);
		/**
		 * Called when a button with a hold mode is released or held.
		 */
		void onButtonEvent(boolean held, int id);
		/**
		 * Called with the current button states after each touch update.
		 */
		void onDirectionsChanged(boolean[] dirs);
		/**
		 * Called when the first pointer goes down.
		 */
		void onTouchStart(int x, int y);
		/**
		 * Called when the last pointer goes up or the gesture is cancelled.
		 */
		void onTouchEnd(int action, int x, int y);
		/**
		 * Called for down, up and move events; returns true when the event is consumed.
		 */
		boolean onStickTouch(int action, int x, int y);
		/**
		 * Called when the analog stick is moved.
		 */
		void onOffsetChanged(float x, float y);
	}
	
	/**
	 * intersect must be non-null because equals is called on it; with a null view no listener is
	 * registered, so touches arrive only if onTouch is called directly.
	 */
	public GamepadTouchHandler(PadLayout layout, GestureState gestures, View view, TouchCallback callback, boolean clampToRing, Vibrator vibrator, int vibrateMode, boolean vibrateEnabled, Set<Integer> activeButtons, boolean suppressPadState, String intersect) {
		this.callback = callback;
		//
		this.layout = layout;
		this.tracker = gestures;
		//
		this.clampToRing = clampToRing;
		//
		this.vibrator = vibrator;
		this.vibrateMode = vibrateMode;
		this.vibrateEnabled = vibrateEnabled;
		//
		this.activeButtons = activeButtons;
		this.suppressPadState = suppressPadState;
		this.eightWays = intersect.equals("8ways");
		//
		this.motionListener = null;
		
		if (view != null) {
			view.setOnTouchListener(this);
		}
	}
	
	/**
	 * Gives a 50 ms buzz only on the transition into a press: it reads current.buttons before
	 * setButtonPressed runs, so repeated move events over a button already down stay silent. For a
	 * diagonal 16 to 19 in eight-way mode it buzzes if either of its two directions is still up;
	 * other ids of 16 or more never vibrate.
	 */
	public final void vibrateForButton(int button) {
		if (!vibrateEnabled || vibrator == null) {
			return;
		}
		
		boolean shouldVibrate;
		if (button < 16) {
			shouldVibrate = !current.buttons[button];
		} else if (eightWays) {
			switch (button) {
				case 16:
					shouldVibrate = !current.buttons[3] || !current.buttons[0];
					break;
				case 17:
					shouldVibrate = !current.buttons[3] || !current.buttons[1];
					break;
				case 18:
					shouldVibrate = !current.buttons[2] || !current.buttons[1];
					break;
				case 19:
					shouldVibrate = !current.buttons[2] || !current.buttons[0];
					break;
				default:
					shouldVibrate = false;
					break;
			}
		} else {
			shouldVibrate = false;
		}
		
		if (shouldVibrate) {
			// Cancelling first cuts off any buzz already running so the new one starts at once.
			vibrator.cancel();
			// Amplitude 100 lies within VibrationEffect's 1 to 255 range.
			if (AppData.isOreoOrLater) {
				vibrator.vibrate(VibrationEffect.createOneShot(50L, 100));
			} else {
				vibrator.vibrate(50L);
			}
		}
	}
	
	/**
	 * With no active set, every button takes the plain press and release path.
	 */
	public final boolean isActiveButton(int button) {
		return activeButtons != null && activeButtons.contains(button);
	}
	
	/**
	 * pressed, x and y are indexed by pointer id, count is the highest id to scan (inclusive) and
	 * time holds each pointer's press duration in ms. Ids up to count that are not down only take
	 * the release paths. With count -1 nothing is scanned, but the pad state and directions are
	 * still reported.
	 */
	public final void processTouches(boolean[] pressed, int[] x, int[] y, long[] time, int count) {
		if (tracker != null) {
			// tracker.vibrate acts as this scan's "virtual stick changed" flag: the gesture code
			// raises it and the end of each pointer's virtual pad scan reads it.
			tracker.vibrate = false;
		}
		
		// Set when the ring stick is released, when it moves under a starred core, or when the
		// virtual stick changes; triggers one onOffsetChanged after the loop.
		boolean stickMoved = false;
		
		for (int scan = 0; scan <= count; scan++) {
			//
			// Pixel scan
			//
			if (layout != null) {
				// Data
				int button = -1;
				boolean stickResponse = false;
				
				// Analog stick release?
				if ((scan == stickPointer) && !pressed[scan]) {
					// Starred cores keep analog stick values; for others the stick is mapped onto
					// direction buttons 0 to 3, so those must be cleared on release.
					boolean analogStick = CoreRegistry.getInstance().getSelectedCore().starred;
					
					// Reset stick pointer
					stickResponse = true;
					// Clearing the owner also lets this released pointer fall into the button
					// branch below, where it releases anything stored for it.
					stickPointer = -1;
					
					// Reset stick state
					current.leftX = current.leftY = 0.0f;
					if (!analogStick) {
						current.buttons[3] = false;
						current.buttons[2] = false;
						current.buttons[0] = false;
						current.buttons[1] = false;
					}
				}
				
				// Pointers that are not driving the stick
				if (scan != stickPointer) {
					//
					// Buttons detection
					//
					if (pressed[scan]) {
						// Set once the digital pad claims the touch, so the layout button loop
						// does not run for it.
						boolean skip = false;
						
						// Digital pad touch detection
						PadLayout.DigitalPad dpad = layout.digitalPad;
						if (dpad != null && dpad.visible) {
							// Data
							Sprite img = (dpad.maskImage != null) ? dpad.maskImage : dpad.image;
							if (img != null) {
								int w = (int)((double) img.width * img.scale);
								int h = (int)((double) img.height * img.scale);
								
								// Check for intersection
								if ((x[scan] >= img.posX) && (x[scan] < (img.posX + w)) && (y[scan] >= img.posY) && (y[scan] < (img.posY + h))) {
									// Process
									switch (dpad.focusIndex) {
										// Fullscreen digital pad (image is used to define shape)
										case 0:
											// Get button depending on the touch area
											if (y[scan] <= (img.posY + h / 3)) {
												// Grid mode splits the pad into thirds. The top row
												// gives 19, 0 and 16, the middle row 2 or 3 with the
												// centre cell left at -1, and the bottom row 18, 1
												// and 17. For example, with posX 100 and w 300, a
												// touch at x 350 near the top passes 300 and gives
												// 16.
												if (x[scan] <= (img.posX + w / 3)) {
													button = 19;
												} else if (x[scan] <= (img.posX + w * 2 / 3)) {
													button = 0;
												} else {
													button = 16;
												}
											} else if (y[scan] <= (img.posY + h * 2 / 3)) {
												if (x[scan] <= (img.posX + w / 3)) {
													button = 2;
												} else if (x[scan] > (img.posX + w * 2 / 3)) {
													button = 3;
												}
											} else {
												if (x[scan] <= (img.posX + w / 3)) {
													button = 18;
												} else if (x[scan] <= (img.posX + w * 2 / 3)) {
													button = 1;
												} else {
													button = 17;
												}
											}
											
											// Grid mode claims the touch even in the centre cell
											// where button stays -1, so layout buttons under the
											// pad cannot be hit through it.
											skip = true;
											break;
										// Pixel intersection
										case 1:
											if (dpad.maskImage != null) {
												int px = x[scan] - dpad.maskImage.posX;
												int py = y[scan] - dpad.maskImage.posY;
												// Coordinates are divided by the pad image's scale
												// to reach bitmap pixels; masking off the alpha byte
												// leaves only RGB to decide, and pure black counts
												// as no hit.
												int pixel = dpad.maskImage.bitmap.getPixel((int)((double) px / dpad.image.scale), (int)((double) py / dpad.image.scale)) & 0xFFFFFF;
												
												// Handle detected color
												if (pixel > 0) {
													// Find color hash
													button = layout.nearestKeyIndex(pixel);
													// Only direction indices are valid on the D-Pad mask
													if ((button >= 4) && (button < 16)) {
														// The rejected id is dropped, but skip still becomes
														// true, so the button loop does not run for this
														// touch.
														Log.e("APP_JAVA", "GET ERROR BUTTON INDEX!");
														button = -1;
													}
													skip = true;
												}
											}
											break;
									}
								}
							}
						}
						
						// Button loop
						if (!skip) outer:
						for (PadLayout.ButtonGroup section : layout.sections) {
							for (PadLayout.PadButton btn : section.buttons) {
								// Visible
								if (btn.visible && (btn.image != null) && !btn.pressed) {
									// Does the area match
									if (!btn.image.bounds.contains(x[scan], y[scan]))
										continue;
									// No pressed image to take into account means each pixel is an intersection
									if (btn.pressedImage == null) {
										// Buttons whose pressed flag is already set are passed
										// over. Without a pressed image the whole bounds rectangle
										// counts, and tint is taken as the button id.
										button = btn.tint;
										break outer;
									}
									// Detect intersection based on pressed image
									int pX = x[scan] - btn.pressedImage.posX;
									int pY = y[scan] - btn.pressedImage.posY;
									// This is the same colour lookup as the pad mask; a black
									// pixel lets the loop go on to later buttons that may overlap
									// this one.
									int pixel = btn.pressedImage.bitmap.getPixel((int)((double) pX / btn.image.scale), (int)((double) pY / btn.image.scale)) & 0xFFFFFF;
									// Handle detected color
									if (pixel > 0) {
										// Find color hash
										button = layout.nearestKeyIndex(pixel);
										break outer;
									}
								}
							}
						}
					} else {
						// Retrieve touch data instead
						button = buttonStates.get(scan, -1);
					}
					
					// Gestures (adaptive key pressing)
					if ((tracker != null) && tracker.vibrateAllowed) {
						// pressedFlags marks pointers already on a layout button so the gesture
						// scan below ignores them; the stick code sets it as well.
						if (button != -1) {
							tracker.pressedFlags[scan] = true;
						} else {
							tracker.pressedFlags[scan] = false;
						}
					}
					
					// Is release?
					if (!pressed[scan]) {
						// Clear value
						buttonStates.delete(scan);
					} else {
						// Get mapped button
						int prev = buttonStates.get(scan, -1);
						// Update current state
						buttonStates.put(scan, button);
						
						// Keep track of button release
						if (prev != button) {
							// Data
							pointerDownTime[scan] = System.currentTimeMillis();
							
							// Process previous button
							if (prev != -1) {
								// Handle pad button release?
								if (isActiveButton(prev)) {
									// Handle button release and hold on sliding off the button
									switch (vibrateMode) {
										// Mode 1 releases on slide-off like a plain button, but
										// also reports onButtonEvent(false, prev).
										case 1:
											if (callback != null) {
												callback.onButtonEvent(false, prev);
											}
											setButtonPressed(prev, false);
											break;
										case 2:
											// Hold the button when sliding off it
											if (button == -1) {
												// Mode 2 holds prev only when the pointer slides
												// onto empty space: two 50 ms pulses, then
												// onButtonEvent(true, prev), and prev stays pressed.
												if (vibrator != null) {
													vibrator.cancel();
													if (AppData.isOreoOrLater) {
														// The pattern is off/on timings in ms starting with
														// the delay; repeat index -1 plays it once.
														vibrator.vibrate(VibrationEffect.createWaveform(VIBRATE_PATTERN, -1));
													} else {
														vibrator.vibrate(VIBRATE_PATTERN, -1);
													}
												}
												if (callback != null) {
													callback.onButtonEvent(true, prev);
												}
												setButtonPressed(prev, true);
											}
											break;
										// Mode 0 simply releases prev, as non-active buttons do
										// below.
										case 0:
											setButtonPressed(prev, false);
											break;
									}
								} else {
									setButtonPressed(prev, false);
								}
							}
						}
					}
					
					// Handle buttons
					if (button != -1) {
						// Vibrate
						if (pressed[scan]) {
							// Called before setButtonPressed so the buzz happens only when the
							// button was not already down.
							vibrateForButton(button);
						}
						// Handle hold modes on release
						if (!pressed[scan] && isActiveButton(button) && (vibrateMode != 0)) {
							// On release, button is the id buttonStates held for this pointer
							// before that entry was deleted. Pressed active buttons skip this
							// block and are set in the next branch.
							switch (vibrateMode) {
								case 2:
									if (callback != null) {
										callback.onButtonEvent(false, button);
									}
									setButtonPressed(button, false);
									break;
								case 1:
									// Handle variations on button release
									if (time[scan] < 1000) {
										if (callback != null) {
											callback.onButtonEvent(false, button);
										}
										setButtonPressed(button, false);
									} else {
										if (vibrator != null) {
											vibrator.cancel();
											if (AppData.isOreoOrLater) {
												vibrator.vibrate(VibrationEffect.createWaveform(VIBRATE_PATTERN, -1));
											} else {
												vibrator.vibrate(VIBRATE_PATTERN, -1);
											}
										}
										if (callback != null) {
											callback.onButtonEvent(true, button);
										}
										setButtonPressed(button, true);
									}
									break;
							}
						} else if (button < 20) {
							// Pad button
							setButtonPressed(button, pressed[scan]);
						} else if ((flags & 2) == 0x00) {
							// Special button
							setButtonPressed(button, pressed[scan]);
							// Ids of 20 or more are special buttons: setButtonPressed ignores
							// them, so onButtonChanged is their only effect, and bit 0x02 of flags
							// blocks them entirely.
							if (callback != null) {
								callback.onButtonChanged(button, pressed[scan]);
							}
						}
					}
				}
				
				// Stick control?
				if (pressed[scan]) {
					// Data
					int xx = x[scan];
					int yy = y[scan];
					// Offset of the touch from the ring centre in screen pixels; the centre is
					// ring.posX or posY plus the scaled half size.
					Point pos = null;
					
					if (layout.analogPad != null && layout.analogPad.enabled) {
						Sprite ring = layout.analogPad.ringImage;
						int ox = ring.posX + (int)((double) ring.halfWidth * ring.scale);
						int oy = ring.posY + (int)((double) ring.halfHeight * ring.scale);
						pos = new Point(xx - ox, yy - oy);
					}
					
					// Acting upon stick?
					boolean intersect = false;
					// Starting position?
					if (pos != null) {
						// Data
						float radius = (float) Math.sqrt((pos.x * pos.x) + (pos.y * pos.y));
						// Must be in a certain range
						boolean inRange;
						if (layout.analogPad != null) {
							// Scaled back to unscaled pad units, the touch captures the stick only
							// inside the band from padSize up to maxOffset plus padding, not in
							// the centre or beyond it.
							float scaledRadius = (float)(radius / layout.analogPad.ringImage.scale);
							inRange = (scaledRadius >= layout.analogPad.padSize) && (scaledRadius < (layout.analogPad.maxOffset + layout.analogPad.padding));
						} else {
							inRange = false;
						}
						
						// Update stick pointer (only one can act upon the stick)
						if (inRange) {
							// Any pointer entering the band takes the stick over; once it owns the
							// stick it keeps driving it even outside the band.
							stickPointer = scan;
							if (tracker != null) {
								tracker.pressedFlags[scan] = true;
							}
						}
						// Pointer responsible for stick control?
						if (scan == stickPointer) {
							// Clamp position to pad bounds?
							if (clampToRing) {
								if (layout.analogPad != null) {
									// Clamp the position to an octagon around the ring
									float padLength = (int)(layout.analogPad.maxOffset * layout.analogPad.ringImage.scale);
									float diagonalLength = (float) Math.sqrt(0.5) * padLength;
									// Handle each quadrant with an appropriate matrix
									float DX = (pos.x < 0) ? -1 : 1;
									float DY = (pos.y < 0) ? -1 : 1;
									// result is seeded with pos before intersectSegments writes
									// into it.
									final Point result = new Point();
									result.x = pos.x;
									result.y = pos.y;
									if ((DX * (float) pos.x) > (DY * (float) pos.y)) {
										Utility.intersectSegments(0, 0, pos.x, pos.y, (padLength * DX), 0, (diagonalLength * DX), (diagonalLength * DY), result);
									} else {
										Utility.intersectSegments(0, 0, pos.x, pos.y, 0, (padLength * DY), (diagonalLength * DX), (diagonalLength * DY), result);
									}
									// Replace old coordinates
									pos.x = result.x;
									pos.y = result.y;
								} else {
									pos.x = pos.y = 0;
								}
								// Truncate radius
								radius = (float) Math.sqrt((pos.x * pos.x) + (pos.y * pos.y));
							}
							// Calculate percentage of stick influence
							float percent;
							if (layout.analogPad != null) {
								float squareSize = layout.analogPad.padSize;
								// Influence grows linearly from padSize to maxOffset in unscaled
								// units. With padSize 20, maxOffset 100 and scale 2, a touch 120
								// px right of centre gives (60 - 20) / 80 = 0.5, so leftX is 120 *
								// 0.5 / 120 = 0.5 and leftY is 0.
								float length = (float)(radius / layout.analogPad.ringImage.scale) - squareSize;
								length /= (layout.analogPad.maxOffset - squareSize);
								percent = Utility.clamp(length, 0.0f, 1.0f);
							} else {
								percent = 0.0f;
							}
							current.leftX = (radius > 0.0f) ? pos.x * percent / radius : 0.0f;
							// Screen y grows downward, so it is negated to make up positive.
							current.leftY = (radius > 0.0f) ? -pos.y * percent / radius : 0.0f;
							// Update stick visual position
							if (layout.analogPad != null) {
								// The stored visual position is in unscaled pad units, the same
								// units as padSize used below.
								layout.analogPad.position.set(
									(int)((double) pos.x / layout.analogPad.ringImage.scale),
									(int)((double) pos.y / layout.analogPad.ringImage.scale)
								);
							}
							
							intersect = true;
						}
					}
					
					// Acting upon stick?
					if (intersect) {
						// Analog sticks can act as D-Pads
						boolean analogStick = CoreRegistry.getInstance().getSelectedCore().starred;
						// For cores that are not starred, the stick drives direction buttons.
						// Beyond padSize on an axis, with a matching leftX or leftY sign, one
						// direction is set and its opposite cleared; inside the square both are
						// cleared.
						if (!analogStick) {
							// Get position
							Point stick = (layout.analogPad != null) ? layout.analogPad.position : null;
							int squareSize = (layout.analogPad != null) ? layout.analogPad.padSize : 0;
							if ((stick != null) && (squareSize != 0)) {
								// Right/Left
								if ((stick.x > squareSize) && (current.leftX > 0)) {
									current.buttons[3] = true;
									current.buttons[2] = false;
								} else if ((stick.x < -squareSize) && (current.leftX < 0)) {
									current.buttons[2] = true;
									current.buttons[3] = false;
								} else {
									current.buttons[2] = false;
									current.buttons[3] = false;
								}
								// Down/Up
								if ((stick.y > squareSize) && (current.leftY < 0)) {
									current.buttons[1] = true;
									current.buttons[0] = false;
								} else if ((stick.y < -squareSize) && (current.leftY > 0)) {
									current.buttons[0] = true;
									current.buttons[1] = false;
								} else {
									current.buttons[0] = false;
									current.buttons[1] = false;
								}
								// Raise event on change
								if (callback != null) {
									callback.onOffsetChanged(current.leftX, current.leftY);
								}
								// The analog values are reported through onOffsetChanged and then
								// zeroed, so only the direction buttons reach the pad state, and
								// stickMoved stays unset for these moves.
								current.leftX = current.leftY = 0;
							}
						} else {
							// Starred cores keep the analog values, which are reported once after
							// the loop.
							stickResponse = true;
						}
					}
				}
				
				// Stick-based event.
				if (stickResponse) {
					stickMoved = true;
				}
			}
			
			//
			// Virtual Pad scan
			//
			
			// Detect intersection
			if ((tracker != null) && tracker.vibrateAllowed && (scan != stickPointer)) {
				// Press data
				boolean touching = pressed[scan];
				int xx = x[scan];
				int yy = y[scan];
				// Intersections
				boolean intersectLeft = tracker.leftBounds.contains(xx, yy);
				boolean intersectRight = tracker.rightBounds.contains(xx, yy);
				int intersectionButton = -1;
				// Adaptive key pressing
				gesture:
				if (tracker.vibrateAllowed && !tracker.pressedFlags[scan] && touching && (intersectLeft || intersectRight)) {
					// Must followup on an initial gesture
					if (!touching || (tracker.pressedKeys[scan] < 0) || (tracker.pressedCodes[scan] < 0)) {
						// With no origin yet, the first qualifying sample only records the start
						// point and time.
						tracker.pressedKeys[scan] = xx;
						tracker.pressedCodes[scan] = yy;
						tracker.pressTimes[scan] = System.currentTimeMillis();
					} else {
						// Skip updates that come too fast
						if (System.currentTimeMillis() - tracker.pressTimes[scan] < 16) {
							// Samples less than 16 ms after the last accepted one are dropped
							// without moving the origin.
							break gesture;
						}
						// Track motion delta
						float dx = (float)(xx - tracker.pressedKeys[scan]);
						float dy = (float)(yy - tracker.pressedCodes[scan]);
						// Apply smoothing
						dx = tracker.pads[0].apply(dx);
						dy = tracker.pads[1].apply(dy);
						// Data
						float distFromOrigin = (float) Math.sqrt((dx * dx) + (dy * dy));
						int positionFromOrigin = Math.round(distFromOrigin);
						boolean isVerticalArea = (intersectLeft && tracker.enabled);
						// Filter update events to detect steady motion
						if (isVerticalArea ? (positionFromOrigin <= tracker.thresholdX) : (positionFromOrigin <= tracker.deadZoneY)) {
							// Below the threshold (thresholdX when the left area drives the
							// virtual stick, deadZoneY otherwise) only the time is refreshed and
							// the origin is kept, so small moves add up until one crosses it.
							tracker.pressTimes[scan] = System.currentTimeMillis();
						} else {
							int newButton;
							// Vertical events
							if (intersectLeft) {
								// Track specific pointer
								if (tracker.lastPixels < 0) {
									// lastPixels holds the pointer id that owns the left area;
									// while it is owned, other pointers there only re-anchor their
									// origin.
									tracker.lastPixels = scan;
								} else if (tracker.lastPixels != scan) {
									tracker.pressedKeys[scan] = xx;
									tracker.pressedCodes[scan] = yy;
									break gesture;
								}
								if (!tracker.enabled) {
									// With the virtual stick off, the left area yields a direction
									// code from directionFor, which is then looked up in bindings
									// like the right area's codes.
									newButton = tracker.directionFor(dx, dy, eightWays);
									if (newButton > 0) {
										tracker.pressedAxes[scan] = newButton;
									}
								} else {
									float distance = positionFromOrigin;
									// Handle motion directions
									motion:
									if (!(distance < tracker.thresholdX)) {
										// Handle 4-way emulation
										if (tracker.fourWay) {
											// In four-way mode the stick updates only when the
											// direction changes or the same direction is pushed
											// farther; pulling back toward the origin leaves
											// lastPoint unchanged.
											int direction = tracker.directionFor(dx, dy, true);
											if (direction != tracker.lastDirection) {
												tracker.lastDistance = positionFromOrigin;
												tracker.lastDirection = direction;
											} else if (positionFromOrigin > tracker.lastDistance) {
												tracker.lastDistance = positionFromOrigin;
											} else {
												break motion;
											}
										}
										// Intersections
										float stickX;
										float stickY;
										if (tracker.invertAxes) {
											// invertAxes snaps the delta onto an axis or a
											// diagonal. Within deadZoneX of an axis only the other
											// component is kept. Otherwise the |dy|/|dx| ratio is
											// tested against the tracker's tan bands, and a ratio
											// matching none of them, or |dy| below tan135,
											// abandons this update.
											PointF inter = new PointF();
											if (Math.abs(dx) <= tracker.deadZoneX) {
												inter.x = 0;
												inter.y = Math.abs(dy) / dy * distance;
											} else if (Math.abs(dy) <= tracker.deadZoneX) {
												inter.y = 0;
												inter.x = Math.abs(dx) / dx * distance;
											} else {
												float distOfDyInDx = Math.abs(dy) / Math.abs(dx);
												tracker.lastMagnitude = Math.abs(dy);
												if (tracker.lastMagnitude < tracker.tan135) {
													inter = null;
												// Horizontal
												} else if ((distOfDyInDx >= 0.0f) && (distOfDyInDx < tracker.tan22)) {
													inter.x = Math.abs(dx) / dx * distance;
													inter.y = 0;
												// Diagonal
												} else if ((distOfDyInDx >= tracker.tan67) && (distOfDyInDx < tracker.tan45)) {
													inter.x = Math.abs(dx) / dx * distance * tracker.diagonalCos;
													inter.y = Math.abs(dy) / dy * Math.abs(inter.x);
												// Vertical
												} else if ((distOfDyInDx >= tracker.tan135) && (distOfDyInDx < tracker.lastMagnitude)) {
													inter.x = 0;
													inter.y = Math.abs(dy) / dy * distance;
												} else {
													inter = null;
												}
											}
											if (inter == null) {
												break motion;
											}
											// Snapped values are truncated to whole pixels.
											stickX = (int) inter.x;
											stickY = (int) inter.y;
										} else {
											stickX = dx;
											stickY = dy;
										}
										// Percentage of stick influence
										float distPercent = (distance - tracker.thresholdX) / (tracker.thresholdY - tracker.thresholdX);
										distPercent = Utility.clamp(distPercent, 0.0f, 1.0f);
										// Store gesture
										tracker.lastScale = distPercent;
										tracker.lastPoint.set(stickX * distPercent / distance, -distPercent * stickY / distance);
									}
									// The left area in stick mode never produces a button; its
									// result is lastPoint, which is copied into the stick at the
									// end of this pointer's scan.
									newButton = -1;
								}
								// Flag stick state update
								tracker.vibrate = true;
							} else {
								newButton = -1;
							}
							
							// Right horizontal events
							if (intersectRight) {
								// Track same gesture button
								if (scan == tracker.lastPixels) {
									// The pointer that owns the left area is never read as a
									// right-area swipe, even when it wanders in; it only
									// re-anchors.
									tracker.pressedKeys[scan] = xx;
									tracker.pressedCodes[scan] = yy;
									break gesture;
								}
								try {
									// Find intersection
									if (Math.abs(dx) <= tracker.deadZoneX) {
										// Up/Down
										if (dy < 0) {
											// Right-area codes are 12 for a mostly upward swipe,
											// 11 downward, 10 leftward and 9 rightward. Diagonals
											// give 14 up-right, 16 up-left, 13 down-left and 15
											// down-right, where up means negative screen y.
											newButton = 12;
										} else {
											newButton = 11;
										}
									} else if (Math.abs(dy) <= tracker.deadZoneX) {
										// Left/Right
										if (dx < 0) {
											newButton = 10;
										} else {
											newButton = 9;
										}
									} else {
										// Diagonals
										float distOfDyInDx = Math.abs(dy) / Math.abs(dx);
										tracker.lastMagnitude = Math.abs(dy);
										if (tracker.lastMagnitude < tracker.tan135) {
											newButton = -1;
										// (+X/-Y) Upper right quadrant
										} else if ((dx > 0) && (dy < 0)) {
											// Horizontal
											if ((distOfDyInDx >= 0.0f) && (distOfDyInDx < tracker.tan22)) {
												newButton = 9;
											// Diagonal
											} else if ((distOfDyInDx >= tracker.tan67) && (distOfDyInDx < tracker.tan45)) {
												newButton = 14;
											// Vertical
											} else if ((distOfDyInDx >= tracker.tan135) && (distOfDyInDx < tracker.lastMagnitude)) {
												newButton = 12;
											} else {
												newButton = -1;
											}
										// (-X/-Y) Upper left quadrant
										} else if ((dx < 0) && (dy < 0)) {
											// Horizontal
											if ((distOfDyInDx >= 0.0f) && (distOfDyInDx < tracker.tan22)) {
												newButton = 10;
											// Diagonal
											} else if ((distOfDyInDx >= tracker.tan67) && (distOfDyInDx < tracker.tan45)) {
												newButton = 16;
											// Vertical
											} else if ((distOfDyInDx >= tracker.tan135) && (distOfDyInDx < tracker.lastMagnitude)) {
												newButton = 12;
											} else {
												newButton = -1;
											}
										// (-X/+Y) Bottom left quadrant
										} else if ((dx < 0) && (dy > 0)) {
											// Horizontal
											if ((distOfDyInDx >= 0.0f) && (distOfDyInDx < tracker.tan22)) {
												newButton = 10;
											// Diagonal
											} else if ((distOfDyInDx >= tracker.tan67) && (distOfDyInDx < tracker.tan45)) {
												newButton = 13;
											// Vertical
											} else if ((distOfDyInDx >= tracker.tan135) && (distOfDyInDx < tracker.lastMagnitude)) {
												newButton = 11;
											} else {
												newButton = -1;
											}
										} else {
											// Horizontal
											if ((distOfDyInDx >= 0.0f) && (distOfDyInDx < tracker.tan22)) {
												newButton = 9;
											// Diagonal
											} else if ((distOfDyInDx >= tracker.tan67) && (distOfDyInDx < tracker.tan45)) {
												newButton = 15;
											// Vertical
											} else if ((distOfDyInDx >= tracker.tan135) && (distOfDyInDx < tracker.lastMagnitude)) {
												newButton = 11;
											} else {
												newButton = -1;
											}
										}
									}
								} catch(Exception ignored) {
									// Any exception while classifying leaves this sample without a
									// button.
									newButton = -1;
								}
								// Update finger gesture
								if (newButton > 0) {
									// pressedAxes keeps the last positive code for this pointer
									// and is cleared to -1 when the pointer stops gesturing.
									tracker.pressedAxes[scan] = newButton;
								}
							}
							
							// Store gesture state
							tracker.pressedKeys[scan] = xx;
							// The origin moves to the accepted sample, so the next swipe is
							// measured from here rather than from the first touch.
							tracker.pressedCodes[scan] = yy;
							tracker.pressTimes[scan] = System.currentTimeMillis();
							
							// Handle intersection
							if (newButton != -1) {
								// lastButton keeps the most recent code; bindings then maps the
								// code to a pad button id, or to -1 when it has no entry.
								tracker.lastButton = newButton;
							}
							// Find intersection button
							intersectionButton = tracker.bindings.get(newButton, -1);
						}
					}
				} else {
					// Not gesturing (lifted, outside both areas, or already on a layout button):
					// origin and code are cleared so the next qualifying sample starts fresh.
					tracker.pressedKeys[scan] = -1;
					tracker.pressedCodes[scan] = -1;
					tracker.pressedAxes[scan] = -1;
					// Clean-up gesture buffers
					if (scan == tracker.lastPixels) {
						// If this pointer owned the left area, the virtual stick is centred and
						// released, and vibrate is raised so the zero offset gets sent.
						tracker.lastPoint.set(0, 0);
						tracker.lastScale = 0.0f;
						tracker.lastDirection = -1;
						tracker.lastDistance = 0;
						tracker.lastPixels = -1;
						// Flag stick state update
						tracker.vibrate = true;
					}
					// Reset virtual stick filters
					tracker.pads[0].reset();
					tracker.pads[1].reset();
				}
				
				// Handle button press on press or on release depending
				// upon whether the gesture moves to another button
				if (intersectionButton != -1) {
					// Retrieve existing button
					int existingButton = touchButtons.get(scan, -1);
					// Unregister current if different from new one
					if ((existingButton >= 0) && (existingButton != intersectionButton)) {
						// Sliding from one gesture button to another releases the old one first;
						// the new one stays pressed until the pointer lifts or maps to another
						// button.
						setButtonPressed(existingButton, false);
					}
					// Raise button event
					vibrateForButton(intersectionButton);
					setButtonPressed(intersectionButton, true);
					// Register new button
					touchButtons.put(scan, intersectionButton);
				} else if (!pressed[scan]) {
					// Retrieve existing button
					int existingButton = touchButtons.get(scan, -1);
					// Unregister existing
					if (existingButton >= 0) {
						// Raise button event
						setButtonPressed(existingButton, false);
						// Unregister
						touchButtons.delete(scan);
					}
				}
				
				// Handle motion data
				if (tracker.enabled && tracker.vibrate) {
					// Once any pointer raised vibrate in this scan, the virtual stick overwrites
					// leftX and leftY for this and every later pointer, including values the ring
					// stick set earlier in the loop.
					current.leftX = tracker.lastPoint.x;
					current.leftY = tracker.lastPoint.y;
					stickMoved = true;
				}
			}
		}
		
		// State change notification
		if (!suppressPadState && ((flags & 1) == 0x00)) {
			// Bit 0x01 of flags suppresses the send, as suppressPadState does; the directions
			// callback below runs regardless.
			sendPadState();
		}
		
		// Stick change notification
		if (stickMoved && (callback != null)) {
			// Sent once per scan with the final values, even when several pointers moved a stick.
			callback.onOffsetChanged(current.leftX, current.leftY);
		}
		
		// Directional state notification
		if (callback != null) {
			callback.onDirectionsChanged(current.buttons);
		}
	}
	
	/**
	 * Sends the pad state and reports the directions, as processTouches does after a scan, for
	 * buttons set from outside a touch (setButtonPressed).
	 */
	public void refresh() {
		if (!suppressPadState && ((flags & 1) == 0x00)) {
			sendPadState();
		}
		if (callback != null) {
			callback.onDirectionsChanged(current.buttons);
		}
	}
	
	public void setMotionListener(GenericMotionHandler listener) {
		motionListener = listener;
	}
	
	/**
	 * Ids below 16 index current.buttons directly, so callers filter out -1 first. Ids 16 to 19
	 * press or release two direction buttons only in eight-way mode, and every other id is
	 * ignored.
	 */
	public final void setButtonPressed(int button, boolean pressed) {
		// A. Regular button
		if (button < 16) {
			current.buttons[button] = pressed;
		// B. Diagonal button
		} else if (eightWays) {
			switch (button) {
				case 16:
					// 16 sets 3 and 0, 17 sets 3 and 1, 18 sets 2 and 1, and 19 sets 2 and 0,
					// matching the corner cells of the grid pad.
					current.buttons[3] = pressed;
					current.buttons[0] = pressed;
					break;
				case 17:
					current.buttons[3] = pressed;
					current.buttons[1] = pressed;
					break;
				case 18:
					current.buttons[2] = pressed;
					current.buttons[1] = pressed;
					break;
				case 19:
					current.buttons[2] = pressed;
					current.buttons[0] = pressed;
					break;
			}
		}
	}
	
	/**
	 * Updates the per-pointer arrays from the event, then rescans every pointer id up to the
	 * highest one; the event is reported as handled unless onStickTouch already consumed it.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Data
		int action = event.getAction();
		int type = action & MotionEvent.ACTION_MASK;
		
		// Forward the event to the generic motion handler
		if ((type < MotionEvent.ACTION_CANCEL) && (motionListener != null)) {
			// Only down, up and move (action values below ACTION_CANCEL) are forwarded, and only
			// on Honeycomb MR1 or later; each forwarded event gets a fresh GenericMotionListener.
			if (motionListener.touchEnabled || motionListener.mouseEnabled) {
				if (AppData.isHoneycombMr1OrLater) {
					motionListener.new GenericMotionListener().onGenericMotion(null, event);
				}
			}
		}
		
		// Let the callback consume the event
		if ((type < MotionEvent.ACTION_CANCEL) && (callback != null) && callback.onStickTouch(type, (int) event.getX(), (int) event.getY())) {
			// A true result from onStickTouch ends handling here, so neither the pointer arrays
			// nor processTouches see that event.
			return true;
		}
		
		// Data
		boolean[] pressedMap;
		int[] xBuffer;
		int[] yBuffer;
		int count = -1;
		
		switch (type) {
			// Touch event handling
			case MotionEvent.ACTION_DOWN:
				for (int i = 0; i < event.getPointerCount(); i++) {
					int id = event.getPointerId(i);
					pointerDownTime[id] = System.currentTimeMillis();
					pointerDown[id] = true;
				}
				if (callback != null) {
					callback.onTouchStart((int) event.getX(), (int) event.getY());
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// For pointer actions the high bits of action hold the pointer index, which
				// getPointerId turns into the stable id used to index the arrays.
				int id = event.getPointerId(action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
				pointerDownTime[id] = System.currentTimeMillis();
				pointerDown[id] = true;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				id = event.getPointerId(action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
				// Duration in ms since the press, read by processTouches for the one-second hold
				// rule.
				pointerDuration[id] = System.currentTimeMillis() - pointerDownTime[id];
				pointerDown[id] = false;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// UP and CANCEL mark each pointer in the event as up, so a cancel releases
				// everything the same way a lift does.
				for (int i = 0; i < event.getPointerCount(); i++) {
					id = event.getPointerId(i);
					pointerDuration[id] = System.currentTimeMillis() - pointerDownTime[id];
					pointerDown[id] = false;
				}
				if (callback != null) {
					callback.onTouchEnd(type, (int) event.getX(), (int) event.getY());
				}
				break;
		}
		
		// Get largest index to support multitouch
		for (int i = 0; i < event.getPointerCount(); i++) {
			// count becomes the highest pointer id in the event, and processTouches scans up to it
			// inclusive: with ids 0 and 3 down, it scans ids 0 to 3.
			int id = event.getPointerId(i);
			if (id > count) {
				count = id;
			}
			// Only update coordinates of pointers that are down
			if (pointerDown[id]) {
				// Lifted pointers keep their last coordinates; the release paths in processTouches
				// do not read them.
				pointerX[id] = (int) event.getX(i);
				pointerY[id] = (int) event.getY(i);
			}
		}
		pressedMap = pointerDown;
		xBuffer = pointerX;
		yBuffer = pointerY;
		
		// Process touches
		processTouches(pressedMap, xBuffer, yBuffer, pointerDuration, count);
		
		// Handled
		return true;
	}
}
