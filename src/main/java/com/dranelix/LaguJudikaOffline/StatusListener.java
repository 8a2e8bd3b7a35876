package com.dranelix.LaguJudikaOffline;

/**
 * Told of each status change of an item of an audio cache.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
