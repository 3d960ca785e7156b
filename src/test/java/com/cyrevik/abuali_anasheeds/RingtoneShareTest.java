/*
 * Tests the activity's row context-menu actions that set a track as ringtone, notification or
 * alarm sound, or share it, and tests SetRingtoneService on its own. setUp launches Audio24512,
 * delivers its start-up work and only then records the service's RINGTONE_SET and ERROR
 * broadcasts, so the start-up sends nothing into results. select() fakes a context-menu choice
 * from a group id (the tests use 1 for ringtone, 2 for notification, 3 for alarm and 4 for share)
 * and an item id equal to the row position. The gates are set up through Robolectric shadows: the
 * write-settings app op, the storage permission and its rationale, the phone type and the external
 * storage state. Results are checked in the MediaStore and in RingtoneManager's default URIs.
 */
package com.cyrevik.abuali_anasheeds;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
    private List<Intent> results;
    private AndroidHost host;
    private Audio24512 activity;

    @Before
    public void setUp() {
        host = new AndroidHost();
        activity = Robolectric.buildActivity(Audio24512.class).setup().get();
        host.deliver();
        // Recording starts after the launch has been delivered, so results holds only broadcasts
        // caused by the test's own steps.
        results = host.record(SetRingtoneService.ACTION_RINGTONE_SET, SetRingtoneService.ACTION_ERROR);
    }

    private Playlist playlist() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Returns the adapter's own playlist object, so tests can change items in place (source,
        // artist, year) and the activity sees the change.
        return ((PlaylistAdapter) list.getAdapter()).playlist;
    }

    private void select(int group, int position) {
        // The item id is the row position and the group selects the action. onContextItemSelected
        // must return true, meaning it handled the choice.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
        host.deliver();
    }

    private void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.deliver();
    }

    private void setCanWrite(boolean allowed) {
        // Sets the WRITE_SETTINGS app-op mode for this uid and package. MODE_ERRORED makes the
        // activity treat writing settings as not allowed.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private String share() {
        // Takes the next started activity from the queue, so two shares in a row return two
        // different intents.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Starts the service as the activity does and returns the action it broadcast. */
    private String run(AudioItem item, String folder, int type) {
        // The extras match the ones the activity sends. A null folder is passed for remote items
        // and a folder name for assets.
        activity.startService(new Intent(activity, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, folder)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type));
        host.deliver();
        // Each start must produce exactly one broadcast. Removing it leaves results empty for the
        // next run.
        assertEquals(1, results.size());
        return results.remove(0).getAction();
    }

    /** The default sound of type is a row in the public folder, flagged, holding sound. */
    private void assertDefault(int type, String folder, String flag, byte[] sound)
            throws Exception {
        // Reads the default sound's URI, then queries that one row for its relative path and flag
        // column. The path is expected to be the public folder plus "/", and the flag must be 1.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
        try (Cursor row = activity.getContentResolver().query(uri,
                new String[] { MediaStore.MediaColumns.RELATIVE_PATH, flag }, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(folder + "/", row.getString(0));
            assertEquals(1, row.getInt(1));
        }
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            // Compares the stored bytes with the expected sound in full, not just their length.
            assertArrayEquals(sound, in.readAllBytes());
        }
    }

    @Test
    public void ringtoneAsksWriteSettingsThenStorageThenSetsTheTrack() throws Exception {
        // Both gates are shut: settings cannot be written and storage is denied with a rationale.
        // The flow is a settings dialog, the settings screen, its result, the storage rationale
        // dialog, the permission request and then the service.
        setCanWrite(false);
        shadowOf(activity.getApplication()).denyPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(activity.getPackageManager())
                .setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);

        select(1, 0);
        // The first OK confirms the write-settings dialog, and the activity then opens the system
        // settings screen for a result.
        clickOk();
        ShadowActivity.IntentForResult settings =
                shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The app op is allowed before the result is delivered, so the activity's check when the
        // screen returns passes.
        setCanWrite(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // The second OK confirms the storage rationale dialog, which appears because the rationale
        // was set to true.
        clickOk();
        // The activity asks with request code 1, and the same code is passed back in
        // onRequestPermissionsResult.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[] { WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        host.deliver();
        assertEquals(1, results.size());
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, results.get(0).getAction());

        // An asset track's path is the playlist folder, then "/", then the item's uri. The stored
        // ringtone must hold exactly those bytes.
        String track = playlist().folder + "/" + playlist().getItem(0).uri;
        try (InputStream asset = activity.getAssets().open(track)) {
            assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                    MediaStore.Audio.AudioColumns.IS_RINGTONE, asset.readAllBytes());
        }
    }

    @Test
    public void refusalsShowTheirToasts() {
        // Both gates are open, so each toast below comes from a refusal check and not from the
        // permission flow.
        setCanWrite(true);
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);

        // A phone type of NONE makes the ringtone choice refuse with the wifi message.
        shadowOf(activity.getSystemService(TelephonyManager.class))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi),
                ShadowToast.getTextOfLatestToast());

        // Marking item 1 as STREAM makes the alarm choice refuse it. The message is formatted with
        // the alarm sound's name.
        playlist().getItem(1).source = AudioItem.Source.STREAM;
        select(3, 1);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

        // With external storage removed, the notification choice refuses, and its message names
        // the notification sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(2, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // None of the refusals reached the service.
        assertTrue(results.isEmpty());
    }

    @Test
    public void shareSendsTheListeningToText() {
        AudioItem item = playlist().getItem(1);
        // With artist and year set, the row's share text becomes "title (Artist, 1999)".
        item.artist = "Artist";
        item.year = "1999";
        select(4, 1);
        assertEquals(activity.getString(R.string.listening_to, item.title + " (Artist, 1999)"),
                share());

        // The options menu's Share: the playing title, else the activity's name.
        shadowOf(activity).clickMenuItem(R.id.share);
        // Nothing is playing yet, so the options menu's share uses the activity title.
        assertEquals(activity.getString(R.string.listening_to,
                activity.getString(R.string.Audio24512_activity_title)), share());
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.deliver();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals(activity.getString(R.string.listening_to, item.title), share());
    }

    @Test
    public void remoteFileIsReadFromItsCacheElseFetchedAndAnyFailedStepIsAnError()
            throws Exception {
        // Port 0 lets the system pick a free port. Only /a.ogg is served.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] sound = { 1, 2, 3, 4 };
        server.createContext("/a.ogg", exchange -> {
            exchange.sendResponseHeaders(200, sound.length);
            exchange.getResponseBody().write(sound);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // A remote "file" item with a null folder is fetched over HTTP and stored as the alarm
            // sound.
            assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, run(
                    new AudioItem(base + "/a.ogg", "A", "", "file"), null,
                    RingtoneManager.TYPE_ALARM));
            assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                    MediaStore.Audio.AudioColumns.IS_ALARM, sound);

            // The server has no c.ogg: only its downloaded copy can be read.
            byte[] cached = { 5, 6 };
            // c.ogg is written to the cache directory and mapped in the cache map for
            // audio_cache.dat. The server has no context for it, so success proves the copy was
            // read from the cache.
            File file = new File(activity.getCacheDir(), "c.ogg");
            Files.write(file.toPath(), cached);
            AudioCacheService.getCacheMap("audio_cache.dat")
                    .setPath(base + "/c.ogg", file.getPath());
            assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, run(
                    new AudioItem(base + "/c.ogg", "C", "", "file"), null,
                    RingtoneManager.TYPE_RINGTONE));
            assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                    MediaStore.Audio.AudioColumns.IS_RINGTONE, cached);

            // /b.ogg is neither served nor cached, so the fetch fails and the service broadcasts
            // ERROR.
            assertEquals(SetRingtoneService.ACTION_ERROR, run(
                    new AudioItem(base + "/b.ogg", "B", "", "file"), null,
                    RingtoneManager.TYPE_NOTIFICATION));
        }
        finally {
            // Stopped in finally so the port is freed even when an assert fails.
            server.stop(0);
        }
        // An asset that does not exist in the "audio" folder also fails, and the default
        // notification sound stays unset.
        assertEquals(SetRingtoneService.ACTION_ERROR, run(
                new AudioItem("none.ogg", "N", "", "asset"), "audio",
                RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity,
                RingtoneManager.TYPE_NOTIFICATION));
        // Only the two successful runs added rows to the MediaStore; the failed runs left nothing
        // behind.
        try (Cursor rows = activity.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(2, rows.getCount());
        }
    }
}
