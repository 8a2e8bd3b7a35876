package com.dranelix.LaguJudikaOffline;

import android.content.res.AssetFileDescriptor;

// SKELETON: to be written (issue 7)
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, Object> {
    public AssetInfoTask(TrackInfoCallback callback) { }

    @Override
    protected Object doInBackground(AssetFileDescriptor... afds) { return null; }
}
