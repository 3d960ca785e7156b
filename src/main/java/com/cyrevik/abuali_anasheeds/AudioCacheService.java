/*
 * Keeps the map of cached audio items for the current cache file, starts downloads through
 * FileDownloader, and hands loading and saving of maps to AudioCacheLoader and AudioCacheSaver,
 * learning their outcomes from local broadcasts caught by four inner receivers registered in
 * onCreate. Item status changes from the map pass through itemListener, which stamps
 * lastChangeTime and rebroadcasts them; comparing that with lastSaveTime decides whether a save is
 * due. Maps are shared by name through a static registry. activeDownloads and pendingDownloads
 * track downloads while the service is in the foreground; when the count reaches zero, unsaved
 * changes are saved and the notification removed.
 */
package com.cyrevik.abuali_anasheeds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Name of the cache file whose map is current, empty until setCurrentFile runs; SAVE_CACHE and
     * LOAD_CACHE fall back to it when no FILENAME extra is given, and download() stamps it on each
     * request so receivers can tell whether a result belongs to the current map.
     */
    String currentFile = "";
    /**
     * Name of the load in flight; loadFile will not start a second load of the same name, and the
     * loader receiver clears it on a matching outcome.
     */
    private String loadingFile;
    /**
     * Name of the save in flight; startSaving will not restart it, and the saver receiver acts
     * only on results for this name, so once a save of another name starts, the earlier save's
     * result goes unheeded.
     */
    private String savingFile;
    /**
     * A load to start once the running save ends; every saver outcome for savingFile starts it,
     * and loadFile empties it when it starts that name.
     */
    private String pendingLoadFile = "";
    /**
     * Time in milliseconds of the last item change or applied load; there is unsaved work while it
     * is later than lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set when a SAVED result for savingFile arrives, not when the save is started.
     */
    private long lastSaveTime;

    /**
     * Turns the map's delete reports into DELETED broadcasts, or into an ERROR whose message names
     * the path when deletion failed.
     */
    private AudioCacheMap.MapEventListener mapListener = new AudioCacheMap.MapEventListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean deleted) {
            if (deleted)
                broadcastDeleted(key, path);
            else broadcastError(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * The map for currentFile; setCurrentFile and merge loads swap in other maps, and onDestroy
     * sets it to null, which the item accessors check before use.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Static so maps outlive a service instance and can be looked up by file name, as the saver
     * started from startSaving can; created on the first registration.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    private ItemStatusListener externalListener;
    /**
     * Attached as statusListener to whichever map is current, so each status change marks unsaved
     * work and goes out as a STATUS_CHANGE broadcast.
     */
    private ItemStatusListener itemListener = new ItemStatusListener() {
        @Override
        public void onItemStatusChanged(String key, CacheItem.ItemStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(key, status);
            if (externalListener != null)
                externalListener.onItemStatusChanged(key, status);
        }
    };

    /**
     * Created and registered in onCreate, unregistered and nulled in onDestroy; the null checks
     * there stop a second registration.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Local broadcasts stay inside the app's process; set in onCreate, before any receiver or
     * broadcast uses it.
     */
    LocalBroadcastManager broadcaster;
    /**
     * Download requests counted while in the foreground: one per download() call whose key is not
     * already pending, taken back when nothing was handed off or when a result for a counted key
     * arrives. It is clamped at zero, and reaching zero saves changes and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Keys handed to the downloader; created on the first add and set back to null whenever it
     * empties, so null means nothing is pending.
     */
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Reads the flag markNotFound writes under notfound_ plus the name; an empty name gives false
     * without opening the preferences.
     */
    static boolean isNotFound(Context context, String audioPath) {
        boolean notFound = false;
        if (audioPath.length() > 0) {
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null)
                notFound = sharedPreferences.getBoolean("notfound_" + audioPath, false);
        }
        return notFound;
    }

    /**
     * Starts a save of the current map under currentFile, but only when hasUnsavedChanges holds.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFile, cacheMap);
        }
    }

    /**
     * Registers the map under the name before starting AudioCacheSaver, so it can be found by that
     * name through getCacheMap; a null or empty name, a null map, or the name already being saved
     * does nothing.
     */
    private void startSaving(String audioPath, AudioCacheMap map) {
        if (audioPath != null && audioPath.length() > 0
                && map != null && !audioPath.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCacheMap(audioPath, map);
            intent.putExtra("com.cyrevik.abuali_anasheeds.extra.FILENAME", audioPath);
            savingFile = audioPath;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Saves the current map under the given name, which need not be currentFile.
     */
    final void saveFile(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Detaches this service's listeners from the map registered under the name; the map stays
     * registered for a save in flight.
     */
    final void closeCache(String filename) {
        // Only the listeners are cleared; the service's cacheMap field and the registry entry are
        // left as they are.
        AudioCacheMap map = getCacheMap(filename);
        if (map != null) {
            map.statusListener = null;
            map.mapEventListener = null;
        }
    }

    /**
     * The file of a cache item's path: the file of that name in the cache folder.
     */
    final String getCachePath(String path) {
        // Only the last segment of the path is kept: a path ending in music/track.mp3 maps to
        // track.mp3 inside the cache directory.
        return new File(cacheMap.getDirectory(), new File(path).getName()).getPath();
    }

    /**
     * Returns null for a null or empty key, before any map has been registered, or when nothing is
     * registered under the key.
     */
    public static AudioCacheMap getCacheMap(String cacheKey) {
        AudioCacheMap map = null;
        if (cacheKey != null && cacheKey.length() > 0 && cacheMaps != null)
            map = cacheMaps.get(cacheKey);
        return map;
    }

    /**
     * A null map removes the entry and a null or empty key is ignored; the ConcurrentHashMap lets
     * several threads read and write the registry at once.
     */
    public static void registerCacheMap(String key, AudioCacheMap cacheMap) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null)
                    cacheMaps.put(key, cacheMap);
                else cacheMaps.remove(key);
            }
        }
    }

    /**
     * Writes the flag isNotFound reads; apply() updates the in-memory preferences at once and
     * writes them to disk in the background.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences sharedPreferences =
                    context.getSharedPreferences("AudioCacheService",
                            MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor edit =
                        sharedPreferences.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + key, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Makes the map registered under the name current and points its listeners at this service.
     * With no registered map, a new empty one is registered and a load is started; the previous
     * map is neither merged nor saved here. With one, merge first calls mergeFrom on it with the
     * current map when the two differ; without merge the current map is simply replaced.
     */
    final void setCurrentFile(String cacheKey, boolean merge) {
        AudioCacheMap map = getCacheMap(cacheKey);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = itemListener;
            registerCacheMap(cacheKey, cacheMap);
            // The loader reports back by broadcast after this method returns; if currentFile still
            // names this file when LOADED arrives, the receiver calls this method again with
            // merge.
            loadFile(cacheKey);
        }
        else {
            map.mapEventListener = mapListener;
            map.statusListener = itemListener;
            if (merge) {
                if (cacheMap != null && map != cacheMap)
                    map.mergeFrom(cacheMap);
                cacheMap = map;
            }
            else cacheMap = map;
        }
        currentFile = cacheKey;
    }

    /**
     * Both times start at zero, so a new service has nothing unsaved; e.g. a change at 1000 and a
     * save result at 1500 give false until a later change, say at 1600, gives true.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE));
        // Channels exist only from Android O; this one is low importance with no lights, vibration
        // or badge, hidden on the lock screen, and its id matches the one the notification builder
        // uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already made a map; a new one is made only if the field is null or
        // holds the shared EMPTY_MAP.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Whichever map is current gets itemListener here, so its changes mark unsaved work and
        // are rebroadcast.
        cacheMap.statusListener = itemListener;

        if (downloaderReceiver == null) {
            // One receiver takes all five downloader actions and tells them apart by action.
            IntentFilter downloaderFilter =
                    new IntentFilter( "com.cyrevik.abuali_anasheeds.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.cyrevik.abuali_anasheeds.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.cyrevik.abuali_anasheeds.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.cyrevik.abuali_anasheeds.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.cyrevik.abuali_anasheeds.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.abuali_anasheeds.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cyrevik.abuali_anasheeds.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cyrevik.abuali_anasheeds.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // Cleared as the receiver is registered, so a new instance starts with no save in
                // flight.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cyrevik.abuali_anasheeds.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cyrevik.abuali_anasheeds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cyrevik.abuali_anasheeds.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cyrevik.abuali_anasheeds.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                // Likewise, a new instance starts with no load in flight.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            // Outcomes of AudioCacheUpdater runs, which record downloads stamped with another
            // cache file.
            IntentFilter filter = new IntentFilter( "com.cyrevik.abuali_anasheeds.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cyrevik.abuali_anasheeds.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cyrevik.abuali_anasheeds.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so outcomes of work still running, including the save
        // saveIfChanged starts below, are no longer handled by this instance.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves unsaved changes before the map is released; startSaving leaves the map in the
        // static registry under the saved name.
        saveIfChanged();

        // Listeners are detached so the map, which may live on in the registry, no longer calls
        // into this service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapEventListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action; START and SET_ITEM do nothing beyond starting the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.cyrevik.abuali_anasheeds.AudioCache.action.START")) {
            // nothing
        }
        else if (action.equals("com.cyrevik.abuali_anasheeds.AudioCache.action.SAVE_CACHE")) {
            String audioPath = intent.getStringExtra("com.cyrevik.abuali_anasheeds.extra.FILENAME");
            // Without a FILENAME extra the current file is used; if both are empty, saveFile
            // ignores the request.
            if ((audioPath == null || audioPath.length() == 0)
                    && currentFile != null && currentFile.length() > 0)
                audioPath = currentFile;
            // ONLY_IF_CHANGED makes the save conditional on hasUnsavedChanges; without it the save
            // always starts.
            if (!intent.getBooleanExtra("com.cyrevik.abuali_anasheeds.extra.ONLY_IF_CHANGED", false)
                || hasUnsavedChanges())
                saveFile(audioPath);
        }
        else if (action.equals("com.cyrevik.abuali_anasheeds.AudioCache.action.LOAD_CACHE")) {
            String audioPath = intent.getStringExtra("com.cyrevik.abuali_anasheeds.extra.FILENAME");
            if ((audioPath == null || audioPath.length() == 0)
                    && currentFile != null && currentFile.length() > 0)
                audioPath = currentFile;
            // An empty or missing name, or one already loading, is ignored by loadFile.
            loadFile(audioPath);
        }
        else if (action.equals("com.cyrevik.abuali_anasheeds.AudioCache.action.SET_ITEM")) {

        }
        else if (action.equals("com.cyrevik.abuali_anasheeds.AudioCache.action.DOWNLOAD")) {
            String fromUrl = intent.getStringExtra("com.cyrevik.abuali_anasheeds.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cyrevik.abuali_anasheeds.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cyrevik.abuali_anasheeds.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra("com.cyrevik.abuali_anasheeds.extra.AUTOPLAY_INTENT");
            // OVERWRITE and AUTOPLAY default to false when the extras are absent.
            download(fromUrl, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.cyrevik.abuali_anasheeds.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.cyrevik.abuali_anasheeds.extra.FROM_URI");
            // A missing FROM_URI makes deleteItem return false without effect.
            deleteItem(fromUri);
        }

        return START_NOT_STICKY; // Do not create it automatically.
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true; // Automatically invoke onRebind when a new client is bounded.
    }

    /**
     * These item setters and the getters below delegate to the current map, doing nothing or
     * returning an empty default once onDestroy has nulled it.
     */
    @Override
    public final void setItemPinned(String key, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(key, pinned);
        }
    }

    @Override
    public final void setItemStatus(String key, CacheItem.ItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final void setDownloadProgress(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    /**
     * A plain request: no overwrite of an existing file and no autoplay.
     */
    @Override
    public final boolean enqueueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the key is already pending, already cached with its file present, or
     * handed to FileDownloader; false for a null or empty key, a nulled map, or no connection.
     * Each call whose key is not pending counts one in activeDownloads and enters the foreground,
     * and the count is taken back when nothing was handed off. E.g. with nothing else running and
     * a cached file, the count goes 0 to 1 and back to 0, which saves changes and removes the
     * notification.
     */
    public final boolean download(
            String fromUri,
            boolean overwrite,
            boolean autoplay,
            PendingIntent autoplayIntent) {
        boolean result = false;
        // A repeat request for a pending key neither counts again nor restarts the download.
        if (isPendingDownload(fromUri))
            result = true;
        else {
            // The shared builder's text is cleared so the notification does not show an earlier
            // file's name before the first PROGRESS update.
            Notification notification = getNotificationBuilder().setContentText("").build();
            activeDownloads++;
            // PROGRESS broadcasts update this same notification id, and stopForeground removes it.
            startForeground(R.id.audio_download_notification, notification);
            if (cacheMap != null
                && fromUri != null && fromUri.length() > 0) {
                // With overwrite, or when the recorded file is gone from disk, the item is
                // downloaded again.
                if (!overwrite && cacheMap.hasFile(fromUri)) {
                    String path = cacheMap.getPath(fromUri);
                    if (new File(path).exists()) {
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.READY);
                        broadcastAlreadyCached(fromUri, path);
                        result = true;
                    }
                }
                // A cache hit has already set result, so this branch is skipped; without a
                // connection the item keeps its status and nothing is sent.
                if (!result && ConnectivityChecker.isConnected()) {
                    cacheMap.setStatus(fromUri, CacheItem.ItemStatus.QUEUED);
                    // The cache directory is made before a path inside it is created and handed to
                    // the downloader.
                    new File(cacheMap.getDirectory()).mkdirs();
                    String path = cacheMap.createPath(fromUri);
                    // The new path is stored in the map before the downloader starts, so
                    // getItemPath already gives it while the download runs.
                    cacheMap.setPath(fromUri, path);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.cyrevik.abuali_anasheeds.extra.FROM_URI",
                            fromUri);
                    downloadIntent.putExtra("com.cyrevik.abuali_anasheeds.extra.TO_PATH",
                            cacheMap.getPath(fromUri));
                    downloadIntent.putExtra("com.cyrevik.abuali_anasheeds.extra.ACCEPT_HEADER",
                            "audio/*");
                    downloadIntent.putExtra("com.cyrevik.abuali_anasheeds.extra.AUTOPLAY",
                            autoplay);
                    // Receivers compare this stamp with currentFile to decide whether the result
                    // belongs to the current map or to another cache file.
                    downloadIntent.putExtra("com.cyrevik.abuali_anasheeds.extra.AUDIO_CACHE_FILENAME",
                            currentFile);
                    downloadIntent.putExtra("com.cyrevik.abuali_anasheeds.extra.TIMESTAMP",
                            System.currentTimeMillis());
                    if (autoplayIntent != null)
                        downloadIntent.putExtra("com.cyrevik.abuali_anasheeds.extra.AUTOPLAY_INTENT",
                                autoplayIntent);
                    downloadIntent.putExtra("com.cyrevik.abuali_anasheeds.extra.OVERWRITE",
                            false);
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.cyrevik.abuali_anasheeds.extra.UNACCEPTABLE_MIME_TYPES",
                            mimeTypes);
                    startService(downloadIntent);
                    // LocalBroadcastManager delivers broadcasts later on the main thread, so the
                    // key is pending before any downloader result is handled.
                    addPendingDownload(fromUri);
                    result = true;
                }

            }
            // Nothing was handed to the downloader, so no result will drop the count for this
            // request.
            if (!isPendingDownload(fromUri)) {
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
        return result;
    }

    /**
     * Returns true whenever the map has a file recorded for the key, before the delete has run;
     * the outcome comes later as a DELETED or ERROR broadcast. A recorded file already missing
     * from disk is just unpinned and set READY with no broadcast, and a recorded empty path
     * changes nothing.
     */
    @Override
    public final boolean deleteItem(String key) {
        boolean result = false;
        if (cacheMap != null
                && key != null && key.length() > 0
                && cacheMap.hasFile(key)) {
            String path = cacheMap.getPath(key);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // FileDeleteTask runs with the path and calls back with whether the file was
                    // deleted; the callback uses the cacheMap field as it is when the callback
                    // runs.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean result) {
                            if (result) {
                                cacheMap.setPinned(key, false);
                                cacheMap.setStatus(key, CacheItem.ItemStatus.READY);
                                broadcastDeleted(key, path);
                            }
                            else broadcastError(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                }
                else {
                    cacheMap.setPinned(key, false);
                    cacheMap.setStatus(key, CacheItem.ItemStatus.READY);
                }
            }
            result = true;
        }
        return result;
    }

    @Override
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean isItemAvailable(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    @Override
    public final boolean hasItemFile(String key) {
        if (cacheMap != null) {
            return cacheMap.hasFile(key);
        }
        return false;
    }

    @Override
    public final String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    /**
     * Starts AudioCacheLoader for the name unless it is empty or already loading; the outcome
     * returns to AudioCacheLoaderReceiver, and starting the deferred load clears pendingLoadFile.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0
                && !filename.equals(loadingFile)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.cyrevik.abuali_anasheeds.extra.FILENAME", filename);
            loadingFile = filename;
            AudioCacheService.this.startService(loader);
            if (filename.equals(pendingLoadFile))
                pendingLoadFile = "";
        }
    }

    /**
     * Shared form for DELETED and ALREADY_IN_CACHE: the key in FROM_URI and the file path in
     * TO_PATH.
     */
    private void broadcastItemChanged(String key, String action, String path) {
        Intent intent = new Intent();
        intent.setAction( action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrevik.abuali_anasheeds.extra.FROM_URI", key);
        intent.putExtra("com.cyrevik.abuali_anasheeds.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * DOWNLOADING and DOWNLOADED use the same two extras as broadcastItemChanged.
     */
    final void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cyrevik.abuali_anasheeds.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrevik.abuali_anasheeds.extra.FROM_URI", key);
        intent.putExtra("com.cyrevik.abuali_anasheeds.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cyrevik.abuali_anasheeds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrevik.abuali_anasheeds.extra.FROM_URI", key);
        intent.putExtra("com.cyrevik.abuali_anasheeds.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * An ERROR with an empty FILE and no ERROR_MESSAGE, sent for failed saves and loads and for
     * download errors that came without a message.
     */
    final void broadcastEmptyError() {
        Intent intent = new Intent();
        intent.setAction("com.cyrevik.abuali_anasheeds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrevik.abuali_anasheeds.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * An ERROR carrying the item key in FILE and a message in ERROR_MESSAGE.
     */
    final void broadcastError(String key, String message) {
        Intent intent = new Intent();
        intent.setAction( "com.cyrevik.abuali_anasheeds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrevik.abuali_anasheeds.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.cyrevik.abuali_anasheeds.extra.FILE", key);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * LOADED, SAVED and CANCELLED carry the cache file name in FILENAME; CANCELLED serves both
     * loads and saves.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cyrevik.abuali_anasheeds.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrevik.abuali_anasheeds.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction( "com.cyrevik.abuali_anasheeds.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrevik.abuali_anasheeds.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction( "com.cyrevik.abuali_anasheeds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrevik.abuali_anasheeds.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status goes out as its enum constant name, with the key in FILE.
     */
    private void broadcastStatus(String key, CacheItem.ItemStatus status) {
        Intent intent = new Intent();
        intent.setAction( "com.cyrevik.abuali_anasheeds.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrevik.abuali_anasheeds.extra.STATUS", status.name());
        intent.putExtra("com.cyrevik.abuali_anasheeds.extra.FILE", key);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        broadcastItemChanged(key, "com.cyrevik.abuali_anasheeds.AudioCache.broadcast.DELETED", path);
    }

    final void broadcastAlreadyCached(String key, String path) {
        broadcastItemChanged(key, "com.cyrevik.abuali_anasheeds.AudioCache.broadcast.ALREADY_IN_CACHE", path);
    }

    /**
     * A null key or no pending set gives false.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null
                && key != null
                && pendingDownloads.contains(key);
    }

    /**
     * Built once and reused, so later calls only change text and progress; the channel id matches
     * the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set ignores a key already present.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Handles downloader broadcasts. A result is applied to the current map only when it was
     * stamped with currentFile or the map already holds the key; a DOWNLOADED stamped with another
     * cache file is also forwarded. A result counts down activeDownloads only when its key is
     * pending or it belongs to the current file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.cyrevik.abuali_anasheeds.extra.AUDIO_CACHE_FILENAME");
            // True when the download was requested while this name was current; a missing stamp
            // counts as another file.
            boolean isCurrentFile = filename != null && filename.equals(currentFile);
            if ("com.cyrevik.abuali_anasheeds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.cyrevik.abuali_anasheeds.extra.FROM_URI");
                if (key != null && key.length() > 0
                        && (isCurrentFile || cacheMap.contains(key))) {
                    String path = intent.getStringExtra("com.cyrevik.abuali_anasheeds.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.ItemStatus.DOWNLOADING);
                    // Marks the key pending, including a download not started through download()
                    // in this instance.
                    addPendingDownload(key);
                    broadcastDownloading(key, path);
                }
            }
            if ("com.cyrevik.abuali_anasheeds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.cyrevik.abuali_anasheeds.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(key)) {
                        String path = intent.getStringExtra("com.cyrevik.abuali_anasheeds.extra.TO_PATH");
                        // A finished download is pinned and marked DOWNLOADED.
                        cacheMap.setPinned(key, true);
                        cacheMap.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
                        // The autoplay PendingIntent is sent only when AUTOPLAY is set; a
                        // cancelled one is ignored.
                        if (intent.getBooleanExtra("com.cyrevik.abuali_anasheeds.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.cyrevik.abuali_anasheeds.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignore) {}
                            }
                        }
                        // Read before the key is removed below, since removal would make
                        // isPendingDownload false.
                        boolean countDownload = isCurrentFile || isPendingDownload(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        if (countDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result stamped with another cache file goes to AudioCacheUpdater with that
                    // file's name, the key and the path, plus all of the downloader's extras; its
                    // outcome returns to AudioCacheUpdaterReceiver. When the current map also
                    // holds the key, both this and the branch above run.
                    if (!isCurrentFile) { // handle download based on different file
                        String path = intent.getStringExtra("com.cyrevik.abuali_anasheeds.extra.TO_PATH");
                        if (filename != null && filename.length() > 0
                                && key != null && key.length() > 0
                                && path != null && path.length() > 0) {
                            Intent updater = new Intent("com.cyrevik.abuali_anasheeds.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updater.putExtras(intent.getExtras());
                            updater.putExtra("com.cyrevik.abuali_anasheeds.extra.AUDIO_CACHE_FILENAME", filename);
                            updater.putExtra("com.cyrevik.abuali_anasheeds.extra.KEY", key);
                            updater.putExtra("com.cyrevik.abuali_anasheeds.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            }
            // Shows the file's last path segment, split at a forward slash or, if there is none, a
            // backslash; e.g. /data/cache/a.mp3 shows a.mp3, and a path with neither separator is
            // shown whole. Byte counts are cast to int for setProgress.
            if ("com.cyrevik.abuali_anasheeds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.cyrevik.abuali_anasheeds.extra.FROM_URI");
                if (key != null && key.length() > 0
                        && (isCurrentFile || cacheMap.contains(key))) {
                    long progress = intent.getLongExtra("com.cyrevik.abuali_anasheeds.extra.PROGRESS_BYTES", 0);
                    long size = intent.getLongExtra("com.cyrevik.abuali_anasheeds.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.cyrevik.abuali_anasheeds.extra.TO_PATH");
                    String name = "";
                    if (path != null) {
                        name = path;
                        int slash = name.lastIndexOf('/');
                        if (slash < 0)
                            slash = name.lastIndexOf('\\');
                        if (slash >= 0)
                            name = name.substring(slash + 1);
                    }
                    Notification notification =
                            getNotificationBuilder()
                                    .setContentText(name)
                                    .setProgress((int)size, (int)progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // The item is marked CANCELLED, and a counted download leaves the pending set and is
            // counted down, as for DOWNLOADED.
            if ("com.cyrevik.abuali_anasheeds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cyrevik.abuali_anasheeds.extra.FROM_URI");
                if (key != null && key.length() > 0
                        && (isCurrentFile || cacheMap.contains(key))) {
                    cacheMap.setStatus(key, CacheItem.ItemStatus.CANCELLED);
                    if (isCurrentFile || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.cyrevik.abuali_anasheeds.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cyrevik.abuali_anasheeds.extra.FROM_URI");
                if (key != null && key.length() > 0
                        && (isCurrentFile || cacheMap.contains(key))) {
                    cacheMap.setStatus(key, CacheItem.ItemStatus.ERROR);
                    // The downloader's message is relayed in ERROR_MESSAGE, with the key in FILE.
                    // Without a message, an error with an empty FILE extra is sent.
                    String error = intent.getStringExtra("com.cyrevik.abuali_anasheeds.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.cyrevik.abuali_anasheeds.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.cyrevik.abuali_anasheeds.extra.ERROR_MESSAGE", error);
                        errorIntent.putExtra("com.cyrevik.abuali_anasheeds.extra.FILE", key);
                        broadcaster.sendBroadcast(errorIntent);
                    }
                    else broadcastEmptyError();
                    // Counted down exactly as in the CANCELLED case.
                    if (isCurrentFile || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results naming savingFile, so the outcome of a save replaced by one of another
     * name is ignored. All three outcomes clear savingFile and start any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.abuali_anasheeds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.cyrevik.abuali_anasheeds.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Stamped when the result arrives; hasUnsavedChanges stays false until a later
                    // change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
            if ("com.cyrevik.abuali_anasheeds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cyrevik.abuali_anasheeds.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
            if ("com.cyrevik.abuali_anasheeds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cyrevik.abuali_anasheeds.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // A failed save is reported as an ERROR with an empty FILE, not naming the
                    // file.
                    broadcastEmptyError();
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader outcomes in two modes: a normal load is applied only when it names
     * currentFile, while with MERGE_AND_DELETE the loaded file is folded into the current map and
     * then removed.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.abuali_anasheeds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.cyrevik.abuali_anasheeds.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.cyrevik.abuali_anasheeds.extra.MERGE_AND_DELETE", false)) {
                        if (!filename.equals(currentFile)) {
                            // The local cacheMap shadows the field; the map registered under the
                            // loaded name takes in the current map through mergeFrom, becomes
                            // current, and is re-registered under currentFile.
                            AudioCacheMap cacheMap = getCacheMap(filename);
                            if (cacheMap != null) {
                                cacheMap.mapEventListener = mapListener;
                                cacheMap.statusListener = itemListener;
                                if (cacheMap != AudioCacheService.this.cacheMap
                                && AudioCacheService.this.cacheMap != null) {
                                    cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = cacheMap;
                                registerCacheMap(currentFile, AudioCacheService.this.cacheMap);
                                // The loaded file is looked up in the app's private files
                                // directory and deleted if present.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new MergeDeleteCallback(AudioCacheService.this, path))
                                            .execute(path);
                                }
                                // The merged name is flagged so isNotFound reports it, and its
                                // registry entry is dropped.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null)
                                    cacheMaps.remove(filename);
                                // Stamping a change makes hasUnsavedChanges true, so the merged
                                // map is written under currentFile by the next saveIfChanged.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(currentFile)) {
                        // Merges the current map into the one registered under the name and adopts
                        // it. If nothing is registered, setCurrentFile makes a fresh empty map and
                        // its loadFile call is refused, because loadingFile still holds the name
                        // until the line below clears it.
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingLoadFile))
                            pendingLoadFile = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                    // A load that finished after currentFile moved on is not applied, but it no
                    // longer blocks a later load of that name.
                    else if (filename.equals(loadingFile))
                        loadingFile = "";
                }
            }
            // Cancellations and plain failures apply only to the load in flight.
            if ("com.cyrevik.abuali_anasheeds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cyrevik.abuali_anasheeds.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            // In merge mode a missing file is only flagged for isNotFound; otherwise, for the load
            // in flight, an empty ERROR is sent.
            if ("com.cyrevik.abuali_anasheeds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.cyrevik.abuali_anasheeds.extra.FILENAME");
                if (intent.getBooleanExtra("com.cyrevik.abuali_anasheeds.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile)) {
                    broadcastEmptyError();
                    loadingFile = "";
                }
            }
            if ("com.cyrevik.abuali_anasheeds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cyrevik.abuali_anasheeds.extra.FILENAME");
                // Errors of merge loads are not reported.
                if (!intent.getBooleanExtra("com.cyrevik.abuali_anasheeds.extra.MERGE_AND_DELETE", false)
                    && filename != null && filename.equals(loadingFile)) {
                    broadcastEmptyError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles outcomes of AudioCacheUpdater runs started for downloads stamped with another cache
     * file. A result counts down activeDownloads only if its key is still pending; when the
     * current map also held the key, the DOWNLOADED branch has already removed it, so that
     * download is not counted down twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cyrevik.abuali_anasheeds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.cyrevik.abuali_anasheeds.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.cyrevik.abuali_anasheeds.extra.PATH");
                    // As for a downloader result, autoplay is sent only when the result's extras
                    // set AUTOPLAY.
                    if (intent.getBooleanExtra("com.cyrevik.abuali_anasheeds.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.cyrevik.abuali_anasheeds.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignore) {}
                        }
                    }
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // DOWNLOADED is broadcast whether or not the key was still pending.
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else broadcastDownloaded(key, path);
                }
            }
            // Cancelled and failed updates only release a pending key and its count; no broadcast
            // is sent.
            if ("com.cyrevik.abuali_anasheeds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cyrevik.abuali_anasheeds.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.cyrevik.abuali_anasheeds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cyrevik.abuali_anasheeds.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
