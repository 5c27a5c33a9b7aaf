package com.rennonor.djopus.fulloffline;

/**
 * Stand-in for the ad service: this build shows no ads and contacts no ad network, so the
 * screens' ad requests have nothing to do.
 */
public final class AdHelper {
    private AdHelper() {
    }

    /** Would fill the screen's contentAdLayout with a content ad; a no-ad build leaves it empty. */
    public static void showContentAd() {
    }

    /** Would load a fresh ad when the screen comes back; a no-ad build has none to load. */
    public static void reload() {
    }
}
