/*
 * Callers drive a track's cache entry through this interface: they set its pin, status and
 * progress, queue a download from a URI, delete it, and read back the item, its availability,
 * whether it names a file, and its path.
 */
package com.cyrevik.abuali_anasheeds;

/**
 * What a cache holder offers for the items of its current cache map, keyed by track URI.
 */
public interface AudioCacheController {

    void setItemPinned(String key, boolean pinned);

    void setItemStatus(String key, CacheItem.ItemStatus status);

    void setDownloadProgress(String key, int progress);

    boolean enqueueDownload(String fromUri);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean isItemAvailable(String key);

    boolean hasItemFile(String key);

    String getItemPath(String key);
}
