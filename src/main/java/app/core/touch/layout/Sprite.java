/*
 * Pairs a button image with a shadow image for an on-screen touch layout. Both are scaled by scale
 * times baseScale. The shadow is drawn over the image at the sprite's alpha only while active, and
 * is hidden otherwise. resize keeps the image centred and clamped inside the buffer and re-centres
 * the shadow on it, while hitTest checks the image's bounds unless disabled.
 */
package app.core.touch.layout;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

public class Sprite {
	public Sprite(String label, app.util.Sprite sprite, app.util.Sprite shadowSprite, float base, float scale) {
		this.label = label;
		this.view = sprite;
		this.active = false;
		this.shadowView = shadowSprite;
		sprite.setAlpha(255);
		this.shadowView.setAlpha(0);
		this.baseScale = base;
		this.scale = scale;
		this.dirty = false;
	}
	
	/**
	 * Leaves scale and baseScale at 1, and active and dirty false.
	 */
	public Sprite(String label, app.util.Sprite sprite, app.util.Sprite shadowSprite) {
		this.label = label;
		this.view = sprite;
		this.shadowView = shadowSprite;
		sprite.setAlpha(255);
		this.shadowView.setAlpha(0);
	}
	
	/**
	 * Does nothing when both share the same nonzero resource id. Otherwise the new sprite takes
	 * the old position, bounds, alpha and combined scale, and the old view is recycled.
	 */
	public void replaceView(app.util.Sprite newSprite) {
		if (newSprite.resourceId != 0 && view.resourceId == newSprite.resourceId) return;
		Point pos = view.getPosition();
		Rect bounds = view.getBounds();
		
		newSprite.scale = scale * baseScale;
		newSprite.setAlpha(alpha);
		newSprite.setPosition(pos.x, pos.y);
		newSprite.setBounds(bounds);
		view.recycle2();
		view = newSprite;
	}
	
	/**
	 * The shadow alpha is set on every draw, so a change to active shows on the next draw.
	 */
	public void draw(Canvas canvas) {
		if (view.drawable != null) view.drawable.draw(canvas);
		if (active) {
			shadowView.setAlpha(alpha);
		} else {
			shadowView.setAlpha(0);
		}
		if (shadowView.drawable != null) shadowView.drawable.draw(canvas);
	}
	
	public void resize(float scale, int bufferW, int bufferH) {
		this.scale = scale;
		
		Point center = view.getCenter();
		view.setScale(scale * baseScale);
		shadowView.setScale(scale * baseScale);
		view.clampPosition(center.x, center.y, bufferW, bufferH);
		center = view.getCenter();
		shadowView.centerAt(center.x, center.y);
		
	}
	
	public PointF getCenter() {
		return view.getExactCenter();
	}
	
	public boolean hitTest(int checkX, int checkY) {
		if (disabled) return false;
		Rect bounds = view.bounds;
		return bounds.contains(checkX, checkY);
	}
	
	/**
	 * Only the main drawable gets the new alpha here; the shadow picks it up in draw.
	 */
	public void setAlpha(int a) {
		if (alpha != a) {
			alpha = a;
			if (view.drawable != null) view.drawable.setAlpha(alpha);
		}
	}
	
	public int alpha = 255;
	public float scale = 1f;
	public boolean disabled;
	
	public float baseScale = 1f;
	public Point origin = new Point();
	
	public app.util.Sprite view;
	public app.util.Sprite shadowView;
	public boolean active;
	public boolean dirty;
	public String label;
}
