package com.rennonor.djopus.fulloffline;

import android.content.Context;
import android.preference.PreferenceManager;

/** The player settings kept in the app's default preferences. */
public final class PodcastPreferences {
    static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The PlayerType name stored under "player_type", STREAM when none is stored. */
    public static PlayerType getPlayerType(final Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
