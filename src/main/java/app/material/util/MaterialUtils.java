/*
 * Static helpers for Material-styled views and the app's screens: they resolve theme attributes,
 * load colors and drawables from styled attributes, do small color, tint and geometry math, build
 * and combine animators, push elevation into shape backgrounds, and launch the app's activities
 * with their intent extras. The class has no fields. The theme readers all go through
 * resolveThemeValue, which returns null for an unresolved attribute, and each caller then picks a
 * default or throws. The launchers put extras under ExtraKeys names and start activities with
 * fixed request codes. The circular-reveal variants also pass the reveal centre and pass zero to
 * overridePendingTransition.
 */
package app.material.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewParent;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Dimension;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleableRes;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.TintTypedArray;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.settings.AppConfig;
import app.ui.Extractor;
import app.ui.EmulatorApp;
import app.ui.ExtraKeys;
import app.util.Logger;
import app.playlist.art.GameItem;

import com.google.android.material.circularreveal.CircularRevealWidget;
import com.google.android.material.internal.ViewUtils;
import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.CutCornerTreatment;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.RoundedCornerTreatment;
import com.google.gson.JsonElement;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.stream.JsonWriter;
import com.syrolix.lib_classicboy.BaseEntryActivity;
import com.syrolix.lib_classicboy.BaseMainActivity;
import com.syrolix.lib_classicboy.BaseSplashActivity;
import com.syrolix.lib_classicboy.CustomListActivity;
import com.syrolix.lib_classicboy.EmuCloudActivity;
import com.syrolix.lib_classicboy.EmuMenuActivity;
import com.syrolix.lib_classicboy.PurchaseActivity;
import com.syrolix.lib_classicboy.ScanRomsActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class MaterialUtils
{
	/**
	 * Throws an IllegalArgumentException with no message when condition is false, and does nothing
	 * otherwise.
	 */
	public static void requireTrue(boolean condition){
		if(!condition){
			throw new IllegalArgumentException();
		}
	}
	/**
	 * Creates an animator that reveals or hides the given circular reveal widget.
	 *
	 * @param target The widget to animate; it must already have reveal info set.
	 * @param x The x-coordinate of the center of the reveal animation. This should be relative to the
	 *     target view.
	 * @param y The y-coordinate of the center of the reveal animation. This should be relative to the
	 *     target view.
	 * @param endRadius The radius to set when the reveal animation completes.
	 */
	public static Animator createRevealAnimator(
			@NonNull CircularRevealWidget target, float x, float y, float endRadius) {
		// Create a RevealInfo and animate its radius.
		Animator revealInfoRadiusAnimator =
				ObjectAnimator.ofObject(
						target,
						CircularRevealWidget.CircularRevealProperty.CIRCULAR_REVEAL,
						CircularRevealWidget.CircularRevealEvaluator.CIRCULAR_REVEAL,
						new CircularRevealWidget.RevealInfo(x, y, endRadius));

		// Given the revealInfoRadiusAnimator we created above, we should be able to create a
		// framework Animator (for Lollipop and above).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The framework reveal needs a start radius, and it is read from the widget's current
			// reveal info, so callers must set that info before calling or this throws.
			CircularRevealWidget.RevealInfo revealInfo = target.getRevealInfo();
			if (revealInfo == null) {
				throw new IllegalStateException(
						"Caller must set a non-null RevealInfo before calling this.");
			}
			// The clip starts from the widget's current radius, not from zero, so a partly
			// revealed widget carries on from where it is; the float centre is truncated to whole
			// pixels here.
			Animator revealCircularRevealAnimator =
					ViewAnimationUtils.createCircularReveal(
							(View) target, (int) x, (int) y, revealInfo.radius, endRadius);
			// Both animators run together, so the widget's own reveal state follows the framework
			// clip for the whole run.
			AnimatorSet animatorSet = new AnimatorSet();
			animatorSet.playTogether(revealInfoRadiusAnimator, revealCircularRevealAnimator);
			return animatorSet;
		} else {
			// Below Lollipop there is no framework reveal, so only the property animator on the
			// widget's reveal info is returned.
			return revealInfoRadiusAnimator;
		}
	}
	
	/**
	 * Any value other than 1, negatives included, gives a rounded corner, because default falls
	 * through to case 0.
	 */
	public static CornerTreatment createEdgeTreatment(int edgeType)
	{
		switch (edgeType)
		{
			default:
			case 0:
				return new RoundedCornerTreatment();
			case 1:
				return new CutCornerTreatment();
		}
	}
	/**
	 * Euclidean distance between the two points: (0,0) to (3,4) gives 5.
	 */
	public static float distance(float x1, float y1, float x2, float y2) {
		return (float) Math.hypot(x2 - x1, y2 - y1);
	}
	public static void setOnApplyInsets(@NonNull View view, ViewUtils.OnApplyWindowInsetsListener listener) {
		// Padding is captured once at registration. Each inset callback builds a new RelativePadding from that
		// snapshot, not from padding set by earlier callbacks.
		final ViewUtils.RelativePadding initialPadding =
				new ViewUtils.RelativePadding(
						view.getPaddingStart(),
						view.getPaddingTop(),
						view.getPaddingEnd(),
						view.getPaddingBottom());
		ViewCompat.setOnApplyWindowInsetsListener(
				view,
				new OnApplyWindowInsetsListener() {
					@Override
					public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
						return listener.onApplyWindowInsets(view, insets, new ViewUtils.RelativePadding(initialPadding));
					}
				});
		// Asks for insets to be dispatched once the view is attached, so the listener also runs
		// for the first time without waiting for a later layout change.
		ViewUtils.requestApplyInsetsWhenAttached(view);
	}
	/**
	 * The result is not rounded: 16 dp on a display with density 2.0 gives 32.0 px.
	 */
	public static float dpToPx(Context context, @Dimension int dp)
	{
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}
	
	/**
	 * value.data is returned raw whatever the resolved type is, so for a color attribute the
	 * packed ARGB int comes back.
	 */
	public static int getThemeIntOrDefault(Context context, int attribute, int defaultValue) {
		TypedValue value = resolveThemeValue(context, attribute);
		return value != null ? value.data : defaultValue;
	}
	public static int getViewThemeInt(View view, int attr) {
		// The view's canonical class name becomes the start of the exception message, so the error
		// names the view type that needed the attribute.
		return getRequiredThemeInt(view.getContext(), attr, view.getClass().getCanonicalName());
	}
	
	/**
	 * A referenced resource is loaded through AppCompatResources first. The typed array's own
	 * value is used when the attribute is absent, when its resource id is 0 (an inline color
	 * literal, for example, which the array turns into a single-color list), or when that lookup
	 * returns null.
	 */
	public static ColorStateList getColorStateList(Context context, TypedArray attributes, @StyleableRes int index) {
		if (attributes.hasValue(index)) {
			int resourceId = attributes.getResourceId(index, 0);
			if (resourceId != 0) {
				ColorStateList value = AppCompatResources.getColorStateList(context, resourceId);
				if (value != null) {
					return value;
				}
			}
		}
		
		return attributes.getColorStateList(index);
	}
	/**
	 * Same lookup order as getColorStateList, but it reads from a TintTypedArray.
	 */
	public static ColorStateList getToolbarColorStateList(@NonNull Context context, TintTypedArray attributes, @StyleableRes int index) {
		if (attributes.hasValue(index)) {
			int resourceId = attributes.getResourceId(index, 0);
			if (resourceId != 0) {
				ColorStateList value = AppCompatResources.getColorStateList(context, resourceId);
				if (value != null) {
					return value;
				}
			}
		}
		
		return attributes.getColorStateList(index);
	}
	
	/**
	 * Same lookup order as the color methods: an AppCompat load of the referenced drawable, then
	 * the typed array's own drawable.
	 */
	public static Drawable getDrawable(Context context, TypedArray attributes, @StyleableRes int index) {
		if (attributes.hasValue(index)) {
			int resourceId = attributes.getResourceId(index, 0);
			if (resourceId != 0) {
				Drawable value = AppCompatResources.getDrawable(context, resourceId);
				if (value != null) {
					return value;
				}
			}
		}
		
		return attributes.getDrawable(index);
	}
	/**
	 * The start class is looked up by its simple name through EmulatorApp.loadClassByName rather
	 * than used directly, and the debug flag picks the splash screen over the entry screen.
	 */
	public static Class<?> getStartClass()
	{
		if (EmulatorApp.debugMode)
		{
			return EmulatorApp.loadClassByName(BaseSplashActivity.class.getSimpleName());
		}
		else
		{
			return EmulatorApp.loadClassByName(BaseEntryActivity.class.getSimpleName());
		}
	}
	
	// Returns the first TextView child of the toolbar showing the given text, or null.
	public static TextView findTextViewWithText(Toolbar toolbar, CharSequence text)
	{
		// Children are checked in index order, so the first matching TextView wins;
		// TextUtils.equals compares characters, so a styled title with the same text also matches.
		for (int i = 0; i < toolbar.getChildCount(); i++)
		{
			View child = toolbar.getChildAt(i);
			if (child instanceof TextView)
			{
				TextView textView = (TextView) child;
				if (TextUtils.equals(textView.getText(), text))
				{
					return textView;
				}
			}
		}
		return null;
	}
	
	public static boolean isFontScaleAtLeast1_3(Context context)
	{
		// The threshold is inclusive, so a font scale of exactly 1.3 counts.
		return context.getResources().getConfiguration().fontScale >= 1.3F;
	}
	
	public static boolean isFontScaleAtLeast2_0(Context context)
	{
		return context.getResources().getConfiguration().fontScale >= 2.0F;
	}
	
	public static boolean isLayoutRtl(View view)
	{
		return ViewCompat.getLayoutDirection(view) == View.LAYOUT_DIRECTION_RTL;
	}
	
	public static void startCustomList(Activity currActivity, int resultType, String customListTitle, String customListDesc, long extValue, int selModeClickName, boolean hasBackActive, ArrayList<CustomListActivity.CustomListItem> customListArray)
	{
		// The result comes back to currActivity's onActivityResult under resultType. The items are
		// passed as a parcelable list, so every entry must survive parceling.
		Intent intent = new Intent(currActivity, CustomListActivity.class);
		intent.putExtra(ExtraKeys.customListTitleKey, customListTitle);
		intent.putExtra(ExtraKeys.customListDescKey, customListDesc);
		intent.putExtra(ExtraKeys.customListSelModeKey, selModeClickName);
		intent.putExtra(ExtraKeys.customListButtonKey, hasBackActive);
		intent.putExtra(ExtraKeys.customListValueKey, extValue);
		intent.putParcelableArrayListExtra(ExtraKeys.customListItemsKey, customListArray);
		ActivityCompat.startActivityForResult(currActivity, intent, resultType, null);
	}
	public static void startSplashOrEntry(Context context)
	{
		// Started with startActivity, so no result comes back to the caller.
		Class<?> startClass = getStartClass();
		Logger.check(startClass != null);
		Intent intent = new Intent(context, startClass);
		context.startActivity(intent);
	}
	public static void startMainWithIntent(Context context, Intent intent, String verifyReport, Point endPos, final long playItemId)
	{
		Class<?> clazz = EmulatorApp.loadClassByName(BaseMainActivity.class.getSimpleName());
		Logger.check(clazz != null);
		AppConfig config = AppConfig.getInstance();
		// Pass data.
		Intent startIntent = new Intent(context, clazz);
		{
			// Two kinds of input. An intent with a data URI passes on only its path, and only if
			// that path is non-empty. An intent without data has all its extras copied and is
			// marked as a user launch.
			if (intent.getData() != null)
			{
				if (!TextUtils.isEmpty(intent.getData().getPath()))
				{
					startIntent.putExtra(ExtraKeys.romPathKey, intent.getData().getPath());
				}
			}
			else
			{
				startIntent.putExtras(intent);
				startIntent.putExtra(ExtraKeys.userLaunchKey, true);
			}
			
			// 0 means there is no play item, so the extra is left out and the receiver sees it as
			// absent.
			if (playItemId != 0) {
				startIntent.putExtra(ExtraKeys.playItemIdLaunchKey, playItemId);
			}
			
			if (verifyReport != null)
			{
				startIntent.putExtra(ExtraKeys.verifyReportKey, verifyReport);
			}
			// Only when the reveal setting is on and a position is given. This branch casts
			// context to Activity, so callers reaching it must pass an Activity or it throws
			// ClassCastException; request code 1 is used and the window transition is suppressed.
			if (config.circleRevealMainActivityActive && endPos != null)
			{
				startIntent.putExtra(ExtraKeys.circularRevealXKey, (int) endPos.x);
				startIntent.putExtra(ExtraKeys.circularRevealYKey, (int) endPos.y);
				Activity currActivity = (Activity) context;
				ActivityCompat.startActivityForResult(currActivity, startIntent, 1, null);
				currActivity.overridePendingTransition(0, 0);
			}
			else
			{
				// Without a reveal the main screen starts as an ordinary activity and no result is
				// requested.
				context.startActivity(startIntent);
			}
		}
	}
	
	public static void startEmuMenu(Activity currActivity, int viewType, GameItem playItem, String coreLaunchTag)
	{
		Intent intent = new Intent(currActivity, EmuMenuActivity.class);
		// Argument.
		intent.putExtra(ExtraKeys.currentPlayItemKey, playItem);
		intent.putExtra(ExtraKeys.coreLaunchTagKey, coreLaunchTag);
		intent.putExtra(ExtraKeys.coreLaunchIndexKey, viewType);
		currActivity.startActivityForResult(intent, 5);
	}
	public static void startEmuCloud(Activity currActivity)
	{
		Intent intent = new Intent(currActivity, EmuCloudActivity.class);
		// Argument.
		{
			// The full-version state is read at launch and passed as a plain boolean, so changes
			// after launch are not seen by the cloud screen; the result comes back under request
			// code 4.
			boolean isFullVersion = Extractor.checkFullVersionState();
			intent.putExtra(ExtraKeys.appVerStateKey, isFullVersion);
		}
		currActivity.startActivityForResult(intent, 4);
	}
	public static void startPurchase(Activity currActivity)
	{
		Intent intent = new Intent(currActivity, PurchaseActivity.class);
		// No extras are passed, and the result comes back under request code 7.
		currActivity.startActivityForResult(intent, 7);
	}
	public static void startScanRoms(Activity currActivity, Point endPos)
	{
		AppConfig config = AppConfig.getInstance();
		// Pass data.
		Intent intent = new Intent(currActivity, ScanRomsActivity.class);
		{
			// Both branches use request code 2, so the caller handles one result code whether or
			// not the reveal ran.
			if (config.circleRevealScanActivityActive && endPos != null)
			{
				intent.putExtra(ExtraKeys.circularRevealXKey, (int) endPos.x);
				intent.putExtra(ExtraKeys.circularRevealYKey, (int) endPos.y);
				ActivityCompat.startActivityForResult(currActivity, intent, 2, null);
				currActivity.overridePendingTransition(0, 0);
			}
			else
			{
				currActivity.startActivityForResult(intent, 2);
			}
		}
	}
	
	@Nullable
	public static PorterDuffColorFilter createTintFilter(Drawable mIcon, ColorStateList mColorStateList, PorterDuff.Mode mMode) {
		// Returns null unless both the color list and the mode are set, and mIcon is only read in
		// that case. A state with no matching color tints with transparent.
		if (mColorStateList != null && mMode != null) {
			int mTintColor = mColorStateList.getColorForState(mIcon.getState(), Color.TRANSPARENT);
			return new PorterDuffColorFilter(mTintColor, mMode);
		} else {
			return null;
		}
	}
	
	
	// Writes the JsonElement into the JsonWriter.
	public static void writeJsonElement(JsonElement element, JsonWriter writer) throws IOException
	{
		// Uses Gson's built-in JsonElement adapter, so nested arrays and objects are written as
		// they are; write errors come through as IOException.
		TypeAdapters.JSON_ELEMENT.write(writer, element);
	}
	public static float lerp(float startValue, float endValue, float fraction) {
		// Linear interpolation: fraction 0 gives startValue and 1 gives endValue; from 0 to 100 at
		// 0.25 it gives 25. Fractions outside 0..1 extrapolate.
		return fraction * endValue + (1.0F - fraction) * startValue;
	}
	
	@Nullable
	public static TypedValue resolveThemeValue(Context context, int attribute) {
		TypedValue value = new TypedValue();
		// resolveRefs is true, so references are followed to the final value. A theme that does
		// not define the attribute gives null.
		if (context.getTheme().resolveAttribute(attribute, value, true)) {
			return value;
		}
		return null;
	}
	
	public static boolean getThemeBoolean(Context context, int attribute, boolean defaultValue) {
		TypedValue value = resolveThemeValue(context, attribute);
		// Only a boolean-typed value counts; an attribute that resolves to any other type also
		// returns defaultValue.
		return (value != null && value.type == TypedValue.TYPE_INT_BOOLEAN) ? (value.data != 0) : defaultValue;
	}
	
	public static int getRequiredThemeInt(Context context, int attribute, String message) {
		TypedValue value = resolveThemeValue(context, attribute);
		if (value != null) {
			return value.data;
		} else {
			// The message names the caller and the attribute's resource name, as looked up with
			// getResourceName.
			throw new IllegalArgumentException(
					String.format(
							"%1$s requires a value for the %2$s attribute to be set in your app theme. You can either set the attribute in your theme or update your theme to inherit from Theme.MaterialComponents (or a descendant).",
							message, context.getResources().getResourceName(attribute)));
		}
	}
	
	@ColorInt
	public static int compositeColor(@ColorInt int background, @ColorInt int overlay, float alpha) {
		// The alpha is scaled by the overlay's own alpha and rounded, so 0.5 with 255 gives
		// 128.
		return ColorUtils.compositeColors(ColorUtils.setAlphaComponent(overlay, Math.round(alpha * Color.alpha(overlay))), background);
	}
	
	/**
	 * Only 3, 5, 9, 14, 15 and 16 map to a mode; any other value, negatives included, returns
	 * defaultMode.
	 */
	public static PorterDuff.Mode parseTintMode(int value, PorterDuff.Mode defaultMode) {
		switch (value) {
			case 3:
				return PorterDuff.Mode.SRC_OVER;
			case 5:
				return PorterDuff.Mode.SRC_IN;
			case 9:
				return PorterDuff.Mode.SRC_ATOP;
			case 14:
				return PorterDuff.Mode.MULTIPLY;
			case 15:
				return PorterDuff.Mode.SCREEN;
			case 16:
				return PorterDuff.Mode.ADD;
			default:
				return defaultMode;
		}
	}
	
	public static void playAnimatorsTogether(
			@NonNull AnimatorSet animatorSet, List<Animator> animators) {
		long totalDuration = 0;
		// Finds the longest end time among the animators: delay 100 with duration 200 and delay 0
		// with duration 250 give 300.
		for (int i = 0, size = animators.size(); i < size; i++) {
			Animator animator = animators.get(i);
			totalDuration = Math.max(totalDuration, animator.getStartDelay() + animator.getDuration());
		}
		// A no-op animator spanning that whole time is added, so the set has a member that lasts
		// as long as its longest child.
		Animator dummy = ValueAnimator.ofInt(0, 0);
		dummy.setDuration(totalDuration);
		// The caller's list is changed in place, so it must be mutable; an empty list gets a
		// single dummy of zero duration.
		animators.add(0, dummy);
		animatorSet.playTogether(animators);
	}
	public static void setShapeElevation(View view, float elevation) {
		Drawable background = view.getBackground();
		// Any other background type is left alone, so the call does nothing for views without a
		// Material shape background.
		if (background instanceof MaterialShapeDrawable) {
			MaterialShapeDrawable bgDrawable = (MaterialShapeDrawable) background;
			bgDrawable.setElevation(elevation);
		}
	}
	public static void updateParentElevation(View view, MaterialShapeDrawable bgDrawable) {
		final boolean elevationOverlayEnabled = bgDrawable.isElevationOverlayEnabled();
		// Only when elevation overlay is on. The sum is rebuilt from zero on each call, so it
		// stays correct after the view moves to a new parent.
		if (elevationOverlayEnabled) {
			float parentAbsoluteElevation = 0;
			ViewParent viewParent = view.getParent();
			// Adds up the elevation of every View ancestor and stops at the first parent that is
			// not a View; parents at 2 and 4 give 6.
			while (viewParent instanceof View) {
				View parentAsView = (View) viewParent;
				parentAbsoluteElevation += ViewCompat.getElevation(parentAsView);
				viewParent = viewParent.getParent();
			}
			bgDrawable.setParentAbsoluteElevation(parentAbsoluteElevation);
		}
	}
}
