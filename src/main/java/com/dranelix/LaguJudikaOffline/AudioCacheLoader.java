package com.dranelix.LaguJudikaOffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache map saved in the app's private file FILENAME, registers it with the audio
 * cache service under that name, and answers LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and
 * MERGE_AND_DELETE as they were asked.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.dranelix.LaguJudikaOffline.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.dranelix.LaguJudikaOffline.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.dranelix.LaguJudikaOffline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
