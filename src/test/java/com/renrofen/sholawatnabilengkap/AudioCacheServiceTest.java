/*
 * Serves fixed random bodies from a local HttpServer and binds AudioCacheService through
 * AndroidHost. Each test sends intents or binder calls, then runs the host until the broadcasts it
 * expects have been counted. Most tests first switch to a cache file name of their own. The
 * helpers count answers before acting and wait for that count to grow, so earlier broadcasts of
 * the same name cannot end a wait early.
 */
package com.renrofen.sholawatnabilengkap;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Executors;

import static com.renrofen.sholawatnabilengkap.AndroidHost.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each job of AudioCacheService, through its intents and its binder, with the real workers run
 * as Android would and a real HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final byte[] audioA = new byte[300000];
    private final byte[] audioB = new byte[70000];
    private HttpServer server;
    private String base;
    private AndroidHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Fixed seeds make the served bodies the same on every run, so downloaded files can be
        // compared byte for byte.
        new Random(1).nextBytes(this.audioA);
        new Random(2).nextBytes(this.audioB);
        // Port 0 lets the system pick a free port, which base reads back. The cached pool lets the
        // slow response run while other requests are served.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.setExecutor(Executors.newCachedThreadPool());
        this.server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Every path other than b.mp3 is served audioA, including page.mp3 and slow.mp3.
            byte[] body = path.endsWith("/b.mp3") ? this.audioB : this.audioA;
            if (path.endsWith("/page.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            } else if (path.endsWith("/missing.mp3")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            } else {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            }
            // The length is announced before the body, so slow.mp3 announces 300000 bytes but
            // sends 500 at most.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.endsWith("/slow.mp3")) {
                    // A byte each 20 ms, for at most 10 s: the test stops it well before.
                    for (int index = 0; index < 500; index++) {
                        out.write(body, index, 1);
                        out.flush();
                        Thread.sleep(20);
                    }
                } else {
                    out.write(body);
                }
            } catch (Exception e) {
                // Writing fails once the client has gone, as when a download is cancelled; closing
                // ends the exchange.
                exchange.close();
            }
        });
        this.server.start();
        this.base = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/audio/";
        this.host = new AndroidHost();
        this.service = this.host.bind();
    }

    @After
    public void tearDown() {
        // Destroys the services and unregisters the host's receiver before the server goes away.
        this.host.close();
        this.server.stop(0);
    }

    private void switchTo(String filename) throws Exception {
        // Summing LOADED and ERROR before the switch and waiting for the sum to grow works whether
        // or not the file loads.
        int answers = this.host.count("LOADED") + this.host.count("ERROR");
        this.service.switchCurrentFile(filename, false);
        this.host.runUntil(() -> this.host.count("LOADED") + this.host.count("ERROR") > answers);
    }

    private void writeCacheFile(String filename, String uri) throws Exception {
        // A map whose only item is the uri, marked downloaded with an empty path.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setDownloaded(uri, true);
        try (OutputStream out = this.host.application.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    private void download(String uri) throws Exception {
        // startDownload must accept the uri, and then either answer ends the wait.
        int answers = this.host.count("DOWNLOADED") + this.host.count("ERROR");
        assertTrue(this.service.startDownload(uri));
        this.host.runUntil(() -> this.host.count("DOWNLOADED") + this.host.count("ERROR") > answers);
    }

    private android.app.Notification downloadNotification() {
        NotificationManager manager = (NotificationManager) this.host.application.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null while no notification with that id has been posted.
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    @Test
    public void startCreatesTheChannelAndTheBinderHandsOverTheService() {
        NotificationManager manager = (NotificationManager) this.host.application.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel exists right after the service is started and bound, before any worker has
        // run.
        assertEquals("Audio cache", manager.getNotificationChannel("audio_cache").getName().toString());
        // No file is current until the first switch.
        assertEquals("", this.service.currentFileName);
    }

    @Test
    public void aSavedCacheIsReadBackBySwitchCurrentFile() throws Exception {
        this.switchTo("saved.cache");
        // Status, flag and progress are all changed, so the saved file has to carry all three.
        this.service.setItemStatus(this.base + "x.mp3", CacheItem.Status.QUEUED);
        this.service.setItemFlag(this.base + "x.mp3", true);
        this.service.setItemProgress(this.base + "x.mp3", 40);
        this.host.start(this.host.intent("SAVE_CACHE"));
        this.host.runUntil(() -> this.host.count("SAVED") == 1);
        assertEquals("saved.cache", this.host.last("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Dropping the registered map makes the check rest on the file that SAVE_CACHE wrote.
        AudioCacheService.putCacheMap("saved.cache", null);
        this.switchTo("saved.cache");
        assertEquals("LOADED", this.host.names().get(this.host.names().size() - 1));
        CacheItem item = this.service.getItem(this.base + "x.mp3");
        assertTrue(item.downloaded);
        assertEquals(40, item.progress);
        assertEquals(CacheItem.Status.QUEUED, item.status);
    }

    @Test
    public void aMissingOrUnreadableCacheFileGivesErrorAndKeepsTheEmptyMap() throws Exception {
        this.switchTo("missing.cache");
        assertEquals(1, this.host.count("ERROR"));
        // The name becomes current even though the file is missing.
        assertEquals("missing.cache", this.service.currentFileName);

        // An unreadable file, which makes a second ERROR, and the map stays without entries.
        Files.write(this.host.application.getFileStreamPath("broken.cache").toPath(), new byte[]{0, 0, 0, 5, 1});
        this.switchTo("broken.cache");
        assertEquals(2, this.host.count("ERROR"));
        assertFalse(this.service.hasEntry(this.base + "x.mp3"));
    }

    @Test
    public void loadCacheReloadsTheCurrentFile() throws Exception {
        this.switchTo("reload.cache");
        // The file is written after the switch, so only a reload can show y.mp3.
        this.writeCacheFile("reload.cache", this.base + "y.mp3");
        this.host.start(this.host.intent("LOAD_CACHE"));
        this.host.runUntil(() -> this.host.count("LOADED") == 1);
        assertTrue(this.service.isCached(this.base + "y.mp3"));
    }

    @Test
    public void saveOnlyIfChangedSkipsAnUnchangedCache() throws Exception {
        this.switchTo("changed.cache");
        this.host.start(this.host.intent("SAVE_CACHE"));
        this.host.runUntil(() -> this.host.count("SAVED") == 1);
        Intent onlyIfChanged = this.host.intent("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        this.host.start(onlyIfChanged);
        // No worker is started for an unchanged map.
        assertNull(shadowOf(this.host.application).peekNextStartedService());

        // Any status change counts as a change, so the next ONLY_IF_CHANGED save runs.
        this.service.setItemStatus(this.base + "x.mp3", CacheItem.Status.READY);
        this.host.start(onlyIfChanged);
        this.host.runUntil(() -> this.host.count("SAVED") == 2);
    }

    @Test
    public void destroyingTheServiceSavesAChangedCache() throws Exception {
        this.switchTo("destroyed.cache");
        this.service.setItemStatus(this.base + "x.mp3", CacheItem.Status.READY);
        this.host.destroy(AudioCacheService.class);
        // The save happens after destroy, so the test waits for the file on disk.
        this.host.runUntil(() -> this.host.application.getFileStreamPath("destroyed.cache").exists());
    }

    @Test
    public void downloadsFetchTheFilesIntoTheCacheAndSaveIt() throws Exception {
        this.switchTo("download.cache");
        PendingIntent play = PendingIntent.getBroadcast(this.host.application, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        this.host.start(this.host.intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", this.base + "b.mp3")
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        // b.mp3 is started by intent and a.mp3 through the binder, so the two downloads overlap.
        this.download(this.base + "a.mp3");
        this.host.runUntil(() -> this.host.count("DOWNLOADED") == 2 && this.host.count("SAVED") == 1);

        assertTrue(this.service.isCached(this.base + "a.mp3"));
        // The cached files must equal the served bodies exactly.
        assertArrayEquals(this.audioA, Files.readAllBytes(new File(this.service.getFilePath(this.base + "a.mp3")).toPath()));
        assertArrayEquals(this.audioB, Files.readAllBytes(new File(this.service.getFilePath(this.base + "b.mp3")).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, this.service.getItem(this.base + "b.mp3").status);
        assertEquals("DOWNLOADED", this.host.last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertEquals("play", shadowOf(this.host.application).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void aCachedItemIsNotFetchedAgainUnlessOverwritten() throws Exception {
        this.switchTo("overwrite.cache");
        this.download(this.base + "a.mp3");
        String oldPath = this.service.getFilePath(this.base + "a.mp3");
        // A cached uri is still accepted, but it is answered with ALREADY_IN_CACHE.
        assertTrue(this.service.startDownload(this.base + "a.mp3"));
        this.host.runUntil(() -> this.host.count("ALREADY_IN_CACHE") == 1);
        assertEquals(oldPath, this.host.last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        // No worker was started and no download notification was posted.
        assertNull(shadowOf(this.host.application).peekNextStartedService());
        assertNull(this.downloadNotification());

        this.host.start(this.host.intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", this.base + "a.mp3")
                .putExtra(EXTRA + "OVERWRITE", true));
        this.host.runUntil(() -> this.host.count("DOWNLOADED") == 2);
        String newPath = this.service.getFilePath(this.base + "a.mp3");
        // OVERWRITE gives a fresh path; the old file is deleted and DELETED names it.
        assertFalse(newPath.equals(oldPath));
        assertEquals(oldPath, this.host.last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(oldPath).exists());
        assertArrayEquals(this.audioA, Files.readAllBytes(new File(newPath).toPath()));
    }

    @Test
    public void downloadErrorsAreReported() throws Exception {
        this.switchTo("errors.cache");
        // An empty uri is refused before any notification is posted.
        assertFalse(this.service.startDownload(""));
        assertNull(this.downloadNotification());

        this.download(this.base + "page.mp3");
        // The FILE extra carries the error text, here the content type that FileDownloader
        // rejected.
        assertTrue(this.host.last("ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, this.service.getItem(this.base + "page.mp3").status);
        // The rejected body is not left on disk.
        assertFalse(new File(this.service.getFilePath(this.base + "page.mp3")).exists());

        this.download(this.base + "missing.mp3");
        // The HTTP status code shows up in the error text.
        assertTrue(this.host.last("ERROR").getStringExtra(EXTRA + "FILE").contains("404"));
        assertFalse(this.service.isCached(this.base + "missing.mp3"));
    }

    @Test
    public void aStoppedDownloadIsCancelled() throws Exception {
        this.switchTo("cancel.cache");
        String uri = this.base + "slow.mp3";
        assertTrue(this.service.startDownload(uri));
        // The notification names slow.mp3 only while its download is running, so destroying the
        // downloader at that point cancels it mid-body.
        this.host.runUntil(() -> {
            android.app.Notification notification = this.downloadNotification();
            return notification != null && "slow.mp3".equals(shadowOf(notification).getContentText().toString());
        });
        // RequestService.onDestroy cancels the running task, which answers CANCELLED.
        this.host.destroy(FileDownloader.class);
        this.host.runUntil(() -> this.service.getItem(uri).status == CacheItem.Status.CANCELLED);
        // The partial body is deleted.
        assertFalse(new File(this.service.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFileOrReportsWhyNot() throws Exception {
        this.switchTo("delete.cache");
        this.download(this.base + "a.mp3");
        this.download(this.base + "b.mp3");
        File fileA = new File(this.service.getFilePath(this.base + "a.mp3"));
        this.host.start(this.host.intent("DELETE").putExtra(EXTRA + "FROM_URI", this.base + "a.mp3"));
        this.host.runUntil(() -> this.host.count("DELETED") == 1);
        assertFalse(fileA.exists());
        assertFalse(this.service.isCached(this.base + "a.mp3"));
        // A deleted item goes back to READY and is no longer cached.
        assertEquals(CacheItem.Status.READY, this.service.getItem(this.base + "a.mp3").status);

        // A folder that is not empty cannot be deleted, even by root.
        File fileB = new File(this.service.getFilePath(this.base + "b.mp3"));
        assertTrue(fileB.delete() && new File(fileB, "inside").mkdirs());
        assertTrue(this.service.deleteCached(this.base + "b.mp3"));
        // The count is 2 because the switch to the missing delete.cache gave the first ERROR.
        this.host.runUntil(() -> this.host.count("ERROR") == 2);
        assertEquals("Unable to delete file " + fileB.getPath(), this.host.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void itemsAreQueriedAndMarkedThroughTheBinder() {
        String uri = this.base + "x.mp3";
        assertFalse(this.service.hasEntry(uri));
        assertEquals(CacheItem.Status.READY, this.service.getItem(uri).status);
        this.service.setItemStatus(uri, CacheItem.Status.QUEUED);
        // Local broadcasts arrive through the main looper, so it is idled before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(uri, this.host.last("STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
        assertEquals("QUEUED", this.host.last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        this.service.setItemProgress(uri, 55);
        this.service.setItemFlag(uri, true);
        assertTrue(this.service.hasEntry(uri));
        assertTrue(this.service.isCached(uri));
        assertEquals(55, this.service.getItem(uri).progress);
        // An item that has never been given a path reports an empty one.
        assertEquals("", this.service.getFilePath(uri));
    }

    @Test
    public void aDownloadEndingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        this.switchTo("first.cache");
        String uri = this.base + "a.mp3";
        assertTrue(this.service.startDownload(uri));
        // The switch happens while the download of a.mp3 is still running.
        this.service.switchCurrentFile("second.cache", false);
        this.host.runUntil(() -> this.host.count("DOWNLOADED") == 1);
        // The download is not recorded in the map of second.cache.
        assertFalse(this.service.hasEntry(uri));
        String path = this.host.last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");

        AudioCacheService.putCacheMap("first.cache", null);
        this.switchTo("first.cache");
        // The updater recorded the download in first.cache, with the path from the DOWNLOADED
        // answer.
        assertTrue(this.service.isCached(uri));
        assertEquals(path, this.service.getFilePath(uri));
    }

    @Test
    public void mergingAnOldCacheFileAbsorbsAndDeletesIt() throws Exception {
        this.switchTo("new.cache");
        this.service.setItemFlag(this.base + "new.mp3", true);
        this.writeCacheFile("old.cache", this.base + "old.mp3");
        // The loader is started directly, with MERGE_AND_DELETE set; the wait ends once old.cache
        // has been deleted.
        this.host.start(new Intent(this.host.application, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        this.host.runUntil(() -> !this.host.application.getFileStreamPath("old.cache").exists());

        assertEquals("old.cache", this.host.last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(this.service.isCached(this.base + "old.mp3") && this.service.isCached(this.base + "new.mp3"));
        // Merging fills the current map in place instead of registering a new one.
        assertTrue(AudioCacheService.getCacheMap("new.cache") == this.service.cacheMap);
        // With old.cache flagged as not found, a later merge of it is answered FILE_NOT_FOUND.
        assertTrue(AudioCacheService.isNotFound(this.host.application, "old.cache"));
    }
}
