/*
 * Exercises playback through the Audio24512 activity's views and menu and through AudioService's
 * start commands, moving main-looper time forward with advance(). A create listener collects the
 * shadow of every MediaPlayer made. Tests count those players to tell a resume or an ignored step
 * from a new track load, and read the last player's data source. Activity tests use the bundled
 * playlist; service tests hand the service playlists built by remote(), whose tracks are named T0,
 * T1 and so on. Every interaction is followed by host.deliver() or host.idle() before its checks.
 */
package com.cyrevik.abuali_anasheeds;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Prefix of the extra keys the service reads, such as TRACK_INDEX and PLAYLIST_ID.
     */
    private static final String EXTRA = "com.cyrevik.abuali_anasheeds.extra.";

    /**
     * Filled by the create listener set in setUp, with one entry per MediaPlayer in creation
     * order.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private AndroidHost host;
    private AudioService service;

    @Before
    public void setUp() {
        host = new AndroidHost();
        service = host.service(AudioService.class);
        // The listener is static on ShadowMediaPlayer and is set before any test makes a player,
        // so the list misses none.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private Audio24512 launch() {
        Audio24512 activity = Robolectric.buildActivity(Audio24512.class).setup().get();
        host.deliver();
        return activity;
    }

    private void tapRow(Audio24512 activity, int row) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.deliver();
    }

    private void click(Audio24512 activity, int id) {
        activity.findViewById(id).performClick();
        host.deliver();
    }

    private void menu(Audio24512 activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        host.deliver();
    }

    private static String text(Audio24512 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Audio24512 activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void advance(long millis) {
        // Moves the main looper's clock forward and runs the tasks due within that span. This is
        // how track ends and seek-bar updates happen in these tests.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Remote tracks T0, T1, ... of a playlist with the given id. */
    private static Playlist remote(String id, int size, Playlist.RepeatMode repeat) {
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://127.0.0.1/" + id + i + ".ogg";
            titles[i] = "T" + i;
            types[i] = "file";
        }
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(id, id);
        builder.setTracks(files, titles, new String[size], types);
        // The repeat mode is set on the builder before build(), so the playlist starts with it.
        builder.repeatMode = repeat;
        return builder.build();
    }

    private void send(String action, int index) {
        // Calls the service directly with start id 1 every time, bypassing the activity.
        service.onStartCommand(new Intent(action).putExtra(EXTRA + "TRACK_INDEX", index), 0, 1);
        host.idle();
    }

    private int index() {
        return service.getPlaylist().getCurrentIndex();
    }

    @Test
    public void playPauseAndOptionsStopDriveTheControls() {
        Audio24512 activity = launch();
        tapRow(activity, 1);
        assertTrue(service.isPlaying());
        assertEquals("Nasheed Two", text(activity, R.id.track_title));
        // Row 1's track is 0:05 long.
        assertEquals("0:05", text(activity, R.id.time_total));
        assertTrue(shown(activity, R.id.pause));
        assertFalse(shown(activity, R.id.play));

        click(activity, R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(activity, R.id.play));
        // After 600 ms in pause, the current-time label is INVISIBLE, which keeps its space in the
        // layout, rather than GONE.
        advance(600);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

        int created = players.size();
        click(activity, R.id.play);
        assertTrue(service.isPlaying());
        // An unchanged player count shows that play after pause reused the paused player instead
        // of loading the track again.
        assertEquals(created, players.size());
        assertTrue(shown(activity, R.id.time_current));

        menu(activity, R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(shown(activity, R.id.play));
        assertEquals("0:00", text(activity, R.id.time_current));
        // Stop clears the title to an empty string, unlike a fresh launch, which shows the
        // no_track text.
        assertEquals("", text(activity, R.id.track_title));

        menu(activity, R.id.goto_current_track);
        // With nothing current after stop, going to the current track only shows a toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nextAndPrevChangeTheTrack() {
        Audio24512 activity = launch();
        tapRow(activity, 0);
        click(activity, R.id.next);
        assertEquals(1, index());
        assertEquals("Nasheed Two", text(activity, R.id.track_title));
        click(activity, R.id.prev);
        assertEquals(0, index());
        assertTrue(service.isPlaying());
        assertEquals("Nasheed One", text(activity, R.id.track_title));
    }

    @Test
    public void theSeekBarFollowsPlaybackAndSeeks() {
        Audio24512 activity = launch();
        // Play with no row chosen still starts a track, and the bar follows it.
        click(activity, R.id.play);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        advance(1100);
        int first = bar.getProgress();
        // Updates land whenever their tasks run, so only lower bounds are checked: at least 1000
        // after 1100 ms, then at least 1000 more.
        assertTrue(first >= 1000);
        advance(1000);
        int second = bar.getProgress();
        assertTrue(second >= first + 1000);
        // Pausing first stops the position from moving, so the exact +250 check after the key
        // press holds.
        click(activity, R.id.pause);
        // A user's move of the bar: one key step is a twentieth of the track.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        host.idle();
        // The +250 is a twentieth of a 5000 ms max, the 0:05 track: 5000 / 20 = 250. The position,
        // the bar and the label must all agree on it.
        assertEquals(second + 250, service.getCurrentPosition());
        assertEquals(second + 250, bar.getProgress());
        assertEquals(TimeFormatter.format(second + 250), text(activity, R.id.time_current));
    }

    @Test
    public void repeatAndShuffleChoicesReachTheServiceAndOutliveARestart() {
        Audio24512 activity = launch();
        // One tap of the repeat indicator selects repeat of the current song, as its toast shows.
        click(activity, R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song),
                ShadowToast.getTextOfLatestToast());
        tapRow(activity, 2);
        int created = players.size();
        // After one track length the same index plays again, and exactly one new player was made
        // for the replay.
        advance(AndroidHost.TRACK_MILLIS);
        assertEquals(2, index());
        assertEquals(created + 1, players.size());
        assertTrue(service.isPlaying());

        menu(activity, R.id.repeat_mode_all);
        advance(AndroidHost.TRACK_MILLIS);
        // Repeat-all wraps from index 2, the last of the three bundled tracks, to index 0.
        assertEquals(0, index());

        click(activity, R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on),
                ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        // A new process: a new service, and an activity that hands it a list built anew.
        host = new AndroidHost();
        // A new host and service stand for a new process. Nothing sets the modes on this service,
        // so the values checked next must come from what the first run kept.
        service = host.service(AudioService.class);
        launch();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The shuffle order holds one entry per bundled track.
        assertEquals(3, service.getPlaylist().shuffleOrder.size());
    }

    @Test
    public void aTrackEndFollowsTheRepeatMode() {
        Playlist list = remote("A", 3, Playlist.RepeatMode.OFF);
        service.setPlaylist(list);
        send(service.getPlayAction(), 1);
        // Each advance of TRACK_MILLIS runs the current track to its end.
        advance(AndroidHost.TRACK_MILLIS);
        assertEquals(2, index());
        assertTrue(service.isPlaying());
        advance(AndroidHost.TRACK_MILLIS);
        // With repeat off, the end of the last track stops playback. The playlist's own
        // playerState records Stopped, and the duration reads -1.
        assertTrue(service.isStopped());
        assertEquals(AudioService.PlaybackState.Stopped, list.playerState);
        assertEquals(-1, service.getDuration());

        // The mode is changed on the service while stopped; playing index 2 then replays index 2
        // at its end.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        advance(AndroidHost.TRACK_MILLIS);
        assertEquals(2, index());
        assertTrue(service.isPlaying());

        // The mode is changed while track 2 plays; the mode in force when the track ends decides,
        // so playback wraps to 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        advance(AndroidHost.TRACK_MILLIS);
        assertEquals(0, index());
        assertTrue(service.isPlaying());
    }

    @Test
    public void nextAndPrevAtTheEndsAndInShuffleOrder() {
        service.setPlaylist(remote("A", 3, Playlist.RepeatMode.OFF));
        send(service.getPlayAction(), 2);
        int created = players.size();
        // With repeat off, next at the last track does nothing: same index, no new player, still
        // playing.
        send(service.getNextAction(), 0);
        assertEquals(2, index());
        assertEquals(created, players.size());
        assertTrue(service.isPlaying());
        send(service.getPlayAction(), 0);
        // Likewise, prev at the first track stays at 0.
        send(service.getPrevAction(), 0);
        assertEquals(0, index());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With repeat-all, both ends wrap: prev from 0 goes to 2, and next from 2 goes to 0.
        send(service.getPrevAction(), 0);
        assertEquals(2, index());
        send(service.getNextAction(), 0);
        assertEquals(0, index());

        Playlist shuffled = remote("B", 3, Playlist.RepeatMode.OFF);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // A fixed order replaces a random one so the steps can be predicted.
        shuffled.shuffleOrder = Arrays.asList(2, 0, 1);
        service.setPlaylist(shuffled);
        // With index -1, play starts at the first entry of the shuffle order, index 2.
        send(service.getPlayAction(), -1);
        assertEquals(2, index());
        send(service.getNextAction(), 0);
        // Next and prev follow the shuffle order 2, 0, 1 rather than index order: next from 2
        // gives 0, and prev gives 2 again.
        assertEquals(0, index());
        send(service.getPrevAction(), 0);
        assertEquals(2, index());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playForAnotherPlaylistLoadsItThenPlays() throws Exception {
        service.setPlaylist(remote("A", 2, Playlist.RepeatMode.OFF));
        // The list to be loaded is written under the file name the load intent names, with the id
        // that the play intent asks for.
        Playlist saved = remote("Audio24512", 3, Playlist.RepeatMode.OFF);
        try (DataOutputStream out = new DataOutputStream(
                host.app.openFileOutput("Audio24512_playlist.json", Context.MODE_PRIVATE))) {
            new Playlist.PlaylistStore(saved).save(out);
        }
        Intent load = Audio24512_PlaylistManager.createLoadIntent(host.app, "Audio24512_playlist.json");
        // Play names a playlist other than the current one, a PendingIntent that loads it, and the
        // track index to start at once it is loaded.
        Intent play = new Intent(service.getPlayAction())
                .putExtra(EXTRA + "TRACK_INDEX", 2)
                .putExtra(EXTRA + "PLAYLIST_ID", "Audio24512")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(host.app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        // The service does not play yet: the current list stays A and playback stays stopped until
        // a load arrives.
        assertEquals("A", service.getPlaylist().id);
        assertTrue(service.isStopped());

        // A loaded list with another id, Other, is offered first. The checks after deliver() show
        // the service ends on Audio24512 from the file instead, at the requested index 2.
        AudioService.onPlaylistLoaded(remote("Other", 3, Playlist.RepeatMode.OFF));
        host.deliver();
        assertEquals("Audio24512", service.getPlaylist().id);
        assertEquals(2, index());
        assertEquals("T2", service.getTrackTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackPlaysFromItsAssetItsCachedFileOrItsUrl() throws Exception {
        // Only the player's error broadcasts are recorded here.
        List<Intent> errors = host.record("com.cyrevik.abuali_anasheeds.broadcast.ERROR");

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("Assets", "Assets");
        builder.setTracks(new String[] {"nasheed_1.ogg", "audio/nasheed_2.ogg", "none.ogg"},
                new String[] {"A", "B", "C"}, new String[3],
                new String[] {"asset", "asset", "asset"});
        Playlist assets = builder.build();
        service.setPlaylist(assets);
        // An asset track plays from the app's own files, so nothing streams.
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        // With the playlist's folder cleared, the name audio/nasheed_2.ogg, which carries its own
        // directory, still opens.
        assets.folder = null;
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        send(service.getPlayAction(), 2);
        // A name that fails to open stops playback and sends exactly one error, carrying the
        // could-not-get-selected-item message.
        assertTrue(service.isStopped());
        assertEquals(1, errors.size());
        assertEquals(host.app.getString(R.string.error_could_not_get_selected_item),
                errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));

        Playlist remote = remote("R", 2, Playlist.RepeatMode.OFF);
        // Only R0.ogg is created; the path mapped for track 1 is never created.
        File file = new File(host.app.getCacheDir(), "R0.ogg");
        assertTrue(file.createNewFile());
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(remote.getUri(0), file.getPath());
        map.setPath(remote.getUri(1), new File(host.app.getCacheDir(), "gone.ogg").getPath());
        // Registered under audio_cache.dat, the name the service consults for cached files in
        // these checks.
        AudioCacheService.registerCacheMap("audio_cache.dat", map);
        service.setPlaylist(remote);
        send(service.getPlayAction(), 0);
        // A cached file that exists is played from its path, not from the URL.
        assertEquals(DataSource.toDataSource(file.getPath()), last().getDataSource());
        assertFalse(service.isStreaming());
        send(service.getPlayAction(), 1);
        // A mapped file that does not exist falls back to the URL, and playback counts as
        // streaming.
        assertEquals(DataSource.toDataSource(remote.getUri(1)), last().getDataSource());
        assertTrue(service.isStreaming());
        assertTrue(service.isPlaying());
        // Replaces this test's map with null under that name, so later tests do not see it.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    private ShadowMediaPlayer last() {
        return players.get(players.size() - 1);
    }
}
