/*
 * Runs download requests one at a time on the IntentService worker, copying FROM_URI over HTTP
 * into TO_PATH and announcing DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR as local
 * broadcasts that carry the request's extras. Cancel intents are recorded in cancelTimes by
 * onStartCommand on the main thread, so a running download sees them at its next read. A request
 * counts as cancelled when its TIMESTAMP is not later than its URL's last cancel time. Once a
 * download has started, any outcome but DOWNLOADED deletes the target file.
 */
package com.dranelix.LaguJudikaOffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other, and reports each step as a local
 * broadcast that carries the request's extras back. CANCEL stops a queued or running download of
 * its URL and removes the partial file.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.dranelix.LaguJudikaOffline.extra.";
    private static final String ACTION_CANCEL = "com.dranelix.LaguJudikaOffline.FileDownloader.action.CANCEL";
    /**
     * Each broadcast action is this prefix plus the step name, such as BROADCAST + "PROGRESS".
     */
    private static final String BROADCAST = "com.dranelix.LaguJudikaOffline.FileDownloader.broadcast.";
    private static final int TIMEOUT_MILLIS = 30000;
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * The time of the last cancel of each URL: a request made until then is not downloaded, and the
     * worker stops a running one at its next read.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is recorded here, on the main thread, since the worker is busy with the download. It
     * still goes through the queue, so that the service stops only after its last start.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA + "FROM_URI");
            if (url != null) {
                // A cancel without TIMESTAMP takes the current wall-clock time, so it covers every
                // request stamped up to now.
                cancelTimes.put(url, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        // A request without TIMESTAMP counts as time 0, so any recorded cancel of its URL cancels
        // it.
        long time = intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // The reply starts as ERROR and changes only on cancel or success, so the file-exists
        // branch stays an error with its message.
        Intent reply = reply(intent, "ERROR");
        if (isCancelled(url, time)) {
            reply.setAction(BROADCAST + "CANCELLED");
        } else if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            reply.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.download_error_file_exists, file.getPath()));
        } else {
            send(reply(intent, "DOWNLOADING"));
            try {
                download(intent, url, file);
                // A cancel during the copy ends download normally with a partial file, so it is
                // checked again here.
                reply.setAction(BROADCAST + (isCancelled(url, time) ? "CANCELLED" : "DOWNLOADED"));
            } catch (IOException e) {
                if (isCancelled(url, time)) {
                    reply.setAction(BROADCAST + "CANCELLED");
                } else {
                    reply.putExtra(EXTRA + "ERROR_MESSAGE", e.getLocalizedMessage());
                }
            }
            // Covers CANCELLED and ERROR; the file-exists branch never gets here, so an existing
            // file is kept.
            if (!reply.getAction().endsWith("DOWNLOADED")) {
                file.delete();
            }
        }
        send(reply);
    }

    /** Copies the body to the file until it ends or the download is cancelled. */
    private void download(Intent request, String url, File file) throws IOException {
        long time = request.getLongExtra(EXTRA + "TIMESTAMP", 0L);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 2xx, such as 404, fails the download with the code in the
            // message.
            if ((code < 200) || (code > 299)) {
                throw new IOException(getString(R.string.download_error_response, code));
            }
            String contentType = connection.getContentType();
            // Keeps only the lowercased media type: "Audio/MPEG; q=1" becomes "audio/mpeg", so the
            // list must hold lowercase types.
            String mimeType = (contentType != null) ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if ((unacceptable != null) && unacceptable.contains(mimeType)) {
                throw new IOException(getString(R.string.download_error_content_type, mimeType));
            }
            // Is -1 when the length is unknown, and TOTAL_BYTES is then left out of progress
            // broadcasts.
            long total = connection.getContentLength();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long nextProgress = 0;
                int count;
                // The cancel check follows a read, so the chunk read after a cancel is not
                // written; leaving the loop closes both streams.
                while (((count = in.read(buffer)) >= 0) && !isCancelled(url, time)) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    long now = SystemClock.elapsedRealtime();
                    // nextProgress starts at 0, so the first chunk always reports; then at most
                    // one PROGRESS per 500 ms, e.g. chunks at 0, 200 and 600 ms report at 0 and
                    // 600.
                    if (now >= nextProgress) {
                        nextProgress = now + PROGRESS_INTERVAL_MILLIS;
                        Intent progress = reply(request, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
                        if (total >= 0) {
                            progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        }
                        send(progress);
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    private boolean isCancelled(String url, long time) {
        Long cancelTime = cancelTimes.get(url);
        // Equal times count as cancelled, while a request stamped after the last cancel of its URL
        // runs.
        return (cancelTime != null) && (time <= cancelTime);
    }

    private static Intent reply(Intent request, String what) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, so receivers get FROM_URI, TO_PATH and the rest back with
        // each reply.
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
