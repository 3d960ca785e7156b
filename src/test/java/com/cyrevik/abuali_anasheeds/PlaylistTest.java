/*
 * Runs the playlist manager service of Audio24512 from start to finish under Robolectric. It
 * covers saving and loading the JSON playlist file, expanding the list from the track resource
 * arrays, and reporting failures as broadcasts that carry a STATUS extra. Each test starts from a
 * new AndroidHost that records the manager's broadcasts, and last() picks the newest broadcast of
 * an action. Tests usually set the manager's static current playlist, send an intent through
 * run(), which starts the service and delivers what it posts, and then check broadcasts, the
 * activity's visible rows and the status the manager keeps. SAVE and EXPAND act on that static
 * playlist, so a test sets it before sending either one.
 */
package com.cyrevik.abuali_anasheeds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Manager actions and broadcasts are this prefix plus "action." or "broadcast.". Extras use
     * EXTRA instead, which does not contain the activity name.
     */
    private static final String PREFIX = "com.cyrevik.abuali_anasheeds.Audio24512.PlaylistManager.";
    private static final String EXTRA = "com.cyrevik.abuali_anasheeds.PlaylistManager.extra.";
    /**
     * The activity's start-up load reads this same file, as the first test shows. It lives in the
     * app's private files directory, as getFileStreamPath resolves it.
     */
    private static final String FILE = "Audio24512_playlist.json";

    private AndroidHost host;
    /**
     * Holds broadcasts in the order they were sent, so last() scans from the end to find the
     * newest one.
     */
    private List<Intent> broadcasts;

    @Before
    public void setUp() {
        host = new AndroidHost();
        // Recording starts before any test step, so broadcasts sent during the activity's own
        // start-up are also caught.
        broadcasts = host.record(PREFIX + "broadcast.PLAYLIST_LOADED",
                PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_SAVED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.ERROR");
    }

    /** A saved two-track list of the activity, as the manager's SAVE writes it. */
    private void saveTwoTracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio24512", "Audio24512");
        // The titles differ from the resource titles ("Nasheed One" and so on) and come in the
        // order B then A. A test can therefore tell rows loaded from the file from rows expanded
        // from the resources.
        expander.setTracks(new String[] { "nasheed_2.ogg", "nasheed_1.ogg" },
                new String[] { "Saved B", "Saved A" }, new String[] { "", "" },
                new String[] { "asset", "asset" });
        // SAVE writes whatever the manager's current playlist is, so that playlist must be set
        // before the intent is sent.
        Audio24512_PlaylistManager.setCurrentPlaylist(expander.build());
        run(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
    }

    private void run(Intent intent) {
        // setClass targets the manager explicitly. deliver() then runs the started service and the
        // broadcasts it sends, so callers can assert right after run().
        host.app.startService(intent.setClass(host.app, Audio24512_PlaylistManager.class));
        host.deliver();
    }

    /**
     * Returns the newest recorded broadcast whose action is PREFIX + "broadcast." + action, or
     * null. The null lets a test assert that nothing was sent.
     */
    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ((PREFIX + "broadcast." + action).equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    /**
     * Reads only the child views that are attached, so it lists the rows that are laid out rather
     * than the adapter's contents. That is enough for these short lists.
     */
    private static List<String> rows(Audio24512 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void savedPlaylistLoadsOnStartAndRefreshExpandsAndSavesIt() throws Exception {
        saveTwoTracks();
        File saved = host.app.getFileStreamPath(FILE);
        assertTrue(saved.exists());

        Audio24512 activity = Robolectric.buildActivity(Audio24512.class).setup().get();
        // Delivers the LOAD that the activity starts when it launches.
        host.deliver();
        assertNotNull(last("PLAYLIST_LOADED"));
        // The order B, A matches the saved file rather than the resources, which proves the rows
        // came from the file.
        assertEquals(List.of("Saved B", "Saved A"), rows(activity));

        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.refresh));
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // Checked before deliver(): the refresh item's action view stays expanded while the EXPAND
        // is pending.
        assertTrue(MenuItemCompat.isActionViewExpanded(menu.findItem(R.id.refresh)));
        host.deliver();

        // After delivery, the three resource tracks replace the two saved ones, the refresh view
        // collapses and the manager records SAVED.
        assertEquals(List.of("Nasheed One", "Nasheed Two", "Nasheed Three"), rows(activity));
        assertFalse(MenuItemCompat.isActionViewExpanded(menu.findItem(R.id.refresh)));
        assertEquals(PlaylistStatus.SAVED, Audio24512_PlaylistManager.readStatus(activity));
        // Reads the file back on its own, apart from the activity, to confirm that three tracks
        // were written.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(host.app, FILE);
        assertEquals(3, new Playlist(store, host.app).size());
    }

    @Test
    public void staleSavedPlaylistIsExpandedFromTheResources() throws Exception {
        saveTwoTracks();
        // Saved 25 hours ago: older than the 24 hours the activity accepts.
        File saved = host.app.getFileStreamPath(FILE);
        String json = new String(java.nio.file.Files.readAllBytes(saved.toPath()), "UTF-8");
        // 25 × 3600 × 1000 = 90,000,000 ms, which is 25 hours. The 1000L makes the last
        // multiplication long.
        long then = System.currentTimeMillis() - 25 * 3600 * 1000L;
        // Only the first "timestamp":digits match is replaced, so the rewrite relies on the JSON
        // having no space after the colon.
        java.nio.file.Files.write(saved.toPath(),
                json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + then).getBytes("UTF-8"));

        Audio24512 activity = Robolectric.buildActivity(Audio24512.class).setup().get();
        host.deliver();

        // A stale file is reported as STALE, and the activity then falls back to expanding from
        // the resources.
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertNotNull(last("PLAYLIST_EXPANDED"));
        assertEquals(List.of("Nasheed One", "Nasheed Two", "Nasheed Three"), rows(activity));
    }

    @Test
    public void theExpandedPlaylistReachesAPlayWaitingForIt() {
        AudioService player = host.service(AudioService.class);
        // The PLAY asks for TRACK_INDEX 2 before any playlist with tracks exists. After the EXPAND
        // below, the player's current item is the third resource track, so the index is
        // zero-based.
        player.onStartCommand(new Intent("com.cyrevik.abuali_anasheeds.audio.action.PLAY")
                .putExtra("com.cyrevik.abuali_anasheeds.extra.PLAYLIST_ID", "Audio24512")
                .putExtra("com.cyrevik.abuali_anasheeds.extra.TRACK_INDEX", 2), 0, 1);
        // An expander with no tracks set becomes the current playlist, so the EXPAND fills it from
        // the four resource arrays.
        Audio24512_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("Audio24512", "Audio24512").build());
        run(new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio24512_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio24512_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio24512_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio24512_track_types));
        assertEquals("Nasheed Three", player.getCurrentItem().title);
    }

    @Test
    public void missingOrUnreadableFileIsNotLoaded() throws Exception {
        // none.json was never written, which gives NOT_FOUND.
        run(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", "none.json"));
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // The text "{" is unfinished JSON. The file exists but cannot be parsed, so the status is
        // ERROR_LOADING rather than NOT_FOUND.
        java.nio.file.Files.write(host.app.getFileStreamPath("bad.json").toPath(), "{".getBytes());
        run(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", "bad.json"));
        assertEquals("ERROR_LOADING", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelledLoadAndSaveWithoutPlaylistReportErrors() {
        saveTwoTracks();
        // The service is built directly so that onStartCommand and onHandleIntent can be called
        // one at a time on the test thread.
        Audio24512_PlaylistManager manager =
                Robolectric.buildService(Audio24512_PlaylistManager.class).create().get();
        // The CANCEL goes only through onStartCommand. The LOAD handled next then reports
        // CANCELLED_LOADING and sends no PLAYLIST_LOADED.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE));
        // Calling onHandleIntent directly leaves the broadcasts queued, and idle() delivers them.
        host.idle();
        assertEquals("CANCELLED_LOADING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(null, last("PLAYLIST_LOADED"));
        // An EXPAND after the cancel reports it once.
        broadcasts.clear();
        manager.onHandleIntent(new Intent(PREFIX + "action.EXPAND"));
        host.idle();
        // Exactly one broadcast, the error, so the EXPAND sends no PLAYLIST_EXPANDED.
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", last("ERROR").getStringExtra(EXTRA + "STATUS"));

        // With no current playlist, SAVE fails. The failure shows both in the ERROR broadcast and
        // in the status that readStatus returns.
        Audio24512_PlaylistManager.setCurrentPlaylist(null);
        run(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("ERROR_SAVING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio24512_PlaylistManager.readStatus(host.app));
    }
}
