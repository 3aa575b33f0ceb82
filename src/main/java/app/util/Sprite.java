/*
 * Wraps a bitmap, decoded from a file path, an asset or a resource, with a drawable, and tracks
 * its top-left position, a scale factor and a bounds rectangle. Most positioning methods recompute
 * bounds as position plus width and height times scale, then push them to the drawable so drawing
 * follows the new place. The clamp methods take a requested center and keep the scaled sprite
 * inside a box. recycle2 frees the bitmap and leaves the sprite without one.
 */
package app.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class Sprite {
    public Bitmap bitmap;
    public BitmapDrawable drawable;
    public int width;
    public int height;
    public int halfWidth;
    public int halfHeight;
    public int resourceId;

    public double scale=1.0;
    public int posX = 0;
    public int posY = 0;
    public  Rect bounds = null;

    public Sprite(Resources res, String filePath) {
        bitmap = BitmapFactory.decodeFile(filePath);
        drawable = new BitmapDrawable(res, bitmap);
        // A failed decode leaves bitmap null, and the size becomes 0x0 so the half sizes and
        // bounds stay zero-sized.
        if(bitmap== null){
            width =0; height =0;
        }else{
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        }
        // Truncates: a 7-pixel width gives halfWidth 3, while the asset constructor below rounds
        // the same width to 4.
        halfWidth = (int)(width / 2.0f);
        halfHeight = (int)(height / 2.0f);
        bounds = new Rect();
    }

    public Sprite(Resources res, String filePath, boolean fromAsset) {
        if(fromAsset){
            InputStream istr = null;
            try {
                AssetManager am = res.getAssets();
                istr = am.open(filePath);
                bitmap = BitmapFactory.decodeStream(istr);
                drawable = new BitmapDrawable(res, bitmap);
            } catch (IOException ex) {
                Log.e("APP_JAVA", "Reading emu icon from asset fail!");
                // On an open or read failure both stay null, so the size check below produces a
                // 0x0 sprite.
                bitmap = null; drawable=null;
            } finally {
                // The stream is closed whether or not decoding succeeded, and an error while
                // closing is ignored.
                try {
                    if (istr != null) {
                        istr.close();
                    }
                } catch (IOException ex2) {}
            }
        }else {
            bitmap = BitmapFactory.decodeFile(filePath);
            drawable = new BitmapDrawable(res, bitmap);
        }
        if(bitmap== null){
            width =0; height=0;
        }else{
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        }
        halfWidth = (int)Math.round(width / 2.0);
        halfHeight = (int)Math.round(height / 2.0);
        bounds = new Rect();
    }

    public Sprite(Context context, int resourceId)
    {
        bitmap = BitmapFactory.decodeResource(context.getResources(),resourceId);
        drawable = new BitmapDrawable(context.getResources(), bitmap);
        if(bitmap== null){
            width =0; height=0;
        }else{
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        }
        halfWidth = (int)(width / 2.0f);
        halfHeight = (int)(height / 2.0f);

        // Only this constructor records a resource id; the path constructors leave it at 0.
        this.resourceId = resourceId;
        bounds = new Rect();
    }

    public void clampPosition(int width, int height, int maxWidth, int maxHeight){
        // The width and height parameters are the requested center x and y, not sizes; they shadow
        // the fields, which is why the fields are read through this.
        double midX = width;
        double midY = height;

        if (midX < (double)this.halfWidth * scale) {
            midX = (double)this.halfWidth * scale;
        }
        if (midY < (double)this.halfHeight * scale) {
            midY = (double)this.halfHeight * scale;
        }
        // The upper limit is checked after the lower one, so if the scaled sprite is wider than
        // maxWidth this check wins. Example: halfWidth 20, scale 1.5 gives 30; with maxWidth 100
        // and a requested x of 90, 90 + 30 > 100, so midX becomes 70.
        if (midX + (double)this.halfWidth * scale > maxWidth) {
            midX = (double)maxWidth - (double)this.halfWidth * scale;
        }
        if (midY + (double)this.halfHeight * scale > maxHeight) {
            midY = (double)maxHeight - (double)this.halfHeight * scale;
        }
        // Converts the clamped center back to a top-left corner; in the example above posX = 70 -
        // 30 = 40. The int cast truncates toward zero.
        posX = (int)(midX - (double)this.halfWidth * scale);
        posY = (int)(midY - (double)this.halfHeight * scale);
        if(bounds != null){
			bounds.set(
					this.posX,
					this.posY,
					this.posX + (int)Math.round(this.width * scale),
					this.posY + (int)Math.round(this.height * scale));
            if(drawable != null) {
                drawable.setBounds(this.bounds);
            }
        }
    }

    public void clampPositionWithOffset(int width, int height,
                                        int offX, int offY, int maxWidth, int maxHeight){
        double midX = width;
        double midY = height;

        // Same clamping as clampPosition, but the allowed box runs from offX to offX + maxWidth
        // and from offY to offY + maxHeight instead of from 0.
        if (midX < (double)this.halfWidth * scale + offX) {
            midX = (double)this.halfWidth * scale + offX;
        }
        if (midY < (double)this.halfHeight * scale + offY) {
            midY = (double)this.halfHeight * scale + offY;
        }
        if (midX + (double)this.halfWidth * scale > (offX + maxWidth)) {
            midX = (offX + maxWidth) - (double)this.halfWidth * scale;
        }
        if (midY + (double)this.halfHeight * scale > (offY + maxHeight)) {
            midY = (offY + maxHeight) - (double)this.halfHeight * scale;
        }
        posX = (int)(midX - (double)this.halfWidth * scale);
        posY = (int)(midY - (double)this.halfHeight * scale);
        if(bounds != null){
            bounds.set(
                    this.posX,
                    this.posY,
                    this.posX + (int)Math.round(this.width * scale),
                    this.posY + (int)Math.round(this.height * scale));
            if(drawable != null) {
                drawable.setBounds(this.bounds);
            }
        }
    }

    public Point getCenter(){
        Point p = new Point();
        // Half of the scaled size is rounded, so a 7-pixel width at scale 1 puts the center 4
        // pixels right of posX; getExactCenter keeps the 3.5.
        p.x = posX + (int)Math.round(width * scale / 2.0);
        p.y = posY + (int)Math.round(height * scale / 2.0);
        return p;
    }

    public PointF getExactCenter(){
        return new PointF(posX + (float)(width * scale / 2.0), posY + (float)(height * scale / 2.0));
    }

    public Point getPosition(){
        return new Point(posX, posY);
    }

    public Rect getBounds(){
        // Returns the sprite's own Rect, so the caller sees later moves and any change the caller
        // makes alters the sprite's bounds.
        return bounds;
    }

    public void setPosition(int x, int y){
        posX = x;
        posY = y;
        if(bounds != null){
            bounds.set(
                    this.posX,
                    this.posY,
                    this.posX + (int)Math.round(width * scale),
                    this.posY + (int)Math.round(height * scale));
        }
        if(drawable != null) {
            this.drawable.setBounds(this.bounds);
        }
    }

    public void recycle2(){
        if(drawable!=null) {
            // The drawable was built from the same bitmap, so the isRecycled check below avoids
            // recycling it a second time.
            Bitmap b = drawable.getBitmap();
            if(b != null) {
                b.recycle();
            }
        }
        if(bitmap!=null && !bitmap.isRecycled()){
            bitmap.recycle();
        }
        drawable = null;
        bitmap = null;
    }

    public void setAlpha(int value){if(drawable!=null) this.drawable.setAlpha( value );}
    public void setBounds(Rect rect){
        // Copies the rectangle into bounds without changing posX and posY, so getPosition keeps
        // reporting the old corner until another positioning call.
        this.bounds.set(rect.left, rect.top, rect.right, rect.bottom);
        this.drawable.setBounds(this.bounds);
    }

    public void centerAt(int x, int y){
        // Example: width 7, scale 1, x 10 gives round(3.5) = 4, so posX is 6 and bounds run from 6
        // to 13.
        posX = x - (int)Math.round(width * scale / 2.0);
        posY = y - (int)Math.round(height * scale / 2.0);
        if(bounds != null){
            bounds.set(
                    this.posX,
                    this.posY,
                    this.posX + (int)Math.round(width * scale),
                    this.posY + (int)Math.round(height * scale));
        }
        if(drawable != null) {
            this.drawable.setBounds(this.bounds);
        }
    }

    public void translate(int dx, int dy) {
        // A zero move skips the bounds and drawable update.
        if(dx != 0 || dy != 0) {
            posX += dx;
            posY += dy;
            if(bounds != null){
                this.bounds.set(
                        this.posX,
                        this.posY,
                        this.posX + (int)Math.round(width * scale),
                        this.posY + (int)Math.round(height * scale));
            }
            if(drawable != null) {
                this.drawable.setBounds(this.bounds);
            }
        }
    }

    public void setScale(float scale) {
        this.scale = scale;
        int curX = posX;
        int curY = posY;

        posX = curX;
        posY = curY;
        // The top-left corner stays put, so scaling grows or shrinks the sprite toward the right
        // and bottom. halfWidth and halfHeight stay unscaled and are multiplied by scale wherever
        // they are used.
        if(bounds != null){
            bounds.set(
                    posX,
                    posY,
                    posX + (int)Math.round(width * this.scale),
                    posY + (int)Math.round(height * this.scale));
        }
        if(drawable != null) {
            drawable.setBounds(bounds);
        }

    }

}
