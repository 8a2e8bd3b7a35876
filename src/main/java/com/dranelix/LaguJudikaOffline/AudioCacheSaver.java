package com.dranelix.LaguJudikaOffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache map registered under FILENAME to the app's private file of that name, and
 * answers SAVED, CANCELLED (no map is registered under the name) or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.dranelix.LaguJudikaOffline.extra.FILENAME";
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started as a foreground service, it goes to the foreground at once, as Android requires. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        goForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    /** Puts a service that saves the cache in the foreground, as one started in the foreground must be. */
    static void goForeground(Service service, int notificationId) {
        service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving_downloads))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "CANCELLED";
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.dranelix.LaguJudikaOffline.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
