/*
 * An immutable value built from one status line. The constructor takes its fields in that line's
 * order, and the empty() singleton, with all zeros and an empty title, stands for no status. The
 * fields are package-private and read directly; only the title has a getter.
 */
package com.cyrevik.abuali_anasheeds;

/**
 * A SHOUTcast server's status: whether the stream is up, its listener counts, its bitrate in
 * kbit/s and the song now playing.
 */
final class TrackResult {

    /**
     * All counts are zero and the title is "", so code reading an empty result needs no null
     * checks.
     */
    private static final TrackResult EMPTY = new TrackResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    /** Unique listeners. */
    final int listenerTotal;
    final int bitrate;
    private final String songTitle;

    /**
     * The arguments follow the order of the status line.
     */
    TrackResult(final int _currentListeners, final int _status, final int _peakListeners,
                final int _maxListeners, final int _listenerTotal, final int _bitrate,
                final String _songTitle) {
        currentListeners = _currentListeners;
        status = _status;
        peakListeners = _peakListeners;
        maxListeners = _maxListeners;
        listenerTotal = _listenerTotal;
        bitrate = _bitrate;
        songTitle = _songTitle;
    } // end TrackResult

    /**
     * The shared "no status" answer. Callers compare with it by reference.
     */
    static TrackResult empty() {
        return EMPTY;
    } // end empty

    /**
     * Returns "" for the empty result; other titles are returned exactly as passed to the
     * constructor.
     */
    String getSongTitle() {
        return songTitle;
    } // end getSongTitle
} // end TrackResult
