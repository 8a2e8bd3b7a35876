package com.dranelix.LaguJudikaOffline;

// SKELETON: to be written (issue 7)
public class TrackInfoCallback {
    public TrackInfoCallback(Audio565924 activity, AudioItem item) { }
}
