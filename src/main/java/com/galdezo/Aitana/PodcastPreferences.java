/*
 * Gives one static lookup that turns a stored name back into a PlayerType; nothing here writes the
 * key.
 */
package com.galdezo.Aitana;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The podcast settings kept in the app's default shared preferences.
 */
public final class PodcastPreferences {

    /** Holds a PlayerType name. */
    private static final String KEY_PLAYER_TYPE = "podcast_player_type";

    private PodcastPreferences() {
    }

    /** The player type that the preferences name; STREAM when they name none. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, null);
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant.
        return name == null ? PlayerType.STREAM : PlayerType.valueOf(name);
    }
}
