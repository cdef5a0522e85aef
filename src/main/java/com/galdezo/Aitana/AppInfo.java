/*
 * Static helpers that read display values from a Context: the theme's accent colour through
 * ThemeUtils and the application label through the PackageManager.
 */
package com.galdezo.Aitana;

import android.content.Context;

/**
 * The app's name and its theme's accent colour.
 */
public final class AppInfo {

    /**
     * There are no instances; every member is static.
     */
    private AppInfo() {
    }

    /** The accent colour (colorAccent) of the context's theme; -1 when the theme sets none. */
    public static int accent(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /**
     * The app's name, as the launcher shows it. The colour the screens pass along doesn't change
     * the name.
     */
    public static String name(Context context, int accentColor) {
        // loadLabel falls back to the package name when the manifest gives no label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
