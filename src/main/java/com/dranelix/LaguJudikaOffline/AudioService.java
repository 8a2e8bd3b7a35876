package com.dranelix.LaguJudikaOffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: to be written (issue 5)
public class AudioService extends Service {
    public enum State { Stopped, Preparing, Playing, Paused }

    public int queueIndex;

    public static void onPlaylistLoaded(Playlist playlist) { }
    public static void onPlaylistExpanded(Playlist playlist) { }

    public String getPlayAction() { return "com.dranelix.LaguJudikaOffline.audio.action.PLAY"; }
    public String getPauseAction() { return "com.dranelix.LaguJudikaOffline.audio.action.PAUSE"; }
    public String getStopAction() { return "com.dranelix.LaguJudikaOffline.audio.action.STOP"; }
    public String getPreviousAction() { return "com.dranelix.LaguJudikaOffline.audio.action.PREVIOUS"; }
    public String getNextAction() { return "com.dranelix.LaguJudikaOffline.audio.action.NEXT"; }

    public void setPlaylist(Playlist playlist) { }
    public Playlist getPlaylist() { return null; }
    public void setNewQueue(boolean newQueue) { }
    public boolean hasTrack() { return false; }
    public int getDuration() { return -1; }
    public int getPosition() { return -1; }
    public String getCurrentTitle() { return ""; }
    public AudioItem getCurrentItem() { return null; }
    public State getState() { return State.Stopped; }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isActive() { return false; }
    public boolean isStreaming() { return false; }
    public void seekTo(int position) { }
    public void setRepeatMode(Playlist.RepeatMode mode) { }
    public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }

    @Override
    public IBinder onBind(Intent intent) { return new LocalBinder<AudioService>(this); }
}
