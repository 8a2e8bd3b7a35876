/*
 * Runs playlist loading, expanding and saving as queued background work and reports each outcome
 * through local broadcasts. Callers start it with intents whose action picks the job;
 * onHandleIntent handles them one at a time on the worker thread, while onStartCommand sees a
 * cancel intent on the main thread and flags the current loader and expander before the queue
 * reaches it. The playlist last loaded or expanded is kept in a static field, and every status
 * change is written to private shared preferences, so the static query methods can read progress
 * without a service instance. Expanding works on that current playlist, so a successful load or a
 * call to setCurrentPlaylist must come first.
 */
package com.dranelix.LaguJudikaOffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio565924_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.dranelix.LaguJudikaOffline.Audio565924.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    private static final String PREFS_NAME = "com.dranelix.LaguJudikaOffline.Audio565924.PlaylistManager";

    private static final String EXTRA_FILENAME = "com.dranelix.LaguJudikaOffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.dranelix.LaguJudikaOffline.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dranelix.LaguJudikaOffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dranelix.LaguJudikaOffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dranelix.LaguJudikaOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private static final String EXTRA_FILES_RES_ID = "com.dranelix.LaguJudikaOffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dranelix.LaguJudikaOffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranelix.LaguJudikaOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dranelix.LaguJudikaOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String KEY_STATUS = "STATUS";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX+"broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";

    /**
     * These fields are written on the worker thread and read from onStartCommand and onDestroy on
     * the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistLoader = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Static, so the playlist outlives each service instance, which stops itself once its intent
     * queue is empty.
     */
    private static Playlist currentPlaylist = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent in onStartCommand and read by the load and expand branches of
     * onHandleIntent.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
     * gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio565924_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Returns UNKNOWN until setStatus has stored a value; the stored string is always a constant's
     * name() written by putStatus, so valueOf maps it back.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs!=null) && prefs.contains(KEY_STATUS)) {
            String storedStatus = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(storedStatus);
        }
        return status;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * Reads the persisted status, so it answers the same way from any component, whether or not
     * the service is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        if (getStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        if ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING)) {
            return true;
        }
        return false;
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        if ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING)) {
            return true;
        }
        return false;
    }

    public Audio565924_PlaylistManager () {
        super("Audio565924_PlaylistManager");
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // savePlaylist also puts its loader in playlistLoader, so the SAVING check keeps a save in
        // progress from being marked cancelled while a pending or running load is.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader!=null) &&
                ((playlistLoader.state == Playlist.PlaylistLoader.LoaderState.PENDING) ||
                 (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander!=null) &&
                ((playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) ||
                 (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The fallback 24*60*60*1000 is 86,400,000 ms, one day, and applies only when the
                // intent carries no max-age extra.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                // An empty or missing filename is reported as ERROR_LOADING without creating a
                // loader.
                if ((filename==null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is tested before the result, so a cancelled run reports
                    // CANCELLED_LOADING even if a playlist was returned.
                    if (cancelled ||
                        (playlistLoader!=null) && playlistLoader.isCancelled() ||
                        (playlistExpander!=null) && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist!=null) {
                        Intent broadcastMessage = new Intent();
                        broadcastMessage.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist becomes current before the broadcast goes out, so receivers
                        // calling getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        broadcastMessage.putExtra(EXTRA_FILENAME, filename);
                        broadcastMessage.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcastManager.sendBroadcast(broadcastMessage);
                    } else {
                        // The status extra tells receivers why nothing was loaded: STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        Intent broadcastMessage = new Intent();
                        broadcastMessage.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastMessage.putExtra(EXTRA_STATUS, status.name());
                        broadcastMessage.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastMessage);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy of the static field, so every later step in this branch works on
                // the same playlist.
                Playlist curPlaylist = currentPlaylist;
                if (curPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist expandedPlaylist = null;
                    String playlistId = curPlaylist.playlistId;
                    // All four array resource ids must be supplied; the default 0 is not a valid
                    // resource id, and getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set the save
                    // is attempted and savePlaylist reports ERROR_SAVING; an empty filename
                    // disables saving outright.
                    final boolean saveAfterExpanding =
                            !("".equals(filename)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // This branch only checks the cancelled flag; a cancel arriving during expand
                    // is caught after it by the expander's own isCancelled check.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, curPlaylist.playlistId);
                    } else if (curPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander =
                                    new Playlist.PlaylistExpander(curPlaylist.playlistId, curPlaylist.title);

                            if (playlistExpander != null) {
                                String[] expandedFileNames = resources.getStringArray(filesResId);
                                String[] expandedTitles = resources.getStringArray(titlesResId);
                                String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
                                String[] expandedTrackTypes = resources.getStringArray(trackTypesResId);

                                // Copying these four fields from the current playlist carries them
                                // over into the expanded playlist.
                                playlistExpander.properties = curPlaylist.properties;
                                playlistExpander.extras = curPlaylist.extras;
                                playlistExpander.settings = curPlaylist.settings;
                                playlistExpander.options = curPlaylist.options;

                                expandedPlaylist = playlistExpander.expand(
                                        expandedFileNames, expandedTitles, expandedDescriptions, expandedTrackTypes)
                                        .build();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancel that arrived mid-expansion reports
                    // CANCELLED_EXPANDING rather than a result.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the expanded playlist replaces the
                        // current one and the EXPANDED broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent broadcastMessage = new Intent();
                        broadcastMessage.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastMessage.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                        broadcastManager.sendBroadcast(broadcastMessage);
                        // Saving runs after the EXPANDED broadcast, so the stored status moves on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                //cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * onStartCommand runs on the main thread as each intent arrives, before IntentService queues
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Handled here rather than in onHandleIntent because the queue would reach a
                // cancel intent only after the work it is meant to stop had finished.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels anything still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is read before load, so age is measured from the start of loading, not
                // its end.
                long curTime = System.currentTimeMillis();
                playlistLoader.load(Audio565924_PlaylistManager.this, filename);

                // A cancelled load that did not fail leaves the status at LOADING; onHandleIntent
                // then sets CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.FAILED)) {
                    //cancelled loading or loading failed
                    if (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.FAILED) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example with the one-day default: a timestamp of 1,000 and curTime of
                    // 90,000,000 give age 89,999,000, above 86,400,000, so the file is STALE; a
                    // timestamp after curTime gives a negative age and is also STALE.
                    long ageMillisecs = curTime - playlistLoader.timestampMillis;
                    if ((maxAgeMillisecs > 0) &&
                            ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // Only a fresh file builds a Playlist, and AudioService hears of it after the
                    // status is FRESH.
                    playlist = new Playlist(playlistLoader, Audio565924_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename is rejected before any loader is made; otherwise
     * the playlist is wrapped in a loader that writes the file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist==null) || (filename==null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Reusing the playlistLoader field lets onStartCommand and onDestroy see the save's
            // loader.
            playlistLoader =
                    new Playlist.PlaylistLoader(playlist);
            try {
                if (playlistLoader != null) {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field feeds the status extra of broadcasts in this instance, while the persisted copy
     * feeds the static query methods.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is in place before the
                // broadcast that usually follows a setStatus call.
                editor.commit();
            }
        }
    }
    /**
     * The status extra is taken from the field, so callers set the error status before calling;
     * the filename and playlist id are added only when non-null.
     */
    private void broadcastError(
            String filename,
            String playlistId
    )
    {
        Intent broadcastMessage = new Intent();
        broadcastMessage.setAction(BROADCAST_ERROR);
        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastMessage.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastMessage.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastMessage.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastMessage);
    }
    /**
     * Sent only after save returns without an IOException and the status is SAVED.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastMessage = new Intent();
        broadcastMessage.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastMessage.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastMessage);
    }
}
