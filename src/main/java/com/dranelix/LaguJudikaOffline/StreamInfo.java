package com.dranelix.LaguJudikaOffline;

/**
 * What a live stream's Shoutcast server tells of it on its stats page. {@link #empty()} stands
 * for no stats at all: the screen tells it apart by identity.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo("");

    public int streamStatus, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    private final String streamTitle;

    StreamInfo(String streamTitle) {
        this.streamTitle = (streamTitle != null) ? streamTitle : "";
    }

    public static StreamInfo empty() {
        return EMPTY;
    }

    /** The title of what the stream plays now; "" when the server names none. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
