/*
 * Robolectric tests of the playlist. The first three tests launch the activity through Host and
 * check the result on the screen or in the JSON file named by FILE: one plants a playlist file,
 * one backdates its saved time and one uses the refresh menu item. The other tests use no
 * activity. They call the playlist manager service's onHandleIntent directly, walk Playlist
 * navigation on a three-track playlist built by an expander, and save and load through
 * PlaylistLoader. Where a check follows an action, Host.run is called between the two, so the
 * asserts see the state after that call.
 */
package com.dranelix.LaguJudikaOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** The playlist: stored, loaded, expanded again, and its navigation rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Name of the playlist file in the app's files directory, reached through getFileStreamPath
     * and read as UTF-8 JSON with fields such as saved, shuffleMode, repeatMode and items.
     */
    private static final String FILE = "Audio565924_playlist.json";

    /**
     * Joins the adapter's row titles in order, each followed by a semicolon. Three rows give
     * "Morning Tone;Evening Tone;Bright Chord;" and an empty list gives an empty string, so one
     * string compare checks both the order and the count.
     */
    private static String rows(Audio565924 activity) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.append(adapter.getItem(i).title).append(';');
        }
        return titles.toString();
    }

    @Test
    public void storedPlaylistIsLoadedAndKeepsTheUsersModes() throws Exception {
        Host.install();
        // A single-row playlist is stored before launch, so the screen shows that row instead of
        // the three shipped tracks.
        Host.storePlaylist(new AudioItem("evening_tone.mp3", "Only Evening", "", AudioItem.Source.ASSET));
        ActivityController<Audio565924> controller = Host.launch();
        assertEquals("Only Evening;", rows(controller.get()));
        // One click on each indicator turns shuffle on and moves repeat from off to repeating the
        // current track, which the file then holds as SHUFFLE and ONE_TRACK.
        controller.get().findViewById(R.id.indicator_shuffle).performClick();
        controller.get().findViewById(R.id.indicator_repeat).performClick();
        // The activity is paused and stopped, and Host.run is called, before the file is read. The
        // JSON therefore holds what was written after the clicks.
        controller.pause().stop();
        Host.run();

        JSONObject saved = new JSONObject(new String(Files.readAllBytes(controller.get().getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8));
        assertEquals("SHUFFLE", saved.getString("shuffleMode"));
        assertEquals("ONE_TRACK", saved.getString("repeatMode"));
        // The list still has one item, so changing the modes did not expand it.
        assertEquals(1, saved.getJSONArray("items").length());
    }

    @Test
    public void playlistOlderThanADayIsExpandedAgain() throws Exception {
        Host.install();
        Host.storePlaylist(new AudioItem("evening_tone.mp3", "Only Evening", "", AudioItem.Source.ASSET));
        java.io.File file = Host.app().getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Backdating saved by 25 hours (25 * 60 * 60 * 1000 = 90,000,000 ms) makes the file more
        // than a day old. On launch the single row is then replaced by the shipped tracks.
        json.put("saved", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        Audio565924 activity = Host.<Audio565924>launch().get();
        assertEquals("Morning Tone;Evening Tone;Bright Chord;", rows(activity));
        assertEquals(PlaylistStatus.SAVED, Audio565924_PlaylistManager.getStatus(activity));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerUntilItEnds() throws Exception {
        Audio565924 activity = Host.<Audio565924>launch().get();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.isVisible());
        // Selecting refresh gives the item an action view. After Host.run that view is gone, the
        // status is SAVED and the rows are the shipped tracks.
        activity.onOptionsItemSelected(refresh);
        assertNotNull(MenuItemCompat.getActionView(refresh));
        Host.run();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(PlaylistStatus.SAVED, Audio565924_PlaylistManager.getStatus(activity));
        assertEquals("Morning Tone;Evening Tone;Bright Chord;", rows(activity));
    }

    @Test
    public void managerReportsCancelAndErrors() throws Exception {
        Audio565924_PlaylistManager manager = Robolectric.buildService(Audio565924_PlaylistManager.class).create().get();
        String prefix = Audio565924_PlaylistManager.getActionPrefix();
        // CANCEL goes through onStartCommand, while the load is handed straight to onHandleIntent
        // on the test thread. The load after the cancel reports CANCELLED_LOADING instead of
        // NOT_FOUND.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(Audio565924_PlaylistManager.createLoadIntent(manager, "missing.json"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio565924_PlaylistManager.getStatus(manager));

        // A newly built service that was sent no CANCEL reports NOT_FOUND for a missing name and
        // ERROR_LOADING for an empty one.
        manager = Robolectric.buildService(Audio565924_PlaylistManager.class).create().get();
        manager.onHandleIntent(Audio565924_PlaylistManager.createLoadIntent(manager, "missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio565924_PlaylistManager.getStatus(manager));
        manager.onHandleIntent(Audio565924_PlaylistManager.createLoadIntent(manager, ""));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio565924_PlaylistManager.getStatus(manager));
        // With the current playlist set to null, both EXPAND and SAVE end in their error statuses.
        Audio565924_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(new Intent(prefix + "action.EXPAND"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio565924_PlaylistManager.getStatus(manager));
        manager.onHandleIntent(new Intent(prefix + "action.SAVE"));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio565924_PlaylistManager.getStatus(manager));
    }

    /**
     * Builds, through the expander, a three-track playlist with ids a, b and c titled A, B and C,
     * in the given modes. The last two arrays are empty.
     */
    private static Playlist playlist(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.shuffleMode = shuffle;
        expander.repeatMode = repeat;
        expander.setTracks(new String[] {"a", "b", "c"}, new String[] {"A", "B", "C"}, new String[0], new String[0]);
        return expander.build();
    }

    @Test
    public void nextAndPreviousFollowTheModes() {
        // With nothing current, an automatic next starts at 0 and previous also gives 0. At the
        // last index with repeat OFF, a manual next stays on 2 while an automatic one returns -1.
        Playlist off = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        assertEquals(0, off.next(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(0, off.previous());
        off.setCurrentIndex(2);
        assertEquals(2, off.next(Playlist.TrackAdvance.MANUAL));
        assertEquals(-1, off.next(Playlist.TrackAdvance.AUTOMATIC));

        // ONE_TRACK repeats index 1 only on an automatic advance; a manual next still moves from 1
        // to 2.
        Playlist one = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        assertEquals(1, one.next(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(2, one.next(Playlist.TrackAdvance.MANUAL));

        // ALL_TRACKS wraps in both directions: next from 2 gives 0, and previous from there gives
        // 2.
        Playlist all = playlist(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertEquals(0, all.next(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(2, all.previous());

        Playlist shuffled = playlist(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        // The shuffled order is replaced by c, a, b. Each next then follows that order but returns
        // the index in items: 2, then 0, then 1, and then -1 at its end with repeat OFF. Previous
        // from b steps back to a, which is index 0.
        shuffled.shuffledItems.clear();
        shuffled.shuffledItems.addAll(Arrays.asList(shuffled.items.get(2), shuffled.items.get(0), shuffled.items.get(1)));
        assertEquals(2, shuffled.next(Playlist.TrackAdvance.MANUAL));
        assertEquals(0, shuffled.next(Playlist.TrackAdvance.MANUAL));
        assertEquals(1, shuffled.next(Playlist.TrackAdvance.MANUAL));
        assertEquals(-1, shuffled.next(Playlist.TrackAdvance.AUTOMATIC));
        assertEquals(0, shuffled.previous());
    }

    @Test
    public void loaderReadsBackWhatWasSavedAndTellsAMissingFile() throws Exception {
        Playlist playlist = playlist(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
        playlist.setCurrentIndex(1);
        // A setting and an artist are changed before saving, so the equality checks after loading
        // cover them too.
        playlist.settings.put("key", "value");
        playlist.items.get(0).artist = "Artist";
        new Playlist.PlaylistLoader(playlist).save(Host.app(), FILE);

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(Host.app(), FILE);
        // The Playlist is rebuilt from the loader. Its items, shuffled order, current index,
        // repeat mode and settings must all match what was saved.
        Playlist loaded = new Playlist(loader, Host.app());
        assertEquals(playlist.items, loaded.items);
        assertEquals(playlist.shuffledItems, loaded.shuffledItems);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("value", loaded.settings.get("key"));
        assertTrue(loaded.isSameAs(playlist));

        // Loading a name that has no file must throw FileNotFoundException; reaching the next line
        // fails the test.
        try {
            new Playlist.PlaylistLoader().load(Host.app(), "missing.json");
            throw new AssertionError("loaded a missing file");
        } catch (FileNotFoundException expected) {
        }
    }
}
