/*
 * Loads, expands and saves the app's current playlist on an IntentService worker thread, one
 * queued LOAD, EXPAND or SAVE intent at a time, and reports each outcome as a local broadcast. A
 * loaded or expanded playlist goes into a static slot that getCurrentPlaylist returns, so EXPAND
 * and SAVE act on whatever an earlier LOAD or EXPAND left there. Every step is also written
 * through setStatus to SharedPreferences, so other components can poll it with readStatus and the
 * is... helpers. CANCEL is handled on the main thread in onStartCommand, which sets a flag and
 * cancels the store or expander that the worker checks afterwards.
 */
package com.cyrevik.abuali_anasheeds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.cyrevik.abuali_anasheeds.Playlist.PlaylistExpander;
import com.cyrevik.abuali_anasheeds.Playlist.PlaylistExpander.ExpandState;
import com.cyrevik.abuali_anasheeds.Playlist.PlaylistStore;
import com.cyrevik.abuali_anasheeds.Playlist.PlaylistStore.FileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio24512_PlaylistManager extends IntentService {

    /**
     * Last status set by setStatus; error and not-loaded broadcasts send its name, and onDestroy
     * reads it on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and cleared nowhere in this class, so later LOAD or EXPAND intents
     * handled by the same instance report cancellation once they pass their input checks.
     */
    private volatile boolean cancelled;

    /**
     * The store or expander the worker is using, replaced for each load, save or expansion, so
     * onStartCommand and onDestroy can cancel it from the main thread.
     */
    private volatile PlaylistStore playlistStore;
    private volatile PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so the playlist outlives this service instance and is shared with any code in the
     * process that calls getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio24512_PlaylistManager() {
        super("Audio24512_PlaylistManager");
    } // end constructor

    static Intent createLoadIntent(final Context context, final String playlistFile) {
        final Intent intent =
                new Intent("com.cyrevik.abuali_anasheeds.Audio24512.PlaylistManager.action.LOAD", null, context,
                        Audio24512_PlaylistManager.class);
        intent.putExtra("com.cyrevik.abuali_anasheeds.PlaylistManager.extra.FILENAME", playlistFile);
        // A max age of 0 turns the staleness check off in loadPlaylist, unlike the one-day default
        // onHandleIntent uses when this extra is absent.
        intent.putExtra("com.cyrevik.abuali_anasheeds.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    } // end createLoadIntent

    /**
     * Returns a playlist only when the store loaded without cancellation or failure and is fresh
     * enough, notifying AudioService before returning it; otherwise returns null, with STALE,
     * NOT_FOUND or ERROR_LOADING set for those cases.
     */
    private Playlist loadPlaylist(final String filename, final long staleTime) {
        Playlist playlist = null;
        playlistStore = new PlaylistStore();
        if (playlistStore != null) {
            try {
                // The time is taken before the load, so time spent reading the file does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && playlistStore.state != FileState.FAILED) {
                    final long elapsed = now - playlistStore.timestamp;
                    // Example: a timestamp 10 hours old against a one-day limit is fresh; a
                    // timestamp later than now gives a negative elapsed and counts as stale.
                    if (staleTime <= 0 || (elapsed >= 0 && elapsed <= staleTime)) {
                        playlist = new Playlist(playlistStore, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    } // end loadPlaylist

    /**
     * Action and broadcast names begin with this prefix; the extra keys use a different one
     * without Audio24512.
     */
    public static String getActionPrefix() {
        return "com.cyrevik.abuali_anasheeds.Audio24512.PlaylistManager.";
    } // end getActionPrefix

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    } // end setCurrentPlaylist

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, so every broadcast below has a broadcaster; these
        // broadcasts stay inside the app process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    } // end onCreate

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.cyrevik.abuali_anasheeds.Audio24512.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = FileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        // IntentService's own onStartCommand queues the intent for onHandleIntent, so CANCEL is
        // queued too and reaches it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    } // end onStartCommand

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.cyrevik.abuali_anasheeds.Audio24512.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.cyrevik.abuali_anasheeds.PlaylistManager.extra.FILENAME");
                final long maxAgeMillis =
                        intent.getLongExtra("com.cyrevik.abuali_anasheeds.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancel signals turns the result into CANCELLED_LOADING,
                    // even when a playlist was loaded and AudioService was already told of it.
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.cyrevik.abuali_anasheeds.Audio24512.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static slot is filled before the broadcast is sent, so receivers
                            // calling getCurrentPlaylist see the new playlist.
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra("com.cyrevik.abuali_anasheeds.PlaylistManager.extra.FILENAME", filename);
                            broadcast.putExtra("com.cyrevik.abuali_anasheeds.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        } else {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.cyrevik.abuali_anasheeds.Audio24512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                            // receivers can tell why nothing loaded.
                            broadcast.putExtra("com.cyrevik.abuali_anasheeds.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.cyrevik.abuali_anasheeds.PlaylistManager.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename fails without creating a store.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.cyrevik.abuali_anasheeds.Audio24512.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the static playlist, so a LOAD or EXPAND must have stored one
                // first; without it the result is ERROR_EXPANDING with neither filename nor id.
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    // Captured before playlist is replaced or cleared below, so the error
                    // broadcasts can still name the playlist.
                    final String playlistId = playlist.id;
                    // Callers must pass all four array resource ids; 0, the default, is no valid
                    // resource id for getStringArray.
                    final int filesResId = intent.getIntExtra("com.cyrevik.abuali_anasheeds.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.cyrevik.abuali_anasheeds.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.cyrevik.abuali_anasheeds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.cyrevik.abuali_anasheeds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.cyrevik.abuali_anasheeds.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename other than empty; a null filename still
                    // passes this test and then ends in ERROR_SAVING inside savePlaylist.
                    final boolean saveWhenExpanded =
                            !"".equals(filename)
                                    && intent.getBooleanExtra("com.cyrevik.abuali_anasheeds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (!cancelled) {
                        if (playlist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Kept in the field rather than a local so a CANCEL arriving
                                // during the build can reach it.
                                playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
                                if (playlistExpander != null) {
                                    final String[] files =
                                            resources.getStringArray(filesResId);
                                    final String[] titles =
                                            resources.getStringArray(titlesResId);
                                    final String[] descriptions =
                                            resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes =
                                            resources.getStringArray(trackTypesResId);

                                    // Title, author, description and artwork are copied so the
                                    // built playlist keeps them; only the tracks come from the
                                    // resource arrays.
                                    playlistExpander.title = playlist.title;
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.artwork = playlist.artwork;

                                    playlist =
                                            playlistExpander.addTracks(files, titles, descriptions,
                                                    trackTypes).build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        // A cancel seen before expansion is reported here with the playlist id;
                        // the else-if further down then finds this status and does not report it
                        // twice.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                    }
                    // Checked again because a CANCEL may arrive while the tracks are being built.
                    if (!cancelled && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService, the broadcast and the static slot get the expanded
                            // playlist.
                            AudioService.onPlaylistExpanded(playlist);
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.cyrevik.abuali_anasheeds.Audio24512.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra("com.cyrevik.abuali_anasheeds.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                            // The save runs after EXPANDED is broadcast, moving the status on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            if (saveWhenExpanded) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        // Not yet reported: the cancel came after the check above.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.cyrevik.abuali_anasheeds.Audio24512.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static slot holds; a null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.cyrevik.abuali_anasheeds.PlaylistManager.extra.FILENAME"));
            } else if ("com.cyrevik.abuali_anasheeds.Audio24512.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    } // end onHandleIntent

    /**
     * Writes the playlist through PlaylistStore.save to an app-private file, which MODE_PRIVATE
     * replaces if it exists; the store's state moves from RUNNING to FINISHED or FAILED, and SAVED
     * is broadcast only after the stream is flushed and closed.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new PlaylistStore(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.state = FileState.RUNNING;
                    DataOutputStream os = null;
                    try {
                        os =
                                new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, Context.MODE_PRIVATE)));
                        playlistStore.save(os);
                        playlistStore.state = FileState.FINISHED;
                    } catch (final IOException e) {
                        playlistStore.state = FileState.FAILED;
                        // Rethrown after marking the store FAILED so the outer catch reports
                        // ERROR_SAVING; the finally block still closes the stream first.
                        throw e;
                    } finally {
                        if (os != null) {
                            // close sits in its own finally so it runs even when flush throws;
                            // that IOException also reaches the outer catch.
                            try {
                                os.flush();
                            } finally {
                                os.close();
                            }
                        }
                    }
                    setStatus(PlaylistStatus.SAVED);
                    final String action =
                            "com.cyrevik.abuali_anasheeds.Audio24512.PlaylistManager.broadcast.PLAYLIST_SAVED";
                    final Intent intent = new Intent();
                    intent.setAction(action);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.cyrevik.abuali_anasheeds.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(intent);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    } // end savePlaylist

    /**
     * Reads the name setStatus stored; UNKNOWN when nothing was ever written.
     */
    static PlaylistStatus readStatus(final ContextWrapper callingContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                callingContext.getSharedPreferences("com.cyrevik.abuali_anasheeds.Audio24512.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status =
                    PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    } // end readStatus

    /**
     * commit writes synchronously, so the new status is on disk before this method returns and the
     * worker moves on.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = this.getSharedPreferences("com.cyrevik.abuali_anasheeds.Audio24512.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", newStatus.name());
                edit.commit();
            }
        }
    } // end setStatus

    /**
     * Filename and playlist id are added only when non-null; the status name is always included,
     * so receivers learn which step failed.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final String action =
                "com.cyrevik.abuali_anasheeds.Audio24512.PlaylistManager.broadcast.ERROR";
        final Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyrevik.abuali_anasheeds.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.cyrevik.abuali_anasheeds.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.cyrevik.abuali_anasheeds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(intent);
    } // end broadcastError

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    } // end getCurrentPlaylist

    /**
     * These helpers read the persisted status, so they work from any ContextWrapper without a
     * reference to the running service.
     */
    static boolean isExpanding(final ContextWrapper callingContext) {
        final PlaylistStatus status = Audio24512_PlaylistManager.readStatus(callingContext);
        return (status.equals(PlaylistStatus.EXPANDING));
    } // end isExpanding

    static boolean isLoadingOrExpanding(final ContextWrapper callingContext) {
        final PlaylistStatus status = Audio24512_PlaylistManager.readStatus(callingContext);
        return (status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING));
    } // end isLoadingOrExpanding

    static boolean isSavingOrExpanding(final ContextWrapper callingContext) {
        final PlaylistStatus status = Audio24512_PlaylistManager.readStatus(callingContext);
        return (status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING));
    } // end isSavingOrExpanding

    @Override
    public void onDestroy() {
        // An unfinished store is marked cancelled unless a save is in progress, so a running save
        // is left alone; a pending or running expander is cancelled in every case.
        if (!status.equals(PlaylistStatus.SAVING)) {
            if (playlistStore != null && ((playlistStore.state == FileState.PENDING)
                    || (playlistStore.state == FileState.RUNNING))) {
                playlistStore.state = FileState.CANCELLED;
            }
        }
        if (playlistExpander != null && ((playlistExpander.state == ExpandState.PENDING)
                || (playlistExpander.state == ExpandState.RUNNING))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    } // end onDestroy
} // end Audio24512_PlaylistManager
