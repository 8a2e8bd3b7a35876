package com.dranelix.LaguJudikaOffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from its opened file, which it closes. The result is the tags
 * of {@link TrackInfoTask#readTags}, or null when the file can't be read.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... afds) {
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // Nothing was written, so nothing is lost.
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        callback.onTags(this, tags);
    }
}
