package com.dranelix.LaguJudikaOffline;

// SKELETON: to be written (issue 7)
public class NoTrackRunnable implements Runnable {
    public NoTrackRunnable(Audio565924 activity) { }

    @Override
    public void run() { }
}
