package com.dranelix.LaguJudikaOffline;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.SparseArray;
import android.util.TypedValue;

/**
 * Reads colours from the app's themes, above all from the theme the app attribute toolbar_theme
 * names, so that the player controls are tinted from it.
 */
final class ThemeUtils {
    /** The themes made by getThemeFromStyle, by their style id. */
    private static final SparseArray<Resources.Theme> themes = new SparseArray<>();

    private ThemeUtils() {
    }

    /** The resource the context's theme gives the attribute, or 0 when it gives none. */
    static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** Makes the theme of the style and returns its id for getPrimaryColor and getSecondaryColor. */
    static int getThemeFromStyle(Context context, int styleId) {
        synchronized (themes) {
            if (themes.get(styleId) == null) {
                Resources.Theme theme = context.getResources().newTheme();
                theme.applyStyle(styleId, true);
                themes.put(styleId, theme);
            }
        }
        return styleId;
    }

    /** The theme's colorPrimary: the colour of active controls. */
    static int getPrimaryColor(int themeId) {
        return themeColor(themeId, R.attr.colorPrimary, 0xFFFFFFFF);
    }

    /** The theme's colorControlNormal, else the accent at half opacity: the colour of inactive controls. */
    static int getSecondaryColor(int themeId, int accentColor) {
        return themeColor(themeId, R.attr.colorControlNormal, (accentColor & 0x00FFFFFF) | 0x80000000);
    }

    static int resolveColorAttr(Context context, int attr) {
        TypedArray array = context.getTheme().obtainStyledAttributes(new int[] {attr});
        try {
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }

    private static int themeColor(int themeId, int attr, int fallback) {
        Resources.Theme theme;
        synchronized (themes) {
            theme = themes.get(themeId);
        }
        if (theme == null) {
            return fallback;
        }
        TypedArray array = theme.obtainStyledAttributes(new int[] {attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }
}
