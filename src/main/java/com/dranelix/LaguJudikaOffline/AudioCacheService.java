/*
 * Runs an Android service that keeps a map of audio URLs to cached files and their statuses,
 * starts downloads into it, and reports changes to the rest of the app as local broadcasts.
 * Loading and saving a cache file, downloading and recording downloads in other cache files are
 * done by separate services that this one starts with intents. Their outcomes come back through
 * four receivers registered in onCreate, and these update the active map in cacheMap, which
 * belongs to currentFilename. A static registry, cacheMaps, shares maps by cache file name with
 * those services. Each started download adds a foreground task; when the count falls back to zero,
 * the map is saved if it changed since the last save and the foreground notification is removed.
 */
package com.dranelix.LaguJudikaOffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController
{
    /**
     * Each map this service creates gets this value as its first constructor argument.
     */
    static int getCacheCapacity() { return 1024; }

    /**
     * Static registry of maps keyed by cache file name, created on first registerCache call. The
     * saver intent carries only a file name, so startSaving registers the map here before it
     * starts the saver.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file that cacheMap belongs to, or empty when none is active. startDownload
     * stamps it into each download intent, and the receivers compare it against what comes back.
     */
    String currentFilename = "";

    /**
     * Together with lastSaveTime this is the dirty flag read by hasChanged: status changes and
     * loads set it, and a confirmed save sets lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * File a save was started for; results for other names are ignored, and it is emptied when the
     * saver reports back.
     */
    private String savingFilename;
    /**
     * File a load was started for; loadFile refuses to start a second load for the same name while
     * it is set.
     */
    private String loadingFilename;
    /**
     * When non-empty, this file is loaded as soon as the current save ends, whether it succeeded,
     * was cancelled or failed.
     */
    private String queuedFilename = "";
    /**
     * URLs with a download under way that finishes through the task counter. The set is dropped to
     * null whenever it becomes empty, so every reader must check for null, as isPending does.
     */
    private Set<String> pendingUrls;

    /**
     * Number of foreground tasks. showForeground adds one per download started, and each finish
     * path removes one, clamping at zero, saving and leaving the foreground state when it reaches
     * zero.
     */
    private int activeTaskCount;

    /**
     * Built once and reused, so progress updates change the same notification that startForeground
     * showed.
     */
    private NotificationCompat.Builder notificationBuilder;

    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Optional extra listener that receives each status change after it has been broadcast.
     */
    private StatusListener statusListener;

    /**
     * Given to each map this service creates or adopts; turns the result of a map's own deletion
     * into a DELETED broadcast or an ERROR broadcast carrying a readable message with the path.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDelete(
            String url,
            String path,
            boolean success)
        {
            if (success)
                notifyDeleted(url, path);
            else
                notifyErrorWithMessage(url, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Starts with no status listener; onCreate attaches broadcastStatusListener before any work is
     * done.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), deleteCallback);

    /**
     * Status listener attached to the active map. It marks the map as changed so the next
     * saveIfChanged writes it, then broadcasts the key and the status enum name.
     */
    private StatusListener broadcastStatusListener = new StatusListener()
    {
        @Override
        public final void onStatusChanged(
            String key,
            CacheItem.CacheStatus status)
        {
            // Must come first so that a save triggered by this change is not skipped by
            // hasChanged.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.dranelix.LaguJudikaOffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dranelix.LaguJudikaOffline.extra.STATUS", status.name());
            intent.putExtra("com.dranelix.LaguJudikaOffline.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (statusListener != null)
            {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Each call counts one task. Every call uses the same notification id, so a second download
     * updates the existing notification instead of adding another.
     */
    private void showForeground(Notification notification)
    {
        ++activeTaskCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored. A null map removes the entry instead of storing it, since
     * ConcurrentHashMap takes neither null keys nor null values.
     */
    public static void registerCache(String filename, AudioCacheMap map)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            if (cacheMaps != null)
            {
                if (map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Reads the flag markNotFound writes. The name must not be null; an empty name, or a name
     * never marked, gives false.
     */
    static boolean wasNotFound(Context context, String filename)
    {
        boolean result = false;

        if (filename.length() > 0)
        {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null)
                result = prefs.getBoolean("notfound_" + filename, false);
        }

        return result;
    }

    /**
     * Ignores an empty name, a null map, and a repeat request for the file already being saved.
     * The saver is started as a foreground service so it can run while the app is in the
     * background.
     */
    private void startSaving(String filename, AudioCacheMap map)
    {
        if ((filename == null) || (filename.length() <= 0))
            return;

        if ((map == null) || (filename.equals(savingFilename)))
            return;

        final Intent intent = new Intent(this, AudioCacheSaver.class);

        // Must precede starting the saver, since the saver only gets the file name and looks the
        // map up by it.
        registerCache(filename, map);

        intent.putExtra("com.dranelix.LaguJudikaOffline.extra.FILENAME", filename);

        savingFilename = filename;

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when the name has
     * no entry.
     */
    public static AudioCacheMap getCache(String filename)
    {
        AudioCacheMap result = null;

        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
            result = cacheMaps.get(filename);

        return result;
    }

    /**
     * Stores a flag named by the prefix plus the file name in private preferences; apply writes it
     * to disk in the background, but later reads in this process already see it.
     */
    private static void markNotFound(Context context, String filename)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Saves the active map under currentFilename only when it changed since the last confirmed
     * save; startSaving drops the call when no cache file is active.
     */
    private void saveIfChanged()
    {
        if (hasChanged())
        {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Timestamps come from System.currentTimeMillis. Example: a change at 1500 and a save at 1200
     * gives true; a save confirmed at 1600 gives false.
     */
    private boolean hasChanged()
    {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * The channel id must match the channel created in onCreate, or on Android O and later the
     * notification is not shown.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            // Ongoing, alert-once and no timestamp let progress updates replace the text silently.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Creates the set on first use; a URL added twice is kept once.
     */
    private void addPendingUrl(String url)
    {
        if (pendingUrls == null)
        {
            pendingUrls = new ArraySet<>();
        }

        pendingUrls.add(url);
    }

    /**
     * Saves the active map under any given name, not only under currentFilename.
     */
    final void saveFile(String filename) { startSaving(filename, cacheMap); }

    /**
     * Stops using the cache file as the active one. Its map stays registered, so a save that is
     * under way still finds it.
     */
    final void closeCache(String filename)
    {
        // A name other than the active one is ignored, so closing an old file cannot clear a newer
        // selection.
        if ((filename != null) && filename.equals(currentFilename))
            currentFilename = "";
    }

    /** The full path of a file of the cache directory. */
    final String getCachePath(String fileName) { return new File(getCacheDirectory(), fileName).getPath(); }

    /**
     * Makes the map for filename the active one. With no registered map, a fresh empty map is
     * registered and a load is started; when the loader reports LOADED for the active file, the
     * receiver calls this again with persist true. With a registered map, it is rewired to this
     * service's callbacks and, if persist is set, mergeFrom is called on it with the previous
     * active map before it replaces that map.
     */
    final void selectCache(String filename, boolean persist)
    {
        AudioCacheMap map = getCache(filename);

        if (map == null)
        {
            cacheMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), deleteCallback);
            cacheMap.statusListener = broadcastStatusListener;
            registerCache(filename, cacheMap);
            loadFile(filename);
        }
        else
        {
            // Maps registered by other code may carry other callbacks or none, so both are reset
            // to report through this service.
            map.deleteCallback = deleteCallback;
            map.statusListener = broadcastStatusListener;

            // Skipped when the two are the same object, as when the fresh map registered by the
            // first branch comes back after loading.
            if (persist && (cacheMap != null) && (map != cacheMap))
            {
                map.mergeFrom(cacheMap);
            }

            cacheMap = map;
        }

        // Set on both paths only after cacheMap is replaced, so receivers comparing against
        // currentFilename see a consistent pair.
        currentFilename = filename;
    }

    /**
     * Ignores an empty name and a repeat request while the same file is loading. Unlike the saver,
     * the loader is started with startService.
     */
    final void loadFile(String filename)
    {
        if ((filename == null) || (filename.length() <= 0))
            return;

        if (filename.equals(loadingFilename))
            return;

        final Intent intent = new Intent(this, AudioCacheLoader.class);

        intent.putExtra("com.dranelix.LaguJudikaOffline.extra.FILENAME", filename);

        loadingFilename = filename;
        startService(intent);

        // A load started directly also satisfies a queued request for the same file, so it is not
        // run twice.
        if (filename.equals(queuedFilename))
            queuedFilename = "";
    }

    /**
     * Tells listeners a requested URL already has a file on disk, so no download will follow.
     */
    private void notifyAlreadyCached(String url, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguJudikaOffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguJudikaOffline.extra.FROM_URI", url);
        intent.putExtra("com.dranelix.LaguJudikaOffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the source URL and the local path; sent on both the downloader and the updater
     * paths.
     */
    final void notifyDownloaded(String url, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguJudikaOffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguJudikaOffline.extra.FROM_URI", url);
        intent.putExtra("com.dranelix.LaguJudikaOffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a cache file was loaded or merged into the active map.
     */
    final void notifyLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguJudikaOffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguJudikaOffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and loads; carries the cache file name, not a URL.
     */
    final void notifyCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguJudikaOffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguJudikaOffline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra, so listeners cannot tie it to any item.
     */
    final void notifyError()
    {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguJudikaOffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguJudikaOffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with notifyError, but here FILE holds the URL and a readable message
     * is attached.
     */
    final void notifyErrorWithMessage(
        String url,
        String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguJudikaOffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguJudikaOffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dranelix.LaguJudikaOffline.extra.FILE", url);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe for both the set and the URL.
     */
    final boolean isPending(String url)
    {
        return ((pendingUrls != null) && (url != null) && (pendingUrls.contains(url)));
    }

    /**
     * Carries the URL and the path of the removed file.
     */
    final void notifyDeleted(String url, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguJudikaOffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguJudikaOffline.extra.FROM_URI", url);
        intent.putExtra("com.dranelix.LaguJudikaOffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles results from the saver for savingFilename only. Each of the three outcomes empties
     * savingFilename so the same file can be saved again, then starts any queued load. Only SAVED
     * records a save time, so after a cancel or error the map stays marked as changed and the next
     * saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(
            Context context,
            Intent intent)
        {
            final String action = intent.getAction();

            if ("com.dranelix.LaguJudikaOffline.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename = intent.getStringExtra("com.dranelix.LaguJudikaOffline.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename)))
                {
                    // The time is taken when the result arrives. Example: save started at 100,
                    // status change at 150, SAVED at 200, so lastSaveTime 200 is past 150 and
                    // hasChanged reports false even though the change at 150 may not be in the
                    // file.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.dranelix.LaguJudikaOffline.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.dranelix.LaguJudikaOffline.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcast);

                    savingFilename = "";

                    if ((queuedFilename != null) && (queuedFilename.length() > 0))
                    {
                        // The queued load is held back until no save of this service is in
                        // progress.
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else
            if ("com.dranelix.LaguJudikaOffline.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.dranelix.LaguJudikaOffline.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename)))
                {
                    notifyCancelled(filename);

                    savingFilename = "";

                    if ((queuedFilename != null) && (queuedFilename.length() > 0))
                    {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else
            if ("com.dranelix.LaguJudikaOffline.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.dranelix.LaguJudikaOffline.extra.FILENAME");
                if ((filename != null) && (filename.equals(savingFilename)))
                {
                    notifyError();

                    savingFilename = "";

                    if ((queuedFilename != null) && (queuedFilename.length() > 0))
                    {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. LOADED without the merge flag applies only to the active file; with
     * the flag, the loaded map is folded into the active one and its file removed. Cancel,
     * not-found and error results without the flag are matched against loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(
            Context context,
            Intent intent)
        {
            final String action = intent.getAction();

            if ("com.dranelix.LaguJudikaOffline.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.dranelix.LaguJudikaOffline.extra.FILENAME");

                if ((filename != null) && (filename.length() > 0))
                {
                    // Set by whoever started the load; the shown code starts loads without it.
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.dranelix.LaguJudikaOffline.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete)
                    {
                        boolean success = false;

                        // Merge the loaded map into the current one, then drop its file
                        if ((filename != null) && (filename.length() > 0) &&
                            !filename.equals(currentFilename))
                        {
                            // The loader is expected to have registered its result under the
                            // loaded file's name; without an entry, nothing happens and no
                            // broadcast is sent.
                            AudioCacheMap map = getCache(filename);

                            if (map != null)
                            {
                                map.deleteCallback = deleteCallback;
                                map.statusListener = broadcastStatusListener;

                                // mergeFrom is called on the loaded map with the previous active
                                // map, and the loaded map then takes its place.
                                if ((map != cacheMap) && (cacheMap != null))
                                {
                                    map.mergeFrom(cacheMap);
                                }

                                cacheMap = map;
                                // The adopted map is stored under the active file's name, so a
                                // later save of currentFilename writes the merged contents.
                                registerCache(currentFilename, cacheMap);

                                success = true;

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted on a background task and
                                // its result is not used.
                                final File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();

                                if (file.exists())
                                {
                                    final FileDeleteTask task = new FileDeleteTask(
                                        new FileDeleteTask.DeleteResultListener()
                                    {
                                        @Override
                                        public void onResult(boolean success)
                                        {
                                        }
                                    });

                                    task.execute(path);
                                }

                                // Marked so wasNotFound reports true for this file from now on.
                                markNotFound(AudioCacheService.this, filename);

                                // Drops the loaded file's own entry; its map now lives only under
                                // currentFilename.
                                if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
                                    cacheMaps.remove(filename);
                            }
                        }

                        // The change mark makes the merged contents due for the next
                        // saveIfChanged.
                        if (success)
                        {
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(filename);
                        }
                    }
                    else
                    if (filename.equals(currentFilename))
                    {
                        // persist true makes the registered map active and merges in what the
                        // active map held while the load was running.
                        selectCache(filename, true);

                        if (filename.equals(queuedFilename))
                            queuedFilename = "";

                        lastChangeTime = System.currentTimeMillis();
                        notifyLoaded(filename);

                        // Only this branch empties loadingFilename on success; a LOADED for
                        // another file without the merge flag leaves it set.
                        loadingFilename = "";
                    }
                }
            }
            else
            if ("com.dranelix.LaguJudikaOffline.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.dranelix.LaguJudikaOffline.extra.FILENAME");
                if ((filename != null) && (filename.equals(loadingFilename)))
                {
                    notifyCancelled(filename);

                    loadingFilename = "";
                }
            }
            else
            if ("com.dranelix.LaguJudikaOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String filename = intent.getStringExtra("com.dranelix.LaguJudikaOffline.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.dranelix.LaguJudikaOffline.extra.MERGE_AND_DELETE", false);

                // With the merge flag, a missing file is only recorded, and no error is sent;
                // loadingFilename is not compared here.
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                if ((filename != null) && (filename.equals(loadingFilename)))
                {
                    notifyError();

                    loadingFilename = "";
                }
            }
            else
            if ("com.dranelix.LaguJudikaOffline.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.dranelix.LaguJudikaOffline.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.dranelix.LaguJudikaOffline.extra.MERGE_AND_DELETE", false);

                // Errors of merge-and-delete loads are ignored entirely.
                if (!mergeAndDelete &&
                    (filename != null) && (filename.equals(loadingFilename)))
                {
                    notifyError();

                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Applies downloader events to the active map, the pending set and the task counter. An event
     * is taken when it came from a download stamped with the active file or when the active map
     * tracks its URL; other events are dropped, except DOWNLOADED, which is forwarded to the
     * updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(
            Context context,
            Intent intent)
        {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.dranelix.LaguJudikaOffline.extra.AUDIO_CACHE_FILENAME");

            // This is true only when the download was started while this cache file was active,
            // since startDownload stores currentFilename in AUDIO_CACHE_FILENAME. Events for other
            // cache files are still applied when the active map tracks the URL.
            final boolean forCurrentCache = ((filename != null) && (filename.equals(currentFilename)));

            // Adds the URL to the pending set without raising the task count, so a later finish
            // still decrements the count.
            if ("com.dranelix.LaguJudikaOffline.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String url = intent.getStringExtra("com.dranelix.LaguJudikaOffline.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) &&
                    (forCurrentCache || cacheMap.isTracked(url)))
                {
                    final String path = intent.getStringExtra("com.dranelix.LaguJudikaOffline.extra.TO_PATH");

                    cacheMap.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingUrl(url);

                    notifyDownloading(url, path);
                }
            }

            // Pinning comes before the status change, so listeners that react to DOWNLOADED
            // already see the item as pinned.
            if ("com.dranelix.LaguJudikaOffline.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String url = intent.getStringExtra("com.dranelix.LaguJudikaOffline.extra.FROM_URI");
                if ((url != null) && (url.length() > 0))
                {
                    if (forCurrentCache || cacheMap.isTracked(url))
                    {
                        final String path = intent.getStringExtra("com.dranelix.LaguJudikaOffline.extra.TO_PATH");

                        cacheMap.setPinned(url, true);
                        cacheMap.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);

                        // A cancelled PendingIntent is ignored, so the rest of the bookkeeping
                        // still runs.
                        final boolean autoplay = intent.getBooleanExtra("com.dranelix.LaguJudikaOffline.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.dranelix.LaguJudikaOffline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }

                        // Must be computed before the URL is removed below, since isPending would
                        // then be false.
                        final boolean removeFromPending = (forCurrentCache || isPending(url));

                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        notifyDownloaded(url, path);

                        // Clamping keeps stray finishes from driving the count negative. Example:
                        // count 1 and two finishes give 0, then -1, which is reset to 0 and
                        // triggers the save and stop once more.
                        if (removeFromPending)
                        {
                            --activeTaskCount;
                            if (activeTaskCount <= 0)
                            {
                                activeTaskCount = 0;
                                saveIfChanged();
                                // Passing true also removes the notification.
                                stopForeground(true);
                            }
                        }
                    }

                    if (!forCurrentCache)
                    {
                        //
                        // Let the updater record the download in the cache file it belongs to
                        //
                        final String path = intent.getStringExtra("com.dranelix.LaguJudikaOffline.extra.TO_PATH");

                        // All three values must be non-empty; a non-null filename here means the
                        // download was started while another cache file was active.
                        if ((filename != null) && (filename.length() > 0) &&
                            (url != null) && (url.length() > 0) &&
                            (path != null) && (path.length() > 0))
                        {
                            final Intent updaterIntent = new Intent("com.dranelix.LaguJudikaOffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);

                            // Copies all downloader extras, autoplay ones included, before the
                            // fixed keys below are set.
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());

                            updaterIntent.putExtra("com.dranelix.LaguJudikaOffline.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.dranelix.LaguJudikaOffline.extra.KEY", url);
                            updaterIntent.putExtra("com.dranelix.LaguJudikaOffline.extra.PATH", path);

                            // Started as a foreground service so it may run while the app is in
                            // the background.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else
            if ("com.dranelix.LaguJudikaOffline.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // Shows the file name of the download in the shared notification.
                final String url = intent.getStringExtra("com.dranelix.LaguJudikaOffline.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) &&
                    (forCurrentCache || cacheMap.isTracked(url)))
                {
                    final long progress = intent.getLongExtra("com.dranelix.LaguJudikaOffline.extra.PROGRESS_BYTES", 0L);
                    final long total = intent.getLongExtra("com.dranelix.LaguJudikaOffline.extra.TOTAL_BYTES", 0L);
                    final String path = intent.getStringExtra("com.dranelix.LaguJudikaOffline.extra.TO_PATH");

                    // Takes the part after the last '/' or, failing that, the last '\\'. Example:
                    // "/a/b/song.mp3" gives "song.mp3"; a path with neither separator is shown
                    // whole.
                    String name = "";
                    if (path != null)
                    {
                        name = path;
                        int index = name.lastIndexOf('/');
                        if (index < 0)
                            index = name.lastIndexOf('\\');
                        if (index >= 0)
                            name = name.substring(index + 1);
                    }

                    // setProgress takes ints, so both byte counts are cast; a missing total
                    // arrives as 0.
                    Notification notification = getNotificationBuilder()
                        .setContentText(name)
                        .setProgress((int)total, (int)progress, false)
                        .build();
                    // The same id as startForeground, so the foreground notification is updated in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else
            if ("com.dranelix.LaguJudikaOffline.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // Marks the item cancelled and ends its task the same way a finished download
                // does.
                final String url = intent.getStringExtra("com.dranelix.LaguJudikaOffline.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && 
                    (forCurrentCache || cacheMap.isTracked(url)))
                {
                    cacheMap.setStatus(url, CacheItem.CacheStatus.CANCELLED);

                    if (forCurrentCache || isPending(url))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        --activeTaskCount;
                        if (activeTaskCount <= 0)
                        {
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else
            if ("com.dranelix.LaguJudikaOffline.FileDownloader.broadcast.ERROR".equals(action))
            {
                // Marks the item failed and forwards the downloader's message when there is one,
                // else a generic error.
                final String url = intent.getStringExtra("com.dranelix.LaguJudikaOffline.extra.FROM_URI");
                if ((url != null) && (url.length() > 0) && 
                    (forCurrentCache || cacheMap.isTracked(url)))
                {
                    cacheMap.setStatus(url, CacheItem.CacheStatus.ERROR);

                    final String error = intent.getStringExtra("com.dranelix.LaguJudikaOffline.extra.ERROR_MESSAGE");
                    if ((error != null) && (error.length() > 0))
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.dranelix.LaguJudikaOffline.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.dranelix.LaguJudikaOffline.extra.ERROR_MESSAGE", error);
                        broadcast.putExtra("com.dranelix.LaguJudikaOffline.extra.FILE", url);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    else
                    {
                        notifyError();
                    }

                    if (forCurrentCache || isPending(url))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        --activeTaskCount;
                        if (activeTaskCount <= 0)
                        {
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of the updater, which records downloads in other cache files. SAVED always
     * broadcasts DOWNLOADED, and, like CANCELLED and ERROR, ends the task only for a URL still in
     * the pending set; none of these change the active map.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(
            Context context,
            Intent intent)
        {
            final String action = intent.getAction();

            if ("com.dranelix.LaguJudikaOffline.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String url = intent.getStringExtra("com.dranelix.LaguJudikaOffline.extra.KEY");
                if ((url != null) && (url.length() > 0))
                {
                    final String path = intent.getStringExtra("com.dranelix.LaguJudikaOffline.extra.PATH");

                    // Reads the autoplay extras from the updater's result intent.
                    final boolean autoplay = intent.getBooleanExtra("com.dranelix.LaguJudikaOffline.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.dranelix.LaguJudikaOffline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) { }
                        }
                    }

                    if (isPending(url))
                    {
                        if (pendingUrls != null)
                        {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        notifyDownloaded(url, path);

                        --activeTaskCount;
                        if (activeTaskCount <= 0)
                        {
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        notifyDownloaded(url, path);
                    }
                }
            }
            else
            if ("com.dranelix.LaguJudikaOffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String url = intent.getStringExtra("com.dranelix.LaguJudikaOffline.extra.KEY");
                if ((url != null) && (url.length() > 0) && isPending(url))
                {
                    if (pendingUrls != null)
                    {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }

                    --activeTaskCount;
                    if (activeTaskCount <= 0)
                    {
                        activeTaskCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else
            if ("com.dranelix.LaguJudikaOffline.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String url = intent.getStringExtra("com.dranelix.LaguJudikaOffline.extra.KEY");
                if ((url != null) && (url.length() > 0) && isPending(url))
                {
                    if (pendingUrls != null)
                    {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }

                    --activeTaskCount;
                    if (activeTaskCount <= 0)
                    {
                        activeTaskCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Sent when the downloader reports that a transfer has started.
     */
    private void notifyDownloading(String url, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguJudikaOffline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguJudikaOffline.extra.FROM_URI", url);
        intent.putExtra("com.dranelix.LaguJudikaOffline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true when the URL is already pending, when a cached file exists, or when a download
     * was started; false with no map, an empty URL, or no network. The pending check comes first,
     * so a repeat request adds no second task.
     */
    @Override
    final public boolean startDownload(
        String fromUrl,
        boolean forceDownload,
        boolean autoplay,
        PendingIntent autoplayIntent)
    {
        if (isPending(fromUrl))
        {
            return true;
        }

        if ((cacheMap == null) || (fromUrl == null) || (fromUrl.length() <= 0))
            return false;

        // The cache check runs before the network check, so a cached file is reported even when
        // offline.
        if (!forceDownload && cacheMap.isCached(fromUrl))
        {
            // A tracked URL whose file has vanished falls through to a fresh download.
            final String toFilename = cacheMap.getPath(fromUrl);
            final File file = new File(toFilename);

            if (file.exists())
            {
                cacheMap.setStatus(fromUrl, CacheItem.CacheStatus.READY);
                notifyAlreadyCached(fromUrl, toFilename);
                return true;
            }
        }

        // Uses the context given to NetworkChecker in onCreate.
        if (!NetworkChecker.isConnected())
        {
            return false;
        }

        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();
        // Counts the task before the downloader starts; each finish path removes it again.
        showForeground(notification);

        cacheMap.setStatus(fromUrl, CacheItem.CacheStatus.QUEUED);

        // The result is not checked; mkdirs also returns false when the directory exists.
        new File(cacheMap.getDirectory()).mkdirs();

        // The path is stored in the map first, and TO_PATH below is read back from the map.
        final String path = cacheMap.generatePath(fromUrl);

        cacheMap.setPath(fromUrl, path);

        final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);

        intent.putExtra("com.dranelix.LaguJudikaOffline.extra.FROM_URI", fromUrl);
        intent.putExtra("com.dranelix.LaguJudikaOffline.extra.TO_PATH", cacheMap.getPath(fromUrl));
        // Asks for audio, and lists text/html as the one unacceptable MIME type.
        intent.putExtra("com.dranelix.LaguJudikaOffline.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.dranelix.LaguJudikaOffline.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.dranelix.LaguJudikaOffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.dranelix.LaguJudikaOffline.extra.TIMESTAMP", System.currentTimeMillis());

        if (autoplayIntent != null)
        {
            intent.putExtra("com.dranelix.LaguJudikaOffline.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        intent.putExtra("com.dranelix.LaguJudikaOffline.extra.OVERWRITE", false);

        final ArrayList<String> types = new ArrayList<>();
        types.add("text/html");
        intent.putStringArrayListExtra("com.dranelix.LaguJudikaOffline.extra.UNACCEPTABLE_MIME_TYPES", types);

        startService(intent);

        // DOWNLOADING adds the URL again later, which the set ignores.
        addPendingUrl(fromUrl);

        return true;
    }

    @Override
    final public boolean download(String fromUrl) { return startDownload(fromUrl, false, false, null); }

    /**
     * Needs a network connection and a cached URL, otherwise returns false. Returns true once
     * deletion has started; its outcome arrives as a DELETED or ERROR broadcast. A missing file is
     * unpinned and set READY at once without a broadcast.
     */
    @Override
    final public boolean deleteItem(String url)
    {
        if ((cacheMap == null) || (url == null) || (url.length() <= 0) || !NetworkChecker.isConnected())
            return false;

        if (!cacheMap.isCached(url))
            return false;

        final String path = cacheMap.getPath(url);
        if ((path != null) && (path.length() > 0))
        {
            final File file = new File(path);

            if (file.exists())
            {
                final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
                {
                    @Override
                    public final void onResult(boolean success)
                    {
                        if (success)
                        {
                            // Runs when the background delete finishes; the item goes back to
                            // READY, unpinned.
                            cacheMap.setPinned(url, false);
                            cacheMap.setStatus(url, CacheItem.CacheStatus.READY);

                            notifyDeleted(url, path);
                        }
                        else
                        {
                            notifyErrorWithMessage(url, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });

                task.execute(path);
            }
            else
            {
                cacheMap.setPinned(url, false);
                cacheMap.setStatus(url, CacheItem.CacheStatus.READY);
            }
        }

        return true;
    }

    /**
     * These delegates ignore writes with no active map and answer reads with empty values.
     */
    @Override
    final public void setItemPinned(String key, boolean pinned)
    {
        if (cacheMap != null)
            cacheMap.setPinned(key, pinned);
    }

    @Override
    final public void setItemStatus(String url, CacheItem.CacheStatus status)
    {
        if (cacheMap != null)
            cacheMap.setStatus(url, status);
    }

    @Override
    final public void setItemProgress(String url, int percentage)
    {
        if (cacheMap != null)
            cacheMap.setProgress(url, percentage);
    }

    @Override
    final public void setItemProgressAndStatus(String url, int progress, CacheItem.CacheStatus status)
    {
        if (cacheMap != null)
            cacheMap.setProgress(url, progress, status);
    }

    @Override
    final public CacheItem getItem(String key)
    {
        // With no map, returns CacheItem.empty() instead of null.
        return (cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty();
    }

    @Override
    final public boolean isItemTracked(String key)
    {
        return (cacheMap != null) ? cacheMap.isTracked(key) : false;
    }

    @Override
    final public boolean isItemCached(String key)
    {
        return (cacheMap != null) ? cacheMap.isCached(key) : false;
    }

    @Override
    final public String getItemPath(String key)
    {
        return (cacheMap != null) ? cacheMap.getPath(key) : "";
    }

    @Override
    final public String getItemName(String key)
    {
        return (cacheMap != null) ? cacheMap.getName(key) : "";
    }

    @Override
    final public String getCacheDirectory()
    {
        return (cacheMap != null) ? cacheMap.getDirectory() : "";
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Bound clients get this instance through the binder and call it directly.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the platform call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Order matters: the broadcast manager must exist before any listener can broadcast, and the
     * channel must exist before a notification uses it.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        NetworkChecker.setContext(getApplicationContext());

        // Channels exist only from Android O; low importance without lights, vibration or badge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing or EMPTY map with a fresh one before the listener is attached.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
            cacheMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), deleteCallback);
        cacheMap.statusListener = broadcastStatusListener;

        // Each receiver is registered once; the null checks skip registration if onCreate runs on
        // an instance that already has them.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dranelix.LaguJudikaOffline.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.dranelix.LaguJudikaOffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dranelix.LaguJudikaOffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dranelix.LaguJudikaOffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dranelix.LaguJudikaOffline.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dranelix.LaguJudikaOffline.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.dranelix.LaguJudikaOffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dranelix.LaguJudikaOffline.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in progress, so results left over from an earlier instance
                // are ignored.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dranelix.LaguJudikaOffline.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.dranelix.LaguJudikaOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dranelix.LaguJudikaOffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dranelix.LaguJudikaOffline.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dranelix.LaguJudikaOffline.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.dranelix.LaguJudikaOffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dranelix.LaguJudikaOffline.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM only start the service. The intent and
     * its action must not be null. START_NOT_STICKY means the platform will not restart the
     * service after killing it.
     */
    @Override
    public int onStartCommand(
        Intent intent,
        int flags,
        int startId)
    {
        final String action = intent.getAction();

        if (action.equals("com.dranelix.LaguJudikaOffline.AudioCache.action.START"))
        {
        }
        else
        if (action.equals("com.dranelix.LaguJudikaOffline.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.dranelix.LaguJudikaOffline.extra.FILENAME");

            // An empty or missing name falls back to the active file.
            if (((filename == null) || (filename.length() <= 0)) &&
                (currentFilename != null) && (currentFilename.length() > 0))
            {
                filename = currentFilename;
            }

            final boolean onlyIfChanged = intent.getBooleanExtra("com.dranelix.LaguJudikaOffline.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED set, an unchanged map is not saved.
            if (!onlyIfChanged || hasChanged())
            {
                saveFile(filename);
            }
        }
        else
        if (action.equals("com.dranelix.LaguJudikaOffline.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.dranelix.LaguJudikaOffline.extra.FILENAME");

            if (((filename == null) || (filename.length() <= 0)) &&
                (currentFilename != null) && (currentFilename.length() > 0))
            {
                filename = currentFilename;
            }

            // Uses the same fallback to the active file as SAVE_CACHE.
            loadFile(filename);
        }
        else
        if (action.equals("com.dranelix.LaguJudikaOffline.AudioCache.action.SET_ITEM"))
        {
        }
        else
        if (action.equals("com.dranelix.LaguJudikaOffline.AudioCache.action.DOWNLOAD"))
        {
            final String fromUrl = intent.getStringExtra("com.dranelix.LaguJudikaOffline.extra.FROM_URI");
            // OVERWRITE here sets forceDownload, which skips the already-cached check.
            final boolean forceDownload = intent.getBooleanExtra("com.dranelix.LaguJudikaOffline.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.dranelix.LaguJudikaOffline.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.dranelix.LaguJudikaOffline.extra.AUTOPLAY_INTENT");

            startDownload(fromUrl, forceDownload, autoplay, autoplayIntent);
        }
        else
        if (action.equals("com.dranelix.LaguJudikaOffline.AudioCache.action.DELETE"))
        {
            final String fromUrl = intent.getStringExtra("com.dranelix.LaguJudikaOffline.extra.FROM_URI");

            deleteItem(fromUrl);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Unregisters all receivers, then starts a save if the map changed; the result of that save is
     * not received by this instance. The map is then detached from this service's callbacks,
     * though it may still be reachable through the static registry.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }
}
