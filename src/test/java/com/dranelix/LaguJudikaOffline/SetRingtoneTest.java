/*
 * Robolectric tests of making a row's track the default ringtone, notification or alarm sound from
 * its context menu. Before each test, Host.install runs and a local receiver adds the action of
 * each RINGTONE_SET or ERROR broadcast to broadcasts, which the tests compare in order. allow sets
 * the write-settings app op and can grant storage permission, and choose picks a group's entry
 * from a row's context menu. Groups 1, 2 and 3 give ringtone, notification and alarm, as the
 * assertDefault calls show.
 */
package com.dranelix.LaguJudikaOffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Broadcast actions in the order received, with their shared prefix removed, such as
     * "RINGTONE_SET".
     */
    private final List<String> broadcasts = new ArrayList<>();
    private Audio565924 activity;

    @Before
    public void listen() throws Exception {
        Host.install(); // before Host.serve, which it would stop
        // The filter takes both actions in the default category. It is registered with the app's
        // LocalBroadcastManager, so it also hears broadcasts sent while the activity is running.
        IntentFilter filter = new IntentFilter("com.dranelix.LaguJudikaOffline.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.dranelix.LaguJudikaOffline.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().replace("com.dranelix.LaguJudikaOffline.SetRingtoneService.", ""));
            }
        }, filter);
    }

    /**
     * External storage is marked mounted on every call. Write settings is set to MODE_ALLOWED or
     * MODE_ERRORED. Storage permission is only ever granted, so a later call with storage false
     * leaves an earlier grant in place.
     */
    private void allow(boolean writeSettings, boolean storage) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) Host.app().getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), Host.app().getPackageName(),
                writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (storage) {
            shadowOf(Host.app()).grantPermissions(WRITE);
        }
    }

    private void choose(int row, int group) {
        Host.choose(activity, Host.contextMenu(activity, row), group);
    }

    /** The default sound of the type: a row of that kind only, its file in the folder with the bytes. */
    private void assertDefault(int type, String folder, byte[] bytes) throws Exception {
        // Queries the row behind the default URI for its path and its three flags. The list
        // compare expects only the flag of the type to be set, since RingtoneManager's types 1, 2
        // and 4 are ringtone, notification and alarm.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(Host.app(), type);
        try (Cursor row = Host.app().getContentResolver().query(uri, new String[]{"_data", "is_ringtone", "is_notification", "is_alarm"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            File file = new File(row.getString(0));
            // The file must sit directly in the named public folder of external storage and hold
            // the source bytes.
            assertEquals(new File(Environment.getExternalStorageDirectory(), folder), file.getParentFile());
            assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
            assertEquals(List.of(type == 1, type == 2, type == 4), List.of(row.getInt(1) == 1, row.getInt(2) == 1, row.getInt(3) == 1));
        }
    }

    @Test
    public void eachEntryMakesTheTrackTheDefaultOfItsKind() throws Exception {
        allow(true, true);
        activity = Host.<Audio565924>launch().get();
        // Row 0 is set as ringtone twice. The media query then counts a single row, and each set
        // sends its own RINGTONE_SET, so there are four with the two that follow.
        choose(0, 1);
        choose(0, 1);
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, Host.asset("morning_tone.mp3"));
        // Setting it again replaced the earlier row of the file
        try (Cursor rows = Host.app().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(1, rows.getCount());
        }
        choose(1, 2);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, Host.asset("evening_tone.mp3"));
        choose(2, 3);
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, Host.asset("bright_chord.mp3"));
        assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void theSettingsScreenAndThePermissionResultLetTheRequestGoOn() throws Exception {
        allow(false, false);
        activity = Host.<Audio565924>launch().get();
        // With neither permission, choosing notification shows a dialog. Its positive button
        // starts the write-settings screen for a result.
        choose(1, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        allow(true, false);
        // After write settings is allowed and RESULT_OK comes back, storage permission is
        // requested. No broadcast is sent while that request is open.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        Host.run();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE}, request.requestedPermissions);
        assertTrue(broadcasts.isEmpty());
        allow(true, true);
        // Answering the storage request with a grant lets the first notification request finish.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Host.run();
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, Host.asset("evening_tone.mp3"));
    }

    @Test
    public void aTrackThatCantBeCopiedEndsInErrorAndARemoteFileComesFromItsUrl() throws Exception {
        byte[] remote = Host.asset("bright_chord.mp3");
        // Row 0 names an asset that does not exist, and row 1 is a remote file served at /tone.mp3
        // with the bright chord bytes.
        Host.storePlaylist(new AudioItem("missing.mp3", "Missing", "", AudioItem.Source.ASSET),
                new AudioItem(Host.serve("/tone.mp3", "audio/mpeg", remote), "Tone", "", AudioItem.Source.REMOTE_FILE));
        allow(true, true);
        activity = Host.<Audio565924>launch().get();
        choose(0, 2);
        // The failed copy sends only ERROR and leaves no default notification sound.
        assertEquals(List.of("ERROR"), broadcasts);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_NOTIFICATION));
        choose(1, 3);
        // The remote row becomes the alarm, with the served bytes in its file.
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, remote);
    }

    @Test
    public void requestsTheScreenRefusesEndInMessages() throws Exception {
        Host.storePlaylist(new AudioItem("morning_tone.mp3", "Morning", "", AudioItem.Source.ASSET),
                new AudioItem(Host.serve("/live", "audio/mpeg", Host.asset("evening_tone.mp3")), "Live", "", AudioItem.Source.LIVE_STREAM));
        allow(true, true);
        activity = Host.<Audio565924>launch().get();
        // A live stream row is refused with a toast that names the notification sound.
        choose(1, 2);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        // With the phone type set to none, the context menu has no group 1 entry. A group 1 item
        // is therefore added by hand and selected, which brings up the
        // unable_to_set_ringtone_on_wifi toast.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        Menu menu = Host.contextMenu(activity, 0);
        for (int i = 0; i < menu.size(); i++) {
            assertNotEquals(1, menu.getItem(i).getGroupId());
        }
        activity.onContextItemSelected(menu.add(1, 0, 0, "ringtone"));
        Host.run();
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // With storage removed, setting an alarm is refused with the no-external-storage message.
        // None of these refusals sends a broadcast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, 3);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        assertTrue(broadcasts.isEmpty());
    }
}
