package com.dranelix.LaguJudikaOffline;

import android.widget.Toast;

/**
 * Ends a track info request whose track couldn't be read: the progress dialog goes and the user
 * is told which track it was, by its title or else its URI.
 */
public class AssetErrorRunnable implements Runnable {
    private final Audio565924 activity;
    private final AudioItem item;

    public AssetErrorRunnable(Audio565924 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        activity.removeDialog(Audio565924.DIALOG_GET_TRACK_INFO);
        String name = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri;
        Toast.makeText(activity, activity.getString(R.string.error_reading_asset, name), Toast.LENGTH_LONG).show();
    }
}
