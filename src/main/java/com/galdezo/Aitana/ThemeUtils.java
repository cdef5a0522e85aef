/*
 * Static helpers that read a context's theme. resolveAttr finds the resource id behind an
 * attribute, themeContext lays that theme over a context, and resolveColor, contrastColor and
 * blendColor read colours from the result. Each TypedArray is recycled as soon as its single value
 * has been read.
 */
package com.galdezo.Aitana;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads attributes and colours from a context's theme, such as the toolbar theme that the
 * control bar takes its colours from.
 */
public final class ThemeUtils {

    /** Used when a theme doesn't set android:disabledAlpha. */
    private static final float DEFAULT_DISABLED_ALPHA = 0.5f;

    private ThemeUtils() {
    }

    /** The resource id (for example a theme) that a theme attribute names; 0 when it is unset. */
    public static int resolveAttr(Context context, int attrId) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, the lookup follows attribute references to their end, so
        // resourceId names the resource at the end of that chain.
        if (context.getTheme().resolveAttribute(attrId, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** A context whose theme is the context's own with the given theme laid over it. */
    public static Context themeContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The text colour (android:textColorPrimary) of the context's theme; -1 when unset. */
    public static int contrastColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * A dimmer shade of the colour for inactive controls: its alpha scaled by the theme's
     * android:disabledAlpha, so that it blends into the background behind it.
     */
    public static int blendColor(Context context, int color) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float disabledAlpha = a.getFloat(0, DEFAULT_DISABLED_ALPHA);
        a.recycle();
        // Only the alpha byte changes. For example, an opaque colour (alpha 255) with
        // disabledAlpha 0.5 gets Math.round(127.5) = 128, and the RGB bits are kept by the mask
        // below.
        int alpha = Math.round(Color.alpha(color) * disabledAlpha);
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    /**
     * The colour that a theme attribute gives (the default colour of a colour state list);
     * -1 when the theme leaves the attribute unset.
     */
    public static int resolveColor(Context context, int attrId) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attrId});
        // -1 is also 0xFFFFFFFF, which is opaque white, so the return value alone can't tell an
        // unset attribute from white.
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }
}
