/*
 * Draws a circular progress indicator from public fields that ProgressAnimationHandler, built with
 * this view, changes over time. spin, stopSpinning and setValue only post messages to that
 * handler, so the fields change when it handles them, not during the call. onSizeChanged fits a
 * square circle inside the padding, and onDraw uses animationState to choose between the spinner
 * arc, the value arc with its percentage, or both.
 */
package com.syrolix.lib_classicboy.view.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import app.ui.progress.ProgressAnimationHandler;
import app.ui.progress.ProgressState;
import app.ui.progress.ProgressStateListener;
import app.ui.progress.StrokeCap;

/**
 * Circular progress: a spinner while the total is unknown, then an arc and a percentage for
 * currentValue against maxValue. ProgressAnimationHandler moves the fields below and redraws.
 */
public class CircleProgressView extends View {

    // ProgressDialogWrapper reports done against total on a 0 to 1000 scale.
    public float maxValue = 1000f;
    public float currentValue = 0f;
    public float valueFrom = 0f;
    public float valueTo = 0f;

    public float spinSpeed = 2.8f;
    public float spinBarLengthOrig = 42f;
    public float spinBarLength = spinBarLengthOrig;
    /**
     * Start angle of the spinner arc in degrees, drawn 90 degrees back so that 0 points to the
     * top; spinBarLength is the arc's sweep.
     */
    public float spinnerDegree = 0f;
    public int frameDelayMillis = 10;
    public double animationDuration = 900;
    /**
     * In END_SPINNING_START_ANIMATING it decides whether the value arc and text are drawn along
     * with the spinner: false keeps only the spinner.
     */
    public boolean animatingAfterSpin;

    public ProgressState animationState = ProgressState.IDLE;
    public ProgressStateListener stateListener;

    private final ProgressAnimationHandler animationHandler;

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circleBounds = new RectF();

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke width of 6 dp in pixels, for example 12 px at density 2, shared by rim and bar.
        float barWidth = 6f * getResources().getDisplayMetrics().density;
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(barWidth);
        rimPaint.setColor(0x20808080);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(barWidth);
        barPaint.setStrokeCap(StrokeCap.BUTT.paintCap);
        barPaint.setColor(0xFF2196F3);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.BLACK);
        animationHandler = new ProgressAnimationHandler(this);
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    public void setSpinSpeed(float spinSpeed) {
        this.spinSpeed = spinSpeed;
    }

    public void spin() {
        // Only queues the message; animationState changes when the handler handles it.
        animationHandler.sendEmptyMessage(AnimationMsg.START_SPINNING.ordinal());
    }

    public void stopSpinning() {
        animationHandler.sendEmptyMessage(AnimationMsg.STOP_SPINNING.ordinal());
    }

    /**
     * Jumps to value without animation; the handler reads element 0.
     */
    public void setValue(float value) {
        Message msg = new Message();
        msg.what = AnimationMsg.SET_VALUE.ordinal();
        msg.obj = new float[]{value, value};
        animationHandler.sendMessage(msg);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Half the stroke is taken off each side so the stroke's outer edge stays inside the
        // padding. Example: a 720 x 400 view with no padding and a 12 px stroke has 6..714 by
        // 6..394 to use, size 388, a circle from x 166 to 554 and text size 97.
        float inset = barPaint.getStrokeWidth() / 2f;
        float left = getPaddingLeft() + inset;
        float top = getPaddingTop() + inset;
        float right = w - getPaddingRight() - inset;
        float bottom = h - getPaddingBottom() - inset;
        float size = Math.min(right - left, bottom - top);
        float cx = (left + right) / 2f;
        float cy = (top + bottom) / 2f;
        circleBounds.set(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f);
        textPaint.setTextSize(size / 4f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(circleBounds, 0f, 360f, false, rimPaint);
        boolean spinning = animationState == ProgressState.SPINNING || animationState == ProgressState.END_SPINNING
                || (animationState == ProgressState.END_SPINNING_START_ANIMATING && !animatingAfterSpin);
        if (animationState == ProgressState.SPINNING || animationState == ProgressState.END_SPINNING
                || animationState == ProgressState.END_SPINNING_START_ANIMATING) {
            canvas.drawArc(circleBounds, spinnerDegree - 90f, spinBarLength, false, barPaint);
        }
        if (spinning) {
            return;
        }
        // Example: currentValue 250 of maxValue 1000 gives 0.25, a 90 degree arc from the top and
        // the text 25%; values outside the range are clamped, and a maxValue of 0 or less shows
        // 0%.
        float fraction = maxValue > 0f ? Math.max(0f, Math.min(1f, currentValue / maxValue)) : 0f;
        canvas.drawArc(circleBounds, -90f, 360f * fraction, false, barPaint);
        String text = Math.round(fraction * 100f) + "%";
        // ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline down until the middle of the text sits on the circle's centre.
        float y = circleBounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, circleBounds.centerX(), y, textPaint);
    }
}
