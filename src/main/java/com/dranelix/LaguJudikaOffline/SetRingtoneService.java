/*
 * Runs one request at a time on the IntentService worker thread. onHandleIntent reads the track,
 * its assets folder and a RingtoneManager sound type from the intent extras, then opens the
 * track's audio and builds the media-store columns. It stores the audio as a shared file through
 * insertShared or insertFile, depending on the Android version, and sets the new row as the
 * default sound of that type. Every request ends with one local broadcast: RINGTONE_SET on
 * success, or ERROR when any step throws an IOException or RuntimeException.
 */
package com.dranelix.LaguJudikaOffline;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the device's ringtone, notification or alarm sound: copies it into the shared
 * folder for that kind of sound, adds it to the media store as that kind and makes it the default.
 * Ends in the RINGTONE_SET broadcast, or in ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.dranelix.LaguJudikaOffline.SetRingtoneService.";
    private static final String SHARED_CACHE_FILENAME = "audio_cache.dat";
    private static final Uri MEDIA = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type reads as 0, which matches no sound type, so getDirectory throws and the
        // request ends in ERROR.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
        String action = PREFIX + "RINGTONE_SET";
        // The input stream is closed when the block ends, whichever storage path ran or failed.
        try (InputStream in = open(item, folder)) {
            String name = Uri.parse(item.uri).getLastPathSegment();
            // The extension is the text after the last dot, lowered, so "Song.MP3" gives "mp3". A
            // name with no dot has lastIndexOf -1, so the whole name is tried as the extension.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
            ContentValues values = new ContentValues();
            // An empty or missing title falls back to the file name.
            values.put(MediaStore.MediaColumns.TITLE, ((item.title != null) && (item.title.length() > 0)) ? item.title : name);
            // A sound without an audio type can't be made the default: an unknown one is taken as MP3.
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
            // For a valid type exactly one of the three flags is true, marking the row as that
            // kind of sound.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            // From Android 10 the media store writes into the shared folder itself; before that,
            // the file is written straight into the public folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                uri = insertShared(getDirectory(type), name, values, in);
            } else {
                uri = insertFile(new File(Environment.getExternalStoragePublicDirectory(getDirectory(type)), name), values, in);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            // item may be null when the extra is missing, so the message checks it before reading
            // its uri.
            Log.e(TAG, "Unable to set " + ((item != null) ? item.uri : null) + " as sound type " + type, e);
            action = PREFIX + "ERROR";
        }
        Intent result = new Intent(action);
        // The broadcast is local to the app, so only receivers registered with
        // LocalBroadcastManager get it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The shared storage folder for the kind of sound. */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /** An asset under the folder; a remote file from the audio cache when downloaded, else its URL. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isLocalAsset()) {
            // Asset paths join the folder and the track's uri, so folder "songs" and uri "a.mp3"
            // open "songs/a.mp3". An empty or null folder opens the uri at the assets root.
            return getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCache(SHARED_CACHE_FILENAME);
        // A cached copy is read in place of the network. The cache may be null, and then the URL
        // is fetched.
        if ((cache != null) && cache.isCached(item.uri)) {
            return new FileInputStream(cache.getPath(item.uri));
        }
        return new URL(item.uri).openStream();
    }

    /**
     * From Android 10 the media store places the file: it is written through the new row, which
     * replaces an earlier one of the same name in the folder.
     */
    private Uri insertShared(String directory, String name, ContentValues values, InputStream in) throws IOException {
        String relativePath = directory + "/";
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // Earlier rows with the same folder and name are removed first. The same relativePath
        // string is used for the stored value and for the query, so they match.
        deleteRows(MediaStore.MediaColumns.RELATIVE_PATH + " = ? AND " + MediaStore.MediaColumns.DISPLAY_NAME + " = ?", relativePath, name);
        Uri uri = insert(values);
        try (OutputStream out = getContentResolver().openOutputStream(uri)) {
            copy(in, out);
        } catch (IOException e) {
            // A failed copy deletes the new row so no entry stays without its audio.
            getContentResolver().delete(uri, null, null);
            throw e;
        }
        return uri;
    }

    /** Before Android 10 the file is copied into the folder and its row names its path. */
    private Uri insertFile(File file, ContentValues values, InputStream in) throws IOException {
        File directory = file.getParentFile();
        // The folder is created when missing, and a failed mkdirs is reported as an IOException.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create " + directory);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
        // The path and size are set only after the copy, so SIZE is the length actually written.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Any row already naming this path is removed, so the new insert leaves one row for the
        // file.
        deleteRows(MediaStore.MediaColumns.DATA + " = ?", file.getAbsolutePath());
        return insert(values);
    }

    private void deleteRows(String selection, String... selectionArgs) {
        ContentResolver resolver = getContentResolver();
        // query can return null; try-with-resources skips closing a null resource, and the loop's
        // null check skips the deletes.
        try (Cursor cursor = resolver.query(MEDIA, new String[]{MediaStore.MediaColumns._ID}, selection, selectionArgs, null)) {
            while ((cursor != null) && cursor.moveToNext()) {
                resolver.delete(ContentUris.withAppendedId(MEDIA, cursor.getLong(0)), null, null);
            }
        }
    }

    private Uri insert(ContentValues values) throws IOException {
        Uri uri = getContentResolver().insert(MEDIA, values);
        // A null result from insert is turned into an IOException so onHandleIntent reports ERROR.
        if (uri == null) {
            throw new IOException("Unable to add " + values.getAsString(MediaStore.MediaColumns.TITLE) + " to the media store");
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 at end of stream, which ends the loop; with an 8192-byte buffer it won't
        // return 0 before then.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
