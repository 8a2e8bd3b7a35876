package com.dranelix.LaguJudikaOffline;

import android.widget.Toast;

/**
 * Ends a track info request that had no track: the progress dialog goes and the user is told.
 */
public class NoTrackRunnable implements Runnable {
    private final Audio565924 activity;

    public NoTrackRunnable(Audio565924 activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.removeDialog(Audio565924.DIALOG_GET_TRACK_INFO);
        Toast.makeText(activity, R.string.no_track, Toast.LENGTH_SHORT).show();
    }
}
