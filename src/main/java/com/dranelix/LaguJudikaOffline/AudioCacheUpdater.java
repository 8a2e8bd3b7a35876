package com.dranelix.LaguJudikaOffline;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be written
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() { super("AudioCacheUpdater"); }

    @Override
    protected void onHandleIntent(Intent intent) { }
}
