package com.syrolix.lib_classicboy.controllers.mapping;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import app.util.Utility;

/**
 * Draws one ball drawable that the user moves with a D-pad or analog stick. ballPoint is the
 * ball's centre, and every move keeps the whole ball inside the view.
 */
public class DpadSettingsOverlay extends View {
	public final Rect bounds;
	public final Point startPoint;
	public final Point ballPoint;
	public Drawable ballDrawable;
	public int halfWidth, halfHeight;
	public final int stepSize;
	public final float deadZone, maxOffset;
	public final int ballSize;
	public int viewWidth, viewHeight;

	public DpadSettingsOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		bounds = new Rect();
		startPoint = new Point();
		ballPoint = new Point();
		
		// The step stays between 1 and 10 px on any density, so the D-pad never stalls and never
		// jumps far.
		stepSize = Utility.clamp(Utility.dpToPx(context, 2), 1, 10);
		
		deadZone = Utility.dpToPx(context, 1);
		maxOffset = Utility.dpToPx(context, 10);

		ballSize = Utility.dpToPx(context, 30);
	}
	
	public void refresh() {
		if (ballDrawable == null || bounds == null)
			return;
		
		updateBounds(ballPoint.x, ballPoint.y);
		postInvalidate();
	}

	/**
	 * Start the overlay animation configuration
	 *
	 * @param ball - the drawable for the overlay ball animation
	 * @param startX - the input x position
	 * @param startY - the input y position
	 */
	public void setBall(Drawable ball, int startX, int startY) {
		if (ball == null)
			return;

		ballDrawable = ball;
		ballDrawable.setAlpha(255);
		
		// Set to a minimum size
		bounds.left = 0;
		bounds.top = 0;
		bounds.right = ballSize;
		bounds.bottom = ballSize;

		if (bounds != null) {
			// Left is 0 here, so this equals ballSize / 2. With ballSize 60 px, halfWidth is 30.
			halfWidth = (bounds.right + bounds.left) / 2;
			halfHeight = (bounds.bottom - bounds.top) / 2;
		}
		
		startPoint.x = ballPoint.x = startX;
		startPoint.y = ballPoint.y = startY;
		
		updateBounds(startX, startY);
	}

	public void moveByAnalog(float axisX, float axisY) {
		if (axisX == 0 && axisY == 0)
			return;

		// Normalize with maximum offset
		float mappedX = (axisX * (maxOffset - deadZone));
		// The Y axis is negated, so a positive axisY moves the ball up the screen.
		float mappedY = (-axisY * (maxOffset - deadZone));

		// abs(m) / m gives ±1 as the sign. If m is 0 it gives NaN, which casts to 0, so that axis
		// does not move. Any nonzero value moves at least 1 px. For example, maxOffset 20 and
		// deadZone 2 with axis 0.5 gives 9 px, and axis -0.05 gives -0.9, clamped to -1.
		int roundedX = Math.round(Utility.clamp(Math.abs(mappedX),1f, maxOffset)) * (int) (Math.abs(mappedX) / mappedX);
		int roundedY = Math.round(Utility.clamp(Math.abs(mappedY),1f, maxOffset)) * (int) (Math.abs(mappedY) / mappedY);
		
		// A step is taken only if the whole step fits, so the ball never moves part of the way.
		// viewWidth and viewHeight stay 0 until onSizeChanged runs, and until then moves down or
		// right are refused.
		if (roundedY < 0) {
			if (ballPoint.y - Math.abs(roundedY) >= halfHeight)
				ballPoint.y -= Math.abs(roundedY);
		}	else {
			if (ballPoint.y + roundedY + halfHeight <= viewHeight)
				ballPoint.y += roundedY;
		}
		
		if (roundedX < 0) {
			if(ballPoint.x - Math.abs(roundedX) >= halfWidth)
				ballPoint.x -= Math.abs(roundedX);
		}	else {
			if(ballPoint.x + roundedX + halfWidth <= viewWidth)
				ballPoint.x += roundedX;
		}

		refresh();
	}

	/**
	 * Move the overlay <p>
	 * @param triggers {up, down, left, right}
	 */
	public void moveByDpad(boolean[] triggers) {
		if (triggers == null)
			return;

		// Y
		if(triggers[0]) { // Up
			// Up wins over down, and left wins over right, when both are pressed. The triggers
			// array needs at least 4 entries.
			if (ballPoint.y - stepSize >= halfHeight)
				ballPoint.y -= stepSize;
		} else if (triggers[1]) { // Down
			if (ballPoint.y + stepSize + halfHeight <= viewHeight)
				ballPoint.y += stepSize;
		}
		
		// X
		if(triggers[2]) { // Left
			if (ballPoint.x - stepSize >= halfWidth)
				ballPoint.x -= stepSize;
		}	else if (triggers[3]) { // Right
			if(ballPoint.x + stepSize + halfWidth <= viewWidth)
				ballPoint.x += stepSize;
		}

		refresh();
	}
	
	/**
	 * Reset the position
	 */
	public void resetPosition() {
		ballPoint.x = startPoint.x;
		ballPoint.y = startPoint.y;
		
		refresh();
	}

	// Update one drawable's bounds based on x and y pixel position
	public final void updateBounds(int x, int y) {
		if (bounds == null)
			return;
		
		// This clamps the centre, not ballPoint. If the view is smaller than the ball, the lower
		// clamp wins and the ball sits at the top-left.
		x = x + halfWidth > viewWidth ? viewWidth - halfWidth : x;
		x = x < halfWidth ? halfWidth : x;
		y = y + halfHeight > viewHeight ? viewHeight - halfHeight : y;
		y = y < halfHeight ? halfHeight : y;

		bounds.left = x - halfWidth;
		bounds.top = y - halfHeight;
		bounds.right = x + halfWidth;
		bounds.bottom = y + halfHeight;
		
		if (ballDrawable != null)
			ballDrawable.setBounds(bounds);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		if (canvas == null)
        return;

		// Draw the drawables (underlying image)
		if(ballDrawable != null)
			ballDrawable.draw(canvas);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// This records the size and re-clamps the ball to it.
		viewWidth = w;
		viewHeight = h;
		super.onSizeChanged(w, h, oldw, oldh);
		refresh();
	}

	public void setBallVisible(boolean shown) {
		if(ballDrawable == null)
			return;
		
		// Only alpha changes here, and a redraw is requested so the new visibility shows.
		if (shown) {
			ballDrawable.setAlpha(255);
		} else {
			ballDrawable.setAlpha(0);
		}
		postInvalidate();
	}
}
