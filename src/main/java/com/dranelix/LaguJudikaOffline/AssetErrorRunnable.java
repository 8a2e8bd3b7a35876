package com.dranelix.LaguJudikaOffline;

// SKELETON: to be written (issue 7)
public class AssetErrorRunnable implements Runnable {
    public AssetErrorRunnable(Audio565924 activity, AudioItem item) { }

    @Override
    public void run() { }
}
