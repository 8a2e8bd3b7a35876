package com.dranelix.LaguJudikaOffline;

// SKELETON: to be written (issue 7)
public class HtmlInfoTask extends TrackInfoTask<String, StreamInfo> {
    public HtmlInfoTask(ShoutcastInfoCallback callback) { }

    @Override
    protected StreamInfo doInBackground(String... urls) { return null; }
}
