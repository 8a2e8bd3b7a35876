/*
 * Tests playback through the screen and the real AudioService that Host runs, mostly with the
 * shipped playlist of bundled tones. Each test launches the app, acts on the control buttons,
 * rows, context menu, seek bar or a start intent, runs the app to rest or lets the clock run on,
 * and checks the service's state, index and position against the labels and buttons on screen. The
 * clock is Robolectric's, and the tones' lengths come from the MP3 data Host reads, so the runFor
 * durations are chosen against those lengths.
 */
package com.dranelix.LaguJudikaOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private ActivityController<Audio565924> controller;
    private Audio565924 screen;

    private void launch() throws Exception {
        controller = Host.launch();
        screen = controller.get();
    }

    @After
    public void close() {
        // A test that fails before launching leaves controller null, so there is no screen to
        // close.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private AudioService service() {
        return Host.running(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Runs the app to rest after the click, so the service has acted on it before any check.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        Host.run();
    }

    /**
     * Checks service and screen together: playing, at that index, with the title label showing the
     * title.
     */
    private void assertPlaying(int index, String title) {
        assertEquals(AudioService.State.Playing, service().getState());
        assertEquals(index, service().getPlaylist().getCurrentIndex());
        assertEquals(title, text(R.id.track_title));
    }

    /**
     * The adapter marks the current track's row as activated, which is how the selection shows
     * before anything plays.
     */
    private boolean rowIsCurrent(int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(row).itemView.isActivated();
    }

    @Test
    public void tapOnRowPlaysIt() throws Exception {
        launch();
        Host.tap(screen, 0);
        assertPlaying(0, "Morning Tone");
        // The total label and the seek bar's maximum both come from the tone's length, read from
        // its MP3 data.
        assertEquals("0:04", text(R.id.time_total));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(service().getDuration(), seekBar.getMax());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // After 2.1 s of clock the elapsed label reads 0:02, since TimeFormatter drops the part of
        // a second.
        Host.runFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 2000);

        // A rotation keeps the status text and the controls
        controller.recreate();
        Host.run();
        screen = controller.get();
        assertEquals("Morning Tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void controlButtonsActWhilePlayingAndBefore() throws Exception {
        launch();
        // Before anything plays, prev on the first row keeps it there and next moves the selection
        // to row 1 without starting playback.
        click(R.id.prev);
        click(R.id.prev);
        click(R.id.next);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertTrue(rowIsCurrent(1));
        click(R.id.prev);
        assertTrue(rowIsCurrent(0));
        click(R.id.next);
        // play starts the selected row, 1.
        click(R.id.play);
        assertPlaying(1, "Evening Tone");
        Host.runFor(Duration.ofMillis(1500));
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service().getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused, a second of clock leaves the position where it was; play then resumes from
        // there and not from the start.
        int position = service().getPosition();
        Host.runFor(Duration.ofMillis(1000));
        assertEquals(position, service().getPosition());
        click(R.id.play);
        assertPlaying(1, "Evening Tone");
        assertTrue(service().getPosition() >= position);
        click(R.id.next);
        assertPlaying(2, "Bright Chord");
        click(R.id.prev);
        assertPlaying(1, "Evening Tone");
        // The options menu's stop resets the position to -1 and the title label to the no-track
        // text.
        shadowOf(screen).clickMenuItem(R.id.stop);
        Host.run();
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals(-1, service().getPosition());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void seekBarDragSeeksService() throws Exception {
        launch();
        Host.tap(screen, 2);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener as a drag by the user would, with fromUser true, to 3.5 s into the
        // third track.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3500, true);
        Host.run();
        assertEquals(3500, service().getPosition());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void contextMenuPlaysQueuesPausesStopsAndRestarts() throws Exception {
        launch();
        // As the assertions show, group 14 plays row 0, 15 on row 1 moves playback there, 16
        // pauses, 18 sets the position back to 0 and 17 stops.
        Host.choose(screen, Host.contextMenu(screen, 0), 14);
        assertPlaying(0, "Morning Tone");
        Host.choose(screen, Host.contextMenu(screen, 1), 15);
        assertPlaying(1, "Evening Tone");
        Host.runFor(Duration.ofMillis(2000));
        Host.choose(screen, Host.contextMenu(screen, 1), 16);
        assertEquals(AudioService.State.Paused, service().getState());
        Host.choose(screen, Host.contextMenu(screen, 1), 18);
        assertEquals(0, service().getPosition());
        Host.choose(screen, Host.contextMenu(screen, 1), 17);
        assertEquals(AudioService.State.Stopped, service().getState());
    }

    @Test
    public void trackEndFollowsRepeatMode() throws Exception {
        launch();
        Host.tap(screen, 0);
        // 4.5 s is past the end of the first tone, so in the starting repeat mode play moves on to
        // the next row.
        Host.runFor(Duration.ofMillis(4500));
        assertPlaying(1, "Evening Tone");
        Host.tap(screen, 2);
        // From the last row the end of the track stops playback.
        Host.runFor(Duration.ofMillis(6500));
        assertEquals(AudioService.State.Stopped, service().getState());

        // One click sets ONE_TRACK: the first tone ends and starts over, so the position is under
        // a second.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        Host.tap(screen, 0);
        Host.runFor(Duration.ofMillis(4500));
        assertPlaying(0, "Morning Tone");
        assertTrue(service().getPosition() < 1000);

        // A second click moves to a mode in which the end of the last row wraps to the first.
        click(R.id.indicator_repeat);
        Host.tap(screen, 2);
        Host.runFor(Duration.ofMillis(6500));
        assertPlaying(0, "Morning Tone");
    }

    @Test
    public void remoteTracksStreamAndOneThatCantOpenShowsError() throws Exception {
        Host.install();
        String served = Host.serve("/song.mp3", "audio/mpeg", Host.asset("evening_tone.mp3"));
        // Served as text/html, the page is not published as media, so the player cannot open it
        // and shows the error title instead.
        String page = Host.serve("/page.mp3", "text/html", "<html></html>".getBytes());
        Host.storePlaylist(new AudioItem(served, "Served", null, AudioItem.Source.REMOTE_FILE),
                new AudioItem(page, "Page", null, AudioItem.Source.REMOTE_FILE));
        launch();
        Host.tap(screen, 0);
        assertPlaying(0, "Served");
        assertTrue(service().isStreaming());
        Host.tap(screen, 1);
        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals("Unable to play Page", text(R.id.track_title));
    }

    @Test
    public void playIntentWaitsForItsPlaylist() throws Exception {
        Host.install();
        // The stored playlist holds two asset items, so index 1 of the play request below is
        // Bright Chord.
        Host.storePlaylist(new AudioItem("morning_tone.mp3", "Morning Tone", null, AudioItem.Source.ASSET),
                new AudioItem("bright_chord.mp3", "Bright Chord", null, AudioItem.Source.ASSET));
        Intent load = Audio565924_PlaylistManager.createLoadIntent(Host.app(), "Audio565924_playlist.json");
        Intent play = new Intent("com.dranelix.LaguJudikaOffline.audio.action.PLAY", null, Host.app(), AudioService.class)
                .putExtra("com.dranelix.LaguJudikaOffline.extra.TRACK_INDEX", 1)
                .putExtra("com.dranelix.LaguJudikaOffline.extra.PLAYLIST_ID", "Audio565924/playlist_0")
                .putExtra("com.dranelix.LaguJudikaOffline.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(Host.app(), 1, load, PendingIntent.FLAG_IMMUTABLE));
        // The request names index 1 of playlist_0 and carries a PendingIntent that loads the
        // stored playlist; the service must end up playing that track from that playlist.
        Host.app().startService(play);
        Host.run();
        assertEquals(AudioService.State.Playing, service().getState());
        assertEquals("Audio565924/playlist_0", service().getPlaylist().playlistId);
        assertEquals("Bright Chord", service().getCurrentTitle());
    }
}
