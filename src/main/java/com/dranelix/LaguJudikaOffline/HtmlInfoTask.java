package com.dranelix.LaguJudikaOffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the Shoutcast stats page /7.html of a live stream's server (the stream URL's scheme,
 * host and port) and reads it into a StreamInfo. The result is null when the page can't be had
 * or read.
 */
public class HtmlInfoTask extends TrackInfoTask<String, StreamInfo> {
    private static final int TIMEOUT_MILLIS = 15000;
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    private final ShoutcastInfoCallback callback;

    public HtmlInfoTask(ShoutcastInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(urls[0]);
            URL statsUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statsUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A Shoutcast server sends the stats page only to a browser; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    page.write(buffer, 0, n);
                    if (page.size() > MAX_PAGE_BYTES) {
                        // Not a stats page: a server that sends its stream here never ends.
                        return null;
                    }
                }
            }
            return parse(new String(page.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        callback.onStreamInfo(this, info);
    }

    /**
     * Reads a stats page: HTML tags around seven comma-separated fields, current listeners,
     * stream status, peak listeners, max listeners, unique listeners, bitrate and the song title,
     * which may itself hold commas. Null when the page doesn't hold them.
     */
    static StreamInfo parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamInfo info = new StreamInfo(fields[6].trim());
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return info;
    }
}
