/*
 * Holds a virtual gamepad layout and computes where its controls go on screen. KEY_CODES turns
 * config key names into indices for the 35-entry arrays built in the constructor. The nested types
 * hold the sprites and state of the digital pad, the analog pad, buttons and button groups.
 * layoutButtons works only after ready is set. It turns every section and pad into a ButtonSlot
 * and stacks the slots along the left and right edges. It shrinks gaps and then the scale until
 * the stacks fit the height and width, places the menu and direction pad, and writes percent
 * positions back into the groups and pads. switchMode swaps between the digital and analog pad,
 * building the missing one from a config section once and keeping both in cachedDigital and
 * cachedAnalog so that later switches reuse them.
 */
package app.core.touch.layout;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import app.ui.FileUtil;
import app.files.ConfigFile;
import app.util.Logger;
import app.util.Sprite;
import app.util.Utility;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PadLayout {
    /**
     * Maps config key names to indices 0 through 34, which address the keyCodes, skins and
     * buttonDown arrays. Those arrays are sized 35 in the constructor, so a new name above 34
     * would index past them.
     */
    public static final HashMap<String, Integer> KEY_CODES = new HashMap<>();
    
    static {
        KEY_CODES.put("up", 0);
        KEY_CODES.put("down", 1);
        KEY_CODES.put("left", 2);
        KEY_CODES.put("right", 3);
        KEY_CODES.put("start", 4);
        KEY_CODES.put("select", 5);
        KEY_CODES.put("c1", 6);
        KEY_CODES.put("c2", 7);
        KEY_CODES.put("c3", 8);
        KEY_CODES.put("c4", 9);
        KEY_CODES.put("c5", 10);
        KEY_CODES.put("c6", 11);
        KEY_CODES.put("l1", 12);
        KEY_CODES.put("r1", 13);
        KEY_CODES.put("l2", 14);
        KEY_CODES.put("r2", 15);
        
        // Each diagonal is listed under both word orders, so a config may spell it either way and
        // still reach the same slot, for example "up_right" and "right_up" both give 16.
        KEY_CODES.put("right_up", 16);
        KEY_CODES.put("up_right", 16);
        
        KEY_CODES.put("right_down", 17);
        KEY_CODES.put("down_right", 17);
        
        KEY_CODES.put("left_down", 18);
        KEY_CODES.put("down_left", 18);
        
        KEY_CODES.put("left_up", 19);
        KEY_CODES.put("up_left", 19);
        
        // The F entries continue the numbering from 20, and FXX takes the last index, 34, so the
        // table fills 0 through 34 without gaps.
        KEY_CODES.put("F0", 20);
        KEY_CODES.put("F1", 21);
        KEY_CODES.put("F2", 22);
        KEY_CODES.put("F3", 23);
        KEY_CODES.put("F4", 24);
        KEY_CODES.put("F5", 25);
        KEY_CODES.put("F6", 26);
        KEY_CODES.put("F7", 27);
        KEY_CODES.put("F8", 28);
        KEY_CODES.put("F9", 29);
        KEY_CODES.put("F10", 30);
        KEY_CODES.put("F11", 31);
        KEY_CODES.put("F12", 32);
        KEY_CODES.put("F13", 33);
        KEY_CODES.put("FXX", 34);
    }
    
    /**
     * Runtime state of the eight-way digital pad: its images, its tint, its focus sprites and two
     * eight-entry flag arrays, one per direction.
     */
    public static class DigitalPad {
        public float posX;
        public float posY;
        public int focusIndex;
        public boolean visible;
        public int color;
        public Sprite image;
        public Sprite maskImage;
        public Sprite focusImage;
        public ArrayList<Sprite> focusImages;
        public int focusCount;
        /**
         * Both flag arrays always get eight entries, whatever direction count the constructor
         * receives.
         */
        public boolean[] pressedFlags;
        public boolean[] heldFlags;
        public float scale = 1f;
        
        public DigitalPad(String name, float posX, float posY, Sprite image,
                          Sprite maskImage, int direction, int focusCount, int color,
                          int focusIndex) {
            this.posX = posX;
            this.posY = posY;
            this.image = image;
            this.maskImage = maskImage;
            this.focusCount = focusCount;
            this.color = color;
            this.focusIndex = focusIndex;
            visible = true;
            focusImages = new ArrayList<>();
            pressedFlags = new boolean[8];
            heldFlags = new boolean[8];
        }
        
        /**
         * Recycles every owned sprite and drops the references. Because every field is
         * null-checked and focusImages is set to null, a second call does nothing, and setColor
         * afterwards skips the focus list.
         */
        public void release() {
            if (image != null) image.recycle2();
            if (maskImage != null) maskImage.recycle2();
            if (focusImage != null) focusImage.recycle2();
            if (focusImages != null) {
                for (Sprite s : focusImages) {
                    if (s != null) s.recycle2();
                }
                focusImages.clear();
                focusImages = null;
            }
            image = null;
            maskImage = null;
            focusImage = null;
        }
        
        /**
         * Stores the colour and passes it to setAlpha on the main image, the focus image and each
         * sprite in focusImages. The mask image is left unchanged.
         */
        public void setColor(int c) {
            color = c;
            if (image != null) image.setAlpha(color);
            if (focusImage != null) focusImage.setAlpha(color);
            if (focusImages != null) {
                for (Sprite s : focusImages) {
                    s.setAlpha(color);
                }
            }
        }
    }
    
    /**
     * Runtime state of the analog stick: ring and knob sprites, optional static and focus images,
     * and pixel sizes that switchMode derives from half the ring width.
     */
    public static class AnalogPad {
        public Sprite ringImage;
        public Sprite knobImage;
        public int tint;
        public Sprite staticImage;
        public ArrayList<Sprite> frames;
        public Sprite focusImage;
        public float posX;
        public float posY;
        public float scale = 1f;
        public int padSize;
        public int maxOffset;
        public int padding;
        public boolean enabled;
        public Point position;
        public boolean touched;
        
        public AnalogPad(String name, float posX, float posY, Sprite image0, Sprite image1,
                         String type, int color) {
            this.posX = posX;
            this.posY = posY;
            ringImage = image0;
            knobImage = image1;
            tint = color;
            frames = new ArrayList<>();
            enabled = true;
            position = new Point();
        }
        
        /**
         * Recycles each sprite, including every frame, and nulls the fields. The frames list ends
         * up null even when it was already null, so repeated calls are harmless.
         */
        public void release() {
            if (ringImage != null) ringImage.recycle2();
            if (knobImage != null) knobImage.recycle2();
            if (staticImage != null) staticImage.recycle2();
            if (focusImage != null) focusImage.recycle2();
            ringImage = null;
            knobImage = null;
            staticImage = null;
            focusImage = null;
            if (frames != null) {
                for (Sprite s : frames) {
                    if (s != null) s.recycle2();
                }
                frames.clear();
            }
            frames = null;
        }
        
        /**
         * Applies the colour as alpha to the ring, the knob and the focus image only. staticImage
         * and the frames keep their alpha.
         */
        public void setColor(int c) {
            tint = c;
            if (ringImage != null) ringImage.setAlpha(tint);
            if (knobImage != null) knobImage.setAlpha(tint);
            if (focusImage != null) focusImage.setAlpha(tint);
        }
    }
    
    /**
     * One touch button. Its key becomes the ButtonSlot name in layoutButtons, so it must be unique
     * among slots for shiftButtons name matching to work.
     */
    public static class PadButton {
        public final String key;
        public float posX;
        public float posY;
        public Sprite image;
        public Sprite pressedImage;
        public Sprite focusImage;
        public int tint;
        public boolean visible;
        public boolean pressed;
        public boolean showFocus;
        public float scale = 1f;
        
        public PadButton(String key, float posX, float posY, Sprite image, Sprite pressedImage,
                         Sprite focusImage, String name, int direction, int color) {
            this.key = key;
            this.posX = posX;
            this.posY = posY;
            this.image = image;
            this.pressedImage = pressedImage;
            this.focusImage = focusImage;
            tint = color;
            visible = true;
        }
        
        /**
         * Draws nothing while the button is pressed, hidden or without an image. The focus overlay
         * is drawn over the normal image only when showFocus is set. Drawing uses the drawable's
         * own bounds; posX and posY are not applied here.
         */
        public void draw(Canvas canvas) {
            if (image == null || !visible || pressed) return;
            
            if (image.drawable != null) image.drawable.draw(canvas);
            
            if (showFocus && focusImage != null && focusImage.drawable != null) {
                focusImage.drawable.draw(canvas);
            }
        }
        
        /**
         * Sets alpha on the normal and focus drawables only; pressedImage keeps its alpha.
         */
        public void setAlpha(int alpha) {
            if (image != null && image.drawable != null) image.drawable.setAlpha(alpha);
            if (focusImage != null && focusImage.drawable != null) focusImage.drawable.setAlpha(alpha);
        }
    }
    
    /**
     * Temporary layout record that layoutButtons creates for each group or pad and discards after
     * writing x and y back. width and height are in pixels after scaling. It is an inner class, so
     * it needs a PadLayout instance.
     */
    public class ButtonSlot {
        public String name;
        public float layoutX;  // 0 = left edge, 100 = right edge
        public float layoutY;
        public float width;
        public float height;
        public float x;        // final position in percent
        public float y;        // final position in percent
        public float offset;   // center position along its edge, from the bottom
        public boolean placed;
        public ButtonGroup group;
        
        public ButtonSlot(String name, float layoutX, float layoutY, float width,
                          float height, ButtonGroup group) {
            this.name = name;
            this.layoutX = layoutX;
            this.layoutY = layoutY;
            this.width = width;
            this.height = height;
            placed = false;
            this.group = group;
        }
    }
    
    /**
     * A named section of the layout. When type is "group" its own width and height size the slot.
     * Any other type is sized from the image of its first button.
     */
    public static class ButtonGroup {
        public final String name;
        public String type;
        public float posX;
        public float posY;
        public float width;
        public float height;
        public ArrayList<PadButton> buttons;
        
        public ButtonGroup(String name, float posX, float posY, float width,
                           float height, String type, int width_px) {
            this.name = name;
            this.posX = posX;
            this.posY = posY;
            this.width = width;
            this.height = height;
            this.type = type;
            buttons = new ArrayList<>();
        }
    }
    
    /**
     * Orders slots by layoutY from high to low, so layoutY 100 slots come first and start each
     * edge stack. Example: layoutY values 0, 100, 50 sort to 100, 50, 0. Collections.sort is
     * stable, so equal values keep their list order.
     */
    public static class PositionComparator implements Comparator {
        @Override
        public int compare(Object lhs, Object rhs) {
            ButtonSlot p1 = (ButtonSlot) lhs;
            ButtonSlot p2 = (ButtonSlot) rhs;
            
            if (p1.layoutY > p2.layoutY) {
                return -1;
            } else if (p1.layoutY < p2.layoutY) {
                return 1;
            }
            return 0;
        }
    }
    
    /**
     * Indexed by the values in KEY_CODES, like keyCodes and buttonDown.
     */
    public Sprite[] skins;
    public ConfigFile digitalConfig;
    public ConfigFile analogConfig;
    public String skinDir;
    public final int[] keyCodes;
    public boolean[] buttonDown;
    /**
     * Every section here becomes one layout slot in layoutButtons, and the order of the list
     * decides stacking order among equal layoutY values.
     */
    public ArrayList<ButtonGroup> sections;
    public ArrayList<String> buttonNames;
    public String label;
    
    public AnalogPad analogPad;
    public DigitalPad digitalPad;
    public PadButton touchButton;
    
    public boolean rightAnalogAvailable;
    public boolean triggersAvailable;
    public boolean rightAnalogLocked;
    public boolean triggersLocked;
    
    public boolean dirty;
    /**
     * layoutButtons returns false at once while this is false.
     */
    public boolean ready;
    public float scale = 1f;
    /**
     * -1 means no alpha is applied when switchMode loads new sprites.
     */
    public int tintColor = -1;
    /**
     * Multiplies the menu size wherever layoutButtons reserves vertical or horizontal room for the
     * menu.
     */
    public float ringScale;
    public int focusIndex = 0;
    public String layoutName;
    public String mapping;
    /**
     * Percent of the ring's half width used for AnalogPad.padSize in switchMode. With the default
     * 1 and a half width of 200, padSize is 2.
     */
    public int analogSizePercent = 1;
    /**
     * Selects whether switchMode loads the analog ring and knob from skin_0 and skin_1 or only a
     * ring from skin.
     */
    public boolean hasSplitSkins = false;
    public float sizeScale = 1.0f;
    /**
     * The scale that the last successful layoutButtons call settled on, between about 0.6 and 1.
     */
    public float fitScale = 1f;
    /**
     * Hold the pad that was switched away from so that switching back reuses it instead of
     * reloading sprites.
     */
    public AnalogPad cachedAnalog;
    public DigitalPad cachedDigital;
    public final Resources resources;
    
    public PadLayout(Resources resources) {
        this.resources = resources;
        // 35 entries cover every index in KEY_CODES, 0 through 34.
        keyCodes = new int[35];
        skins = new Sprite[35];
        buttonDown = new boolean[35];
        digitalConfig = null;
        analogConfig = null;
        sections = new ArrayList<>();
        buttonNames = new ArrayList<>();
        analogPad = null;
        digitalPad = null;
        rightAnalogAvailable = false;
        triggersAvailable = false;
    }
    
    /**
     * Returns false if not ready or if either edge stack is empty; otherwise it sets positions and
     * fitScale and returns true. Slot sizes are scaleFactor times densityDpi/260. Edge slots are
     * stacked by layoutY, rows with equal layoutY are aligned across the two sides, and the gap
     * then the scale are reduced until both stacks fit padHeight and screenWidth. After that the
     * menu and direction pad are placed by dpadMode and x and y are written back as percentages.
     */
    public boolean layoutButtons(Context context, int screenWidth, int padHeight,
                                 RectF padRect, float scaleFactor, boolean autoFit,
                                 DisplayMetrics displayMetrics, int dpadMode) {
        // MIN_VERTICAL_GAP is the working gap and is reduced in place below. The same value also
        // serves as horizontal spacing in the width checks. MIN_PADDING is the floor when
        // shrinking it, and STACK_PADDING is the compact gap used when the layout is forced.
        int MIN_HORIZONTAL_GAP = Utility.dpToPx(context, 32);
        int MIN_VERTICAL_GAP = Utility.dpToPx(context, 24);
        int STACK_PADDING = Utility.dpToPx(context, 12);
        int MIN_PADDING = Utility.dpToPx(context, 10);
        
        ArrayList<ButtonSlot> allButtons = new ArrayList<>();
        ArrayList<ButtonSlot> leftSide = new ArrayList<>();
        ArrayList<ButtonSlot> rightSide = new ArrayList<>();
        
        if (!ready) {
            return false;
        } else {
            boolean isXLarge = false;
            float densityScale = 1.0F;
            float screenWidthDp;
            float screenHeightDp;
            
            // Pixels divided by densityDpi give physical inches, with the longer side always taken
            // as the width. Example: 1920 by 1080 at 320 dpi gives 6.0 by 3.375, a diagonal near
            // 6.88, so isXLarge is false and densityScale is 320/260, about 1.23. Without metrics,
            // densityScale stays 1 and isXLarge stays false.
            if (displayMetrics != null) {
                float dpi = (float) displayMetrics.densityDpi;
                int widthPx = displayMetrics.widthPixels;
                int heightPx = displayMetrics.heightPixels;
                
                if (widthPx > heightPx) {
                    screenWidthDp = widthPx / dpi;
                    screenHeightDp = heightPx / dpi;
                } else {
                    screenWidthDp = heightPx / dpi;
                    screenHeightDp = widthPx / dpi;
                }
                float diagonalDp = (float) Math.sqrt(screenHeightDp * screenHeightDp + screenWidthDp * screenWidthDp);
                isXLarge = diagonalDp >= 7.0F;
                densityScale = displayMetrics.densityDpi / 260.0F;
            }
            
            // The +1 treats right and bottom as inclusive edges, so a rect from 0 to 199 counts as
            // 200 pixels.
            int padWidthPx = (int) (padRect.right - padRect.left + 1.0F);
            int padHeightPx = (int) (padRect.bottom - padRect.top + 1.0F);
            
            // free space above the pad image
            int topSpace = padHeight - padHeightPx;
            if (topSpace < 0) topSpace = 0;
            else if (topSpace > 1) topSpace--;
            
            int padX = (screenWidth - padWidthPx) / 2;
            // Folding density in here means every slot size below scales with screen density as
            // well as with the caller's factor.
            scaleFactor *= densityScale;
            
            // Build ButtonSlot list
            Iterator iterator = sections.iterator();
            
            while (iterator.hasNext()) {
                ButtonGroup buttonGroup = (ButtonGroup) iterator.next();
                // A "group" section is sized by its own width and height. Any other section must
                // have at least one button, because get(0) throws on an empty list, and gets no
                // slot if that button has no image.
                if (buttonGroup.type.equals("group")) {
                    allButtons.add(new ButtonSlot(buttonGroup.name, buttonGroup.posX, buttonGroup.posY,
                            buttonGroup.width * scaleFactor, buttonGroup.height * scaleFactor, buttonGroup));
                } else {
                    PadButton padButton = buttonGroup.buttons.get(0);
                    float scale = padButton.scale * scaleFactor;
                    Sprite sprite = padButton.image;
                    
                    if (sprite != null) {
                        allButtons.add(new ButtonSlot(padButton.key, buttonGroup.posX, buttonGroup.posY,
                                sprite.width * scale, sprite.height * scale, buttonGroup));
                    }
                }
            }
            
            // The pad slots are named DIGITAL and ANALOG and have no group; their sizes need
            // digitalPad.image and analogPad.ringImage to be loaded.
            if (digitalPad != null) {
                float scale = digitalPad.scale * scaleFactor;
                allButtons.add(new ButtonSlot("DIGITAL", digitalPad.posX, digitalPad.posY,
                        (float) digitalPad.image.width * scale, (float) digitalPad.image.height * scale, null));
            }
            
            if (analogPad != null) {
                float scale = scaleFactor * analogPad.scale;
                allButtons.add(new ButtonSlot("ANALOG", analogPad.posX, analogPad.posY,
                        (float) analogPad.ringImage.width * scale, (float) analogPad.ringImage.height * scale, null));
            }
            
            // Sorts slots by exact layoutX: 0 goes to the left stack and 100 to the right. Among
            // the rest, MENU becomes the menu and DIGITAL or ANALOG the direction pad, and
            // anything else takes no part in layout. If both pads are free the later one, ANALOG,
            // wins. A pad at layoutX 0 or 100 is stacked like a button.
            ButtonSlot menuButton = null;
            ButtonSlot dpadButton = null;
            Iterator slotIterator = allButtons.iterator();
            
            while (slotIterator.hasNext()) {
                ButtonSlot buttonSlot = (ButtonSlot) slotIterator.next();
                if (buttonSlot.layoutX == 0.0F) {
                    leftSide.add(buttonSlot);
                } else if (buttonSlot.layoutX == 100.0F) {
                    rightSide.add(buttonSlot);
                } else if (buttonSlot.name.equals("MENU")) {
                    menuButton = buttonSlot;
                } else if (buttonSlot.name.equals("DIGITAL") || buttonSlot.name.equals("ANALOG")) {
                    dpadButton = buttonSlot;
                } else {
                }
            }
            
            // Each side needs at least one slot; otherwise the method logs and returns false.
            if (!leftSide.isEmpty() && !rightSide.isEmpty()) {
                Collections.sort(leftSide, new PositionComparator());
                Collections.sort(rightSide, new PositionComparator());
                // Stacks the sorted slots from zero and stores each centre as offset. Example:
                // heights 80 and 60 give offsets 40 and 110. The running total is cut to an int
                // after each add.
                int leftHeight = 0;
                ButtonSlot lastLeftSlot = null;
                Iterator leftIterator = leftSide.iterator();
                while (leftIterator.hasNext()) {
                    ButtonSlot buttonSlot = (ButtonSlot) leftIterator.next();
                    lastLeftSlot = buttonSlot;
                    leftHeight = (int) ((float) leftHeight + buttonSlot.height);
                    buttonSlot.offset = (float) leftHeight - buttonSlot.height / 2.0F;
                }
                
                int rightHeight = 0;
                ButtonSlot lastRightSlot = null;
                Iterator rightIterator = rightSide.iterator();
                while (rightIterator.hasNext()) {
                    ButtonSlot buttonSlot = (ButtonSlot) rightIterator.next();
                    lastRightSlot = buttonSlot;
                    rightHeight = (int) ((float) rightHeight + buttonSlot.height);
                    buttonSlot.offset = (float) rightHeight - buttonSlot.height / 2.0F;
                }
                
                // align buttons that share the same row on both sides
                Iterator leftIt2 = leftSide.iterator();
                while (leftIt2.hasNext()) {
                    ButtonSlot leftSlot = (ButtonSlot) leftIt2.next();
                    ButtonSlot rightSlot = findCounterpart(leftSlot, rightSide);
                    if (rightSlot != null) {
                        if (leftSlot.offset < rightSlot.offset) {
                            shiftButtons(rightSlot.offset - leftSlot.offset, leftSlot, leftSide, (float) padHeight);
                        } else if (leftSlot.offset > rightSlot.offset) {
                            shiftButtons(leftSlot.offset - rightSlot.offset, rightSlot, rightSide, (float) padHeight);
                        }
                    }
                }
                
                // Measured from the last slot after alignment, so any shift from the row matching
                // counts toward the height.
                int leftTotalHeight = leftHeight;
                int rightTotalHeight = rightHeight;
                if (lastLeftSlot != null) {
                    leftTotalHeight = (int) (lastLeftSlot.height / 2.0F + lastLeftSlot.offset);
                }
                
                if (lastRightSlot != null) {
                    rightTotalHeight = (int) (lastRightSlot.height / 2.0F + lastRightSlot.offset);
                }
                
                // The menu takes vertical room only under autoFit with dpadMode 1, and its width
                // serves as its height.
                int menuHeight;
                int placeMenu;
                if (autoFit && menuButton != null && dpadMode == 1) {
                    menuHeight = (int) menuButton.width;
                    placeMenu = 1;
                } else {
                    menuHeight = 0;
                    placeMenu = 0;
                }
                
                float menuSize = (float) menuHeight;
                // Tallest stack plus one gap between each pair of slots, plus room for the menu.
                // Example: three left slots totalling 300 pixels with a 24-pixel gap need 348, two
                // right slots totalling 200 need 224, so maxHeight is 348 when no menu is placed.
                float minSpacing = ringScale * menuSize + (float) MIN_VERTICAL_GAP;
                float menuFactor = (float) placeMenu;
                int maxHeight = Math.max((leftSide.size() - 1) * MIN_VERTICAL_GAP + leftTotalHeight,
                        (rightSide.size() - 1) * MIN_VERTICAL_GAP + rightTotalHeight) + (int) (minSpacing * menuFactor);
                // The usable height keeps a MIN_HORIZONTAL_GAP margin.
                int heightLimit = padHeight - MIN_HORIZONTAL_GAP;
                
                float finalScale;
                if (maxHeight > heightLimit) {
                    Logger.log("CBLOG_WARNING", "Can not fit button in height, need to fine tune...");
                    
                    // shrink the gap first, then the buttons
                    boolean adjusted;
                    // Lowers the gap one pixel at a time and stops as soon as the stacks fit
                    // heightLimit. It gives up once the gap reaches MIN_PADDING, with the gap left
                    // at that floor.
                    while (true) {
                        if (MIN_VERTICAL_GAP <= MIN_PADDING) {
                            adjusted = false;
                            break;
                        }
                        int leftTotal = (leftSide.size() - 1) * MIN_VERTICAL_GAP;
                        int rightTotal = (rightSide.size() - 1) * MIN_VERTICAL_GAP;
                        float menuScaled = ringScale * menuSize;
                        maxHeight = Math.max(leftTotal + leftTotalHeight, rightTotal + rightTotalHeight)
                                + (int) ((menuScaled + (float) MIN_VERTICAL_GAP) * menuFactor);
                        if (maxHeight <= heightLimit) {
                            adjusted = true;
                            break;
                        }
                        MIN_VERTICAL_GAP--;
                    }
                    
                    // If the gap floor was not enough, the scale falls in 0.01 steps while above
                    // 0.6. If nothing fits, the loop leaves finalScale at about 0.6 and layout
                    // continues with it after the warning.
                    if (!adjusted) {
                        for (finalScale = 1.0F; finalScale > 0.6F; finalScale -= 0.01F) {
                            int leftTotal = (leftSide.size() - 1) * MIN_VERTICAL_GAP + (int) ((float) leftTotalHeight * finalScale);
                            int rightTotal = (rightSide.size() - 1) * MIN_VERTICAL_GAP + (int) ((float) rightTotalHeight * finalScale);
                            int menuSpacing = (int) ((ringScale * menuSize * finalScale + (float) MIN_VERTICAL_GAP) * menuFactor);
                            
                            maxHeight = Math.max(leftTotal, rightTotal) + menuSpacing;
                            if (maxHeight <= heightLimit) {
                                adjusted = true;
                                break;
                            }
                        }
                    } else {
                        finalScale = 1.0F;
                    }
                    
                    if (!adjusted) {
                        Logger.log("CBLOG_WARNING", "The device screen is too small to fit the virtual buttons!");
                    }
                } else {
                    finalScale = 1.0F;
                }
                
                // Figures the compact variant: STACK_PADDING gaps and 0.9 scale. longestStep1
                // includes the menu inset and available0 does not.
                int step1Height = (int) ((float) leftTotalHeight * 0.9F);
                int leftTotal09 = (leftSide.size() - 1) * STACK_PADDING + step1Height;
                int rightTotal09 = (rightSide.size() - 1) * STACK_PADDING + (int) ((float) rightTotalHeight * 0.9F);
                int menuInset = (int) ((ringScale * menuSize * 0.9F + (float) MIN_VERTICAL_GAP) * menuFactor);
                int longestStep1 = Math.max(leftTotal09, rightTotal09) + menuInset;
                int available0 = Math.max(leftTotal09, rightTotal09);
                boolean forceMiddle;
                boolean forceBottom;
                
                // Runs only under autoFit while the layout is not yet compact and topSpace cannot
                // hold the compact stack. If both stacks start with a top-row slot and the two
                // compact first slots plus padding and inset fit across the screen, the buttons
                // are kept at the bottom and the menu is not placed. Example: a widest first slot
                // of 150 with padding 30 needs (135 + 30) * 2 = 330 plus the inset.
                if (autoFit && ((MIN_VERTICAL_GAP > STACK_PADDING || finalScale > 0.9F) && topSpace < longestStep1)) {
                    ButtonSlot firstLeft = leftSide.get(0);
                    ButtonSlot firstRight = rightSide.get(0);
                    
                    if (firstLeft.layoutY == 100.0F && firstRight.layoutY == 100.0F
                            && (int) (Math.max(firstLeft.width, firstRight.width) * 0.9F + (float) STACK_PADDING) * 2 + menuInset < screenWidth) {
                        if (topSpace >= available0) {
                            forceMiddle = false;
                        } else {
                            forceMiddle = true;
                            available0 = longestStep1;
                        }
                        forceBottom = true;
                        placeMenu = 0;
                    } else {
                        forceMiddle = true;
                        forceBottom = false;
                        available0 = longestStep1;
                    }
                } else {
                    forceMiddle = false;
                    forceBottom = false;
                    available0 = longestStep1;
                }
                
                // Forcing locks in the compact values, so the later loops, which require a larger
                // gap or scale, do nothing.
                if (forceMiddle) {
                    MIN_VERTICAL_GAP = STACK_PADDING;
                    finalScale = 0.9F;
                }
                
                // Vertical room held for the menu; it is zero when placeMenu is 0.
                float menuGap = ringScale * menuSize * finalScale + (float) MIN_VERTICAL_GAP;
                float placeFactor = (float) placeMenu;
                int menuGapAbove = (int) (menuGap * placeFactor);
                // Used only when topSpace can hold the compact stack but not the current one; the
                // gap and then the scale shrink until the stacks fit strictly inside topSpace.
                boolean gapEnabled = autoFit && (MIN_VERTICAL_GAP > STACK_PADDING || finalScale > 0.9F) && topSpace < maxHeight && topSpace >= available0;
                
                if (gapEnabled) {
                    boolean foundFit = false;
                    
                    // The gap falls toward STACK_PADDING while finalScale stays fixed; if nothing
                    // fits, the gap ends at STACK_PADDING.
                    if (MIN_VERTICAL_GAP > STACK_PADDING) {
                        for (; MIN_VERTICAL_GAP > STACK_PADDING; MIN_VERTICAL_GAP--) {
                            int leftTotal = (leftSide.size() - 1) * MIN_VERTICAL_GAP + (int) ((float) leftTotalHeight * finalScale);
                            int rightTotal = (rightSide.size() - 1) * MIN_VERTICAL_GAP + (int) ((float) rightTotalHeight * finalScale);
                            menuGapAbove = (int) ((ringScale * menuSize * finalScale + (float) MIN_VERTICAL_GAP) * placeFactor);
                            
                            maxHeight = Math.max(leftTotal, rightTotal) + menuGapAbove;
                            if (maxHeight < topSpace) {
                                foundFit = true;
                                break;
                            }
                        }
                    }
                    
                    // The scale then falls in 0.01 steps and stops at about 0.9 even if the
                    // content still exceeds topSpace.
                    if (!foundFit && finalScale > 0.9F) {
                        for (; finalScale > 0.9F; finalScale -= 0.01F) {
                            int leftTotal = (leftSide.size() - 1) * MIN_VERTICAL_GAP + (int) ((float) leftTotalHeight * finalScale);
                            int rightTotal = (rightSide.size() - 1) * MIN_VERTICAL_GAP + (int) ((float) rightTotalHeight * finalScale);
                            menuGapAbove = (int) (ringScale * menuSize * finalScale + (float) MIN_VERTICAL_GAP) * placeMenu;
                            
                            maxHeight = Math.max(leftTotal, rightTotal) + menuGapAbove;
                            if (maxHeight < topSpace) {
                                break;
                            }
                        }
                    }
                }
                
                // When the content fits in topSpace, a normal screen centres it and an XLarge
                // screen pushes all spare room into the gap. Example: topSpace 400, content 300
                // and no menu give a gap of 50, then 49. The larger gap replaces menuGapAbove only
                // when forceBottom is off.
                int contentHeight = maxHeight - menuGapAbove;
                if (topSpace >= maxHeight) {
                    int centeredGap;
                    if (!isXLarge) {
                        centeredGap = (topSpace - contentHeight) / 2;
                    } else {
                        centeredGap = topSpace - contentHeight;
                    }
                    
                    if (centeredGap >= menuGapAbove && !forceBottom) {
                        menuGapAbove = centeredGap;
                    }
                    
                    if (menuGapAbove > 1) {
                        menuGapAbove--;
                    }
                } else if (isXLarge && !autoFit) {
                    menuGapAbove = (padHeight - contentHeight) / 3;
                }
                
                ButtonSlot leftFirst = leftSide.get(0);
                ButtonSlot rightFirst = rightSide.get(0);
                
                // both stacks start at the top: check that they fit side by side
                if (leftFirst.layoutY == 100.0F && rightFirst.layoutY == 100.0F) {
                    float effectiveGap;
                    // Width held between the two first slots for the menu. It is zero when there
                    // is no pad slot and dpadMode is not 1, and it is dropped once twice
                    // menuGapAbove reaches gapLimit.
                    if (dpadButton == null && dpadMode != 1) {
                        effectiveGap = 0.0F;
                    } else {
                        effectiveGap = ringScale * menuSize * finalScale;
                    }
                    
                    if (effectiveGap != 0.0F) {
                        int gapLimit = (int) ((float) MIN_VERTICAL_GAP + effectiveGap);
                        if (menuGapAbove > gapLimit || menuGapAbove * 2 >= gapLimit) {
                            effectiveGap = 0.0F;
                        }
                    }
                    
                    // With menu room: twice the wider first slot plus gap, plus the menu. Without
                    // it: both widths plus one gap. Example: widths 150 and 140, scale 1, gap 24
                    // and no menu need 314 pixels.
                    float maxWidth = Math.max(leftFirst.width, rightFirst.width);
                    float requiredWidth;
                    if (effectiveGap != 0.0F) {
                        requiredWidth = (maxWidth * finalScale + (float) MIN_VERTICAL_GAP) * 2.0F + effectiveGap;
                    } else {
                        requiredWidth = (float) MIN_VERTICAL_GAP + (leftFirst.width + rightFirst.width) * finalScale;
                    }
                    
                    float screenWidthF = (float) screenWidth;
                    // Like the height pass: first the gap shrinks to MIN_PADDING, then the scale
                    // falls to about 0.6. When menu room is held, the scale loop counts half the
                    // menu size beside each slot instead.
                    if (requiredWidth > screenWidthF &&
                            (MIN_VERTICAL_GAP > MIN_PADDING || finalScale > 0.6F)) {
                        Logger.log("CBLOG_WARNING", "Can not fit button in width, need to fine tune...");
                        
                        boolean fits;
                        while (true) {
                            if (MIN_VERTICAL_GAP <= MIN_PADDING) {
                                fits = false;
                                break;
                            }
                            if (effectiveGap != 0.0F) {
                                requiredWidth = (maxWidth * finalScale + (float) MIN_VERTICAL_GAP) * 2.0F + effectiveGap;
                            } else {
                                requiredWidth = (leftFirst.width + rightFirst.width) * finalScale + (float) MIN_VERTICAL_GAP;
                            }
                            
                            if (requiredWidth <= screenWidthF) {
                                fits = true;
                                break;
                            }
                            MIN_VERTICAL_GAP--;
                        }
                        
                        if (!fits) {
                            for (; finalScale > 0.6F; finalScale -= 0.01F) {
                                if (effectiveGap != 0.0F) {
                                    requiredWidth = ((ringScale * menuSize / 2.0F + maxWidth) * finalScale + (float) MIN_VERTICAL_GAP) * 2.0F;
                                } else {
                                    requiredWidth = (float) MIN_VERTICAL_GAP + (leftFirst.width + rightFirst.width) * finalScale;
                                }
                                
                                if (requiredWidth <= screenWidthF) {
                                    fits = true;
                                    break;
                                }
                            }
                        }
                        
                        if (!fits) {
                            Logger.log("CBLOG_WARNING", "The device screen is too small to fit the virtual buttons!");
                        }
                    }
                    
                    // With a reduced ringScale and a menu in use, lowers the scale to no less than
                    // about 0.9 until the two halves of the menu, each beside the wider first slot
                    // plus a gap, fit the width. menuHeight/2 is integer division.
                    if (ringScale < 1.0F && finalScale > 0.9F && menuHeight != 0) {
                        // shrink until the menu fits between both stacks
                        while (finalScale > 0.9F &&
                                !((((float) (menuHeight / 2) + maxWidth) * finalScale + (float) MIN_VERTICAL_GAP) * 2.0F <= screenWidthF)) {
                            finalScale -= 0.01F;
                        }
                    }
                    
                    // Recomputes the menu gap with the final gap and scale, then re-centres as
                    // before, but against the tallest stack alone.
                    int leftScaled = (leftSide.size() - 1) * MIN_VERTICAL_GAP + (int) ((float) leftTotalHeight * finalScale);
                    int rightScaled = (rightSide.size() - 1) * MIN_VERTICAL_GAP + (int) ((float) rightTotalHeight * finalScale);
                    menuGapAbove = (int) (menuSize * ringScale * finalScale + (float) MIN_VERTICAL_GAP) * placeMenu;
                    int tallest = Math.max(leftScaled, rightScaled);
                    
                    if (topSpace > tallest + menuGapAbove) {
                        int centeredGap;
                        if (!isXLarge) {
                            centeredGap = (topSpace - tallest) / 2;
                        } else {
                            centeredGap = topSpace - tallest;
                        }
                        
                        if (centeredGap >= menuGapAbove && !forceBottom) {
                            menuGapAbove = centeredGap;
                        }
                        
                        if (menuGapAbove > 1) {
                            menuGapAbove--;
                        }
                    } else if (isXLarge && !autoFit) {
                        menuGapAbove = (padHeight - tallest) / 3;
                    }
                }
                
                // Restacks with the final values. A top-row slot starts at zero and each later
                // slot adds one gap first. Example: heights 80 and 60 at scale 0.9 with gap 20
                // give offsets 36 and 119. Widths and heights are scaled in place, so later width
                // checks use scaled sizes.
                float leftCursor = 0.0F;
                Iterator leftCursorIt = leftSide.iterator();
                
                while (leftCursorIt.hasNext()) {
                    ButtonSlot buttonSlot = (ButtonSlot) leftCursorIt.next();
                    if (buttonSlot.layoutY != 100.0F) {
                        leftCursor += (float) MIN_VERTICAL_GAP;
                    }
                    
                    buttonSlot.width *= finalScale;
                    float scaledHeight = buttonSlot.height * finalScale;
                    buttonSlot.height = scaledHeight;
                    leftCursor += scaledHeight;
                    buttonSlot.offset = leftCursor - scaledHeight / 2.0F;
                }
                
                float rightCursor = 0.0F;
                Iterator rightCursorIt = rightSide.iterator();
                
                while (rightCursorIt.hasNext()) {
                    ButtonSlot buttonSlot = (ButtonSlot) rightCursorIt.next();
                    if (buttonSlot.layoutY != 100.0F) {
                        rightCursor += (float) MIN_VERTICAL_GAP;
                    }
                    
                    buttonSlot.width *= finalScale;
                    float scaledHeight = buttonSlot.height * finalScale;
                    buttonSlot.height = scaledHeight;
                    rightCursor += scaledHeight;
                    buttonSlot.offset = rightCursor - scaledHeight / 2.0F;
                }
                
                // Scaled here so that the menu and pad placement below uses the same final size as
                // the stacks.
                if (menuButton != null) {
                    menuButton.width *= finalScale;
                    menuButton.height *= finalScale;
                }
                
                if (dpadButton != null) {
                    dpadButton.width *= finalScale;
                    dpadButton.height *= finalScale;
                }
                
                // Aligns rows again after scaling, then turns each offset into a percent of
                // padHeight, clamped at 0. Example: padHeight 600, offset 36 and gap 49 give (600
                // - 85) / 600 * 100, about 85.8. x is layoutX, so 0 or 100.
                float padHeightF = (float) padHeight;
                Iterator leftSync = leftSide.iterator();
                while (leftSync.hasNext()) {
                    ButtonSlot leftSlot = (ButtonSlot) leftSync.next();
                    ButtonSlot rightSlot = findCounterpart(leftSlot, rightSide);
                    if (rightSlot != null) {
                        if (leftSlot.offset < rightSlot.offset) {
                            shiftButtons(rightSlot.offset - leftSlot.offset, leftSlot, leftSide, (float) padHeight);
                        } else if (leftSlot.offset > rightSlot.offset) {
                            shiftButtons(leftSlot.offset - rightSlot.offset, rightSlot, rightSide, (float) padHeight);
                        }
                    }
                    
                    leftSlot.y = (padHeightF - (leftSlot.offset + (float) menuGapAbove)) / padHeightF * 100.0F;
                    if (leftSlot.y < 0.0F) {
                        leftSlot.y = 0.0F;
                    }
                    
                    leftSlot.x = leftSlot.layoutX;
                    leftSlot.placed = true;
                }
                
                // Right slots are converted only after every left-driven shift, so their offsets
                // are final here.
                Iterator rightSync = rightSide.iterator();
                while (rightSync.hasNext()) {
                    ButtonSlot rightSlot = (ButtonSlot) rightSync.next();
                    
                    rightSlot.y = (padHeightF - (rightSlot.offset + (float) menuGapAbove)) / padHeightF * 100.0F;
                    if (rightSlot.y < 0.0F) {
                        rightSlot.y = 0.0F;
                    }
                    
                    rightSlot.x = rightSlot.layoutX;
                    rightSlot.placed = true;
                }
                
                float menuSideOffset = 0;
                if (lastLeftSlot != null && lastRightSlot != null) {
                    
                    // Place menu if not set
                    if (menuButton != null) {
                        // Under autoFit in analog mode, the menu sits at the horizontal centre on
                        // the row of the left stack's last slot.
                        if (autoFit && dpadMode == 2) {
                            menuButton.y = lastLeftSlot.y;
                            menuButton.x = 50.0F;
                            menuButton.placed = true;
                            menuSideOffset = 0.0F;
                        } else {
                            // With both pads, the menu goes to the right edge beside the last left
                            // slot when the left stack reaches past the right by at least a gap
                            // plus half the menu. Otherwise it goes past the end of the left stack
                            // if that stays within heightLimit. estimatedMenuPos is its far edge,
                            // so subtracting half its height gives the centre.
                            if (dpadMode == 3) {
                                float menuHalfHeight = menuButton.height / 2.0F;
                                float menuRingGap = (float) MIN_VERTICAL_GAP + menuHalfHeight;
                                float bottomCursor = lastLeftSlot.offset;
                                
                                if (bottomCursor - lastRightSlot.offset >= menuRingGap) {
                                    menuButton.y = lastLeftSlot.y;
                                    menuButton.x = 100.0F;
                                    menuButton.placed = true;
                                } else {
                                    float estimatedMenuPos = lastLeftSlot.height / 2.0F + bottomCursor + menuRingGap + menuHalfHeight;
                                    if (estimatedMenuPos <= (float) heightLimit) {
                                        menuButton.y = (padHeightF - (estimatedMenuPos - menuHalfHeight)) / padHeightF * 100.0F;
                                        menuButton.x = 0.0F;
                                        menuButton.placed = true;
                                    }
                                }
                            }
                            
                            // Fallback: with no pad or in digital mode, the menu goes to the
                            // centre at y 100, and menuSideOffset keeps its width plus a gap clear
                            // for the pad; otherwise it goes to the centre at y 0.
                            if (!menuButton.placed) {
                                if (dpadButton == null || dpadMode == 1) {
                                    menuButton.y = 100.0F;
                                    menuButton.x = 50.0F;
                                    menuButton.placed = true;
                                    menuSideOffset = menuButton.width + (float) MIN_VERTICAL_GAP;
                                } else {
                                    menuButton.y = 0.0F;
                                    menuButton.x = 50.0F;
                                    menuButton.placed = true;
                                    menuSideOffset = 0.0F;
                                }
                            } else {
                                menuSideOffset = 0.0F;
                            }
                        }
                    }
                    
                    // Place dpad if not set
                    if (dpadButton != null) {
                        ButtonSlot leftBottom = leftSide.get(0);
                        ButtonSlot rightBottom = rightSide.get(0);
                        // Side room for the menu counts only when it exceeds the vertical menu
                        // gap.
                        float effectiveMenuOffset = menuGapAbove < menuSideOffset ? menuSideOffset : 0.0F;
                        
                        // Tries one row: both first slots, the pad and two gaps must fit the
                        // width. scaledHeight then holds the pad's right edge in pixels. Example:
                        // screen 1280, left 150, gap 24, pad 200 give an edge of 374 and x of (374
                        // - 100) / 1280 * 100, about 21.4.
                        float totalWidth = rightBottom.width + leftBottom.width + dpadButton.width + (float) (MIN_VERTICAL_GAP * 2) + effectiveMenuOffset;
                        if (totalWidth <= (float) screenWidth) {
                            float scaledHeight = leftBottom.width + (float) MIN_VERTICAL_GAP + dpadButton.width;
                            dpadButton.y = leftBottom.y;
                            dpadButton.x = (scaledHeight - dpadButton.width / 2.0F) / (float) screenWidth * 100.0F;
                            dpadButton.placed = true;
                            
                            // If the centred menu's left edge, less a gap, would cross the pad's
                            // right edge, the menu's centre moves to that edge plus a gap plus
                            // half its width.
                            if (effectiveMenuOffset != 0.0F && menuButton != null) {
                                float cursor = menuButton.width / 2.0F;
                                float centerPos = (float) screenWidth / 2.0F;
                                if (centerPos - cursor - (float) MIN_VERTICAL_GAP < scaledHeight) {
                                    menuButton.x = (scaledHeight + (float) MIN_VERTICAL_GAP + cursor) / (float) screenWidth * 100.0F;
                                }
                            }
                        } else {
                            // not enough room in one row: lift the pad above the bottom buttons
                            float offsetY = 0.0F;
                            float centerX = (float) screenWidth / 2.0F;
                            
                            // Lifts the pad when, centred on screen, it would reach the left first
                            // slot plus a gap. Example: screen 600, left width 200, gap 20 and pad
                            // width 300 give sideSpan 20 and a lift of sqrt(20 * 420), about 91.7.
                            if (centerX < dpadButton.width / 2.0F + (leftBottom.width + (float) MIN_VERTICAL_GAP)) {
                                float sideSpan = leftBottom.width * 3.0F / 2.0F + (float) MIN_VERTICAL_GAP - centerX;
                                offsetY = (float) Math.sqrt(sideSpan * (leftBottom.width / 2.0F + (float) MIN_VERTICAL_GAP + centerX));
                            }
                            
                            // The lift is never less than the side room held for the menu.
                            if (effectiveMenuOffset != 0.0F && offsetY < effectiveMenuOffset) {
                                offsetY = effectiveMenuOffset;
                            }
                            
                            // Defaults: the pad centre sits half the left slot's width plus the
                            // lift up the stack, horizontally at the integer half of screenWidth.
                            float offsetYFinal = leftBottom.width / 2.0F + offsetY;
                            float centerXFinal = (float) (screenWidth / 2);
                            float offsetYSum = dpadButton.height + offsetY;
                            
                            // Finds the first right slot whose span from offset minus half height
                            // to offset plus half height overlaps the pad's lifted span and that
                            // reaches past centerX when its width, half the pad and a gap are
                            // added.
                            ButtonSlot foundSlot = null;
                            Iterator collisionCandidates = rightSide.iterator();
                            
                            while (collisionCandidates.hasNext()) {
                                ButtonSlot candidate = (ButtonSlot) collisionCandidates.next();
                                float halfHeight = candidate.height / 2.0F;
                                if (offsetYSum >= candidate.offset - halfHeight &&
                                        offsetY <= halfHeight + candidate.offset &&
                                        dpadButton.width / 2.0F + (float) MIN_VERTICAL_GAP + candidate.width > centerX) {
                                    foundSlot = candidate;
                                    break;
                                }
                            }
                            
                            // On a collision the pad slides left to the boundary, but no further
                            // than half its own width from the edge. If that is closer than the
                            // left width plus a gap, called L, the lift becomes sqrt(L^2 - a^2),
                            // where a is the new horizontal position.
                            if (foundSlot != null) {
                                float leftHalfWidth = leftBottom.width * 2.0F / 2.0F + (float) MIN_VERTICAL_GAP;
                                float adjustedWidth = dpadButton.width / 2.0F;
                                float boundaryRight = (float) screenWidth - foundSlot.width - (float) MIN_VERTICAL_GAP - adjustedWidth - leftBottom.width / 2.0F;
                                
                                if (!(boundaryRight < adjustedWidth)) {
                                    adjustedWidth = boundaryRight;
                                }
                                
                                if (adjustedWidth < leftHalfWidth) {
                                    offsetY = (float) Math.sqrt((leftHalfWidth - adjustedWidth) * (leftHalfWidth + adjustedWidth));
                                }
                                
                                if (effectiveMenuOffset != 0.0F && offsetY < effectiveMenuOffset) {
                                    offsetY = effectiveMenuOffset;
                                }
                                
                                float leftHalf = leftBottom.width / 2.0F;
                                offsetYFinal = leftHalf + offsetY;
                                centerXFinal = adjustedWidth + leftHalf;
                            }
                            
                            // The same percent conversion as the stacks, with menuGapAbove
                            // subtracted, so the pad moves with the stacks.
                            dpadButton.y = (padHeightF - offsetYFinal - (float) menuGapAbove) / padHeightF * 100.0F;
                            dpadButton.x = centerXFinal / (float) screenWidth * 100.0F;
                            dpadButton.placed = true;
                            
                            // If the centred menu sits strictly between 0 and 100 and the pad's
                            // far edge passes the menu's near edge less a gap, the menu moves past
                            // the pad by a gap. It is pinned to y 100 when that would run past
                            // topSpace.
                            if (effectiveMenuOffset == 0.0F && menuButton != null &&
                                    menuButton.x == 50.0F) {
                                float menuY = menuButton.y;
                                if (menuY > 0.0F && menuY < 100.0F) {
                                    float menuTopEdge = dpadButton.height / 2.0F + (float) menuGapAbove + offsetYFinal;
                                    float menuFullHeight = menuButton.height;
                                    float menuHalfHeight = menuFullHeight / 2.0F;
                                    
                                    if (menuTopEdge > padHeightF - menuY / 100.0F * padHeightF - menuHalfHeight - (float) MIN_VERTICAL_GAP) {
                                        float menuBottomEdge = menuTopEdge + (float) MIN_VERTICAL_GAP + menuFullHeight;
                                        
                                        if (menuBottomEdge <= (float) topSpace) {
                                            menuButton.y = (padHeightF - (menuBottomEdge - menuHalfHeight)) / padHeightF * 100.0F;
                                        } else {
                                            menuButton.y = 100.0F;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    
                    // write the computed positions back to the pads and groups
                    Iterator buttonSlotsIt = allButtons.iterator();
                    while (buttonSlotsIt.hasNext()) {
                        ButtonSlot slot = (ButtonSlot) buttonSlotsIt.next();
                        if (!slot.name.equals("DIGITAL")) {
                            if (slot.name.equals("ANALOG")) {
                                analogPad.posX = slot.x;
                                analogPad.posY = slot.y;
                            } else if (slot.group != null) {
                                if (slot.placed) {
                                    slot.group.posX = slot.x;
                                    slot.group.posY = slot.y;
                                } else {
                                    Logger.log("CBLOG_WARNING",
                                            StringUtils.newBuilder("Button ").append(slot.name).append(" is not sorted!").toString());
                                }
                            }
                        } else {
                            digitalPad.posX = slot.x;
                            digitalPad.posY = slot.y;
                        }
                    }
                    
                    // Kept for callers; the slot sizes themselves are discarded along with the
                    // slots.
                    this.fitScale = finalScale;
                    return true;
                } else {
                    Logger.log("CBLOG_ERROR", "Fatal error: Parameters wrong!");
                    return false;
                }
            } else {
                Logger.log("CBLOG_ERROR", "Fatal error: button list is empty!");
                return false;
            }
        }
    }
    
    /**
     * Returns the first slot in list with exactly the same layoutY. A layoutY of 100 never
     * matches, because top-row slots on both sides already start at offset zero.
     */
    public final ButtonSlot findCounterpart(ButtonSlot slot, List<ButtonSlot> list) {
        Iterator iterator = list.iterator();
        
        while (iterator.hasNext()) {
            ButtonSlot buttonSlot = (ButtonSlot) iterator.next();
            if (buttonSlot.layoutY == slot.layoutY && slot.layoutY != 100.0F) {
                return buttonSlot;
            }
        }
        
        return null;
    }
    
    /**
     * Returns the first index holding keyCode exactly. Otherwise it returns the index with the
     * smallest absolute difference, where the strict comparison keeps the earlier index on ties.
     * Example: keyCodes starting 0, 10, 20 with key 14 give index 1.
     */
    public final int nearestKeyIndex(int keyCode) {
        int nearestIndex = -1;
        int minDistance = Integer.MAX_VALUE;
        
        for (int i = 0; i < keyCodes.length; i++) {
            int distance = Math.abs(keyCodes[i] - keyCode);
            if (distance == 0) {
                return i;
            }
            
            if (distance < minDistance) {
                nearestIndex = i;
                minDistance = distance;
            }
        }
        
        return nearestIndex;
    }
    
    /**
     * Flips between digital, mode 1, and analog, mode 2, and returns the new mode. Modes 0 and 3
     * are logged and returned unchanged. When the needed config section is absent it stores null
     * in the cache, keeps the current pad and returns -1, so the next call tries to load again.
     */
    public int switchMode(ConfigFile config) {
        int currentMode = getDpadMode();
        
        if (currentMode != 1 && currentMode != 2) {
            Logger.log("CBLOG_ERROR", "DPAD switch error!");
            config.close();
            return currentMode;
        }
        
        // The current digital pad is cached first. A new analog pad takes the digital position and
        // scale, so it appears where the digital pad was. This happens only the first time; later
        // switches reuse the cached pad with its own position.
        if (currentMode == 1 && this.digitalPad != null) {
            this.cachedDigital = this.digitalPad;
            if (this.cachedAnalog == null) {
                float posX = digitalPad.posX;
                float posY = digitalPad.posY;
                float scale = digitalPad.scale;
                ConfigFile.ConfigSection section = config.getSection("ANALOG");
                AnalogPad analog;
                if (section == null) {
                    analog = null;
                } else {
                    String type = section.get("type");
                    String skinName;
                    Sprite ringImage;
                    Sprite knobImage;
                    // Split skins load the ring from skin_0 and the knob from skin_1. Otherwise
                    // the ring comes from skin and there is no knob. Tint is applied only when
                    // tintColor is not -1.
                    if (hasSplitSkins) {
                        String ringName = section.get("skin_0");
                        ringImage = new Sprite(resources, StringUtils.appendAndBuild(new StringBuilder(), skinDir, "/", ringName, ".png"), true);
                        skinName = section.get("skin_1");
                        knobImage = new Sprite(resources, StringUtils.appendAndBuild(new StringBuilder(), skinDir, "/", skinName, ".png"), true);
                        if (tintColor != -1) {
                            ringImage.setAlpha(tintColor);
                            knobImage.setAlpha(tintColor);
                        }
                    } else {
                        skinName = section.get("skin");
                        ringImage = new Sprite(resources, StringUtils.appendAndBuild(new StringBuilder(), skinDir, "/", skinName, ".png"), true);
                        if (tintColor != -1) {
                            ringImage.setAlpha(tintColor);
                        }
                        knobImage = null;
                    }
                    
                    // fall back to a bitmap when the png could not be loaded
                    if (ringImage.width == 0 && ringImage.height == 0) {
                        ringImage = new Sprite(resources, StringUtils.appendAndBuild(new StringBuilder(), skinDir, "/", hasSplitSkins ? section.get("skin_0") : skinName, ".bmp"), true);
                    }
                    
                    // Sizes are percentages of the ring's half width. Example: half width 100 with
                    // no max or pad keys gives maxOffset 55 and padding 55, and padSize is
                    // analogSizePercent of 100.
                    float size = ringImage.halfWidth;
                    int padSize = (int) (this.analogSizePercent / 100.0F * size);
                    int maxOffset = (int) (FileUtil.parseFloatOr(section.get("max"), 55.0F) / 100.0F * size);
                    int padding = (int) (FileUtil.parseFloatOr(section.get("pad"), 55.0F) / 100.0F * ringImage.halfWidth);
                    analog = new AnalogPad("ANALOG", posX, posY, ringImage, knobImage, type, tintColor);
                    analog.padSize = padSize;
                    analog.maxOffset = maxOffset;
                    analog.padding = padding;
                    analog.scale = scale;
                    analog.staticImage = new Sprite(resources, StringUtils.appendAndBuild(new StringBuilder(), skinDir, "/", "dir_static_analog.png"), true);
                    analog.focusImage = new Sprite(resources, StringUtils.appendAndBuild(new StringBuilder(), skinDir, "/", "dir_analog_focus.png"), true);
                }
                
                this.cachedAnalog = analog;
                if (analog == null) {
                    return -1;
                }
            }
            
            this.analogPad = cachedAnalog;
            this.digitalPad = null;
            config.close();
            return 2;
        }
        
        if (this.analogPad != null) {
            this.cachedAnalog = this.analogPad;
            if (this.cachedDigital == null) {
                float posX = this.analogPad.posX;
                float posY = this.analogPad.posY;
                float scale = this.analogPad.scale;
                ConfigFile.ConfigSection section = config.getSection("DIGITAL");
                DigitalPad digital;
                if (section == null) {
                    digital = null;
                } else {
                    // dir defaults to 8. The skin is optional and the mask loads as .bmp. A comma
                    // list under focus gives one focus sprite per name in order, so "a,b,c" gives
                    // three. Without it a single default focus sprite is added, and focusCount is
                    // 1 only when the main image exists.
                    int direction = FileUtil.parseIntOr(section.get("dir"), 8);
                    String skinName = section.get("skin");
                    Sprite image;
                    if (!TextUtils.isEmpty(skinName)) {
                        image = new Sprite(resources, StringUtils.appendAndBuild(new StringBuilder(), skinDir, "/", skinName, ".png"), true);
                        if (tintColor != -1) {
                            image.setAlpha(tintColor);
                        }
                    } else {
                        image = null;
                    }
                    
                    String maskName = section.get("mask");
                    Sprite maskImage = !TextUtils.isEmpty(maskName)
                            ? new Sprite(resources, StringUtils.appendAndBuild(new StringBuilder(), skinDir, "/", maskName, ".bmp"), true) : null;
                    
                    String focus = section.get("focus");
                    String[] focusNames;
                    int focusCount;
                    if (focus == null) {
                        focusNames = null;
                        focusCount = image != null ? 1 : 0;
                    } else {
                        focusNames = focus.split(",");
                        focusCount = focusNames.length;
                    }
                    
                    digital = new DigitalPad("DIGITAL", posX, posY, image, maskImage, direction, focusCount, tintColor, this.focusIndex);
                    if (focusNames == null) {
                        Sprite focusImage = new Sprite(resources, StringUtils.appendAndBuild(new StringBuilder(), skinDir, "/", "dir_digital_focus.png"), true);
                        digital.focusImages.add(0, focusImage);
                    } else {
                        int index = 0;
                        for (String focusName : focusNames) {
                            Sprite focusImage = new Sprite(resources, StringUtils.appendAndBuild(new StringBuilder(), skinDir, "/", focusName, ".png"), true);
                            digital.focusImages.add(index, focusImage);
                            index++;
                        }
                    }
                    // focusImage always loads the default focus sprite, apart from the focusImages
                    // list.
                    digital.focusImage = new Sprite(resources, StringUtils.appendAndBuild(new StringBuilder(), skinDir, "/", "dir_digital_focus.png"), true);
                    digital.scale = scale;
                }
                
                this.cachedDigital = digital;
                if (digital == null) {
                    return -1;
                }
            }
            
            // The analog pad stays in cachedAnalog, so switching back restores it unchanged.
            this.digitalPad = cachedDigital;
            this.analogPad = null;
            config.close();
            return 1;
        }
        
        config.close();
        return -1;
    }
    
    /**
     * Expects list in stacking order. Adds offset to the slot whose name matches target and to
     * each slot after it, stopping at the first new offset past bottom; that slot and later ones
     * keep their values. Returns how many moved. Example: offsets 40, 110, 180, bottom 200, target
     * the second and a shift of 30 move only the second, returning 1.
     */
    public final int shiftButtons(float offset, ButtonSlot target, List<ButtonSlot> list, float bottom) {
        int shiftedCount = 0;
        boolean targetFound = false;
        Iterator iterator = list.iterator();
        
        while (iterator.hasNext()) {
            ButtonSlot buttonSlot = (ButtonSlot) iterator.next();
            if (buttonSlot.name.equals(target.name)) {
                targetFound = true;
            }
            
            if (!targetFound) continue;
            float newPosition = buttonSlot.offset + offset;
            if (!(newPosition <= bottom)) break;
            buttonSlot.offset = newPosition;
            shiftedCount++;
        }
        
        return shiftedCount;
    }
    
    /**
     * 3 means both pads, 1 digital only, 2 analog only and 0 none; switchMode accepts only 1 and
     * 2.
     */
    public int getDpadMode() {
        if (this.digitalPad != null && this.analogPad != null) {
            return 3;
        } else if (this.digitalPad != null) {
            return 1;
        } else if (this.analogPad != null) {
            return 2;
        }
        return 0;
    }
    
    public PadButton getTouchButton() {
        return touchButton;
    }
    
    public int getTintColor() {
        return tintColor;
    }
    
    public boolean isReady() {
        return ready;
    }
    
}
