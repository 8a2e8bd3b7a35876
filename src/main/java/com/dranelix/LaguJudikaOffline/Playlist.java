package com.dranelix.LaguJudikaOffline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

/**
 * The tracks of one screen's playlist, with its cursor and its shuffle and repeat modes. A
 * playlist is built by a PlaylistExpander from the track arrays, or read back by a PlaylistLoader
 * from the JSON file it was saved to.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC, MANUAL }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the last one ended. */
    public enum TrackAdvance { MANUAL, AUTOMATIC }

    private static Random random;

    public String playlistId;
    public String title;
    /** The assets folder of the asset tracks; "" for the root. */
    public String folder = "";
    /** The class name of the screen the playlist belongs to. */
    public String sourceClass;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public AudioService.State playerState = AudioService.State.Stopped;
    /** When the tracks were built, in wall-clock millis. */
    public long timestamp;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /** The items in shuffled order, used while the shuffle mode is SHUFFLE. */
    public ArrayList<AudioItem> shuffledItems;
    public HashMap<String, String> properties = new HashMap<>();
    public HashMap<String, String> extras = new HashMap<>();
    public HashMap<String, String> settings = new HashMap<>();
    public HashMap<String, String> options = new HashMap<>();

    /** Index into items of the current track, or -1. */
    private int currentIndex = -1;

    public Playlist() {
    }

    /** A playlist read by the loader. */
    public Playlist(PlaylistLoader loader, Context context) {
        copyFrom(loader.playlist);
    }

    private void copyFrom(Playlist other) {
        playlistId = other.playlistId;
        title = other.title;
        folder = other.folder;
        sourceClass = other.sourceClass;
        shuffleMode = other.shuffleMode;
        repeatMode = other.repeatMode;
        loadMode = other.loadMode;
        playerState = other.playerState;
        timestamp = other.timestamp;
        items = other.items;
        shuffledItems = other.shuffledItems;
        properties = other.properties;
        extras = other.extras;
        settings = other.settings;
        options = other.options;
        currentIndex = other.currentIndex;
    }

    /** Prepares what all playlists share: the random order source of shuffle(). */
    public static synchronized void initialize() {
        if (random == null) {
            random = new Random();
        }
    }

    /** True when the app keeps its playlist stored through the playlist manager. */
    public static boolean hasStoredPlaylist(Context context) {
        return context.getResources().getBoolean(R.bool.audio_stored_playlist);
    }

    public int size() {
        return (items != null) ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < size());
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /** True when the index names a track that can be played. */
    public boolean isAvailable(int index) {
        AudioItem item = getItem(index);
        return (item != null) && (item.uri != null) && (item.uri.length() > 0);
    }

    public int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    /** The same screen's playlist: the same source class and id. */
    public boolean isSameAs(Playlist other) {
        return (other != null) && ObjectUtils.equal(sourceClass, other.sourceClass)
                && ObjectUtils.equal(playlistId, other.playlistId);
    }

    /** Puts the tracks in a new random order for the SHUFFLE mode. */
    public void shuffle() {
        initialize();
        shuffledItems = new ArrayList<>(items);
        Collections.shuffle(shuffledItems, random);
    }

    /** The tracks in the order the shuffle mode plays them. */
    private ArrayList<AudioItem> order() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return items;
        }
        if ((shuffledItems == null) || (shuffledItems.size() != size())) {
            shuffle();
        }
        return shuffledItems;
    }

    private int moveTo(ArrayList<AudioItem> order, int position) {
        currentIndex = items.indexOf(order.get(position));
        return currentIndex;
    }

    /**
     * Moves the cursor to the track that follows. An automatic advance stays on the track with
     * ONE_TRACK and ends after the last track with OFF; ALL_TRACKS wraps to the first track,
     * otherwise a manual advance stays on the last one.
     * @return The new current index, or -1 when the playlist has ended or is empty.
     */
    public int next(TrackAdvance advance) {
        if (size() == 0) {
            return -1;
        }
        ArrayList<AudioItem> order = order();
        int current = getCurrentIndex();
        if (current == -1) {
            return moveTo(order, 0);
        }
        if ((advance == TrackAdvance.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK)) {
            return current;
        }
        int position = order.indexOf(items.get(current));
        if (position < order.size() - 1) {
            return moveTo(order, position + 1);
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            return moveTo(order, 0);
        }
        return (advance == TrackAdvance.AUTOMATIC) ? -1 : current;
    }

    /**
     * Moves the cursor to the track before. ALL_TRACKS wraps from the first track to the last,
     * otherwise the cursor stays on the first.
     * @return The new current index, or -1 when the playlist is empty.
     */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        ArrayList<AudioItem> order = order();
        int current = getCurrentIndex();
        if (current == -1) {
            return moveTo(order, 0);
        }
        int position = order.indexOf(items.get(current));
        if (position > 0) {
            return moveTo(order, position - 1);
        }
        return (repeatMode == RepeatMode.ALL_TRACKS) ? moveTo(order, order.size() - 1) : current;
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved. */
        public long timestampMillis;
        Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * @throws java.io.FileNotFoundException When no playlist was saved under the name.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            String text;
            try {
                text = readFile(context, filename);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text);
                Playlist result = new Playlist();
                timestampMillis = json.getLong("saved");
                result.playlistId = json.optString("playlistId", null);
                result.title = json.optString("title", null);
                result.folder = json.optString("folder", "");
                result.sourceClass = json.optString("sourceClass", null);
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.loadMode = LoadMode.valueOf(json.getString("loadMode"));
                result.timestamp = json.getLong("timestamp");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; (i < items.length()) && !isCancelled(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    AudioItem audioItem = new AudioItem(item.optString("uri", null), item.optString("title", null),
                            item.optString("description", null), AudioItem.Source.valueOf(item.getString("source")));
                    audioItem.artist = item.optString("artist", null);
                    audioItem.album = item.optString("album", null);
                    audioItem.year = item.optString("year", null);
                    result.items.add(audioItem);
                }
                JSONArray shuffled = json.optJSONArray("shuffledOrder");
                if (shuffled != null) {
                    result.shuffledItems = new ArrayList<>();
                    for (int i = 0; i < shuffled.length(); i++) {
                        result.shuffledItems.add(result.items.get(shuffled.getInt(i)));
                    }
                }
                result.setCurrentIndex(json.getInt("currentIndex"));
                result.properties = readMap(json.optJSONObject("properties"));
                result.extras = readMap(json.optJSONObject("extras"));
                result.settings = readMap(json.optJSONObject("settings"));
                result.options = readMap(json.optJSONObject("options"));
                playlist = result;
                if (!isCancelled()) {
                    state = LoaderState.DONE;
                }
            } catch (JSONException | IllegalArgumentException | IndexOutOfBoundsException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            }
        }

        /** Writes the playlist, stamped with the current time, under the name. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                timestampMillis = System.currentTimeMillis();
                json.put("saved", timestampMillis);
                json.put("playlistId", playlist.playlistId);
                json.put("title", playlist.title);
                json.put("folder", playlist.folder);
                json.put("sourceClass", playlist.sourceClass);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("loadMode", playlist.loadMode.name());
                json.put("timestamp", playlist.timestamp);
                json.put("currentIndex", playlist.getCurrentIndex());
                JSONArray items = new JSONArray();
                for (AudioItem audioItem : playlist.items) {
                    JSONObject item = new JSONObject();
                    item.put("uri", audioItem.uri);
                    item.put("title", audioItem.title);
                    item.put("description", audioItem.description);
                    item.put("artist", audioItem.artist);
                    item.put("album", audioItem.album);
                    item.put("year", audioItem.year);
                    item.put("source", audioItem.source.name());
                    items.put(item);
                }
                json.put("items", items);
                if (playlist.shuffledItems != null) {
                    JSONArray shuffled = new JSONArray();
                    for (AudioItem audioItem : playlist.shuffledItems) {
                        shuffled.put(playlist.items.indexOf(audioItem));
                    }
                    json.put("shuffledOrder", shuffled);
                }
                json.put("properties", new JSONObject(playlist.properties));
                json.put("extras", new JSONObject(playlist.extras));
                json.put("settings", new JSONObject(playlist.settings));
                json.put("options", new JSONObject(playlist.options));
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unable to write playlist " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * The text of a file of the app's files.
         * @throws java.io.FileNotFoundException When there is no such file.
         */
        static String readFile(Context context, String filename) throws IOException {
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    text.append(line).append('\n');
                }
            }
            return text.toString();
        }

        private static HashMap<String, String> readMap(JSONObject json) throws JSONException {
            HashMap<String, String> map = new HashMap<>();
            if (json != null) {
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, json.getString(key));
                }
            }
            return map;
        }
    }

    /**
     * Builds a playlist from the track arrays: file names or URLs, titles, descriptions and track
     * types, one entry per track.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { FROM_RESOURCES, PENDING, RUNNING, DONE, CANCELLED }

        public String playlistId;
        public String title;
        /** The state the expander takes once its tracks are set directly by setTracks. */
        public ExpanderState initialState = ExpanderState.PENDING;
        public volatile ExpanderState state = ExpanderState.PENDING;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String sourceClass;
        public HashMap<String, String> properties = new HashMap<>();
        public HashMap<String, String> extras = new HashMap<>();
        public HashMap<String, String> settings = new HashMap<>();
        public HashMap<String, String> options = new HashMap<>();
        private final ArrayList<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            playlistId = id;
            title = name;
        }

        public PlaylistExpander(Context context) {
            this(null, context.getString(R.string.Audio565924_activity_title));
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            for (int i = 0; i < files.length; i++) {
                items.add(track(files, titles, descriptions, types, i));
            }
            state = initialState;
        }

        /** The playlist manager's work: builds the tracks, stopping when cancelled. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.RUNNING;
            items.clear();
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                items.add(track(files, titles, descriptions, types, i));
            }
            state = ExpanderState.DONE;
            return this;
        }

        private static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
            String uri = files[i];
            String type = (i < types.length) ? types[i] : null;
            return new AudioItem(uri, (i < titles.length) ? titles[i] : null,
                    (i < descriptions.length) ? descriptions[i] : null, AudioItem.Source.fromTrackType(type, uri));
        }

        /** The playlist, or null when the expander was cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.title = title;
            playlist.sourceClass = sourceClass;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.timestamp = System.currentTimeMillis();
            playlist.items = new ArrayList<>(items);
            playlist.properties = properties;
            playlist.extras = extras;
            playlist.settings = settings;
            playlist.options = options;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }
}
