/*
 * Drives the audio cache service end to end against a local HttpServer on the loopback address.
 * The server returns a 30000-byte body as audio, as a slow audio stream held on a latch, or as
 * HTML. Tests reach the service through the activity's context menu, its command intents and
 * direct onStartCommand calls. Broadcasts of six recorded actions collect in events, which event()
 * and statuses() read back, while waitFor() polls for results that settle off the main thread.
 * Later checks read cache files back into a fresh AudioCacheMap to see what reached disk.
 */
package com.cyrevik.abuali_anasheeds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The audio cache job through the activity's binding and the service's intents, against a
 * server on 127.0.0.1, then the branches it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Package prefix shared by every action and extra name these tests build.
     */
    private static final String X = "com.cyrevik.abuali_anasheeds.";
    /**
     * 30000 bytes, all set to 7 in the static block, so a saved file can be compared byte for byte
     * and any truncation shows.
     */
    private static final byte[] BODY = new byte[30000];

    static {
        Arrays.fill(BODY, (byte) 7);
    }

    private List<Intent> events;
    /**
     * Holds the slow handler after its first 1000 bytes. The cancel test counts it down, and so
     * does tearDown; a second countDown on a zero latch has no effect.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AndroidHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Port 0 takes any free port, which url() reads back, so tests never depend on a fixed
        // port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool gives each exchange its own thread, so a handler blocked on the latch does
        // not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/a.mp3", exchange -> reply(exchange, "audio/mpeg", false));
        server.createContext("/slow.mp3", exchange -> reply(exchange, "audio/mpeg", true));
        server.createContext("/page", exchange -> reply(exchange, "text/html; charset=utf-8", false));
        server.start();
        host = new AndroidHost();
        // The field keeps this service instance; the assertions read its cacheMap and currentFile
        // directly.
        service = host.service(AudioCacheService.class);
        List<String> actions = new ArrayList<>();
        for (String action : new String[] {"STATUS_CHANGE", "ERROR", "DELETED", "SAVED", "LOADED", "DOWNLOADED"})
            actions.add(X + "AudioCache.broadcast." + action);
        // Only the AudioCache broadcasts are recorded, so statuses() and event() see nothing else.
        events = host.record(actions.toArray(new String[0]));
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    /**
     * Sends the first 1000 bytes and flushes them so the client sees data. For the slow path it
     * then waits up to 10 seconds on the latch, and finally sends the remaining 29000 bytes. A
     * length of 0 makes the server send the slow reply chunked with no announced length, while the
     * fast replies announce all 30000 bytes.
     */
    private void reply(HttpExchange exchange, String type, boolean slow) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, slow ? 0 : BODY.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(BODY, 0, 1000);
            out.flush();
            if (slow) {
                try {
                    release.await(10, TimeUnit.SECONDS);
                }
                catch (InterruptedException e) {
                    // Restores the interrupt flag, then still sends the rest of the body.
                    Thread.currentThread().interrupt();
                }
            }
            out.write(BODY, 1000, BODY.length - 1000);
        }
    }

    @Test
    public void cacheJobThroughTheActivityAndTheServiceIntents() throws Exception {
        // A cache file of the activity's own, left from before the shared file.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath("http://old/x.mp3", "/gone.mp3");
        old.writeFile(host.app.getFileStreamPath("Audio24512_cache.dat"));

        ActivityController<Audio24512> controller = Robolectric.buildActivity(Audio24512.class).setup();
        host.deliver();
        // The old file's removal is polled for rather than assumed after deliver(). Only then are
        // the current name, the registered map and the carried-over entry checked.
        waitFor(() -> !host.app.getFileStreamPath("Audio24512_cache.dat").exists());
        assertEquals("audio_cache.dat", service.currentFile);
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));
        assertEquals("/gone.mp3", service.cacheMap.getPath("http://old/x.mp3"));
        assertNull(AudioCacheService.getCacheMap("Audio24512_cache.dat"));

        // Download then play, from the row's context menu.
        Playlist playlist = ReflectionHelpers.getField(controller.get(), "playlist");
        String uri = url("/a.mp3");
        playlist.items.add(new AudioItem(uri, "Remote", "", "file"));
        // The menu item's id is the index of the row just added, the last one in the playlist.
        RoboMenuItem item = new RoboMenuItem(playlist.size() - 1);
        item.setGroupId(11);
        controller.get().onContextItemSelected(item);
        host.deliver();
        String path = service.cacheMap.getPath(uri);
        assertEquals(new File(service.cacheMap.getDirectory()), new File(path).getParentFile());
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        // One download must produce exactly these statuses in this order; a repeated or skipped
        // status fails the list comparison.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertTrue(service.cacheMap.getItem(uri).pinned);
        // The download ran in the foreground under the download notification id and left the
        // foreground once it finished.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
        AudioService player = host.service(AudioService.class);
        assertEquals(uri, player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
        // Reading the saved file into a fresh map shows that the pin reached disk and was not only
        // held in memory.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.readFile(host.app.getFileStreamPath("audio_cache.dat"));
        assertTrue(saved.getItem(uri).pinned);

        // The rows follow the files: a file gone behind the app's back loses its pin.
        Files.delete(new File(path).toPath());
        // The activity's stop and start trigger the recheck here. The pin clearing is polled for,
        // not checked once.
        controller.stop();
        controller.start();
        host.deliver();
        waitFor(() -> !service.cacheMap.getItem(uri).pinned);

        // DOWNLOAD through the service's intent, then DELETE.
        host.app.startService(command("DOWNLOAD").putExtra(X + "extra.FROM_URI", uri));
        host.deliver();
        // The second download writes to the same path as before, so the file exists again at its
        // old location.
        assertTrue(new File(path).exists());
        // Again, with the file cached: nothing is fetched and the download notification goes.
        host.app.startService(command("DOWNLOAD").putExtra(X + "extra.FROM_URI", uri));
        host.deliver();
        // Checked again after a DOWNLOAD of a file that is already cached.
        assertTrue(shadowOf(service).isForegroundStopped());
        host.app.startService(command("DELETE").putExtra(X + "extra.FROM_URI", uri));
        host.deliver();
        // Deletion completes after deliver() returns, so the DELETED event is polled for before
        // the file and status are checked. The entry stays in the map as READY instead of being
        // dropped.
        waitFor(() -> event("DELETED") != null);
        assertFalse(new File(path).exists());
        assertEquals(path, event("DELETED").getStringExtra(X + "extra.TO_PATH"));
        assertEquals(CacheItem.ItemStatus.READY, service.cacheMap.getStatus(uri));

        // SAVE_CACHE writes the map; LOAD_CACHE reads it back into a new map.
        host.app.startService(command("SAVE_CACHE"));
        host.deliver();
        saved = new AudioCacheMap(null);
        saved.readFile(host.app.getFileStreamPath("audio_cache.dat"));
        assertEquals(CacheItem.ItemStatus.READY, saved.getStatus(uri));
        assertFalse(saved.getItem(uri).pinned);
        // Keeping the old map lets assertNotSame prove that LOAD_CACHE replaced the map rather
        // than editing it in place.
        AudioCacheMap before = service.cacheMap;
        host.app.startService(command("LOAD_CACHE"));
        host.deliver();
        assertNotSame(before, service.cacheMap);
        assertEquals(path, service.cacheMap.getPath(uri));
        // The LOAD_CACHE intent carried no FILENAME extra, and the LOADED event still names the
        // current file.
        assertEquals("audio_cache.dat", event("LOADED").getStringExtra(X + "extra.FILENAME"));
    }

    @Test
    public void htmlIsRefusedAndCancelReachesARunningDownload() throws Exception {
        String page = url("/page");
        // The HTML reply sends the same 30000 bytes as the audio ones, so only its text/html
        // content type can cause the refusal.
        service.onStartCommand(command("DOWNLOAD").putExtra(X + "extra.FROM_URI", page), 0, 1);
        host.deliver();
        assertEquals(CacheItem.ItemStatus.ERROR, service.cacheMap.getStatus(page));
        // The entry keeps a path even in the ERROR state, but no file may remain at it.
        assertFalse(new File(service.cacheMap.getPath(page)).exists());
        assertEquals(page, event("ERROR").getStringExtra(X + "extra.FILE"));
        assertTrue(event("ERROR").getStringExtra(X + "extra.ERROR_MESSAGE").contains("text/html"));

        String slow = url("/slow.mp3");
        service.onStartCommand(command("DOWNLOAD").putExtra(X + "extra.FROM_URI", slow), 0, 2);
        // This FileDownloader is not left to deliver(). Its start intent is taken from the shadow,
        // and the service is built and started by hand, so the same instance can receive CANCEL
        // while the download runs.
        Intent request = shadowOf(host.app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        downloader.onStartCommand(request, 0, 1);
        // DOWNLOADING is reached while the handler is blocked on the latch after its first 1000
        // bytes.
        waitFor(() -> service.cacheMap.getStatus(slow) == CacheItem.ItemStatus.DOWNLOADING);
        // CANCEL goes to the same downloader instance with the same URI, so it reaches the running
        // job and not a new one.
        downloader.onStartCommand(new Intent(X + "FileDownloader.action.CANCEL")
                .putExtra(X + "extra.FROM_URI", slow)
                .putExtra(X + "extra.TIMESTAMP", System.currentTimeMillis()), 0, 2);
        // Releasing the latch lets the server's handler send the rest and return. The status must
        // still end as CANCELLED, not DOWNLOADED.
        release.countDown();
        waitFor(() -> service.cacheMap.getStatus(slow) == CacheItem.ItemStatus.CANCELLED);
        String path = service.cacheMap.getPath(slow);
        assertFalse(new File(path).exists());
        // Neither the final file nor its .part file may be left behind.
        assertFalse(new File(path + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void resultsAreRoutedByCacheFileName() throws Exception {
        // A download started while other.dat was current is recorded there by the updater.
        service.setCurrentFile("other.dat", false);
        host.deliver();
        String uri = url("/a.mp3");
        service.onStartCommand(command("DOWNLOAD").putExtra(X + "extra.FROM_URI", uri), 0, 1);
        // Switching back before deliver() means the download finishes while audio_cache.dat is
        // current. That is the case under test.
        service.setCurrentFile("audio_cache.dat", false);
        host.deliver();
        assertEquals(uri, event("DOWNLOADED").getStringExtra(X + "extra.FROM_URI"));
        // The result must not land in the current map. Reading other.dat from disk shows it went
        // there instead, pinned, DOWNLOADED and with its file present.
        assertFalse(service.cacheMap.contains(uri));
        AudioCacheMap other = new AudioCacheMap(null);
        other.readFile(host.app.getFileStreamPath("other.dat"));
        assertTrue(other.getItem(uri).pinned);
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, other.getStatus(uri));
        assertTrue(new File(other.getPath(uri)).exists());

        // A save result for another name than the save in flight is ignored.
        events.clear();
        // Starts a save of audio_cache.dat, then fakes a saver result naming other.dat before the
        // real result is handled.
        service.onStartCommand(command("SAVE_CACHE"), 0, 2);
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(
                new Intent(X + "AudioCacheSaver.broadcast.SAVED").putExtra(X + "extra.FILENAME", "other.dat"));
        // After idle() the faked result must not have produced SAVED. Only after deliver() does
        // SAVED appear, naming the file actually being saved.
        host.idle();
        assertNull(event("SAVED"));
        host.deliver();
        assertEquals("audio_cache.dat", event("SAVED").getStringExtra(X + "extra.FILENAME"));

        // A load that ends after the current file moved on to a registered map does not block a
        // later load of that name.
        new AudioCacheMap(null).writeFile(host.app.getFileStreamPath("x.dat"));
        // x.dat now holds an empty map written just before. Switching to x.dat and straight back
        // leaves that load ending after audio_cache.dat is current again.
        service.setCurrentFile("x.dat", false);
        service.setCurrentFile("audio_cache.dat", false);
        host.deliver();
        service.onStartCommand(command("LOAD_CACHE").putExtra(X + "extra.FILENAME", "x.dat"), 0, 3);
        // A later LOAD_CACHE of x.dat must still start a loader, and the loader's intent must
        // carry that name.
        Intent load = shadowOf(host.app).getNextStartedService();
        assertEquals("x.dat", load.getStringExtra(X + "extra.FILENAME"));
    }

    private String url(String path) {
        // Builds the URL from the port the server was actually given.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent command(String action) {
        // Explicit intents using the AudioCache action prefix, addressed to AudioCacheService.
        return new Intent(X + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
    }

    /**
     * The last AudioCache broadcast of that action, or null.
     */
    private Intent event(String action) {
        // Scans the whole list and overwrites found on every match, so the latest matching
        // broadcast wins.
        Intent found = null;
        for (Intent intent : events)
            if ((X + "AudioCache.broadcast." + action).equals(intent.getAction()))
                found = intent;
        return found;
    }

    /**
     * Collects, in arrival order, the STATUS extra of every status broadcast whose FILE extra
     * equals the key.
     */
    private List<String> statuses(String key) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : events)
            if (intent.getAction().endsWith("STATUS_CHANGE") && key.equals(intent.getStringExtra(X + "extra.FILE")))
                statuses.add(intent.getStringExtra(X + "extra.STATUS"));
        return statuses;
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 rounds of 10 ms, about 5 seconds, calling host.idle() each round. The
        // final assert turns a timeout into a test failure instead of a hang.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            host.idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
