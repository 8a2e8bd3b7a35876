package com.dranelix.LaguJudikaOffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays the tracks of a screen's playlist through MediaPlayer: asset tracks from the app's assets,
 * remote files from the audio cache once downloaded, other remote tracks and live streams from
 * their URLs. It takes its commands as started intents (play, pause, stop, previous, next), goes
 * on at a track's end by the playlist's repeat mode, and reports its state, track, position and
 * errors as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String TAG = "AudioService";
    private static final String PREFIX = "com.dranelix.LaguJudikaOffline.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_CACHE_START = PREFIX + "AudioCache.action.START";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** The running service, set and read on the main thread only; null once it is destroyed. */
    private static AudioService instance;

    /**
     * Where in the playlist's play order a PLAY that names no track starts; the screen sets 0,
     * the start of the playlist.
     */
    public int queueIndex;
    /** True when the next PLAY starts a new queue: a shuffled playlist gets a new order. */
    private boolean newQueue;

    // The screen's cache sync task reads these from a background thread.
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile State state = State.Stopped;
    private volatile boolean streaming;

    private MediaPlayer player;
    private int playerType;
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;

    /** The playlist a PLAY waits for, by id, and the track it asked for; null when none waits. */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    /** True once the playlist waited for was expanded instead of loaded. */
    private boolean pendingExpanded;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((LocalBinder<?>) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * The playlist manager loaded a saved playlist (called from its worker thread). A PLAY that
     * waits for this playlist goes on with it.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if ((instance != null) && (playlist != null) && instance.isWaitingFor(playlist)) {
                    instance.playPending(playlist);
                }
            }
        });
    }

    /**
     * The playlist manager expanded a playlist from the track arrays instead of loading it
     * (called from its worker thread, with the expanded playlist). A PLAY that waits for this
     * playlist then goes on with it once it is handed over through setPlaylist.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if ((instance != null) && (playlist != null) && instance.isWaitingFor(playlist)) {
                    instance.pendingExpanded = true;
                }
            }
        });
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        bindService(new Intent(ACTION_CACHE_START, null, this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            skipTo((playlist != null) ? playlist.previous() : -1);
        } else if (ACTION_NEXT.equals(action)) {
            skipTo((playlist != null) ? playlist.next(Playlist.TrackAdvance.MANUAL) : -1);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        currentItem = null;
        state = State.Stopped;
        if (playlist != null) {
            playlist.playerState = State.Stopped;
        }
        instance = null;
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * Hands the service the playlist it plays from. Another playlist than the one held starts a
     * new queue.
     */
    public void setPlaylist(Playlist playlist) {
        if ((playlist != null) && !playlist.isSameAs(this.playlist)) {
            newQueue = true;
        }
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
            if (pendingExpanded && isWaitingFor(playlist) && (playlist.size() > 0)) {
                // The caller finishes handing over first.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (isWaitingFor(playlist)) {
                            playPending(playlist);
                        }
                    }
                });
            }
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setNewQueue(boolean newQueue) {
        this.newQueue = newQueue;
    }

    /** True while a track is loaded: playing or paused. */
    public boolean hasTrack() {
        return (player != null) && ((state == State.Playing) || (state == State.Paused));
    }

    /** The track's length in ms, or -1 when nothing is loaded. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    /** The position in the track in ms, or -1 when nothing is loaded. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** The current track's title (its URI when it has none), or "no track". */
    public String getCurrentTitle() {
        AudioItem item = currentItem;
        if (item == null) {
            return getString(R.string.no_track);
        }
        return ((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri;
    }

    /** The track being played or paused, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    /** True while a track is being prepared or played. */
    public boolean isActive() {
        return (state == State.Preparing) || (state == State.Playing);
    }

    /** True while the current track comes from its URL rather than from a file. */
    public boolean isStreaming() {
        return streaming && (state != State.Stopped);
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist current = playlist;
        return (current != null) ? current.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist current = playlist;
        return (current != null) ? current.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * A PLAY naming a playlist other than the one held waits for it: the playlist manager is
     * asked to load it, and onPlaylistLoaded goes on.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.playlistId))) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            pendingExpanded = false;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    Log.w(TAG, "Playlist load request cancelled", e);
                }
            }
            return;
        }
        play(index);
    }

    /**
     * Plays the track at the index, or resumes it when it is the paused one. Without a track at
     * the index, a paused track resumes, otherwise the queue starts at queueIndex.
     */
    private void play(int index) {
        pendingPlaylistId = null;
        Playlist current = playlist;
        if ((current == null) || (current.size() == 0)) {
            return;
        }
        if (newQueue) {
            newQueue = false;
            if (current.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                current.shuffle();
            }
        }
        if (!current.isValidIndex(index)) {
            if (state == State.Paused) {
                resume();
                return;
            }
            ArrayList<AudioItem> order = ((current.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                    && (current.shuffledItems != null) && (current.shuffledItems.size() == current.size()))
                    ? current.shuffledItems : current.items;
            index = current.items.indexOf(order.get(((queueIndex >= 0) && (queueIndex < order.size())) ? queueIndex : 0));
        }
        current.setCurrentIndex(index);
        if ((state != State.Stopped) && AudioItem.isSame(currentItem, current.getItem(index))) {
            if (state == State.Paused) {
                resume();
            }
            return;
        }
        startTrack(current.getItem(index));
    }

    private boolean isWaitingFor(Playlist other) {
        return (pendingPlaylistId != null) && pendingPlaylistId.equals(other.playlistId);
    }

    private void playPending(Playlist waitedFor) {
        playlist = waitedFor;
        waitedFor.playerState = state;
        newQueue = false;
        pendingExpanded = false;
        play(pendingTrackIndex);
    }

    /** Follows a previous or next: the track plays unless the service is stopped. */
    private void skipTo(int index) {
        Playlist current = playlist;
        if ((current == null) || (index == -1)) {
            return;
        }
        if (state == State.Stopped) {
            // Only the cursor moved; the screen redraws its rows on the state broadcast.
            broadcastState();
        } else if (!AudioItem.isSame(currentItem, current.getItem(index))) {
            startTrack(current.getItem(index));
        }
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void resume() {
        player.start();
        setState(State.Playing);
    }

    private void stop() {
        pendingPlaylistId = null;
        if (state != State.Stopped) {
            toStopped();
            Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intent.putExtra(EXTRA_NOW_PLAYING_TEXT, "");
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void toStopped() {
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
        stopSelf();
    }

    /**
     * Opens the track and prepares it; it starts once prepared. Asset tracks are read from the
     * playlist's assets folder, a remote file the audio cache holds from its file.
     */
    private void startTrack(AudioItem item) {
        releasePlayer();
        currentItem = item;
        streaming = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(State.Preparing);
        broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        Intent text = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getCurrentTitle());
        broadcastManager.sendBroadcast(text);
        try {
            if (item.isLocalAsset()) {
                String folder = playlist.folder;
                String path = ((folder == null) || folder.isEmpty()) ? item.uri : folder + "/" + item.uri;
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else if (!item.source.isLiveStream() && (cacheService != null) && cacheService.isItemCached(item.uri)) {
                player.setDataSource(cacheService.getItemPath(item.uri));
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to open " + item.uri, e);
            fail();
        }
    }

    /** The current track can't be played: the service stops and reports it. */
    private void fail() {
        String title = getCurrentTitle();
        toStopped();
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, title));
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if ((mp == player) && (state == State.Preparing)) {
            mp.start();
            setState(State.Playing);
        }
    }

    /** The track ended: the playlist's repeat mode names the next one, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        int index = (playlist != null) ? playlist.next(Playlist.TrackAdvance.AUTOMATIC) : -1;
        if (index == -1) {
            stop();
        } else {
            startTrack(playlist.getItem(index));
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            Log.w(TAG, "Playback error " + what + "/" + extra);
            fail();
        }
        return true;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcastState();
    }

    private void broadcastState() {
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
