/*
 * Declares what a client can ask of an audio cache keyed by URL: starting downloads, deleting
 * items, setting an item's pinned flag, status and progress, and reading an item, whether it is
 * tracked or cached, its file path and name, and the cache directory.
 */
package com.dranelix.LaguJudikaOffline;

import android.app.PendingIntent;

/**
 * What a client can ask of the audio cache: downloads, deletes and the items' state.
 */
public interface AudioCacheController {
    boolean startDownload(String fromUrl, boolean forceDownload, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String fromUrl);

    boolean deleteItem(String url);

    void setItemPinned(String key, boolean pinned);

    void setItemStatus(String url, CacheItem.CacheStatus status);

    void setItemProgress(String url, int percentage);

    void setItemProgressAndStatus(String url, int progress, CacheItem.CacheStatus status);

    CacheItem getItem(String key);

    boolean isItemTracked(String key);

    boolean isItemCached(String key);

    String getItemPath(String key);

    String getItemName(String key);

    String getCacheDirectory();
}
