package com.dranelix.LaguJudikaOffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A task that gets a track's info for the track info dialog off the main thread and hands it to
 * its callback on the main thread. The screen keeps the running one in trackInfoTask and cancels
 * it when the progress dialog is cancelled or the screen is destroyed; a cancelled task hands
 * nothing on.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /**
     * The title, artist, album and year tags of the retriever's data source, in that order; a
     * missing tag is null.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            // The tags are read; a retriever that fails to close has nothing more to give.
        }
    }
}
