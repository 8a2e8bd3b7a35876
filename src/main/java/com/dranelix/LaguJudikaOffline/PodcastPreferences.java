package com.dranelix.LaguJudikaOffline;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The player type chosen in the app's preferences; STREAM when none or unknown. */
    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
