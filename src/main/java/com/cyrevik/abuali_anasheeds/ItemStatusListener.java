/*
 * Implementers receive the item's map key and its new status, not the CacheItem itself.
 */
package com.cyrevik.abuali_anasheeds;

/**
 * Told of each change of a cache item's status.
 */
public interface ItemStatusListener {

    void onItemStatusChanged(String key, CacheItem.ItemStatus status);
}
