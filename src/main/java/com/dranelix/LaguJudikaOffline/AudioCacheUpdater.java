package com.dranelix.LaguJudikaOffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it belongs to, when that file is not the one the
 * audio cache service has open: SET_DOWNLOADED marks KEY as downloaded at PATH in the map registered
 * under AUDIO_CACHE_FILENAME, or else in the file's own map, and saves it. It answers SAVED or ERROR
 * with the request's extras, and CANCELLED to any other action.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.dranelix.LaguJudikaOffline.extra.";
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /** Started as a foreground service, it goes to the foreground at once, as Android requires. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.goForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = "CANCELLED";
        if ("com.dranelix.LaguJudikaOffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra(EXTRA + "KEY");
            try {
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.load(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                    }
                }
                map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
                map.setPinned(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.dranelix.LaguJudikaOffline.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
