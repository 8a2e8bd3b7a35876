package com.dranelix.LaguJudikaOffline;

// SKELETON: to be written (issue 6)
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String url, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteListener deleteCallback;
    StatusListener statusListener;

    public AudioCacheMap(int capacity, DeleteListener deleteCallback) { this.deleteCallback = deleteCallback; }

    public void mergeFrom(AudioCacheMap other) { }
    public void setStatus(String url, CacheItem.CacheStatus status) { }
    public CacheItem.CacheStatus getStatus(String url) { return CacheItem.CacheStatus.NONE; }
    public boolean isTracked(String url) { return false; }
    public boolean isCached(String url) { return false; }
    public String getPath(String url) { return ""; }
    public void setPath(String url, String path) { }
    public String generatePath(String url) { return ""; }
    public String getDirectory() { return ""; }
    public void setPinned(String url, boolean pinned) { }
    public void setProgress(String url, int progress) { }
    public void setProgress(String url, int progress, CacheItem.CacheStatus status) { }
    public CacheItem getItem(String url) { return CacheItem.empty(); }
    public String getName(String url) { return ""; }
}
