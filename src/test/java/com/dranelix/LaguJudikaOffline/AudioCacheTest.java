/*
 * Tests the download cache end to end under Robolectric, with Host serving the bundled tone over
 * loopback HTTP and running the app's services and background work until they rest. Most tests
 * store a playlist of remote items, launch the screen and drive it through each row's context
 * menu, picking entries by group id. They then check the cache service's status map, the files in
 * its cache directory and the saved cache file. One test sends its request straight to the
 * downloader, and the last two use AudioCacheMap on its own, with no screen.
 */
package com.dranelix.LaguJudikaOffline;

import static com.dranelix.LaguJudikaOffline.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Group ids of the row context menu's entries; an item's state shows in which of these groups
     * its menu offers, as the tests check through entry().
     */
    private static final int DOWNLOAD = 12, CANCEL = 13, DELETE = 19;

    /**
     * Every URL serves the same bundled tone, and only the path and the Content-Type header vary;
     * an audio type also makes the tone what the player and the retriever read from that URL.
     */
    private static String serve(String path, String type) throws Exception {
        Host.install();
        return Host.serve(path, type, Host.asset("morning_tone.mp3"));
    }

    /**
     * Each URL becomes a remote-file row in the given order, so row i of the screen is urls[i].
     */
    private static ActivityController<Audio565924> launch(String... urls) throws Exception {
        AudioItem[] items = new AudioItem[urls.length];
        for (int i = 0; i < urls.length; i++) {
            items[i] = new AudioItem(urls[i], "Title", "", AudioItem.Source.REMOTE_FILE);
        }
        Host.storePlaylist(items);
        // A device with its storage mounted: the screen's cache sync keeps the downloads it can see
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Host.launch();
    }

    /**
     * Null until something has started the cache service.
     */
    private static AudioCacheService cache() {
        return Host.running(AudioCacheService.class);
    }

    /**
     * Null when the row's menu has no entry of the group, which the tests use to check that an
     * action is not offered in the item's current state.
     */
    private static MenuItem entry(Activity activity, int row, int group) {
        Menu menu = Host.contextMenu(activity, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * The names of the files left in the cache directory.
     */
    private static String[] files() {
        return new File(cache().getCacheDirectory()).list();
    }

    @Test
    public void downloadShowsProgressEndsDownloadedAndDeleteRemovesTheFile() throws Exception {
        String url = serve("/a.mp3", "audio/mpeg");
        Audio565924 activity = launch(url).get();
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = new ArrayList<>();
        // The receiver runs on each local progress broadcast and records the download notification
        // as it stands at that moment, so the list keeps the first progress step even after the
        // notification has changed or gone.
        IntentFilter filter = new IntentFilter("com.dranelix.LaguJudikaOffline.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(shadowOf(manager).getNotification(R.id.audio_download_notification));
            }
        }, filter);

        // choose runs the app to rest, so the download has finished before the checks below.
        Host.choose(activity, Host.contextMenu(activity, 0), DOWNLOAD);

        assertEquals(16469, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(DOWNLOADED, cache().cacheMap.getStatus(url));
        File file = new File(cache().getItemPath(url));
        // The saved file must match the served asset byte for byte.
        assertArrayEquals(Host.asset("morning_tone.mp3"), Files.readAllBytes(file.toPath()));
        // Deleting removes the file, and the menu then offers the download again.
        Host.choose(activity, Host.contextMenu(activity, 0), DELETE);
        assertFalse(file.exists());
        assertNotNull(entry(activity, 0, DOWNLOAD));
    }

    @Test
    public void downloadOfflineRaisesNoNotificationAndTheNextDownloadIsSaved() throws Exception {
        String url = serve("/a.mp3", "audio/mpeg");
        Audio565924 activity = launch(url).get();
        ConnectivityManager network = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network the first request must end without raising a notification; the
        // network is restored before the second request.
        shadowOf(network).setActiveNetworkInfo(null);
        Host.choose(activity, Host.contextMenu(activity, 0), DOWNLOAD);
        shadowOf(network).setActiveNetworkInfo(online);
        Host.choose(activity, Host.contextMenu(activity, 0), DOWNLOAD);

        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // No download notification is left after either request, yet the second download completed
        // and the shared cache file was written.
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
        assertEquals(DOWNLOADED, cache().cacheMap.getStatus(url));
        assertTrue(Host.app().getFileStreamPath("audio_cache.dat").exists());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        String url = serve("/a.mp3", "audio/mpeg");
        Audio565924 activity = launch(url).get();
        // Group 11 downloads and then plays; isStreaming being false shows the player opened the
        // local copy instead of the URL, and the delete entry shows the item is now cached.
        Host.choose(activity, Host.contextMenu(activity, 0), 11);
        AudioService player = Host.running(AudioService.class);
        assertEquals(AudioService.State.Playing, player.getState());
        assertEquals(url, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
        assertNotNull(entry(activity, 0, DELETE));
    }

    @Test
    public void htmlAnswerEndsInErrorWithNoFile() throws Exception {
        // The server answers with an HTML page instead of audio: the download must end in ERROR
        // and leave nothing in the cache directory.
        String url = serve("/page.mp3", "text/html; charset=utf-8");
        Audio565924 activity = launch(url).get();
        Host.choose(activity, Host.contextMenu(activity, 0), DOWNLOAD);
        assertEquals(ERROR, cache().cacheMap.getStatus(url));
        assertEquals(0, files().length);
    }

    @Test
    public void cancelStopsARunningAndAQueuedDownloadAndLeavesNoFile() throws Exception {
        CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
        // A server of its own that announces 20,000 bytes, sends the first 10,000, signals started
        // and holds the rest until release or ten seconds pass, so the first download is still in
        // progress when the cancels arrive.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 20000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[10000]);
                out.flush();
                started.countDown();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[10000]);
            } catch (Exception e) {
                // the client is gone
            }
        });
        server.start();
        String slow = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.mp3";
        String queued = serve("/b.mp3", "audio/mpeg");
        Audio565924 activity = launch(slow, queued).get();
        // Called without Host.run, so the four requests wait as started services in this order:
        // download row 0, download row 1, cancel row 0, cancel row 1.
        activity.onContextItemSelected(entry(activity, 0, DOWNLOAD));
        activity.onContextItemSelected(entry(activity, 1, DOWNLOAD));
        activity.onContextItemSelected(entry(activity, 0, CANCEL));
        activity.onContextItemSelected(entry(activity, 1, CANCEL));
        // Android calls onStartCommand on the main thread while the worker downloads: this thread
        // does it for the requests that follow the first download
        Thread host = new Thread(() -> {
            try {
                started.await(10, TimeUnit.SECONDS);
                Intent intent;
                // Delivers each request still waiting straight to the running downloader, with
                // start ids from 1000, once the first download has begun receiving data.
                for (int id = 1000; (intent = shadowOf(Host.app()).getNextStartedService()) != null; id++) {
                    Host.running(FileDownloader.class).onStartCommand(intent, 0, id);
                }
            } catch (InterruptedException e) {
                // ends the test's wait
            }
            // Lets the server finish even when the wait timed out or was interrupted, so the first
            // download can end and Host.run can return.
            release.countDown();
        });
        host.start();
        Host.run();
        // join makes sure every waiting request was handled before the checks run.
        host.join();
        server.stop(0);

        // Both the running and the queued item end CANCELLED, and no file of either is left in the
        // cache directory.
        assertEquals(CANCELLED, cache().cacheMap.getStatus(slow));
        assertEquals(CANCELLED, cache().cacheMap.getStatus(queued));
        assertEquals(0, files().length);
    }

    @Test
    public void downloadsAreSavedLoadedAfterRestartAndDroppedOnceTheirFileIsGone() throws Exception {
        String url = serve("/a.mp3", "audio/mpeg");
        ActivityController<Audio565924> controller = launch(url);
        Host.choose(controller.get(), Host.contextMenu(controller.get(), 0), DOWNLOAD);
        assertTrue(Host.app().getFileStreamPath("audio_cache.dat").exists());

        // restart clears the services and static state, so what the screen shows afterwards comes
        // from the saved cache file.
        controller = Host.restart(controller);
        // After the restart the item still counts as downloaded: the menu offers delete and not
        // download.
        assertNull(entry(controller.get(), 0, DOWNLOAD));
        assertNotNull(entry(controller.get(), 0, DELETE));
        // The screen's cache sync runs each time it comes back to the front
        controller.pause().stop().restart().resume();
        Host.run();
        assertNotNull(entry(controller.get(), 0, DELETE));
        // Removing the file without the cache knowing: the next sync must drop the entry, so the
        // menu offers the download again.
        assertTrue(new File(cache().getItemPath(url)).delete());
        controller.pause().stop().restart().resume();
        Host.run();
        assertNotNull(entry(controller.get(), 0, DOWNLOAD));
    }

    @Test
    public void theScreensOldCacheIsMergedIntoTheSharedOneAndDeleted() throws Exception {
        String url = serve("/a.mp3", "audio/mpeg");
        // The old per-screen cache: its file sits in the shared cache directory, and the record
        // written before launch names the served URL as downloaded to it.
        File dir = new File(AudioCacheMap.EMPTY.getDirectory());
        dir.mkdirs();
        Files.write(new File(dir, "old.mp3").toPath(), Host.asset("morning_tone.mp3"));
        File old = Host.app().getFileStreamPath("Audio565924_cache.dat");
        Files.write(old.toPath(), ("[{\"url\":\"" + url + "\",\"fileName\":\"old.mp3\",\"downloaded\":true,"
                + "\"status\":\"DOWNLOADED\"}]").getBytes());

        ActivityController<Audio565924> controller = launch(url);
        // Launch merges the old record into the shared cache and deletes the old cache file; the
        // entry is still there after a restart, so the merge was saved to the shared cache.
        assertNotNull(entry(controller.get(), 0, DELETE));
        assertFalse(old.exists());
        controller = Host.restart(controller);
        assertNotNull(entry(controller.get(), 0, DELETE));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThroughTheUpdaterAndAutoplays() throws Exception {
        String url = serve("/a.mp3", "audio/mpeg");
        launch(url);
        // Prefix of the downloader's intent extras; this request names a cache file other than the
        // service's own and asks for autoplay through a broadcast.
        String extra = "com.dranelix.LaguJudikaOffline.extra.";
        Intent intent = new Intent(Host.app(), FileDownloader.class)
                .putExtra(extra + "FROM_URI", url)
                .putExtra(extra + "TO_PATH", cache().cacheMap.generatePath(url))
                .putExtra(extra + "AUDIO_CACHE_FILENAME", "other.dat")
                .putExtra(extra + "AUTOPLAY", true)
                .putExtra(extra + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(Host.app(), 0,
                        new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
        // Makes the cache directory that the generated path lies in, since nothing has downloaded
        // yet in this test.
        new File(cache().getCacheDirectory()).mkdirs();
        Host.app().startService(intent);
        Host.run();

        // The download is recorded in other.dat only; the running cache service does not track it,
        // and the autoplay broadcast is the first broadcast sent.
        assertTrue(AudioCacheMap.load(Host.app(), "other.dat").isCached(url));
        assertFalse(cache().isItemTracked(url));
        assertEquals("test.PLAY", shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void mapDropsTheLeastRecentlyUsedUnpinnedItemsWithTheirFiles() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A map with room for two items whose listener records each dropped item that had a file,
        // as its URL followed by the success flag.
        AudioCacheMap map = new AudioCacheMap(2, (url, path, success) -> deleted.add(url + success));
        File file = new File(map.generatePath("a"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setPath("a", file.getPath());
        map.setStatus("b", READY);
        // Reading a's status makes a more recent than b, so b is now the least recently used.
        map.getStatus("a");
        // Pinning c adds a third item, which drops b, the least recently used unpinned one, and
        // leaves a and c.
        map.setPinned("c", true);
        assertFalse(map.isTracked("b"));
        // d pushes out a, then e pushes out d; the pinned c stays, so only c and e remain.
        map.setStatus("d", READY);
        map.setStatus("e", READY);

        assertFalse(map.isTracked("a") || map.isTracked("d"));
        assertTrue(map.isTracked("c") && map.isTracked("e"));
        // Only a had a file: it is deleted and the listener hears of a alone, with success true.
        assertFalse(file.exists());
        assertEquals(List.of("atrue"), deleted);
    }

    @Test
    public void mergeTakesTheOtherMapsItemsOverItsOwn() {
        // Neither map has a delete listener.
        AudioCacheMap loaded = new AudioCacheMap(10, null), current = new AudioCacheMap(10, null);
        loaded.setPath("x", "/x.mp3");
        loaded.setPinned("x", true);
        loaded.setStatus("y", READY);
        current.setStatus("x", ERROR);
        current.setStatus("z", QUEUED);
        // The current map's items win: x loses its path and pin to current's ERROR status, y stays
        // as loaded and z is added.
        loaded.mergeFrom(current);

        assertFalse(loaded.isCached("x"));
        assertEquals(ERROR, loaded.getStatus("x"));
        assertEquals(READY, loaded.getStatus("y"));
        assertEquals(QUEUED, loaded.getStatus("z"));
    }
}
