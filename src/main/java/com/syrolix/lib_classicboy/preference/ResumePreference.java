package com.syrolix.lib_classicboy.preference;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import app.playlist.art.GameItem;

import com.syrolix.classicboypro.R;

/**
 * Preference row showing a game screenshot. When no drawable is set, screenRenderer loads the
 * image instead.
 */
public class ResumePreference extends Preference {
    public GameItem screenRenderer;
    public Drawable screenDrawable;
    public ImageView gameScreenView;

    /** When true, the lock screen view is hidden. */
    public boolean hideLockScreen;

    /** Horizontal scale applied to the game screen image. */
    public float aspectScale = 1.0f;

    public ResumePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the screenshot shown in the game screen view and resets its horizontal scale.
     * Pass null to clear it.
     */
    public void setScreenDrawable(Drawable drawable) {
        // Only a real change resets the scale and calls notifyChanged(). Passing the same drawable again keeps
        // the current scale.
        if ((drawable == null && this.screenDrawable != null) || (drawable != null && this.screenDrawable != drawable)) {
            this.aspectScale = 1.0f;
            this.screenDrawable = drawable;
            notifyChanged();
        }
    }

    /**
     * Sets the screenshot and scales it horizontally so that it is shown with the aspect ratio
     * {@code intrinsicW / intrinsicH}.
     *
     * @param drawable    screenshot to display, or null
     * @param intrinsicW  target width
     * @param intrinsicH  target height
     */
    public void setScreenDrawableScaled(Drawable drawable, int intrinsicW, int intrinsicH) {
        if ((drawable == null && this.screenDrawable != null) || (drawable != null && this.screenDrawable != drawable)) {
            // aspectScale is kept as before unless drawable, target and source sizes are all
            // present and positive. Clearing with null keeps the old scale.
            this.screenDrawable = drawable;

            if (drawable != null && intrinsicW > 0 && intrinsicH > 0) {
                int w = drawable.getIntrinsicWidth();
                int h = drawable.getIntrinsicHeight();

                if (w > 0 && h > 0) {
                    // Scale X by the ratio of the target aspect to the source aspect.
                    float targetAspect = (float) intrinsicW / (float) intrinsicH;
                    float sourceAspect = (float) w / (float) h;
                    // A 4:3 target (1.333) over a 256 × 224 source (1.143) gives about 1.167, so
                    // the image is drawn about 17% wider.
                    this.aspectScale = targetAspect / sourceAspect;
                }
            }
            notifyChanged();
        }
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        gameScreenView = (ImageView) holder.findViewById(R.id.gameScreen);
        ImageView lockScreenView = (ImageView) holder.findViewById(R.id.lockScreen);

        // This only hides the view; it is never made visible again here.
        if (lockScreenView != null && hideLockScreen) {
            lockScreenView.setVisibility(View.GONE);
        }

        if (gameScreenView != null) {
            if (screenDrawable != null) {
                gameScreenView.setImageDrawable(screenDrawable);
                gameScreenView.setScaleX(aspectScale);
                // Y is reset to 1, so only the width is stretched.
                gameScreenView.setScaleY(1.0f);
            } else if (screenRenderer != null) {
                screenRenderer.loadIntoView(null, gameScreenView);
            }
        }
    }
}
