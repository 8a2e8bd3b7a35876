package com.dranelix.LaguJudikaOffline;

// SKELETON: to be written (issue 7)
public class ShoutcastInfoCallback {
    public ShoutcastInfoCallback(Audio565924 activity, AudioItem item) { }
}
