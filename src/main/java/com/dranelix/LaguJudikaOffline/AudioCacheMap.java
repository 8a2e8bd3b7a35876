package com.dranelix.LaguJudikaOffline;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/**
 * The items of one audio cache by URL, least recently used first. Past its capacity the least
 * recently used items are dropped, with their files, except downloaded items and downloads under
 * way. The service uses it on the main thread, the saver, loader, updater and the screen's sync on
 * their own threads: every access holds the map's lock, and listeners are called outside it.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String url, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile DeleteListener deleteCallback;
    volatile StatusListener statusListener;

    private final int capacity;
    /** In access order, so the least recently used item comes first. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /** Takes the other map's items: where both have a URL, the other map's item wins. */
    public void mergeFrom(AudioCacheMap other) {
        if ((other == null) || (other == this)) {
            return;
        }
        List<CacheItem> copies = new ArrayList<>();
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                copies.add(copy(item));
            }
        }
        List<CacheItem> dropped;
        synchronized (this) {
            for (CacheItem item : copies) {
                items.put(item.url, item);
            }
            dropped = trim();
        }
        deleteFiles(dropped);
    }

    public void setStatus(String url, CacheItem.CacheStatus status) {
        List<CacheItem> dropped;
        synchronized (this) {
            item(url).status = status;
            dropped = trim();
        }
        changed(url, status, dropped);
    }

    public synchronized CacheItem.CacheStatus getStatus(String url) {
        CacheItem item = items.get(url);
        return (item != null) ? item.status : CacheItem.CacheStatus.NONE;
    }

    public synchronized boolean isTracked(String url) {
        return items.containsKey(url);
    }

    /** True for a downloaded item, one that keeps its file. */
    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return (item != null) && item.downloaded && (item.fileName != null) && (item.fileName.length() > 0);
    }

    /** The full path of the item's file, or "". */
    public String getPath(String url) {
        String name = getName(url);
        return (name.length() > 0) ? new File(getDirectory(), name).getPath() : "";
    }

    /** Keeps the file's name: every file of the cache is in its directory. */
    public void setPath(String url, String path) {
        List<CacheItem> dropped;
        synchronized (this) {
            item(url).fileName = (path != null) ? new File(path).getName() : null;
            dropped = trim();
        }
        deleteFiles(dropped);
    }

    /** A path in the directory, the same for the same URL, with the URL's file extension. */
    public String generatePath(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String name = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
        if (extension.length() > 0) {
            name += "." + extension;
        }
        return new File(getDirectory(), name).getPath();
    }

    /** The app's own folder on external storage, which needs no permission to write. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dranelix.LaguJudikaOffline/cache/audio").getPath();
    }

    /** A pinned item is a downloaded one: it keeps its file and is never dropped. */
    public void setPinned(String url, boolean pinned) {
        List<CacheItem> dropped;
        synchronized (this) {
            item(url).downloaded = pinned;
            dropped = trim();
        }
        deleteFiles(dropped);
    }

    public void setProgress(String url, int progress) {
        List<CacheItem> dropped;
        synchronized (this) {
            item(url).progress = progress;
            dropped = trim();
        }
        deleteFiles(dropped);
    }

    public void setProgress(String url, int progress, CacheItem.CacheStatus status) {
        List<CacheItem> dropped;
        synchronized (this) {
            CacheItem item = item(url);
            item.progress = progress;
            item.status = status;
            dropped = trim();
        }
        changed(url, status, dropped);
    }

    /** A copy of the item, or an empty item for an unknown URL. */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return (item != null) ? copy(item) : CacheItem.empty();
    }

    /** The name of the item's file in the directory, or "". */
    public synchronized String getName(String url) {
        CacheItem item = items.get(url);
        return ((item != null) && (item.fileName != null)) ? item.fileName : "";
    }

    /**
     * Writes the items to the app's private file, least recently used first. A download under way
     * is written as queued, so that it is submitted again when the file is read.
     */
    void save(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (CacheItem item : items.values()) {
                    CacheItem.CacheStatus status = (item.status == CacheItem.CacheStatus.DOWNLOADING)
                            ? CacheItem.CacheStatus.QUEUED : item.status;
                    array.put(new JSONObject().put("url", item.url).put("fileName", item.fileName)
                            .put("downloaded", item.downloaded).put("status", status.name()).put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException("Unable to write audio cache " + filename, e);
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a map written by save.
     * @throws java.io.FileNotFoundException When no cache was saved under the name.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        String text = Playlist.PlaylistLoader.readFile(context, filename);
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem(json.getString("url"));
                item.fileName = json.optString("fileName", null);
                item.downloaded = json.optBoolean("downloaded");
                item.status = CacheItem.CacheStatus.valueOf(json.optString("status", "NONE"));
                item.progress = json.optInt("progress");
                map.items.put(item.url, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable audio cache " + filename, e);
        }
        return map;
    }

    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            items.put(url, item);
        }
        return item;
    }

    /** Drops the least recently used items past the capacity; the caller holds the lock. */
    private List<CacheItem> trim() {
        List<CacheItem> dropped = new ArrayList<>();
        Iterator<CacheItem> iterator = items.values().iterator();
        while ((items.size() > capacity) && iterator.hasNext()) {
            CacheItem item = iterator.next();
            if (!item.downloaded && (item.status != CacheItem.CacheStatus.QUEUED)
                    && (item.status != CacheItem.CacheStatus.DOWNLOADING)) {
                iterator.remove();
                dropped.add(item);
            }
        }
        return dropped;
    }

    private void changed(String url, CacheItem.CacheStatus status, List<CacheItem> dropped) {
        deleteFiles(dropped);
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    private void deleteFiles(List<CacheItem> dropped) {
        for (CacheItem item : dropped) {
            if ((item.fileName != null) && (item.fileName.length() > 0)) {
                File file = new File(getDirectory(), item.fileName);
                if (file.exists()) {
                    boolean success = file.delete();
                    DeleteListener listener = deleteCallback;
                    if (listener != null) {
                        listener.onDelete(item.url, file.getPath(), success);
                    }
                }
            }
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem(item.url);
        copy.fileName = item.fileName;
        copy.downloaded = item.downloaded;
        copy.status = item.status;
        copy.progress = item.progress;
        return copy;
    }
}
