package com.dranelix.LaguJudikaOffline;

// SKELETON: to be written (issue 7)
public class StreamInfoTask extends TrackInfoTask<String, Object> {
    public StreamInfoTask(TrackInfoCallback callback) { }

    @Override
    protected Object doInBackground(String... urls) { return null; }
}
