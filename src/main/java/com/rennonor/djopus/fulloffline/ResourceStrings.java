package com.rennonor.djopus.fulloffline;

import android.content.Context;

/** The app's name as the source named in share and status texts. */
public final class ResourceStrings {
    private ResourceStrings() {
    }

    /** The string resource id of the application label, 0 when the label is not a resource. */
    public static int getSourceId(final Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string with that id, or "" for -1 or 0 (no id). */
    public static String getSourceName(final Context context, final int id) {
        return id == -1 || id == 0 ? "" : context.getString(id);
    }
}
