/*
 * Plays tracks with one MediaPlayer per track. startTrack builds each player and releasePlayer
 * frees it before the next, while the playback state is kept here and mirrored into the playlist.
 * Commands arrive as start intents and as calls through the binder. Playlists loaded elsewhere
 * come back through the static handOver, which posts to a main-looper handler, so playback state
 * is only touched on the main thread. A PLAY for a playlist the service lacks waits in
 * pendingPlaylistId until a matching playlist with tracks arrives. Every change is announced by a
 * local broadcast carrying the default category.
 */
package com.cyrevik.abuali_anasheeds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist it is given, one MediaPlayer a track, and tells its state, title, position
 * and errors by local broadcasts. Clients bind to call it and send it the PLAY, PAUSE, STOP, PREV
 * and NEXT actions; START only binds.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.cyrevik.abuali_anasheeds.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.cyrevik.abuali_anasheeds.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.cyrevik.abuali_anasheeds.audio.action.STOP";
    private static final String ACTION_PREV = "com.cyrevik.abuali_anasheeds.audio.action.PREV";
    private static final String ACTION_NEXT = "com.cyrevik.abuali_anasheeds.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.cyrevik.abuali_anasheeds.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.cyrevik.abuali_anasheeds.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.cyrevik.abuali_anasheeds.extra.PLAYLIST_ID";
    /**
     * Carries a PendingIntent that is sent to have the requested playlist loaded.
     */
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.cyrevik.abuali_anasheeds.extra.PLAYLIST_LOAD_INTENT";

    /**
     * The shared cache file whose map holds the downloaded files of remote tracks.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    /**
     * The service while it exists; the playlist manager's thread hands loaded playlists to it.
     */
    private static volatile AudioService runningService;

    /**
     * Where the next prepared track starts, in milliseconds. It is used once.
     */
    int playlistPosition;

    private Playlist playlist;
    /**
     * When set, setPlaylist starts the playlist's current track.
     */
    private boolean autoStart;
    private PlaybackState state = PlaybackState.Stopped;
    private int playerType;

    private MediaPlayer mediaPlayer;
    /**
     * The track in the player, null while stopped.
     */
    private AudioItem currentItem;
    /**
     * Guards getCurrentPosition, getDuration and seekTo, which a MediaPlayer only answers once it
     * is prepared.
     */
    private boolean prepared;
    private boolean streaming;

    /**
     * A PLAY for a playlist this service does not hold waits here until that playlist is loaded.
     */
    private String pendingPlaylistId;
    /**
     * -1 asks for the first track in play order.
     */
    private int pendingTrackIndex = -1;

    private Handler handler;
    private LocalBroadcastManager broadcaster;

    private final MediaPlayer.OnPreparedListener preparedListener =
            new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer player) {
            prepared = true;
            // A position of 0 or less starts from the beginning. The field is cleared on every
            // prepare, so a later track does not inherit the offset.
            if (playlistPosition > 0) {
                player.seekTo(playlistPosition);
            }
            playlistPosition = 0;
            player.start();
            setState(PlaybackState.Playing);
        }
    };

    /**
     * At a track's end the playlist picks the next one by its repeat and shuffle modes; -1 (past
     * the last track without ALL_TRACKS) stops.
     */
    private final MediaPlayer.OnCompletionListener completionListener =
            new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
            int index = playlist != null ? playlist.advance(Playlist.AdvanceType.AUTOMATIC) : -1;
            if (index == -1) {
                stop();
            }
            else {
                startTrack(index);
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer player, int what, int extra) {
            stopWithError();
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener.
            return true;
        }
    };

    /**
     * Plays a loaded playlist when a PLAY is waiting for it. It may be called on any thread.
     */
    public static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    /**
     * Like onPlaylistLoaded, for a playlist the manager has expanded.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    private static void handOver(final Playlist newPlaylist) {
        final AudioService service = runningService;
        if (service != null && newPlaylist != null) {
            // Posted to the main looper, so playPending never runs alongside command handling.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(newPlaylist);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Main-looper handler; players are built on the main thread, so their callbacks come back
        // to it as well.
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        runningService = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                // Example: a PLAY for playlist "x" while "y" is held is parked until "x" is
                // loaded; a PLAY without an id, or for "y", plays at once.
                if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                    requestPlaylist(playlistId, index,
                            intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
                }
                else {
                    play(index);
                }
            }
            else if (ACTION_PAUSE.equals(action)) {
                pause();
            }
            else if (ACTION_STOP.equals(action)) {
                stop();
            }
            else if (ACTION_PREV.equals(action)) {
                if (playlist != null) {
                    startTrack(playlist.previous());
                }
            }
            else if (ACTION_NEXT.equals(action)) {
                // Past the last track without ALL_TRACKS, Next keeps the current track.
                if (playlist != null) {
                    int index = playlist.advance(Playlist.AdvanceType.MANUAL);
                    if (index != -1) {
                        startTrack(index);
                    }
                }
            }
        }
        // Not restarted by the system after being killed; the next command starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clears the reference only if it still points here, so an older instance's late destroy
        // does not clear a newer one.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        // Starts only when autoStart is set and the playlist's current index is valid; otherwise
        // the playlist is just stored.
        if (autoStart && playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
            startTrack(playlist.getCurrentIndex());
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The track's title, or its URI when it has none; "no track" while stopped.
     */
    public String getTrackTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // An empty or null title falls back to the URI.
        return currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : currentItem.uri;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /**
     * -1 until the track is prepared.
     */
    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * -1 until the track is prepared.
     */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True while the track plays from its URL rather than from a file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Seeks a prepared track and broadcasts the new position.
     */
    public void seekTo(int millis) {
        if (prepared) {
            // The position broadcast is sent whether the track is playing or paused.
            mediaPlayer.seekTo(millis);
            Intent intent = newBroadcast("com.cyrevik.abuali_anasheeds.broadcast.POSITION_CHANGED");
            intent.putExtra("com.cyrevik.abuali_anasheeds.extra.SEEK_POSITION", millis);
            broadcaster.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Keeps the request and sends the intent that loads its playlist; playPending plays it.
     */
    private void requestPlaylist(String playlistId, int index, PendingIntent loadIntent) {
        // A newer request replaces an older one, so only the last PLAY waits.
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        if (loadIntent != null) {
            try {
                loadIntent.send();
            }
            catch (PendingIntent.CanceledException e) {
                // A cancelled intent drops the request; without any intent the request still waits
                // for a playlist handed over by other means.
                pendingPlaylistId = null;
            }
        }
    }

    /**
     * Takes a playlist with tracks that a waiting PLAY asked for, and plays the asked track.
     */
    private void playPending(Playlist newPlaylist) {
        // A playlist with a different id, or with no tracks, is ignored, and the request keeps
        // waiting.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(newPlaylist.id)
                && newPlaylist.size() > 0) {
            pendingPlaylistId = null;
            setPlaylist(newPlaylist);
            play(pendingTrackIndex);
        }
    }

    /**
     * Plays the track at index; -1 plays the first track in play order. The paused track resumes.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            // Resets the position so the next advance starts from the beginning.
            playlist.setCurrentIndex(-1);
            index = playlist.advance(Playlist.AdvanceType.MANUAL);
        }
        AudioItem item = playlist.getItem(index);
        // Resumes only when paused on an equal item. A PLAY while playing, or for another track,
        // builds a fresh player, so replaying the current track starts it over.
        if (state == PlaybackState.Paused && item != null && item.equals(currentItem)) {
            playlist.setCurrentIndex(index);
            mediaPlayer.start();
            setState(PlaybackState.Playing);
            return;
        }
        startTrack(index);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        }
    }

    /**
     * Drops the track and any PLAY waiting for a playlist.
     */
    private void stop() {
        // stopSelf ends the started service; bound clients keep it alive until they unbind.
        pendingPlaylistId = null;
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /**
     * Stops, then broadcasts the error that the activity shows in place of the title.
     */
    private void stopWithError() {
        // stop runs first, so the Stopped state broadcast comes before the error.
        stop();
        Intent intent = newBroadcast("com.cyrevik.abuali_anasheeds.broadcast.ERROR");
        intent.putExtra("com.cyrevik.abuali_anasheeds.extra.ERROR_MESSAGE",
                getString(R.string.error_could_not_get_selected_item));
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Makes the playlist's track at index current and prepares a new player for it; an invalid
     * index does nothing.
     */
    private void startTrack(int index) {
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The old player is released before the new one is built, so only one player exists at a
        // time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
        try {
            setDataSource(item);
        }
        catch (IOException e) {
            stopWithError();
            return;
        }
        // The state and track broadcasts go out before prepareAsync; that call returns at once,
        // and preparedListener or errorListener continues later on the main looper.
        setState(PlaybackState.Preparing);
        broadcaster.sendBroadcast(newBroadcast("com.cyrevik.abuali_anasheeds.broadcast.TRACK_CHANGED"));
        Intent intent = newBroadcast("com.cyrevik.abuali_anasheeds.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.cyrevik.abuali_anasheeds.extra.NOW_PLAYING_TEXT", getTrackTitle());
        broadcaster.sendBroadcast(intent);
        mediaPlayer.prepareAsync();
    }

    /**
     * An asset plays from the playlist's assets folder (folder/uri, or the uri alone without a
     * folder); a remote track plays from its downloaded file when the audio cache has one, and
     * is streamed from its URL otherwise.
     */
    private void setDataSource(AudioItem item) throws IOException {
        if (item.isAsset()) {
            String folder = playlist.folder;
            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or empty folder
            // gives "a.mp3".
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            AssetFileDescriptor descriptor = getAssets().openFd(path);
            try {
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(), descriptor.getLength());
            }
            finally {
                // The descriptor is closed whether or not setDataSource succeeded.
                descriptor.close();
            }
            return;
        }
        // The cache map is null until it has been loaded and registered; the recorded path must
        // also exist on disk, or the track is streamed instead.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
        if (cacheMap != null && cacheMap.hasFile(item.uri)
                && new File(cacheMap.getPath(item.uri)).exists()) {
            mediaPlayer.setDataSource(cacheMap.getPath(item.uri));
            return;
        }
        mediaPlayer.setDataSource(item.uri);
        // Set only on the URL path; releasePlayer clears it for the next track.
        streaming = true;
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // The flags are reset even when there was no player, so a stopped service reports no
        // position.
        prepared = false;
        streaming = false;
    }

    /**
     * Records the state in the playlist too, and broadcasts it with the player type.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast("com.cyrevik.abuali_anasheeds.broadcast.STATE_CHANGED");
        intent.putExtra("com.cyrevik.abuali_anasheeds.extra.STATE", newState.name());
        // Echoes the player type from the last PLAY, so receivers can tell which player the state
        // belongs to.
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcaster.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
