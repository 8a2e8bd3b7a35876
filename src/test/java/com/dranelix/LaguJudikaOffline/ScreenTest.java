/*
 * Robolectric tests of the main screen. Each test launches the activity through Host and checks
 * part of the screen: the text from Start.describe, the colours of the controls, the shuffle and
 * repeat indicators against their toasts and checked submenu items, the share intents and the
 * go-to-current-track message. The mode tests call Host.restart on the same controller to check
 * that the choice is still checked after the activity is recreated.
 */
package com.dranelix.LaguJudikaOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The screen as it opens, its modes, its share items and its messages. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Test
    public void startShowsTheScreenWithTheShippedTracks() throws Exception {
        Audio565924 activity = Host.<Audio565924>launch().get();
        String screen = Start.describe(activity);
        // The shipped playlist has three rows, and only the first has a description after a dash.
        // With nothing playing, the status reads "No track 0:00 / 0:00" followed by the play
        // control.
        assertTrue(screen, screen.startsWith("Lagu Judika\n  1. Morning Tone - A rising three-note tone\n  2. Evening Tone\n  3. Bright Chord"));
        assertTrue(screen, screen.contains("No track  0:00 / 0:00\n[play]"));
        assertTrue(activity.getFileStreamPath("Audio565924_playlist.json").exists());
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.contentAdLayout)).getChildCount());
        // The controls take the toolbar's colour, and are tinted from the toolbar theme
        LinearLayout controls = activity.findViewById(R.id.music_controls);
        assertEquals(activity.getResources().getColor(R.color.primary), ((ColorDrawable) controls.getBackground()).getColor());
        // The shuffle indicator starts off, and its colour filter must differ from the play
        // button's.
        assertNotEquals(filter(activity, R.id.play), filter(activity, R.id.indicator_shuffle));
    }

    private static ColorFilter filter(Audio565924 activity, int id) {
        return ((ImageView) activity.findViewById(id)).getColorFilter();
    }

    /**
     * Returns the id of the first checked item in the given submenu, or 0 if none is checked. The
     * menu is invalidated and Host.run is called first, so the items reflect the current mode.
     */
    private static int checked(Audio565924 activity, int submenuId) {
        activity.invalidateOptionsMenu();
        Host.run();
        Menu submenu = shadowOf(activity).getOptionsMenu().findItem(submenuId).getSubMenu();
        for (int i = 0; i < submenu.size(); i++) {
            if (submenu.getItem(i).isChecked()) {
                return submenu.getItem(i).getItemId();
            }
        }
        return 0;
    }

    @Test
    public void shuffleTogglesAndLastsAcrossStarts() throws Exception {
        ActivityController<Audio565924> controller = Host.launch();
        Audio565924 activity = controller.get();
        // The filter taken before the click is the off look. It is compared again after shuffle is
        // turned off from the menu.
        ColorFilter off = filter(activity, R.id.indicator_shuffle);
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(off, filter(activity, R.id.indicator_shuffle));
        assertEquals(R.id.shuffle_mode_on, checked(activity, R.id.shuffle_mode));

        // After the restart the shuffle-on item is still checked, so the mode outlasted recreating
        // the activity.
        activity = Host.<Audio565924>restart(controller).get();
        assertEquals(R.id.shuffle_mode_on, checked(activity, R.id.shuffle_mode));
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(R.id.shuffle_mode_off, checked(activity, R.id.shuffle_mode));
        assertEquals(off, filter(activity, R.id.indicator_shuffle));
    }

    @Test
    public void repeatCyclesAndLastsAcrossStarts() throws Exception {
        ActivityController<Audio565924> controller = Host.launch();
        Audio565924 activity = controller.get();
        // Three clicks cycle repeat from off to single, to all, and back to off. toasts[i] and
        // items[i] are the toast and the checked item expected after click i + 1.
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.indicator_repeat).performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(items[i], checked(activity, R.id.repeat_mode));
        }
        // Repeat all is chosen from the menu and the activity is restarted, to check that a menu
        // choice lasts as well.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        activity = Host.<Audio565924>restart(controller).get();
        assertEquals(R.id.repeat_mode_all, checked(activity, R.id.repeat_mode));
    }

    /**
     * Takes the next activity the screen started, which must be an ACTION_SEND, and returns its
     * text.
     */
    private static String shared(Audio565924 activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareNamesTheAppThenTheCurrentRowAndTheContextMenuAnyRow() throws Exception {
        Audio565924 activity = Host.<Audio565924>launch().get();
        // Before any track is current, the share text names the app. After next and Host.run it
        // names Morning Tone, the first row.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Lagu Judika", shared(activity));

        activity.findViewById(R.id.next).performClick();
        Host.run();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Morning Tone", shared(activity));

        // The group 4 entry of row 2's context menu shares that row, whichever track is current.
        Host.choose(activity, Host.contextMenu(activity, 2), 4);
        assertEquals("Listening to Bright Chord", shared(activity));
    }

    @Test
    public void goToCurrentTrackAnswersWithItsMessage() throws Exception {
        Audio565924 activity = Host.<Audio565924>launch().get();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }
}
