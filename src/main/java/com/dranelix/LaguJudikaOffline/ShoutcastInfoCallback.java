package com.dranelix.LaguJudikaOffline;

/**
 * Shows what an HtmlInfoTask read of a live stream in the screen's track info dialog. When the
 * stats page couldn't be had, the stream's URL becomes the screen's lastBadHtml, so the page is
 * not fetched again, and the stream's plain info is shown.
 */
public class ShoutcastInfoCallback {
    private final Audio565924 activity;
    private final AudioItem item;

    public ShoutcastInfoCallback(Audio565924 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /** Called on the main thread with the stream's stats, or null when there are none. */
    void onStreamInfo(HtmlInfoTask task, StreamInfo info) {
        // The screen drops its task when it cancels it or is destroyed, so a result of any task
        // but its current one comes too late.
        if (task.isCancelled() || (activity.trackInfoTask != task) || activity.isFinishing()) {
            return;
        }
        if (info == null) {
            activity.lastBadHtml = item.uri;
            info = StreamInfo.empty();
        }
        activity.showTrackInfo(item, info);
    }
}
