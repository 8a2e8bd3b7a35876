package com.dranelix.LaguJudikaOffline;

/**
 * Shows the tags that an AssetInfoTask or StreamInfoTask read in the screen's track info dialog,
 * in place of its progress dialog. A missing title or description is the item's own.
 */
public class TrackInfoCallback {
    private final Audio565924 activity;
    private final AudioItem item;

    public TrackInfoCallback(Audio565924 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Called on the main thread with the tags of {@link TrackInfoTask#readTags}, or null when the
     * track couldn't be read.
     */
    void onTags(TrackInfoTask<?, ?> task, String[] tags) {
        // The screen drops its task when it cancels it or is destroyed, so a result of any task
        // but its current one comes too late.
        if (task.isCancelled() || (activity.trackInfoTask != task) || activity.isFinishing()) {
            return;
        }
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        if (tags == null) {
            new AssetErrorRunnable(activity, item).run();
            return;
        }

        activity.removeDialog(Audio565924.DIALOG_GET_TRACK_INFO);
        activity.trackInfoTitle = isEmpty(tags[0]) ? item.title : tags[0];
        activity.trackInfoArtist = tags[1];
        activity.trackInfoAlbum = tags[2];
        activity.trackInfoYear = tags[3];
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;

        activity.showingTrackInfo = true;
        activity.showDialog(Audio565924.DIALOG_TRACK_INFO);
    }

    private static boolean isEmpty(String text) {
        return (text == null) || (text.trim().length() == 0);
    }
}
