/*
 * Delete callback handed to FileDeleteTask after a merge load, holding the service and the path of
 * the file being deleted.
 */
package com.cyrevik.abuali_anasheeds;

final class MergeDeleteCallback implements FileDeleteTask.DeleteCallback {
    final AudioCacheService service;
    final String path;

    MergeDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public void onDeleted(boolean result) {

    }
}
