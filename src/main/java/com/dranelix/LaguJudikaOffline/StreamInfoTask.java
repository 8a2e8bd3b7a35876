package com.dranelix.LaguJudikaOffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its URL. The result is the tags of
 * {@link TrackInfoTask#readTags}, or null when the file can't be read.
 */
public class StreamInfoTask extends TrackInfoTask<String, String[]> {
    private final TrackInfoCallback callback;

    public StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        callback.onTags(this, tags);
    }
}
