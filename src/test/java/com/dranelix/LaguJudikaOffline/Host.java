/*
 * Lets tests drive the app under Robolectric as a device would, through launch, restart, tap,
 * choose, run and runFor. install hooks Robolectric once per test application: AsyncTasks go to a
 * thread pool counted by pendingTasks, binds reach real services, and each MP3 asset's tags and
 * length are published; serve publishes loopback URLs the same way. run then drains the main
 * looper, started-service intents and background tasks in rounds until a round finds nothing left.
 * restart clears the services and the app's static fields so the next start behaves like a new
 * process, while stop clears the server, services and media that the static maps keep between
 * calls.
 */
package com.dranelix.LaguJudikaOffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Does the part of the host's work that Robolectric leaves undone: a service started through
 * startService, startForegroundService or a sent PendingIntent reaches the real service class (one
 * instance per class, IntentService work run to its end), bindService reaches the real service's
 * binder, AsyncTasks run on a background thread, and MediaPlayer and MediaMetadataRetriever get
 * what a device would read from the files the app plays.
 */
final class Host {
    /**
     * One controller per service class, created on the first start or bind and kept until restart,
     * stop or an IntentService stopping itself.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Bytes of each published MP3, by the data source string that MediaPlayer and the retriever
     * see.
     */
    private static final Map<String, byte[]> media = new HashMap<>();
    /**
     * Intents of binds, held by identity: Robolectric also queues each bound intent as a started
     * service, and run() must skip that exact object.
     */
    private static final Set<Intent> boundIntents = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * AsyncTasks handed to the pool and not yet finished; run() waits for this to reach zero.
     */
    private static final AtomicInteger pendingTasks = new AtomicInteger();
    private static final ExecutorService background = Executors.newCachedThreadPool();
    /**
     * Raised for each delivered start, so each onStartCommand gets a new id.
     */
    private static int startId;
    private static HttpServer server;
    /**
     * The application that install last prepared; Robolectric makes a new one for each test, so a
     * change marks a new test.
     */
    private static Application installedFor;

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app as Android would: the launcher activity of the manifest, created and resumed. */
    static <T extends Activity> ActivityController<T> launch() throws Exception {
        // install returns at once when this test's application is already prepared, so launch can
        // follow serve or storePlaylist.
        install();
        return start();
    }

    /**
     * Ends the app as a device ends its process (the screen closed, the services destroyed and
     * their last work done, the static state gone) and starts it again.
     */
    static <T extends Activity> ActivityController<T> restart(ActivityController<?> running) throws Exception {
        // The screen's own shutdown work runs first, before the services are destroyed.
        running.pause().stop().destroy();
        run();
        // Destroys every service still running, as the end of the process would.
        for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
            controller.destroy();
        }
        services.clear();
        // Runs what the destroys posted; any service that work starts again is dropped by the
        // second clear, so start() begins with none.
        run();
        services.clear();
        boundIntents.clear();
        resetStatics();
        return start();
    }

    /** The static state of the app's classes, as a new process has it. */
    private static void resetStatics() {
        // The cache service's maps, the broadcast manager singleton and the player instance are
        // static, so without this they would carry over into the next start.
        try {
            Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
            cacheMaps.setAccessible(true);
            cacheMaps.set(null, null);
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
            Field player = AudioService.class.getDeclaredField("instance");
            player.setAccessible(true);
            player.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Audio565924_PlaylistManager.setCurrentPlaylist(null);
        NetworkChecker.setContext(null);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> start() throws Exception {
        // Resolves the launcher activity from the manifest instead of naming a class.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(app(), info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Class<T> activityClass = (Class<T>) Class.forName(info.activityInfo.name);
        // setup creates, starts and resumes the activity; run() then lets its services and tasks
        // settle.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        run();
        return controller;
    }

    /** Prepares the host once per test's app: bound services, background work and media. */
    static void install() throws IOException {
        if (installedFor == app()) {
            return;
        }
        installedFor = app();
        // Drops the server, services and media of the previous test.
        stop();
        resetStatics();
        // AsyncTasks run on the pool instead of the paused main looper, and pendingTasks lets
        // run() wait for them; the decrement sits in finally so a failing task still counts as
        // done.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            pendingTasks.incrementAndGet();
            background.execute(() -> {
                try {
                    task.run();
                } finally {
                    pendingTasks.decrementAndGet();
                }
            });
        });
        // Turns a file descriptor into a data source key of "fd:" and a hash of up to the first
        // 4096 bytes at its offset, so opening the same asset again gives the key it was published
        // under.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            ByteBuffer head = ByteBuffer.allocate(4096);
            try {
                new FileInputStream(fd).getChannel().read(head, offset);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return "fd:" + Arrays.hashCode(Arrays.copyOf(head.array(), head.position()));
        });
        ShadowMediaPlayer.setMediaInfoProvider(Host::mediaInfo);
        // Publishes every MP3 in the assets root under the key that opening it through a
        // descriptor gives.
        for (String name : app().getAssets().list("")) {
            if (name.endsWith(".mp3")) {
                try (AssetFileDescriptor afd = app().getAssets().openFd(name)) {
                    publish(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                            read(app().getAssets().open(name)));
                }
            }
        }
        routeBinds();
    }

    /**
     * Makes bindService reach the real service of the intent's class, created on the first bind.
     * Robolectric also records a bind as a started service; run() skips those records.
     */
    private static void routeBinds() {
        try {
            ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
            Field field = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
            field.setAccessible(true);
            Class<?> wrapper = Class.forName(ShadowInstrumentation.class.getName() + "$ServiceConnectionDataWrapper");
            Constructor<?> constructor = wrapper.getConstructor(ComponentName.class, IBinder.class);
            // A map whose getOrDefault ignores its entries: for each lookup it records the intent,
            // creates or reuses the real service of the intent's class and wraps its onBind binder
            // with the intent's component.
            field.set(instrumentation, new HashMap<Object, Object>() {
                @Override
                public Object getOrDefault(Object key, Object fallback) {
                    Intent intent = ((Intent.FilterComparison) key).getIntent();
                    boundIntents.add(intent);
                    Service service = service(serviceClass(intent), intent);
                    try {
                        return constructor.newInstance(intent.getComponent(), service.onBind(intent));
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the app until it rests: posted work, started services and background tasks. */
    static void run() {
        // Work in one round can post more: a delivered start can queue main-thread work or tasks,
        // and a finished task posts its result, so rounds repeat until one finds nothing; 200
        // rounds without rest fail the test.
        for (int round = 0; round < 200; round++) {
            boolean busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app()).getNextStartedService()) != null) {
                // A bound intent queued as a start is dropped here rather than delivered, since
                // routeBinds already created its service.
                if (!boundIntents.remove(started)) {
                    deliver(started);
                }
                busy = true;
            }
            // Waits up to 20 s per round for background tasks; a task still running after that
            // keeps the round busy, and the next round waits again.
            long deadline = System.currentTimeMillis() + 20000;
            while ((pendingTasks.get() > 0) && (System.currentTimeMillis() < deadline)) {
                busy = true;
                Thread.yield();
            }
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
        throw new AssertionError("the app never came to rest");
    }

    /** Lets the clock run on, then runs the app until it rests. */
    static void runFor(Duration duration) {
        // Advances the main looper's clock by the duration, running the work that falls due on the
        // way.
        ShadowLooper.idleMainLooper(duration.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
        run();
    }

    /** The running instance of a service class, or null. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T running(Class<T> serviceClass) {
        // Null when no start or bind has created the service yet, or after an IntentService
        // stopped itself.
        ServiceController<? extends Service> controller = services.get(serviceClass);
        return (controller != null) ? (T) controller.get() : null;
    }

    @SuppressWarnings("unchecked")
    private static Service service(Class<? extends Service> serviceClass, Intent intent) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        // A second start or bind reuses the service created first, so one instance serves each
        // class.
        if (controller == null) {
            controller = Robolectric.buildService((Class<Service>) serviceClass, intent).create();
            services.put(serviceClass, controller);
        }
        return controller.get();
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void deliver(Intent intent) {
        Class<? extends Service> serviceClass = serviceClass(intent);
        Service service = service(serviceClass, intent);
        service.onStartCommand(intent, 0, ++startId);
        // An IntentService works on its own looper; idling that looper here runs its queued work
        // to the end before returning, and the main looper then takes what that work posted.
        if (service instanceof IntentService) {
            try {
                Field looperField = IntentService.class.getDeclaredField("mServiceLooper");
                looperField.setAccessible(true);
                shadowOf((Looper) looperField.get(service)).idle();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // An IntentService that stopped itself is destroyed and forgotten, so the next start
        // creates a new one; other services stay running.
        if (shadowOf(service).isStoppedBySelf() && (service instanceof IntentService)) {
            services.remove(serviceClass).destroy();
        }
    }

    /**
     * Serves a body on loopback under the path and returns its URL; an MP3 body also becomes
     * what MediaPlayer and MediaMetadataRetriever read from that URL.
     */
    static String serve(String path, String contentType, byte[] body) throws IOException {
        if (server == null) {
            // One server per test on a free loopback port, handling requests on the shared pool so
            // its handlers do not run on the test thread.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setExecutor(background);
            server.start();
        }
        // Every request gets the whole body with a matching Content-Length; HttpServer takes each
        // path once, so a server serves a path only once.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        // Only audio types are published; any other body stays unknown to the player and the
        // retriever.
        if (contentType.startsWith("audio/")) {
            publish(DataSource.toDataSource(url), body);
        }
        return url;
    }

    /**
     * Stores the screen's playlist as the playlist manager saves it, just now, so that the next
     * start loads it (FRESH) instead of the shipped tracks.
     */
    static void storePlaylist(AudioItem... items) throws IOException {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio565924/playlist_0",
                app().getString(R.string.Audio565924_activity_title));
        Playlist playlist = expander.build();
        playlist.items.addAll(Arrays.asList(items));
        new Playlist.PlaylistLoader(playlist).save(app(), "Audio565924_playlist.json");
    }

    /** The row at the position, laid out as the next frame would. */
    private static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Measures and lays the list out at its current size so the holder for the position exists
        // even though no frame has been drawn.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The context menu a long press opens on the row at the position. */
    static Menu contextMenu(Activity activity, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Fills the menu as a long press on the row would.
        row(activity, position).createContextMenu(menu);
        return menu;
    }

    /** Chooses the context menu's entry of the group, then runs the app until it rests. */
    static void choose(Activity activity, Menu menu, int groupId) {
        // Only the first entry of the group is chosen; a menu without one fails the test.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == groupId) {
                activity.onContextItemSelected(menu.getItem(i));
                run();
                return;
            }
        }
        throw new AssertionError("no entry of group " + groupId);
    }

    /** Taps the row at the position, then runs the app until it rests. */
    static void tap(Activity activity, int position) {
        row(activity, position).performClick();
        run();
    }

    /** The bytes of a shipped asset. */
    static byte[] asset(String name) throws IOException {
        return read(app().getAssets().open(name));
    }

    static void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        services.clear();
        media.clear();
        boundIntents.clear();
    }

    private static void publish(DataSource source, byte[] mp3) {
        // The tags become the retriever's metadata for the source, and the length is added as text
        // in milliseconds.
        media.put(key(source), mp3);
        Map<Integer, String> tags = Mp3.tags(mp3);
        for (Map.Entry<Integer, String> tag : tags.entrySet()) {
            ShadowMediaMetadataRetriever.addMetadata(source, tag.getKey(), tag.getValue());
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION,
                Integer.toString(Mp3.durationMillis(mp3)));
    }

    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        String key = key(source);
        byte[] mp3 = media.get(key);
        // A data source that is the path of an existing file, such as a downloaded copy in the
        // cache directory, is read from disk.
        if ((mp3 == null) && new File(key).isFile()) {
            try {
                mp3 = Files.readAllBytes(new File(key).toPath());
            } catch (IOException e) {
                return null;
            }
        }
        // Null when neither the published media nor a file gives bytes for the source.
        return (mp3 != null) ? new ShadowMediaPlayer.MediaInfo(Mp3.durationMillis(mp3), 0) : null;
    }

    private static String key(DataSource source) {
        try {
            // DataSource keeps its string in a private field, read here by reflection.
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** What a device reads from an MP3 file: its ID3v2 text tags and its length. */
    static final class Mp3 {
        /**
         * Bitrates in kbps by the four-bit bitrate field of a frame header: one table for MPEG-1
         * and one for the other versions.
         */
        private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

        private Mp3() {
        }

        /**
         * Zero when the data has no ID3v2 header; otherwise the size is four bytes of seven bits
         * each plus the 10-byte header, e.g. size bytes 0, 0, 2, 1 give (2 << 7) | 1 = 257, so the
         * audio starts at byte 267.
         */
        private static int tagSize(byte[] mp3) {
            if ((mp3.length < 10) || (mp3[0] != 'I') || (mp3[1] != 'D') || (mp3[2] != '3')) {
                return 0;
            }
            return 10 + (((mp3[6] & 0x7f) << 21) | ((mp3[7] & 0x7f) << 14) | ((mp3[8] & 0x7f) << 7) | (mp3[9] & 0x7f));
        }

        static Map<Integer, String> tags(byte[] mp3) {
            Map<Integer, String> tags = new HashMap<>();
            int end = tagSize(mp3);
            int at = 10;
            // Each frame has a 10-byte header of a four-letter id and a four-byte big-endian size;
            // the loop stops at the tag's end, at a zero size or at padding that starts with a
            // zero byte.
            while (at + 10 <= end) {
                String id = new String(mp3, at, 4, StandardCharsets.ISO_8859_1);
                int size = ((mp3[at + 4] & 0xff) << 24) | ((mp3[at + 5] & 0xff) << 16) | ((mp3[at + 6] & 0xff) << 8) | (mp3[at + 7] & 0xff);
                if ((size <= 0) || (id.charAt(0) == 0)) {
                    break;
                }
                // Skips the frame header and the first byte of the frame body, then reads the rest
                // as Latin-1 text.
                String text = new String(mp3, at + 11, size - 1, StandardCharsets.ISO_8859_1).trim();
                // The id's position in the list plus one is its metadata key, e.g. TPE1 at
                // position 1 gives 2 and TIT2 at 6 gives 7; the empty strings hold keys no frame
                // fills, and an unlisted id gives 0 and is skipped.
                int key = Arrays.asList("TALB", "TPE1", "", "", "", "", "TIT2", "TYER").indexOf(id) + 1;
                if (key > 0) {
                    tags.put(key, text);
                }
                at += 10 + size;
            }
            return tags;
        }

        /** The length of a constant-bitrate MP3, from the bitrate of its first frame. */
        static int durationMillis(byte[] mp3) {
            // Searches from after the tag for the first frame sync: a 0xFF byte followed by a byte
            // with its top three bits set; the bound keeps the header bytes read below inside the
            // array.
            int at = tagSize(mp3);
            while ((at + 4 < mp3.length) && !(((mp3[at] & 0xff) == 0xff) && ((mp3[at + 1] & 0xe0) == 0xe0))) {
                at++;
            }
            if (at + 4 >= mp3.length) {
                // Data with no frame sync after the tag is refused, and publish and mediaInfo pass
                // the exception on.
                throw new IllegalArgumentException("not an MP3 file");
            }
            // Both version bits set mean MPEG-1; the bitrate index is the top four bits of the
            // byte after next.
            boolean mpeg1 = (mp3[at + 1] & 0x18) == 0x18;
            int kbps = (mpeg1 ? MPEG1_KBPS : MPEG2_KBPS)[(mp3[at + 2] & 0xf0) >> 4];
            // Bytes from the first frame times 8 are bits, and bits over kilobits per second give
            // milliseconds, e.g. 16,000 bytes at 128 kbps give 128,000 / 128 = 1,000 ms.
            return (int) (((long) (mp3.length - at) * 8) / kbps);
        }
    }
}
