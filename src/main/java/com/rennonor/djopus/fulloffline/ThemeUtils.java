package com.rennonor.djopus.fulloffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and resources from a context's theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id the theme attribute points to, or 0 when the theme does not set it. */
    public static int resolveResourceId(final Context context, final int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour of a theme attribute (a colour state list gives its default colour), 0 if unset. */
    public static int resolveColor(final Context context, final int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The context with the theme style applied over its own theme. */
    public static Context themedContext(final Context context, final int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int primaryTextColor(final Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's android:textColorSecondary, or the primary colour at 60% alpha if it has none. */
    public static int secondaryTextColor(final Context context, final int primaryColor) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        try {
            return a.hasValue(0) ? a.getColor(0, primaryColor) : (primaryColor & 0x00ffffff) | 0x99000000;
        } finally {
            a.recycle();
        }
    }
}
