/*
 * Fetches the status page with one blocking HTTP GET, reads at most about MAX_PAGE_BYTES of it and
 * parses it into a TrackResult. It answers the callback exactly once, with either the result or an
 * error code plus the page or failure text. parse() can also be used on its own for a page
 * obtained elsewhere.
 */
package com.cyrevik.abuali_anasheeds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast server's status page, /7.html on the stream's host and port. Its body is one
 * line: current listeners, status, peak listeners, max listeners, unique listeners, bitrate, song
 * title.
 */
final class MetadataFetcher {

    // Error codes: -1 the page is not a status line, -2 no page was read, -3 an HTTP error status.
    static final int ERROR_NOT_STATUS = -1;
    static final int ERROR_NO_PAGE = -2;
    static final int ERROR_HTTP_STATUS = -3;

    /**
     * Gets the status, or the error code with the page as read (for -2, the failure).
     */
    interface ResultCallback {
        void onResult(TrackResult result);

        void onError(String result, int error);
    } // end ResultCallback

    /**
     * Applied separately to the connect and to each read.
     */
    private static final int TIMEOUT_MILLIS = 10000;
    /** A server that sends its stream in place of the page is read no further than this. */
    private static final int MAX_PAGE_BYTES = 16384;

    private MetadataFetcher() {
    } // end MetadataFetcher

    /**
     * Runs on the calling thread and answers the callback once.
     */
    static void fetchStatus(final String streamUrl, final ResultCallback callback) {
        int code;
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection)
                    new URL(new URL(streamUrl), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast serves its pages to browsers only; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                code = connection.getResponseCode();
                // Below 400 the body comes from the input stream, otherwise from the error stream,
                // which may be null and then gives an empty page.
                InputStream in = code < 400
                        ? connection.getInputStream()
                        : connection.getErrorStream();
                page = in != null ? read(in) : "";
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            callback.onError(e.toString(), ERROR_NO_PAGE);
            return;
        }
        // Any status but 200, including other 2xx and 3xx codes, reports ERROR_HTTP_STATUS with
        // the body as read.
        if (code != HttpURLConnection.HTTP_OK) {
            callback.onError(page, ERROR_HTTP_STATUS);
            return;
        }
        TrackResult result = parse(page);
        if (result != null) {
            callback.onResult(result);
        } else {
            callback.onError(page, ERROR_NOT_STATUS);
        }
    } // end fetchStatus

    /**
     * The status line is the page's text without its tags. null when it has fewer than seven
     * fields or one of the six counts is not a number.
     */
    static TrackResult parse(final String page) {
        // Tags are stripped, and the split limit of 7 keeps commas inside the title. For example,
        // "<body>1,1,5,100,1,128,Artist - Song, Live</body>" gives the counts 1,1,5,100,1,128 and
        // the title "Artist - Song, Live".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] counts = new int[6];
        try {
            for (int i = 0; i < counts.length; i++) {
                counts[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // The counts go to TrackResult in page order.
        return new TrackResult(counts[0], counts[1], counts[2], counts[3], counts[4], counts[5],
                fields[6].trim());
    } // end parse

    private static String read(final InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            int n;
            // The limit is checked before each read, so the page can run up to 4095 bytes past
            // MAX_PAGE_BYTES; at 16000 bytes, one more 4096-byte read gives 20096.
            while (out.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // The bytes are decoded as UTF-8 whatever charset the server names.
        return out.toString("UTF-8");
    } // end read
} // end MetadataFetcher
