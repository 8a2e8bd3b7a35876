package com.dranelix.LaguJudikaOffline;

// SKELETON: to be written (issue 7)
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();
    public int streamStatus, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    public static StreamInfo empty() { return EMPTY; }
    public String getStreamTitle() { return ""; }
}
