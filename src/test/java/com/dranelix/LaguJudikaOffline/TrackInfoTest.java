/*
 * Tests the track info dialog of Audio565924 for three kinds of item: tags read from a bundled
 * asset, tags read from a served remote file, and a live stream's stats page. Other tests cover
 * failure toasts, cancelling the progress dialog, surviving recreation, and HtmlInfoTask.parse on
 * its own. Each test sets up Host first, then serves content, stores a playlist and launches the
 * screen. It then chooses the row's menu entry and inspects the latest dialog. When one test asks
 * for info twice, the first dialog must be closed and removed first, or the second request shows
 * stale content.
 */
package com.dranelix.LaguJudikaOffline;

import static com.dranelix.LaguJudikaOffline.AudioItem.Source.ASSET;
import static com.dranelix.LaguJudikaOffline.AudioItem.Source.LIVE_STREAM;
import static com.dranelix.LaguJudikaOffline.AudioItem.Source.REMOTE_FILE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * A stats page body as the live-stream test reads it: 12 listeners, status 1 (online), peak
     * 30, maximum 100, 9 unique listeners, 128 kbps. Everything after the sixth comma is the
     * title, so "Song, Artist" keeps its comma.
     */
    private static final byte[] PAGE = "<html><body>12,1,30,100,9,128,Song, Artist</body></html>".getBytes();
    private static final String NL = System.lineSeparator();

    /** The host is set up (and its server started afresh) once a test: before anything is served. */
    @Before
    public void install() throws Exception {
        Host.install();
    }

    /**
     * The playlist is stored before launch, so the screen's rows are these items in the given
     * order, counted from 0.
     */
    private static Audio565924 launch(AudioItem... items) throws Exception {
        Host.storePlaylist(items);
        return Host.<Audio565924>launch().get();
    }

    /** Chooses "Track info" on the row; the dialog shown last. */
    private static Dialog info(Audio565924 activity, int row) {
        // The latest dialog is either the info dialog or, while the task is still pending, the
        // progress dialog; the cancel test relies on the second case.
        Host.choose(activity, Host.contextMenu(activity, row), 6);
        return ShadowDialog.getLatestDialog();
    }

    /** The text of the dialog's view, or null when it is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Mapping hidden views to null lets tests assert that a field is left out, such as the
        // album of the asset on row 2.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    /** The progress dialog while the screen keeps it (Robolectric's removeDialog hides none). */
    private static Dialog progress(Audio565924 activity) {
        // This returns null once the screen has removed the progress dialog, which shows that the
        // request ended, whether it succeeded or failed.
        return shadowOf(activity).getDialogById(Audio565924.DIALOG_GET_TRACK_INFO);
    }

    /**
     * Closes the info dialog. Robolectric prepares a managed dialog only when it creates one, so
     * the closed one is dropped for the next to show its own info, as a device does.
     */
    private static void close(Audio565924 activity, Dialog dialog) {
        dialog.dismiss();
        activity.removeDialog(Audio565924.DIALOG_TRACK_INFO);
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        // No playlist is stored here, so the screen's own rows are used; rows 0 and 2 are bundled
        // assets.
        Audio565924 activity = Host.<Audio565924>launch().get();
        Dialog dialog = info(activity, 0);
        assertTrue(dialog.isShowing());
        assertNull(progress(activity));
        assertEquals("Morning Tone", text(dialog, R.id.title_text));
        assertEquals("Generated Tones", text(dialog, R.id.artist_text));
        assertEquals("Test Signals", text(dialog, R.id.album_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        assertEquals("A rising three-note tone", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        close(activity, dialog);

        // This asset has no album or year, so both the values and their headings or lines are
        // GONE.
        dialog = info(activity, 2);
        assertEquals("Bright Chord", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.year_line).getVisibility());
    }

    @Test
    public void remoteFileShowsItsTagsOrAMessage() throws Exception {
        String url = Host.serve("/m.mp3", "audio/mpeg", Host.asset("morning_tone.mp3"));
        // The derived URL is on the same server but serves nothing, and the retriever is set to
        // throw for it.
        String gone = url.replace("m.mp3", "gone.mp3");
        // What a device's retriever does with a URL that serves nothing.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(gone), new IllegalArgumentException());
        Audio565924 activity = launch(new AudioItem(url, "Remote", "Served", REMOTE_FILE),
                new AudioItem(gone, "Gone", "", REMOTE_FILE));
        Dialog dialog = info(activity, 0);
        assertEquals("Morning Tone", text(dialog, R.id.title_text));
        assertEquals("Generated Tones", text(dialog, R.id.artist_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        assertEquals("Served", text(dialog, R.id.description_text));
        close(activity, dialog);

        // A failed read ends in a toast of "Unable to read" plus the item's title, with no
        // progress dialog left.
        info(activity, 1);
        assertEquals("Unable to read Gone", ShadowToast.getTextOfLatestToast());
        assertNull(progress(activity));
    }

    @Test
    public void liveStreamShowsItsStatsPage() throws Exception {
        // The stream URL ends in "/live", but only "/7.html" is served, so the stats can reach the
        // dialog only through that page beside the stream.
        String stream = Host.serve("/7.html", "text/html", PAGE).replace("7.html", "live");
        Dialog dialog = info(launch(new AudioItem(stream, "Radio", "", LIVE_STREAM)), 0);
        // The title view joins the item title, a blank line and the page's song title, using the
        // platform line separator.
        assertEquals("Radio" + NL + NL + "Song, Artist", text(dialog, R.id.title_text));
        assertEquals(String.join(NL, "Stream is online", "Listeners: 12 (9 unique)", "Peak listeners: 30",
                "Maximum listeners: 100", "Bitrate: 128 kbps"), text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void streamWithoutStatsPageShowsPlainInfoAndIsNotFetchedAgain() throws Exception {
        // "/live" serves an empty body, so no stats are parsed, and the screen records the stream
        // URL in lastBadHtml.
        String stream = Host.serve("/live", "text/plain", new byte[0]);
        Audio565924 activity = launch(new AudioItem(stream, "Radio", "News", LIVE_STREAM));
        Dialog dialog = info(activity, 0);
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertEquals("News", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals(stream, activity.lastBadHtml);
        close(activity, dialog);

        // A stats page is now served, yet the second request still shows none: the URL recorded in
        // lastBadHtml is not fetched again.
        Host.serve("/7.html", "text/html", PAGE);
        dialog = info(activity, 0);
        assertEquals("Radio", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressStopsTheTask() throws Exception {
        String stream = Host.serve("/7.html", "text/html", PAGE).replace("7.html", "live");
        Audio565924 activity = launch(new AudioItem(stream, "Radio", "", LIVE_STREAM));
        List<Runnable> held = new ArrayList<>();
        // The executor only collects task bodies, so the task is still pending when the progress
        // dialog is cancelled. The first run delivers the cancel, the held bodies then run, and
        // the second run delivers whatever they post.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Dialog progress = info(activity, 0);
        TrackInfoTask<?, ?> task = activity.trackInfoTask;
        progress.cancel();
        Host.run();
        held.forEach(Runnable::run);
        Host.run();
        assertTrue(task.isCancelled());
        // The progress dialog is still the latest one, so no info dialog was shown after
        // cancelling.
        assertEquals(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void missingAssetAndEmptyRequestEndInMessages() throws Exception {
        // No bundled asset has this name, so reading it fails with a toast.
        Audio565924 activity = launch(new AudioItem("missing.mp3", "Missing", "", ASSET));
        info(activity, 0);
        assertEquals("Unable to read Missing", ShadowToast.getTextOfLatestToast());
        assertNull(progress(activity));

        // Showing the progress dialog directly, without choosing a row, leaves no track to read:
        // the result is the "No track" toast and the dialog is removed.
        activity.showDialog(Audio565924.DIALOG_GET_TRACK_INFO);
        Host.run();
        assertEquals("No track", ShadowToast.getTextOfLatestToast());
        assertNull(progress(activity));
    }

    @Test
    public void openDialogSurvivesRecreation() throws Exception {
        ActivityController<Audio565924> controller = Host.launch();
        // The scroll offset is set before recreation and checked afterwards, along with the
        // content.
        info(controller.get(), 0).findViewById(R.id.scrollview).scrollTo(0, 7);
        controller.recreate();
        Host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Morning Tone", text(dialog, R.id.title_text));
        assertEquals("Generated Tones", text(dialog, R.id.artist_text));
        assertEquals(7, dialog.findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void statsPageParsing() {
        // Spaces around fields are trimmed, an empty seventh field gives the empty title, the
        // second field is the status (0 here), and the sixth is the bitrate.
        StreamInfo info = HtmlInfoTask.parse(" 3, 0 ,5,10,2,64,");
        assertEquals("", info.getStreamTitle());
        assertEquals(0, info.streamStatus);
        assertEquals(64, info.bitrate);
        // Only three fields, a non-numeric count ("nine"), or text with no commas all give null
        // instead of stats.
        assertNull(HtmlInfoTask.parse("<html><body>12,1,30</body></html>"));
        assertNull(HtmlInfoTask.parse("12,1,30,100,nine,128,Song"));
        assertNull(HtmlInfoTask.parse("<html><body>Server busy</body></html>"));
    }
}
