/*
 * Runs each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * item, the asset folder and the RingtoneManager type from the intent. setSound builds the
 * MediaStore values and writes the file by one of two paths, chosen by SDK level. openSound
 * supplies the bytes from an asset, a cached download or the network. Any exception from these
 * steps becomes a false result, so exactly one broadcast answers each intent.
 */
package com.cyrevik.abuali_anasheeds;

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
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track's sound is
 * copied into the public Ringtones, Notifications or Alarms folder, added to MediaStore.Audio and
 * set with RingtoneManager. One job runs at a time. The result is the local broadcast RINGTONE_SET,
 * or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The extras a caller fills: the AudioItem parcelable, the assets folder for bundled tracks,
     * and a RingtoneManager TYPE_ constant.
     */
    static final String EXTRA_AUDIO_ITEM =
            "com.cyrevik.abuali_anasheeds.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER =
            "com.cyrevik.abuali_anasheeds.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE =
            "com.cyrevik.abuali_anasheeds.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Both result actions carry category DEFAULT, so a receiver's IntentFilter must list that
     * category to match them.
     */
    static final String ACTION_RINGTONE_SET =
            "com.cyrevik.abuali_anasheeds.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR =
            "com.cyrevik.abuali_anasheeds.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        // The name given to super names the worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean result = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // The type defaults to -1 when it is missing; getDirectoryType then throws
            // IllegalArgumentException, which the catch below turns into ERROR.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
            // Items whose source reports isLive are never copied, so result stays false and ERROR
            // is sent.
            if (item != null && !item.source.isLive()) {
                try {
                    result = setSound(item, folder, type);
                }
                catch (IOException | RuntimeException e) {
                    // Any failed step is reported as ERROR.
                }
            }
        }
        // A null intent or a missing item also ends here with ERROR, so every request gets an
        // answer.
        Intent broadcast = new Intent(result ? ACTION_RINGTONE_SET : ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies the sound into the public folder of the type as a MediaStore.Audio row flagged for
     * the type, and makes the row the type's default.
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // This runs first, so an invalid type fails before any file or row exists.
        String directoryType = getDirectoryType(type);
        // The file name is the URI's last path segment: a uri ending in ".../song.mp3" gives
        // "song.mp3". Every copy of the same track therefore reuses that name.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        // A null or empty title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : name);
        // The name is encoded before getFileExtensionFromUrl reads its extension. An unknown
        // extension gives null, and then no MIME_TYPE is put.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(Uri.encode(name)));
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // Exactly one of the three type flags is true, matching the folder chosen by
        // getDirectoryType, and IS_MUSIC marks the copy as not music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE,
                type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM,
                type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri soundUri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 on, MediaStore makes the file in the public folder, and the sound
            // is written through the row.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType + "/");
            // The input is opened before the insert, so a missing asset or a failed download
            // throws before any row has been made.
            try (InputStream in = openSound(item, folder)) {
                // With DISPLAY_NAME and RELATIVE_PATH set, the insert creates the file; a null Uri
                // means it failed, and the job reports ERROR.
                soundUri = resolver.insert(contentUri, values);
                if (soundUri == null) {
                    return false;
                }
                try (OutputStream out = resolver.openOutputStream(soundUri)) {
                    copy(in, out);
                }
                catch (IOException | RuntimeException e) {
                    // The outputs are already closed when this catch runs. Deleting the row
                    // removes the partial file from the folder, and the rethrow carries the error
                    // to onHandleIntent.
                    resolver.delete(soundUri, null, null);
                    throw e;
                }
            }
        }
        else {
            File directory = Environment.getExternalStoragePublicDirectory(directoryType);
            // The return value of mkdirs is not checked, because it is false for an existing
            // folder too; a folder that cannot be made shows up when FileOutputStream throws.
            directory.mkdirs();
            File file = new File(directory, name);
            try (InputStream in = openSound(item, folder)) {
                // A file of the same name left by an earlier copy is overwritten.
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                catch (IOException e) {
                    file.delete();
                    throw e;
                }
            }
            String path = file.getAbsolutePath();
            // SIZE is read after the stream has closed, when the file is complete.
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            // MediaStore holds one row a file: a row made by an earlier copy is updated instead.
            try (Cursor cursor = resolver.query(contentUri,
                    new String[] { MediaStore.MediaColumns._ID },
                    MediaStore.MediaColumns.DATA + "=?", new String[] { path }, null)) {
                // A null cursor or no match leaves soundUri null, which falls through to the
                // insert below.
                if (cursor != null && cursor.moveToFirst()) {
                    soundUri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                    resolver.update(soundUri, values, null, null);
                }
            }
            if (soundUri == null) {
                // DATA is put only for a new row; it holds the path that the query above matches
                // on later copies.
                values.put(MediaStore.MediaColumns.DATA, path);
                soundUri = resolver.insert(contentUri, values);
                if (soundUri == null) {
                    return false;
                }
            }
        }
        // soundUri is non-null on both paths here. Without permission to write system settings
        // this call throws SecurityException, which onHandleIntent reports as ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return true;
    }

    /**
     * Copies in 8192-byte chunks until read returns -1. Neither stream is closed here; the
     * callers' try-with-resources own them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * A bundled asset is read from folder/uri (uri alone without a folder). A remote file is read
     * from its downloaded cache file when there is one, and otherwise fetched from its URL.
     */
    private InputStream openSound(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // For example, folder "tracks" and uri "a.mp3" open "tracks/a.mp3".
            String assetPath = folder != null && folder.length() > 0
                    ? folder + "/" + item.uri : item.uri;
            return getAssets().open(assetPath);
        }
        // The map is looked up by its file name and may be null. A listed file that no longer
        // exists on disk falls through to the network.
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        if (map != null && map.hasFile(item.uri)) {
            File file = new File(map.getPath(item.uri));
            if (file.exists()) {
                return new FileInputStream(file);
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // The limits are 15 s to connect and 30 s of waiting for data; exceeding either throws
        // SocketTimeoutException, an IOException that becomes ERROR.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // getInputStream throws for an error status.
        return connection.getInputStream();
    }

    /**
     * The public folder of a RingtoneManager type; anything else throws
     * IllegalArgumentException.
     */
    private static String getDirectoryType(int type) {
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
}
