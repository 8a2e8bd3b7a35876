package com.dranelix.LaguJudikaOffline;

/**
 * One entry of an audio cache: a track's URL, the file it is downloaded to and its status.
 */
public class CacheItem {
    /**
     * The download states (QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR) and the
     * playback states the playlist screen records (PLAYING, STREAMING, PAUSED, STOPPED).
     */
    public enum CacheStatus {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    public String url;
    /** The name of the downloaded file in the cache directory. */
    public String fileName;
    /** True while the downloaded file is kept: such an item is never evicted. */
    public boolean downloaded;
    public CacheStatus status = CacheStatus.NONE;
    /** Playback progress in percent. */
    public int progress;

    public CacheItem() {
    }

    public CacheItem(String url) {
        this.url = url;
    }

    public static CacheItem empty() {
        return new CacheItem();
    }
}
