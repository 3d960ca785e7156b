/*
 * Holds the cache state of one track as public fields that callers read and write directly, and
 * offers one shared empty item so a lookup miss can return an object rather than null.
 */
package com.cyrevik.abuali_anasheeds;

/**
 * One entry of a cache map: the file a track is downloaded to, whether that file is kept
 * (pinned), the track's status and its download progress.
 */
public class CacheItem {

    public enum ItemStatus {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * Built once with the field defaults (not pinned, status NONE, an empty filePath, progress 0),
     * and empty() returns this same instance every time.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean pinned;
    public ItemStatus status = ItemStatus.NONE;
    public String filePath = "";
    public int progress;

    /**
     * A shared item with no file and status NONE, given for keys a map does not hold.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
