/*
 * Serves download requests from an IntentService queue, except CANCEL, which onStartCommand
 * records at once in a map of cancel times keyed by URI. onHandleIntent checks that map before
 * connecting and again before every buffer read, and streams the body to a ".part" file. It
 * broadcasts each stage locally with the action BROADCAST plus the stage name. result() copies
 * every request extra into each broadcast, so receivers can match replies to requests by FROM_URI
 * or TO_PATH.
 */
package com.cyrevik.abuali_anasheeds;

import android.app.IntentService;
import android.content.Intent;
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
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on the worker thread. The body
 * is written to TO_PATH plus ".part", which replaces TO_PATH only once complete, so a file at
 * TO_PATH is always whole. An error status, a content type listed in UNACCEPTABLE_MIME_TYPES or a
 * failed write ends in ERROR with an ERROR_MESSAGE. Every broadcast carries the request's extras
 * (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT, ...).
 */
public class FileDownloader extends IntentService {

    /**
     * The actions sent are this prefix plus CANCELLED, DOWNLOADING, PROGRESS, DOWNLOADED or ERROR.
     */
    private static final String BROADCAST = "com.cyrevik.abuali_anasheeds.FileDownloader.broadcast.";
    private static final String CANCEL = "com.cyrevik.abuali_anasheeds.FileDownloader.action.CANCEL";

    /**
     * Cancel times by URI. A download of that URI whose TIMESTAMP is not later is cancelled,
     * whether it is running or still queued.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is caught here on the main thread, so it reaches the download that is running. The
     * intent is still queued, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Written here on the main thread and read on the worker thread, hence the concurrent map.
        // A CANCEL without TIMESTAMP uses the current time. Example: a download requested with
        // TIMESTAMP 1000 and cancelled at 2000 stops, while a new request for the same URI with
        // TIMESTAMP 3000 goes ahead.
        if (intent != null && CANCEL.equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra("com.cyrevik.abuali_anasheeds.extra.FROM_URI"),
                    intent.getLongExtra("com.cyrevik.abuali_anasheeds.extra.TIMESTAMP",
                            System.currentTimeMillis()));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || CANCEL.equals(intent.getAction()))
            return;
        String fromUri = intent.getStringExtra("com.cyrevik.abuali_anasheeds.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.cyrevik.abuali_anasheeds.extra.TO_PATH");
        // A request without TIMESTAMP counts as time 0, so any recorded cancel for its URI stops
        // it.
        long timestamp = intent.getLongExtra("com.cyrevik.abuali_anasheeds.extra.TIMESTAMP", 0);
        // Checked before connecting, so a request cancelled while still queued never touches the
        // network.
        if (isCancelled(fromUri, timestamp)) {
            send(result(intent, "CANCELLED"));
            return;
        }
        send(result(intent, "DOWNLOADING"));
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // A malformed URI throws MalformedURLException, which is an IOException, so it ends in
            // ERROR like a network failure.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.cyrevik.abuali_anasheeds.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // getInputStream throws for an error status.
            InputStream in = connection.getInputStream();
            String type = connection.getContentType();
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra("com.cyrevik.abuali_anasheeds.extra.UNACCEPTABLE_MIME_TYPES");
            // The type is cut at its parameters and lowercased, so "Audio/MPEG; charset=x" is
            // compared as "audio/mpeg"; list entries must be written in that form to match.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                throw new IOException("Unacceptable content type: " + type);
            // TOTAL_BYTES is 0 when the server gives no length.
            long total = Math.max(connection.getContentLengthLong(), 0);
            long bytes = 0;
            long lastProgressTime = 0;
            boolean cancelled;
            byte[] buffer = new byte[8192];
            // Try-with-resources closes the stream before the rename below, so the whole body is
            // on disk before the part file becomes TO_PATH.
            try (OutputStream out = new FileOutputStream(part)) {
                int count;
                // cancelled records why the loop ended: true if a cancel came in, false if read
                // returned -1. A cancel takes effect before the next buffer is read.
                while (!(cancelled = isCancelled(fromUri, timestamp))
                        && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // At most two progress broadcasts a second.
                    long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk always sends a PROGRESS
                    // broadcast.
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        Intent progress = result(intent, "PROGRESS");
                        progress.putExtra("com.cyrevik.abuali_anasheeds.extra.PROGRESS_BYTES", bytes);
                        progress.putExtra("com.cyrevik.abuali_anasheeds.extra.TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            }
            // A failed rename throws inside the try, so the catch below deletes the part file and
            // sends ERROR like any other failure.
            if (cancelled) {
                part.delete();
                send(result(intent, "CANCELLED"));
            }
            else if (part.renameTo(new File(toPath)))
                send(result(intent, "DOWNLOADED"));
            else throw new IOException("Unable to write " + toPath);
        }
        catch (IOException e) {
            // Removes whatever was written, so a failed download leaves no part file behind.
            part.delete();
            Intent error = result(intent, "ERROR");
            error.putExtra("com.cyrevik.abuali_anasheeds.extra.ERROR_MESSAGE", e.toString());
            send(error);
        }
        finally {
            // Runs on every path, including cancel and error.
            if (connection != null)
                connection.disconnect();
        }
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // The comparison is inclusive, so a cancel stamped in the same millisecond as the request
        // still cancels it.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private static Intent result(Intent request, String name) {
        // CATEGORY_DEFAULT lets receivers whose filters name that category match, and putExtras
        // copies every extra of the request.
        Intent result = new Intent(BROADCAST + name);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(request);
        return result;
    }

    private void send(Intent intent) {
        // Local broadcasts reach only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
