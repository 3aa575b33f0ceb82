/*
 * Turns a layout config file into an on-screen touch controller and draws it. load reads the INFO,
 * button, group, ANALOG and DIGITAL sections into button groups, an analog pad and a digital pad.
 * layout converts their percentage positions into clamped pixel positions at a computed scale.
 * Input state arrives through setDirections, setButtonPressed, moveAnalogStick and
 * setAnalogTouching, and the draw methods render that state from fields shared through the
 * PadLayout base (sections, skins, buttonDown, keyCodes). For editing, the create*Label methods
 * wrap the placed sprites, and saveConfig writes their centres back as percentages, so
 * createButtonLabels must run before saveConfig.
 */
package app.core.touch.layout;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import app.ui.FileUtil;
import app.files.ConfigFile;
import app.files.ConfigFile.ConfigSection;
import app.util.Logger;
import app.util.Sprite;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ControllerSkin extends PadLayout
{
    
    /**
     * Label sprites indexed by button tint, built by createButtonLabels and walked by saveConfig,
     * which looks up a config section through each label's label field.
     */
    public app.core.touch.layout.Sprite[] buttonLabels;
    /**
     * Set only by createAnalogLabel; when it is still null, saveConfig deletes the ANALOG section
     * from the saved file.
     */
    public app.core.touch.layout.Sprite analogLabel;
    /**
     * Set only by createDigitalLabel; when it is still null, saveConfig deletes the DIGITAL
     * section from the saved file.
     */
    public app.core.touch.layout.Sprite digitalLabel;
    /**
     * When true, drawAnalog, drawButtons and drawDigital return at once, so input state keeps
     * updating while nothing is painted.
     */
    public boolean hidden;
    
    /**
     * tint is used as the alpha passed to every sprite's setAlpha, and -1 leaves sprites
     * untouched. analogSize is a percentage of the ring's half width that becomes the analog pad
     * size. focusIndex is handed to the DigitalPad. splitSkins makes load read skin_0 and skin_1
     * instead of a single analog skin.
     */
    public ControllerSkin(Resources res, String label, int tint, int analogSize, int focusIndex, boolean splitSkins)
    {
        super(res);
        
        if (buttonLabels != null)
        {
            for (int i=0;i<buttonLabels.length;i++)
            {
                buttonLabels[i] = null;
            }
        }
        
        analogLabel = null;
        digitalLabel = null;
        
        this.focusIndex = focusIndex;
        this.label = label;
        this.tintColor = tint;
        this.analogSizePercent = analogSize;
        this.hasSplitSkins = splitSkins;
    }
    
    /**
     * Only the first flag controls visibility. With alpha true, tintColor is reapplied to every
     * button and to both pads, which undoes any dimming done earlier by scale().
     */
    public void setHidden(boolean hide, boolean alpha)
    {
        hidden = hide;
        
        if (alpha)
        {
            int a;
            a = tintColor;
            
            if (sections != null)
            {
                for (ButtonGroup section : sections)
                {
                    for (PadButton button : section.buttons)
                    {
                        button.setAlpha(a);
                    }
                }
            }
            
            if (digitalPad != null)
            {
                digitalPad.setColor((int)(a));
            }
            if (analogPad != null)
            {
                analogPad.setColor((int)(a));
            }
        }
    }
    
    /**
     * The stick offset is measured from the ring's half size. x adds px*maxOffset, and y subtracts
     * py*maxOffset, so a positive py moves the knob up the screen. The sum is then multiplied by
     * the ring's scale. Example: halfWidth 100, maxOffset 55, px 1, scale 2 gives relativeX 155
     * and moveX 310. Returns true only when both ring and knob exist and the pad is enabled.
     */
    public boolean moveAnalogStick(float px, float py)
    {
        if (analogPad == null)
        {
            return false;
        }
        
        boolean moved = false;
        
        if (analogPad.ringImage != null && analogPad.knobImage != null && analogPad.enabled)
        {
            int baseX;
            int baseY;
            
            int moveX;
            int moveY;
            
            double relativeX;
            double relativeY;
            
            double scaleX;
            double scaleY;
            
            double mapScale = analogPad.ringImage.scale;
            float max = analogPad.maxOffset;
            
            scaleX = analogPad.ringImage.width;
            scaleY = analogPad.ringImage.height;
            
            baseX = analogPad.ringImage.halfWidth;
            baseY = analogPad.ringImage.halfHeight;
            
            // maxOffset and the half sizes are in unscaled image pixels, which is why mapScale is
            // applied afterwards.
            relativeX = baseX + px * max;
            relativeY = baseY - py * max;
            
            moveX = (int)(relativeX * mapScale);
            moveY = (int)(relativeY * mapScale);
            
            // A negative result falls back to the ring centre on that axis. Example: px -2 with
            // halfWidth 100 and max 55 gives -10, so moveX becomes 100*scale instead.
            if (moveX < 0)
            {
                moveX = (int)(baseX * mapScale);
            }
            if (moveY < 0)
            {
                moveY = (int)(baseY * mapScale);
            }
            
            // The target is the ring origin plus the scaled offset, and the ring's scaled box is
            // passed as the bounds, so the knob cannot be placed outside the ring area.
            analogPad.knobImage.clampPositionWithOffset(analogPad.ringImage.posX + moveX, analogPad.ringImage.posY + moveY,
                                                         analogPad.ringImage.posX, analogPad.ringImage.posY,
                                                         (int)(scaleX * mapScale), (int)(scaleY * mapScale));
            moved = true;
        }
        
        return moved;
    }
    
    /**
     * The pad counts as touched whenever either coordinate is non-zero, so (0,0) means released. A
     * disabled pad keeps its old touched state, but the method still returns true; it returns
     * false only when no analog pad exists.
     */
    public boolean setAnalogTouching(float x, float y)
    {
        if (analogPad == null)
        {
            return false;
        }
        
        if (analogPad.enabled)
        {
            analogPad.touched = (x != 0 || y != 0);
        }
        
        return true;
    }
    
    /**
     * key indexes both skins and buttonDown, so it must be a valid index. Only keys that received
     * an overlay skin in load (holdable buttons) record pressed state, and drawButtons later draws
     * that overlay while the key is held.
     */
    public boolean setButtonPressed(boolean pressed, int key)
    {
        if (skins[key]!=null)
        {
            buttonDown[key] = pressed;
            
            return true;
        }
        
        return false;
    }
    
    /**
     * directions[0..3] feed the pad, and the same array is also indexed by each button's tint, so
     * it must be longer than the largest tint. pressedFlags needs at least 8 entries because the
     * diagonals write indexes 4 to 7. The result is true when any pad flag or button focus differs
     * from the previous call.
     */
    public boolean setDirections(boolean[] directions)
    {
        boolean changed;
        
        changed = false;
        
        if (digitalPad != null)
        {
            if (digitalPad.visible)
            {
                // Every flag is cleared first so that only the current combination remains set,
                // including when a diagonal replaces a single direction.
                for (int i=0;i<digitalPad.pressedFlags.length;i++)
                {
                    digitalPad.pressedFlags[i] = false;
                }
                
                // diagonals use flags 4..7, single directions flags 0..3
                if (directions[0] && directions[2])
                {
                    digitalPad.pressedFlags[4] = true;
                }
                else if (directions[0] && directions[3])
                {
                    digitalPad.pressedFlags[6] = true;
                }
                else if (directions[1] && directions[2])
                {
                    digitalPad.pressedFlags[5] = true;
                }
                else if (directions[1] && directions[3])
                {
                    digitalPad.pressedFlags[7] = true;
                }
                else
                {
                    digitalPad.pressedFlags[0] = directions[0];
                    digitalPad.pressedFlags[1] = directions[1];
                    digitalPad.pressedFlags[2] = directions[2];
                    digitalPad.pressedFlags[3] = directions[3];
                }
                
                // heldFlags keeps the state from the previous call; copying each differing flag
                // both records the change and marks the result as changed.
                for (int i=0;i<digitalPad.pressedFlags.length;i++)
                {
                    if (digitalPad.pressedFlags[i] != digitalPad.heldFlags[i])
                    {
                        digitalPad.heldFlags[i] = digitalPad.pressedFlags[i];
                        changed |= true;
                    }
                }
            }
        }
        
        boolean groupChanged = false;
        
        // sections is read without a null check, so load must have run first. Each button's
        // showFocus follows the direction entry at its tint index.
        for (ButtonGroup group : sections)
        {
            boolean elementChanged = false;
            
            for (PadButton button : group.buttons)
            {
                if (button.showFocus != directions[button.tint])
                {
                    button.showFocus = directions[button.tint];
                    elementChanged |= true;
                }
            }
            
            groupChanged |= elementChanged;
        }
        
        return changed | groupChanged;
    }
    
    /**
     * Releases the current and cached pads, recycles every button sprite, and empties the section
     * and name lists (the lists themselves are kept for load to refill). All key codes go back to
     * -1, meaning unmapped, and the skins overlays are dropped. load calls this first so that a
     * reload keeps nothing from the previous config.
     */
    public void reset()
    {
        if (analogPad != null)
        {
            analogPad.release();
        }
        analogPad = null;
        
        if (cachedAnalog != null)
        {
            cachedAnalog.release();
        }
        cachedAnalog = null;
        
        if (digitalPad != null)
        {
            digitalPad.release();
        }
        digitalPad = null;
        
        if (cachedDigital != null)
        {
            cachedDigital.release();
        }
        cachedDigital = null;
        
        if (sections != null)
        {
            for (ButtonGroup section : sections)
            {
                for (PadButton button : section.buttons)
                {
                    if (button.image != null)
                    {
                        button.image.recycle2();
                    }
                    if (button.pressedImage != null)
                    {
                        button.pressedImage.recycle2();
                    }
                    if (button.focusImage != null)
                    {
                        button.focusImage.recycle2();
                    }
                    button.image = null;
                    button.pressedImage = null;
                    button.focusImage = null;
                }
                
                section.buttons.clear();
            }
            
            sections.clear();
        }
        
        if (buttonNames != null)
        {
            buttonNames.clear();
        }
        
        // -1 marks a slot as unmapped; load refills it only for keys named in the MASK_COLOR
        // section.
        for (int i=0;i<keyCodes.length;i++)
        {
            keyCodes[i] = -1;
        }
        
        for (int i=0;i<skins.length;i++)
        {
            if (skins[i] != null)
            {
                skins[i].recycle2();
            }
            skins[i] = null;
        }
    }
    
    /**
     * The ring is drawn first, then the knob on top of it, then the focus overlay last and only
     * while touched, so the highlight covers both.
     */
    public void drawAnalog(final Canvas canvas)
    {
        if (hidden)
        {
            return;
        }
        
        if (analogPad == null)
        {
            return;
        }
        
        if (!analogPad.enabled)
        {
            return;
        }
        
        if (analogPad.ringImage != null && analogPad.enabled)
        {
            if (analogPad.ringImage.drawable != null)
            {
                analogPad.ringImage.drawable.draw(canvas);
            }
        }
        
        if (analogPad.knobImage != null && analogPad.enabled)
        {
            if (analogPad.knobImage.drawable != null)
            {
                analogPad.knobImage.drawable.draw(canvas);
            }
        }
        
        if (analogPad.touched)
        {
            if (analogPad.focusImage != null)
            {
                if (analogPad.focusImage.drawable != null)
                {
                    analogPad.focusImage.drawable.draw(canvas);
                }
            }
        }
    }
    
    /**
     * The fixed bound of 35 means buttonDown and skins must each hold at least 35 entries. Only
     * held keys that own an overlay sprite are drawn.
     */
    public void drawButtons(final Canvas canvas)
    {
        if (hidden)
        {
            return;
        }
        
        for (int i=0;i<35;i++)
        {
            if (buttonDown[i])
            {
                if (skins[i] != null)
                {
                    if (skins[i].drawable != null)
                    {
                        skins[i].drawable.draw(canvas);
                    }
                }
            }
        }
    }
    
    /**
     * Draws the pad base, then one focus sprite per pressed direction, then the general focus
     * sprite over them if any direction had a list entry. The buttons of every section are drawn
     * after the pad even when the pad is missing or not visible.
     */
    public void drawDigital(final Canvas canvas)
    {
        if (hidden)
        {
            return;
        }
        
        if (digitalPad != null)
        {
            boolean hasFocus;
            
            hasFocus = false;
            
            if (digitalPad.image != null && digitalPad.visible)
            {
                if (digitalPad.image.drawable != null)
                {
                    digitalPad.image.drawable.draw(canvas);
                }
                
                // Eight flags are checked, but focusImages may hold fewer entries (a single one
                // when the config gives no focus list), so indexes past its size are skipped.
                for (int i=0;i<8;i++)
                {
                    if (digitalPad.pressedFlags[i])
                    {
                        if (digitalPad.focusImages != null)
                        {
                            if (i < digitalPad.focusImages.size())
                            {
                                if (digitalPad.focusImages.get(i).drawable != null)
                                {
                                    digitalPad.focusImages.get(i).drawable.draw(canvas);
                                }
                                hasFocus |= true;
                            }
                        }
                    }
                }
                
                if (hasFocus)
                {
                    if (digitalPad.focusImage != null)
                    {
                        if (digitalPad.focusImage.drawable != null)
                        {
                            digitalPad.focusImage.drawable.draw(canvas);
                        }
                    }
                }
            }
        }
        
        for (ButtonGroup section : sections)
        {
            for (PadButton button : section.buttons)
            {
                button.draw(canvas);
            }
        }
    }
    
    /**
     * Wraps the pad's static image and focus image under the label "ANALOG" at the given alpha and
     * the pad's scale. Returns null when no analog pad was loaded.
     */
    public app.core.touch.layout.Sprite createAnalogLabel(float alpha)
    {
        if (analogPad == null)
        {
            return null;
        }
        
        analogLabel = new app.core.touch.layout.Sprite("ANALOG", analogPad.staticImage, analogPad.focusImage, alpha, analogPad.scale);
        return analogLabel;
    }
    
    /**
     * 26 slots indexed by tint, so a tint of 26 or more would not fit. When two buttons share a
     * tint, the one later in section order overwrites the earlier label. Returns null before load
     * has created sections.
     */
    public app.core.touch.layout.Sprite[] createButtonLabels(float alpha)
    {
        if (sections == null)
        {
            return null;
        }
        
        buttonLabels = new app.core.touch.layout.Sprite[26];
        
        for (ButtonGroup section : sections)
        {
            for (PadButton button : section.buttons)
            {
                buttonLabels[button.tint] = new app.core.touch.layout.Sprite(button.key, button.image, button.focusImage, alpha, button.scale);
            }
        }
        
        return buttonLabels;
    }
    
    /**
     * Same as createAnalogLabel but for the digital pad's base image. Returns null when no digital
     * pad exists, which later makes saveConfig drop the DIGITAL section.
     */
    public app.core.touch.layout.Sprite createDigitalLabel(float alpha)
    {
        if (digitalPad == null)
        {
            return null;
        }
        
        digitalLabel = new app.core.touch.layout.Sprite("DIGITAL", digitalPad.image, digitalPad.focusImage, alpha, digitalPad.scale);
        return digitalLabel;
    }
    
    /**
     * Checks in order: any focused button, then any pressed direction flag, then the analog
     * touched state, and returns at the first hit. With no pads and no focused buttons it returns
     * false.
     */
    public boolean hasActiveInput()
    {
        boolean active;
        
        if (sections != null)
        {
            for (ButtonGroup section : sections)
            {
                for (PadButton button : section.buttons)
                {
                    if (button.showFocus)
                    {
                        return true;
                    }
                }
            }
        }
        
        if (digitalPad != null )
        {
            active = false;
            
            for (boolean f : digitalPad.pressedFlags)
            {
                active |= f;
                
                if (active)
                {
                    break;
                }
            }
            
            if (active)
            {
                return true;
            }
        }
        
        if (analogPad != null)
        {
            return analogPad.touched;
        }
        
        return false;
    }
    
    public boolean isHidden()
    {
        return hidden;
    }
    
    /**
     * Rebuilds everything from the config at dcfg. Without an INFO section it returns false right
     * after reset. Otherwise it returns true only when the visibility mode check passes and at
     * least one button name was added. visible picks "both", "analog", or any other value for
     * digital mode, and null skips the check.
     */
    public boolean load(String dcfg, String basePath, String visible, boolean leftPositionOfDual)
    {
        reset();
        
        layoutName = dcfg;
        digitalConfig = new ConfigFile(dcfg);
        
        if (TextUtils.isEmpty(skinDir))
        {
            skinDir = digitalConfig.getValue("INFO", "path_skin");
        }
        
        // The skin directory is basePath, or basePath plus "/" plus label when a label is set.
        // Example: "/skins" and "red" give "/skins/red". Every image path below is built from it.
        if (TextUtils.isEmpty(label))
        {
            skinDir = basePath;
        }
        else
        {
            skinDir = new StringBuilder().append(basePath).append("/").append(label).toString();
        }
        
        ConfigSection navInfo = digitalConfig.getSection("INFO");
        if (navInfo != null)
        {
            String linkBtn;
            
            // Each key has the fallback given as the second argument. customLayout together with a
            // positive customScale later makes layout use that fixed scale, while autoScale
            // multiplies the computed one. autoLayout enables the pad repositioning in the mode
            // checks below.
            dirty = FileUtil.parseBooleanOr(navInfo.get("customLayout"), false);
            sizeScale = FileUtil.parseFloatOr(navInfo.get("customScale"), 0f);
            ready = FileUtil.parseBooleanOr(navInfo.get("autoLayout"), false);
            fitScale = FileUtil.parseFloatOr(navInfo.get("autoScale"), 1f);
            ringScale = FileUtil.parseFloatOr(navInfo.get("menuWidthFactor"), 1f);
            // An absent holdable key becomes an empty string, so the contains tests below never
            // match and no overlay skins are set.
            mapping = navInfo.get("holdable") != null ? navInfo.get("holdable") : "";
            rightAnalogLocked = FileUtil.parseBooleanOr(navInfo.get("onlyP0DualShock"), false);
            triggersLocked = FileUtil.parseBooleanOr(navInfo.get("onlyP0AnalogTrigger"), false);
            rightAnalogAvailable = FileUtil.parseBooleanOr(navInfo.get("hasDualShock"), false);
            triggersAvailable = FileUtil.parseBooleanOr(navInfo.get("hasAnalogTrigger"), false);
            
            ConfigSection keyCodeSec = digitalConfig.getSection("MASK_COLOR");
            if (keyCodeSec != null)
            {
                String code;
                int keyCode;
                
                for (String key : keyCodeSec.values.keySet())
                {
                    code = keyCodeSec.get(key);
                    
                    // Keys are lowercased with a fixed locale so that case mapping does not depend
                    // on the device language. Names missing from KEY_CODES are ignored, and values
                    // that fail to parse are stored as -1.
                    Integer keyCodeValue = KEY_CODES.get(key.toLowerCase(Locale.US));
                    if (keyCodeValue != null)
                    {
                        keyCode = keyCodeValue;
                        this.keyCodes[keyCode] = FileUtil.parseIntOr(code, -1);
                    }
                }
            }
            
            // buttons is a comma-separated list of section names. Each named section becomes its
            // own one-button group of type "button", which layout places directly on the full
            // area; names without a section are skipped.
            linkBtn = navInfo.get("buttons");
            
            if (!TextUtils.isEmpty(linkBtn))
            {
                float width;
                float height;

                ConfigFile cfg;
                
                cfg = digitalConfig;
                
                for (String button : linkBtn.split(","))
                {
                    ConfigSection conf = cfg.getSection(button);
                    if (conf != null)
                    {
                        width = FileUtil.parseFloatOr(conf.get("x"), 0f);
                        height = FileUtil.parseFloatOr(conf.get("y"), 0f);

                        float scale = FileUtil.parseFloatOr(conf.get("scale"), 1f);

                        String key = conf.get("map");
                        String type = conf.get("type");

                        String normal = conf.get("skin");

                        Sprite up = new Sprite(resources, new StringBuilder().append(this.skinDir).append("/").append(normal).append(".png").toString(), true);

                        Sprite mask = null;

                        String alpha = conf.get("mask");
                        if (!TextUtils.isEmpty(alpha))
                        {
                            mask = new Sprite(resources, new StringBuilder().append(this.skinDir).append("/").append(alpha).append(".bmp").toString(), true);
                        }

                        Sprite focus = null;

                        String unpressed = conf.get("focus");
                        if (!TextUtils.isEmpty(unpressed))
                        {
                            focus = new Sprite(resources, new StringBuilder().append(this.skinDir).append("/").append(unpressed).append(".png").toString(), true);
                        }
                        else
                        {
                            // Without an explicit focus image the default depends on type, so type
                            // must be present here. Example: type "trigger" loads
                            // skinDir/trigger_focus.png, and any unlisted type loads focus.png.
                            if (type.equals("button"))
                            {
                                focus = new Sprite(resources, new StringBuilder().append(this.skinDir).append("/button_focus.png").toString(), true);
                            }
                            else if (type.equals("trigger"))
                            {
                                focus = new Sprite(resources, new StringBuilder().append(this.skinDir).append("/trigger_focus.png").toString(), true);
                            }
                            else if (type.equals("function"))
                            {
                                focus = new Sprite(resources, new StringBuilder().append(this.skinDir).append("/function_focus.png").toString(), true);
                            }
                            else
                            {
                                focus = new Sprite(resources, new StringBuilder().append(this.skinDir).append("/focus.png").toString(), true);
                            }
                        }

                        // -1 means no tint, so the sprite keeps its own alpha.
                        if (tintColor != -1)
                        {
                            up.setAlpha(tintColor);
                        }

                        // The map value is unboxed to int, so every button's map must be a name
                        // present in KEY_CODES exactly as written. Unlike the MASK_COLOR keys, it
                        // is not lowercased.
                        int keyCode = KEY_CODES.get(key);

                        // This is a substring test on the raw holdable text. Example: "L1,R1"
                        // matches buttons "L1" and "R1". A match reuses the focus sprite as the
                        // held overlay that drawButtons shows.
                        if (mapping.contains(button))
                        {
                            skins[keyCode] = focus;
                        }

                        PadButton pad = new PadButton(button, width, height, up, mask, focus, type, tintColor, keyCode);
                        pad.scale = scale;

                        // The wrapper group has zero width and height and type "button", which
                        // tells layout to clamp its single button against the whole area.
                        ButtonGroup cfgButton = new ButtonGroup(button, width, height, 0, 0, "button", tintColor);
                        cfgButton.buttons.add(pad);

                        sections.add(cfgButton);
                        buttonNames.add(button);
                    }
                }

                // touchButton ends up as the first button whose key is "MENU" in section order, or
                // null when there is none.
                PadButton find;
                
                find = null;
                
                if (sections != null)
                {
                    finish:
                    for (ButtonGroup section : sections)
                    {
                        for (PadButton button : section.buttons)
                        {
                            if (button.key.equals("MENU"))
                            {
                                find = button;
                                break finish;
                            }
                        }
                    }
                }
                
                touchButton = find;
            }
            
            // groups lists sections that carry a box (x, y, w, h) and their own buttons list. Only
            // sections of type "group" are used, and their buttons are positioned inside that box
            // by layout.
            linkBtn = navInfo.get("groups");
            if (!TextUtils.isEmpty(linkBtn))
            {
                float width;
                float height;
                float relWidth;
                float relHeight;
                float scale;

                ConfigFile cfg;

                ConfigSection inputCfgGp;

                cfg = digitalConfig;
                
                for (String group : linkBtn.split(","))
                {
                    inputCfgGp = cfg.getSection(group);
                    if (inputCfgGp != null)
                    {
                        width = FileUtil.parseFloatOr(inputCfgGp.get("x"), 0f);
                        height = FileUtil.parseFloatOr(inputCfgGp.get("y"), 0f);

                        relWidth = FileUtil.parseFloatOr(inputCfgGp.get("w"), 0f);
                        relHeight = FileUtil.parseFloatOr(inputCfgGp.get("h"), 0f);

                        String alpha = inputCfgGp.get("type");

                        // type and buttons must both be present in a group section, since they are
                        // used without null checks. Group names themselves are not added to
                        // buttonNames, only the names of their buttons.
                        if (alpha.equals("group"))
                        {
                            ButtonGroup cfgGroup = new ButtonGroup(group, width, height, relWidth, relHeight, alpha, tintColor);

                            String buttons = inputCfgGp.get("buttons");
                            ConfigSection inputCfg;

                            for (String conf : buttons.split(","))
                            {
                                inputCfg = cfg.getSection(conf);
                                if (inputCfg != null)
                                {
                                    width = FileUtil.parseFloatOr(inputCfg.get("x"), 0f);
                                    height = FileUtil.parseFloatOr(inputCfg.get("y"), 0f);

                                    scale = FileUtil.parseFloatOr(inputCfg.get("scale"), 1f);

                                    int keyCode;

                                    String key = inputCfg.get("map");
                                    String type = inputCfg.get("type");

                                    String normal = inputCfg.get("skin");

                                    Sprite up = new Sprite(resources, new StringBuilder().append(this.skinDir).append("/").append(normal).append(".png").toString(), true);

                                    Sprite mask = null;

                                    String focus;
                                    Sprite focus1 = null;

                                    String unpressed = inputCfg.get("mask");
                                    if (!TextUtils.isEmpty(unpressed))
                                    {
                                        mask = new Sprite(resources, new StringBuilder().append(this.skinDir).append("/").append(unpressed).append(".bmp").toString(), true);
                                    }

                                    focus = inputCfg.get("focus");
                                    if (!TextUtils.isEmpty(focus))
                                    {
                                        focus1 = new Sprite(resources, new StringBuilder().append(this.skinDir).append("/").append(focus).append(".png").toString(), true);
                                    }
                                    else
                                    {
                                        if (type.equals("button"))
                                        {
                                            focus1 = new Sprite(resources, new StringBuilder().append(this.skinDir).append("/button_focus.png").toString(), true);
                                        }
                                        else if (type.equals("trigger"))
                                        {
                                            focus1 = new Sprite(resources, new StringBuilder().append(this.skinDir).append("/trigger_focus.png").toString(), true);
                                        }
                                        else if (type.equals("function"))
                                        {
                                            focus1 = new Sprite(resources, new StringBuilder().append(this.skinDir).append("/function_focus.png").toString(), true);
                                        }
                                        else
                                        {
                                            focus1 = new Sprite(resources, new StringBuilder().append(this.skinDir).append("/focus.png").toString(), true);
                                        }
                                    }

                                    if (tintColor != -1)
                                    {
                                        up.setAlpha(tintColor);
                                    }

                                    keyCode = KEY_CODES.get(key);

                                    // The same substring rule as for standalone buttons decides
                                    // whether this button's focus sprite also becomes its held
                                    // overlay.
                                    if (mapping.contains(conf))
                                    {
                                        skins[keyCode] = focus1;
                                    }

                                    PadButton pad = new PadButton(conf, width, height, up, mask, focus1, type, tintColor, keyCode);
                                    pad.scale = scale;
                                    cfgGroup.buttons.add(pad);

                                    buttonNames.add(conf);
                                }
                            }

                            sections.add(cfgGroup);
                        }
                    }
                }
            }
            
            ConfigSection navPad = digitalConfig.getSection("ANALOG");
            if (navPad != null)
            {
                float xPercent;
                float yPercent;
                float stackScale;
                
                xPercent = FileUtil.parseFloatOr(navPad.get("x"), 0f);
                yPercent = FileUtil.parseFloatOr(navPad.get("y"), 0f);
                
                stackScale = FileUtil.parseFloatOr(navPad.get("scale"), 1f);

                String type = navPad.get("type");
                
                Sprite skin1;
                Sprite skin2;
                
                String skinPath;
                skin1 = null;
                
                // Split mode loads two sprites from skin_0 and skin_1, while the single mode loads
                // one sprite from skin and sets the second to null. The tint is applied to every
                // sprite that was loaded.
                if (hasSplitSkins)
                {
                    skinPath = navPad.get("skin_0");
                    
                    skin1 = new Sprite(resources,  new StringBuilder().append(skinDir).append("/").append(skinPath).append(".png").toString(), true);
                    
                    skinPath = navPad.get("skin_1");
                    
                    skin2 = new Sprite(resources, new StringBuilder().append(skinDir).append("/").append(skinPath).append(".png").toString(), true);
                    
                    if (tintColor != -1)
                    {
                        skin1.setAlpha(tintColor);
                        skin2.setAlpha(tintColor);
                    }
                }
                else
                {
                    skinPath = navPad.get("skin");
                    
                    skin1 = new Sprite(resources, new StringBuilder().append(skinDir).append("/").append(skinPath).append(".png").toString(), true);
                    
                    if (tintColor != -1)
                    {
                        skin1.setAlpha(tintColor);
                    }
                    
                    skin2 = null;
                }
                
                // A sprite with zero width and height is treated as not loaded, and the same name
                // is retried with a .bmp extension; split mode retries skin_0.
                if (skin1.width == 0 && skin1.height == 0)
                {
                    if (hasSplitSkins)
                    {
                        skinPath = navPad.get("skin_0");
                    }
                    skin1 = new Sprite(resources, new StringBuilder().append(skinDir).append("/").append(skinPath).append(".bmp").toString(), true);
                }
                
                int size;
                int max;
                int pad;
                float inner;
                
                // Sizes are percentages of the unscaled half width. Example: analogSize 80 and
                // halfWidth 100 give padSize 80, and the default max and pad of 55 each give 55.
                // maxOffset is the travel used by moveAnalogStick.
                size = (int)((float)analogSizePercent / 100f * skin1.halfWidth);
                
                inner = FileUtil.parseFloatOr(navPad.get("max"), 55f);
                max = (int)(inner / 100f * skin1.halfWidth);
                
                inner = FileUtil.parseFloatOr(navPad.get("pad"), 55f);
                pad = (int)(inner / 100f * skin1.halfWidth);
                
                analogPad = new AnalogPad("ANALOG", xPercent, yPercent, skin1, skin2, type, tintColor);
                analogPad.padSize = size;
                analogPad.maxOffset = max;
                analogPad.padding = pad;
                
                analogPad.scale = stackScale;
                
                // The static and focus images always come from fixed file names in the skin
                // directory; createAnalogLabel and layout use them.
                analogPad.staticImage = new Sprite(resources, new StringBuilder().append(skinDir).append("/").append("dir_static_analog.png").toString(), true);
                analogPad.focusImage = new Sprite(resources, new StringBuilder().append(skinDir).append("/").append("dir_analog_focus.png").toString(), true);
                
            }
            
            navPad = digitalConfig.getSection("DIGITAL");
            if (navPad != null)
            {
                float width;
                float height;
                float scale;
                
                width = FileUtil.parseFloatOr(navPad.get("x"), 0f);
                height = FileUtil.parseFloatOr(navPad.get("y"), 0f);
                
                scale = FileUtil.parseFloatOr(navPad.get("scale"), 1f);
                
                int size;
                // dir defaults to 8 and is passed unchanged to the DigitalPad constructor.
                size = FileUtil.parseIntOr(navPad.get("dir"), 8);
                
                String skinPath;
                Sprite skin;
                
                skin = null;
                
                skinPath = navPad.get("skin");
                
                if (!TextUtils.isEmpty(skinPath))
                {
                    skin = new Sprite(resources, new StringBuilder().append(skinDir).append("/").append(skinPath).append(".png").toString(), true);
                    
                    if (tintColor != -1)
                    {
                        skin.setAlpha(tintColor);
                    }
                }
                
                Sprite mask;
                mask = null;
                
                skinPath = navPad.get("mask");
                if (!TextUtils.isEmpty(skinPath))
                {
                    mask = new Sprite(resources, new StringBuilder().append(skinDir).append("/").append(skinPath).append(".bmp").toString(), true);
                }
                
                String[] dirs;
                int dirCount;
                
                // focus is a comma-separated list of file names. Without it, the direction count
                // is 1 when a base skin exists and 0 otherwise, and a single default focus image
                // is used.
                skinPath = navPad.get("focus");
                if (skinPath == null)
                {
                    dirs = null;
                    dirCount = skin != null ? 1 : 0;
                }
                else
                {
                    dirs = skinPath.split(",");
                    dirCount = dirs.length;
                }
                
                digitalPad = new DigitalPad("DIGITAL", width, height, skin, mask, size, dirCount, tintColor, focusIndex);
                
                if (dirs == null)
                {
                    Sprite image;
                    image = new Sprite(resources, new StringBuilder().append(skinDir).append("/").append("dir_digital_focus.png").toString(), true);
                    digitalPad.focusImages.add(0, image);
                }
                else
                {
                    Sprite image;
                    int index;
                    
                    index = 0;
                    
                    // Images are stored in list order, so the nth name is the highlight
                    // drawDigital shows for pressedFlags[n].
                    for (String dir : dirs)
                    {
                        image = new Sprite(resources, new StringBuilder().append(skinDir).append("/").append(dir).append(".png").toString(), true);
                        digitalPad.focusImages.add(index++, image);
                    }
                }
                
                // The general highlight that drawDigital lays over the pad whenever any direction
                // highlight was drawn.
                digitalPad.focusImage = new Sprite(resources, new StringBuilder().append(skinDir).append("/").append("dir_digital_focus.png").toString(), true);
                
                digitalPad.scale = scale;
            }
            
            boolean ok;
            ok = true;
            
            if (visible != null)
            {
                if (visible.equals("both"))
                {
                    if (digitalPad == null || analogPad == null)
                    {
                        ok = false;
                        
                        Logger.log("CBLOG_WARNING", "Error, no digital or analog in both mode!");
                    }
                    else
                    {
                        // With autoLayout, two pads sharing one position are separated. Positions
                        // are percentages of the layout area: the analog pad goes to (0,100), and
                        // the digital pad goes to (0,50) when leftPositionOfDual is set, else to
                        // (50,100).
                        if (ready)
                        {
                            boolean move = digitalPad.posX == analogPad.posX && digitalPad.posY == analogPad.posY;
                            
                            if (move)
                            {
                                analogPad.posX = 0f;
                                analogPad.posY = 100f;
                                
                                if (leftPositionOfDual)
                                {
                                    digitalPad.posX = 0f;
                                    digitalPad.posY = 50f;
                                }
                                else
                                {
                                    digitalPad.posX = 50f;
                                    digitalPad.posY = 100f;
                                }
                            }
                        }
                    }
                }
                else if (visible.equals("analog"))
                {
                    if (analogPad == null)
                    {
                        ok = false;
                        Logger.log("CBLOG_WARNING", "Error, no analog in analog mode!");
                    }
                    else
                    {
                        if (ready)
                        {
                            // In analog-only mode with autoLayout, any digital pad is released and
                            // the analog pad's x is forced to 0.
                            if (digitalPad != null)
                            {
                                digitalPad.release();
                                digitalPad = null;
                            }
                            
                            if (analogPad.posX != 0f)
                            {
                                analogPad.posX = 0f;
                            }
                        }
                    }
                }
                else
                {
                    if (digitalPad == null)
                    {
                        ok = false;
                        Logger.log("CBLOG_WARNING", "Error, no digital in digital mode!");
                    }
                    else
                    {
                        if (ready)
                        {
                            // In digital mode with autoLayout, the analog pad is released and the
                            // digital pad's x is forced to 0.
                            if (analogPad != null)
                            {
                                analogPad.release();
                                analogPad = null;
                            }
                            
                            if (digitalPad.posX != 0f)
                            {
                                digitalPad.posX = 0f;
                            }
                        }
                    }
                }
            }
            
            digitalConfig.close();
            
            // A pad-only layout with no buttons still fails here. Buttons inside groups count,
            // because their names were added too.
            return ok && buttonNames.size()!=0;
        }
        
        return false;
    }
    
    /**
     * Computes one scale and then positions every sprite within maxWidth by maxHeight, shifting
     * the result by the given offset. load must have run, and the digital pad image and analog
     * ring image must exist, because their centres are read without null checks.
     */
    public void layout(int maxWidth, int maxHeight, int offsetX, int offsetY, DisplayMetrics metrics, float scale)
    {
        this.scale = 1.0f;
        
        if (metrics != null)
        {
            double width = metrics.widthPixels > metrics.heightPixels ? (double)metrics.widthPixels / (double)metrics.densityDpi : (double)metrics.heightPixels / (double)metrics.densityDpi;
            double height = metrics.widthPixels > metrics.heightPixels ? (double)metrics.heightPixels / (double)metrics.densityDpi : (double)metrics.widthPixels / (double)metrics.densityDpi;
            double diagonal = Math.sqrt(width * width + height * height);
            
            // Density factor: 260 dpi counts as 1. Example: 520 dpi gives 2.0.
            this.scale = (float)metrics.densityDpi / 260f;
        }
        
        // A custom layout with a positive customScale replaces the computed scale entirely.
        // Otherwise the scale is autoScale times the scale argument times the density factor.
        // Example: 390 dpi gives 1.5, and with autoScale 1 and a scale of 0.8 the result is 1.2.
        if (dirty && sizeScale > 0f)
        {
            this.scale = sizeScale;
        }
        else
        {
            this.scale = fitScale * scale * this.scale;
        }
        
        ButtonGroup group;
        
        Iterator<ButtonGroup> iBtnGroup;
        
        iBtnGroup = sections.iterator();
        
        while (iBtnGroup.hasNext())
        {
            group = iBtnGroup.next();
            
            int centerX;
            int centerY;
            float scalePer;

            // Positions are percentages. Example: maxWidth 1000 and posX 10 give centre x 100.
            centerX = (int)(maxWidth * group.posX / 100f);
            centerY = (int)(maxHeight * group.posY / 100f);
            
            if (group.type.equals("group"))
            {
                scalePer = this.scale;
                
                int width;
                int height;
                int left;
                int top;
                
                int alphci;
                
                width = (int)(group.width * scalePer);
                height = (int)(group.height * scalePer);
                
                // The box is pushed back inside the area on each side. Example: width 300 and
                // centreX 100 become 150, so left is 0. When the box is larger than the area, the
                // right and bottom clamps win because they run last.
                if (centerX < width / 2)
                {
                    centerX = width / 2;
                }
                
                if (centerY < height / 2)
                {
                    centerY = height / 2;
                }
                
                if (centerX + width / 2 > maxWidth)
                {
                    centerX = maxWidth - width / 2;
                }
                
                if (centerY + height / 2 > maxHeight)
                {
                    centerY = maxHeight - height / 2;
                }
                
                left = centerX - width / 2;
                
                top = centerY - height / 2;
                
                
                for (PadButton pad : group.buttons)
                {
                    int alphca;
                    // Button positions inside a group are percentages of the scaled box, offset by
                    // its top-left corner, and each button's own scale multiplies the layout
                    // scale.
                    alphci = (int)(width * pad.posX / 100f) + left;
                    alphca = (int)(height * pad.posY / 100f) + top;
                    
                    scalePer = this.scale * pad.scale;
                    
                    if (pad.image != null)
                    {
                        pad.image.setScale(scalePer);
                        pad.image.clampPositionWithOffset(alphci, alphca, left, top, width, height);
                        // The offset is added only after clamping, so clamping works in area-local
                        // coordinates and only the final position is shifted.
                        pad.image.translate(offsetX, offsetY);
                    }
                    
                    if (pad.pressedImage != null)
                    {
                        pad.pressedImage.setScale(scalePer);
                        pad.pressedImage.clampPositionWithOffset(alphci, alphca, left, top, width, height);
                        pad.pressedImage.translate(offsetX, offsetY);
                    }
                    
                    Point point;
                    
                    // The focus sprite is centred on the normal image's final centre, so it
                    // follows that image's clamping and offset without being clamped itself.
                    if (pad.image != null && pad.focusImage != null)
                    {
                        pad.focusImage.setScale(scalePer);
                        point = pad.image.getCenter();
                        pad.focusImage.centerAt(point.x, point.y);
                    }
                }
            }
            else
            {
                PadButton pad;
                Point point;
                
                scalePer = this.scale;

                // A non-group section is one of the single-button wrappers built by load, so only
                // its first button is placed, clamped against the full area.
                pad = group.buttons.get(0);
                
                scalePer *= pad.scale;
                
                if (pad.image != null)
                {
                    pad.image.setScale(scalePer);
                    pad.image.clampPosition(centerX, centerY, maxWidth, maxHeight);
                    pad.image.translate(offsetX, offsetY);
                }
                
                if (pad.pressedImage != null)
                {
                    pad.pressedImage.setScale(scalePer);
                    pad.pressedImage.clampPosition(centerX, centerY, maxWidth, maxHeight);
                    pad.pressedImage.translate(offsetX, offsetY);
                }
                
                if (pad.image != null && pad.focusImage != null)
                {
                    pad.focusImage.setScale(scalePer);
                    point = pad.image.getCenter();
                    pad.focusImage.centerAt(point.x, point.y);
                }
            }
        }
        
        Point point;
        
        if (digitalPad != null)
        {
            float scalePer = this.scale * digitalPad.scale;
            int center;
            
            int alpha;
            
            center = (int)(maxWidth * digitalPad.posX / 100f);
            alpha = (int)(maxHeight * digitalPad.posY / 100f);
            
            if (digitalPad.image != null)
            {
                digitalPad.image.setScale(scalePer);
                digitalPad.image.clampPosition(center, alpha, maxWidth, maxHeight);
                digitalPad.image.translate(offsetX, offsetY);
            }
            
            if (digitalPad.maskImage != null)
            {
                digitalPad.maskImage.setScale(scalePer);
                digitalPad.maskImage.clampPosition(center, alpha, maxWidth, maxHeight);
                digitalPad.maskImage.translate(offsetX, offsetY);
            }
            
            // Every direction highlight and the general focus are centred on the pad image's final
            // centre, so the overlays line up with it; only the first focusCount list entries are
            // placed.
            point = digitalPad.image.getCenter();
            
            if (digitalPad.focusImage != null)
            {
                digitalPad.focusImage.setScale(scalePer);
                digitalPad.focusImage.centerAt(point.x, point.y);
            }
            
            for (int i=0;i<digitalPad.focusCount;i++)
            {
                digitalPad.focusImages.get(i).setScale(scalePer);
                digitalPad.focusImages.get(i).centerAt(point.x, point.y);
            }
        }
        
        if (analogPad != null)
        {
            float scalePer = this.scale * analogPad.scale;
            int center;
            
            int alpha;
            
            center = (int)(maxWidth * analogPad.posX / 100f);
            alpha = (int)(maxHeight * analogPad.posY / 100f);
            
            if (analogPad.ringImage != null)
            {
                analogPad.ringImage.setScale(scalePer);
                analogPad.ringImage.clampPosition(center, alpha, maxWidth, maxHeight);
                analogPad.ringImage.translate(offsetX, offsetY);
            }
            
            // The knob is centred on the ring only in split-skin mode; the static image is clamped
            // like the ring, and the focus image and all frames are centred on the ring.
            if (hasSplitSkins)
            {
                if (analogPad.knobImage != null)
                {
                    analogPad.knobImage.setScale(scalePer);
                    
                    point = analogPad.ringImage.getCenter();
                    
                    analogPad.knobImage.centerAt(point.x, point.y);
                }
            }
            
            if (analogPad.staticImage != null)
            {
                analogPad.staticImage.setScale(scalePer);
                analogPad.staticImage.clampPosition(center, alpha, maxWidth, maxHeight);
                analogPad.staticImage.translate(offsetX, offsetY);
            }
            
            point = analogPad.ringImage.getCenter();
            
            if (analogPad.focusImage != null)
            {
                analogPad.focusImage.setScale(scalePer);
                analogPad.focusImage.centerAt(point.x, point.y);
            }
            
            Sprite[] frames;
            
            Sprite frame;
            
            frames = analogPad.frames.toArray(new Sprite[0]);
            
            for (int i=0;i<frames.length;i++)
            {
                frame = frames[i];
                
                frame.setScale(scalePer);
                frame.centerAt(point.x, point.y);
            }
        }
    }
    
    /**
     * Copies the loaded layout to fpath unless a file already exists there. An existing file at
     * another path than the loaded layout is deleted and replaced, while saving over the loaded
     * file edits it in place. Then INFO and each section's position are rewritten from the label
     * sprites, and the result of saving is returned. Any copy or close failure returns false
     * before anything is written.
     */
    public boolean saveConfig(String fpath, int width, int height)
    {
        File cfg;
        
        int writef;
        byte[] buffer;
        
        cfg = new File(fpath);
        if (cfg.exists())
        {
            if (!layoutName.equals(fpath))
            {
                cfg.delete();
            }
        }
        
        if (!cfg.exists())
        {
            boolean createCfg;
            
            FileInputStream tmpl;
            FileOutputStream file;
            
            createCfg = true;
            
            tmpl = null;
            file = null;
            
            try
            {
                file = new FileOutputStream(fpath);
                tmpl = new FileInputStream(layoutName);
                
                // The copy is byte-for-byte in 16 KiB chunks, so comments and unknown sections of
                // the template are kept.
                buffer = new byte[16384];
                
                while ((writef = tmpl.read(buffer))!=-1)
                {
                    file.write(buffer, 0, writef);
                }
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
                
                Log.e("APP_JAVA", "File not found, save custom input file fail!");
                
                createCfg = false;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                
                Log.e("APP_JAVA", "Save custom input file fail!");
                
                createCfg = false;
            }
            finally
            {
                if (file != null)
                {
                    try
                    {
                        file.close();
                    }
                    catch (IOException ioe)
                    {
                        ioe.printStackTrace();
                        
                        Log.e("APP_JAVA", "Close custom input config file error!");
                        
                        createCfg = false;
                    }
                }
                
                if (tmpl != null)
                {
                    try
                    {
                        tmpl.close();
                    }
                    catch (IOException ioe)
                    {
                        ioe.printStackTrace();
                        
                        Log.e("APP_JAVA", "Save template input config file error!");
                        
                        createCfg = false;
                    }
                }
            }
            
            if (!createCfg)
            {
                return false;
            }
        }

        analogConfig = new ConfigFile(fpath);
        
        ConfigSection navInfo = analogConfig.getSection("INFO");
        
        PointF point;
        point = new PointF();
        
        if (navInfo != null)
        {
            // Marking the layout custom and turning auto layout off makes the next load and layout
            // use the stored customScale, which is the current layout scale, so the saved file
            // reproduces this size.
            navInfo.put("customLayout", "true");
            navInfo.put("autoLayout", "false");
            navInfo.put("autoScale", String.valueOf(fitScale));
            navInfo.put("customScale", String.valueOf(scale));
            
            // groups is emptied and buttons lists every button name, so after reload each button
            // that sat in a group becomes a standalone button using its own section's x and y.
            navInfo.put("groups", "");
            navInfo.put("buttons", TextUtils.join(",", buttonNames.toArray()));
            
            if (analogLabel != null)
            {
                ConfigSection navPad;
                navPad = analogConfig.getSection("ANALOG");
                
                point = analogLabel.getCenter();
                
                // Centres are saved as percentages of the given size. Example: x 540 with width
                // 1080 stores 50.
                float x = point.x / width * 100f;
                float y = point.y / height * 100f;
                
                navPad.put("x", x+"");
                navPad.put("y", y+"");
                navPad.put("scale", String.valueOf(analogLabel.scale));
            }
            else
            {
                analogConfig.removeSection("ANALOG");
            }
            
            if (digitalLabel != null)
            {
                ConfigSection navPad = analogConfig.getSection("DIGITAL");
                
                if (navPad != null)
                {
                    point = digitalLabel.getCenter();
                    
                    float x = point.x / width * 100f;
                    float y = point.y / height * 100f;
                    
                    navPad.put("x", x+"");
                    navPad.put("y", y+"");
                    navPad.put("scale", String.valueOf(digitalLabel.scale));
                }
            }
            else
            {
                analogConfig.removeSection("DIGITAL");
            }
            
            // buttonLabels must already have been built by createButtonLabels. Labels whose
            // section is missing are skipped.
            for (app.core.touch.layout.Sprite button : buttonLabels)
            {
                if (button != null)
                {
                    ConfigSection navPad = analogConfig.getSection(button.label);
                    
                    if (navPad != null)
                    {
                        point = button.getCenter();
                        
                        float x = point.x / width * 100f;
                        float y = point.y / height * 100f;
                        
                        navPad.put("x", x+"");
                        navPad.put("y", y+"");
                        navPad.put("scale", String.valueOf(button.scale));
                    }
                }
            }
        
            return analogConfig.save();
        }
        
        return false;
    }
    
    /**
     * A disabled pad is skipped by drawAnalog, is not moved by moveAnalogStick, and keeps its
     * touched state through setAnalogTouching.
     */
    public void setAnalogEnabled(boolean enable)
    {
        if (analogPad != null)
        {
            this.analogPad.enabled = enable;
        }
    }
    
    /**
     * Sets the visible flag on every button whose tint appears in the list; other buttons keep
     * their state.
     */
    public void setButtonsActive(List<Integer> tints, boolean active)
    {
        for (ButtonGroup section : sections)
        {
            for (PadButton button : section.buttons)
            {
                if (tints.contains(button.tint))
                {
                    button.visible = active;
                }
            }
        }
    }
    
    /**
     * Scales alpha, not size: every button and both pads get tintColor times multiplier. Example:
     * 200 and 0.5 give 100. The button whose key equals exception keeps its previous alpha, and
     * setHidden with alpha true restores the full tint.
     */
    public void scale(float multiplier, String exception)
    {
        if (sections != null)
        {
            for (ButtonGroup group : sections)
            {
                for (PadButton button : group.buttons)
                {
                    if (exception != null)
                    {
                        if (button.key.equals(exception))
                        {
                            continue;
                        }
                    }
                    
                    button.setAlpha((int)((float)tintColor * multiplier));
                }
            }
        }
        
        if (digitalPad != null)
        {
            digitalPad.setColor((int)((float)tintColor * multiplier));
        }
        
        if (analogPad != null)
        {
            analogPad.setColor((int)((float)tintColor * multiplier));
        }
    }
    
    /**
     * Sets the pressed flag on every button whose tint is in the list, leaving the others
     * unchanged.
     */
    public void setButtonsLocked(List<Integer> tints, boolean locked)
    {
        for (ButtonGroup group : sections)
        {
            for (PadButton button : group.buttons)
            {
                if (tints.contains(button.tint))
                {
                    button.pressed = locked;
                }
            }
        }
    }
    
    /**
     * Clearing visible makes setDirections leave the pad's flags alone and drawDigital skip the
     * pad, while the buttons are still drawn.
     */
    public void setDigitalEnabled(boolean enable)
    {
        if (digitalPad != null)
        {
            this.digitalPad.visible = enable;
        }
    }
}
