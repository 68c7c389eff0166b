/*
 * Robolectric tests of downloading, deleting, cancelling and playing tracks from the Audio496485
 * screen's context menu, and of keeping the audio cache file across restarts. A local TestServer
 * serves a normal track, an HTML page under an .mp3 name and a track that stalls after 1000 bytes;
 * setUp saves a four-row list of these plus a bundled asset before the screen starts, and records
 * the last name part of every cache broadcast. After each action the test calls host.run() before
 * checking the outcome.
 */
package com.cydevia.laguhijaudaun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * 100000 zero bytes; the download tests compare file lengths and progress maxima with this
     * length.
     */
    private static final byte[] SONG = new byte[100000];
    private TestServer server;
    private Host host;
    private Audio496485 activity;
    private final List<String> cacheBroadcasts = new ArrayList<>();
    /**
     * slowRelease holds /slow.mp3 after its first 1000 bytes until it is counted down or 10 s
     * pass; slowStarted tells the test those bytes were sent.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final CountDownLatch slowStarted = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // Every data source is reported as 10000 ms long and ready with no delay, so playback
        // starts without real media.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        server = new TestServer();
        server.serve("/song.mp3", "audio/mpeg", SONG);
        server.serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
        // Declares the full length but sends only 1000 bytes and then waits, so a download of row
        // 2 stays running; a write failure after the client leaves is ignored.
        server.serve("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG, 0, 1000);
                out.flush();
                slowStarted.countDown();
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(SONG, 1000, SONG.length - 1000);
            } catch (Exception e) {
                // the client went away
            }
        });
        host = new Host();
        // the screen's list, saved a moment ago: three web tracks and a bundled one
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio496485.class.getName(), "Audio496485");
        // Rows 0 to 3 are song, page, slow and the asset, saved to Audio496485_playlist.json
        // before the screen starts, so row numbers in the tests index this list.
        Playlist list = expander.configure(
                new String[] {server.url("/song.mp3"), server.url("/page.mp3"), server.url("/slow.mp3"), "morning.wav"},
                new String[] {"Song", "Page", "Slow", "Morning"}, new String[] {"", "", "", ""},
                new String[] {"URL", "URL", "URL", "ASSET"}).expand();
        new Playlist.PlaylistLoader(list).save(host.app, "Audio496485_playlist.json");
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "DELETED", "ERROR", "CANCELLED", "ALREADY_IN_CACHE"}) {
            filter.addAction("com.cydevia.laguhijaudaun.AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after the last dot, e.g. DOWNLOADED, which is what the tests
                // look up.
                cacheBroadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        activity = host.startScreen();
    }

    @After
    public void tearDown() {
        // Frees a stalled /slow.mp3 handler so closing the server does not wait on it.
        slowRelease.countDown();
        server.close();
    }

    /**
     * Fails with the row and group in the message when the menu lacks that entry, then runs the
     * host so the selection's queued work completes.
     */
    private void select(int row, int group) {
        assertNotNull("entry " + group + " in the menu of row " + row, Host.contextEntry(activity, row, group));
        activity.onContextItemSelected(Host.contextEntry(activity, row, group));
        host.run();
    }

    private String uri(int row) {
        return host.audioService.getPlaylist().getUri(row);
    }

    /** Waits for the background file deletion, and its report on the main thread. */
    private void waitForDeletion(File file) throws InterruptedException {
        // Polls up to 200 times, 10 ms apart, until the file is gone and at least one broadcast
        // has arrived, idling the main looper so the report posted there is delivered.
        for (int i = 0; i < 200 && (file.exists() || cacheBroadcasts.isEmpty()); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void downloadFromTheMenuKeepsTheFileAndShowsProgress() {
        // Row 3 is the bundled asset, whose menu has no group 12 entry.
        assertNull(Host.contextEntry(activity, 3, 12));
        select(0, 12);

        assertTrue(host.cacheService.isItemCached(uri(0)));
        File file = new File(host.cacheService.getItemPath(uri(0)));
        assertEquals(SONG.length, file.length());
        assertTrue(cacheBroadcasts.contains("DOWNLOADED"));
        // a downloaded track offers delete instead of download
        assertNull(Host.contextEntry(activity, 0, 12));
        assertNotNull(Host.contextEntry(activity, 0, 19));
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() {
        select(0, 11);

        assertTrue(host.audioService.isPlaying());
        assertFalse(host.audioService.isStreaming());
        assertEquals(0, host.audioService.getPlaylist().getCurrentIndex());
        assertTrue(Analytics.events.contains("Audio/Play/Audio496485"));
    }

    @Test
    public void downloadAndPlayWaitsForTheListWhenTheServiceHasAnother() {
        // The service's playlist is cleared after the selection but before the queued work runs;
        // playback must still start on the screen's list, whose id is Audio496485's class name.
        activity.onContextItemSelected(Host.contextEntry(activity, 0, 11));
        host.audioService.setPlaylist(null);
        host.run();

        assertTrue(host.audioService.isPlaying());
        assertEquals("Song", host.audioService.getNowPlayingText());
        assertEquals(Audio496485.class.getName(), host.audioService.getPlaylist().playlistId);
    }

    @Test
    public void deleteRemovesTheDownload() throws Exception {
        select(0, 12);
        File file = new File(host.cacheService.getItemPath(uri(0)));
        cacheBroadcasts.clear();
        select(0, 19);
        waitForDeletion(file);

        assertFalse(file.exists());
        assertFalse(host.cacheService.isItemCached(uri(0)));
        assertEquals(CacheItem.Status.READY, host.cacheService.cacheMap.getStatus(uri(0)));
        assertTrue(cacheBroadcasts.contains("DELETED"));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        // Drains the started services and keeps the last FileDownloader request, which is then
        // delivered by hand.
        activity.onContextItemSelected(Host.contextEntry(activity, 2, 12));
        Intent download = null;
        for (Intent started; (started = shadowOf(host.app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(FileDownloader.class.getName())) {
                download = started;
            }
        }
        final Intent request = download;
        // Delivered on its own thread because the handler blocks on slowRelease, which would
        // otherwise hang the test thread.
        Thread worker = new Thread(() -> host.deliver(request));
        worker.start();
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        NotificationManager notifications = (NotificationManager) host.cacheService.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits up to 2 s for the notification's progress to leave 0, that is, for the first 1000
        // bytes to be counted.
        for (int i = 0; i < 200 && shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getInt(Notification.EXTRA_PROGRESS) == 0; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(CacheItem.Status.DOWNLOADING, host.cacheService.cacheMap.getStatus(uri(2)));
        // the progress notification, while the download runs
        Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        assertEquals(1000, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(SONG.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // Group 13 is chosen while the transfer is still held; releasing it afterwards lets the
        // worker end, and the item must finish CANCELLED with its partial file, named after
        // TO_PATH, gone from the cache directory.
        select(2, 13);
        slowRelease.countDown();
        worker.join(10000);
        ShadowLooper.idleMainLooper();

        assertEquals(CacheItem.Status.CANCELLED, host.cacheService.cacheMap.getStatus(uri(2)));
        assertFalse(new File(host.cacheService.getCacheDirectory(), new File(request.getStringExtra("com.cydevia.laguhijaudaun.extra.TO_PATH")).getName()).exists());
    }

    @Test
    public void playPauseStopAndRestartFromTheMenu() {
        // Row 3, the asset, is driven through groups 14, 16, 18, 15 and 17; the assert after each
        // selection states the state that entry must leave the service in.
        select(3, 14);
        assertTrue(host.audioService.isPlaying());
        assertNull(Host.contextEntry(activity, 3, 14));
        select(3, 16);
        assertTrue(host.audioService.isPaused());
        host.idleFor(100);
        select(3, 18);
        assertEquals(0, host.audioService.getPosition());
        select(3, 15);
        assertTrue(host.audioService.isPlaying());
        select(3, 17);
        assertTrue(host.audioService.isStopped());

        // Group 18 on a row that is not playing still resets its saved position, here from 5000 to
        // 0.
        host.cacheService.savePosition(uri(1), 5000);
        select(1, 18);
        assertEquals(0, host.cacheService.getItem(uri(1)).position);
    }

    @Test
    public void cacheFileIsKeptAcrossRestartsAndTheOlderOneMergedOnce() throws Exception {
        select(0, 12);
        host.screen.pause().stop();
        host.cacheService.onDestroy();
        host.run();
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());
        // an older cache file of this screen, from before the shared one
        AudioCacheMap older = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        older.setStatus("http://old.example.com/a.mp3", CacheItem.Status.READY);
        older.write(host.app.getFileStreamPath("Audio496485_cache.dat"));
        // The older per-screen file holds one READY entry; with the AudioCacheService preferences
        // emptied, the restart must merge that entry into the shared file, delete the older file
        // and afterwards report it as not found.
        host.app.getSharedPreferences("AudioCacheService", 0).edit().clear().commit();

        Host restarted = new Host();
        Audio496485 again = restarted.startScreen();
        assertTrue(restarted.cacheService.isItemCached(uri(0)));
        assertTrue(restarted.cacheService.isItemReady("http://old.example.com/a.mp3"));
        assertFalse(host.app.getFileStreamPath("Audio496485_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(again, "Audio496485_cache.dat"));
    }

    @Test
    public void unacceptableTypeAndUnreachableHostAreErrors() {
        // page.mp3 is served as text/html, so its download ends in ERROR with nothing cached.
        select(1, 12);
        assertEquals(CacheItem.Status.ERROR, host.cacheService.cacheMap.getStatus(uri(1)));
        assertFalse(host.cacheService.isItemCached(uri(1)));

        // Closing the server makes the normal track unreachable; that failure also ends in ERROR
        // and is broadcast.
        server.close();
        select(0, 12);
        assertEquals(CacheItem.Status.ERROR, host.cacheService.cacheMap.getStatus(uri(0)));
        assertTrue(cacheBroadcasts.contains("ERROR"));
    }

    @Test
    public void offlineRefusesDownloads() {
        // With no active network, enqueueDownload returns false, leaves the status NONE and posts
        // no foreground notification.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(host.cacheService.enqueueDownload(uri(0)));
        assertEquals(CacheItem.Status.NONE, host.cacheService.cacheMap.getStatus(uri(0)));
        assertNull("no download holds the foreground", shadowOf(host.cacheService).getLastForegroundNotification());
    }

    @Test
    public void changeMadeWhileASaveRunsIsSavedNextTime() throws Exception {
        host.cacheService.setItemStatus(uri(0), CacheItem.Status.READY);
        // The saver's request is delivered but its report has not run yet; the change to row 1
        // made in that gap must reach the file through the save that onDestroy starts.
        host.cacheService.saveCache("audio_cache.dat");
        // the saver writes the file; its report is still on its way
        host.deliver(shadowOf(host.app).getNextStartedService());
        ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        host.cacheService.setItemStatus(uri(1), CacheItem.Status.ERROR);
        host.run();
        host.cacheService.onDestroy();
        host.run();

        assertEquals(CacheItem.Status.ERROR, AudioCacheMap.read(host.app.getFileStreamPath("audio_cache.dat")).getStatus(uri(1)));
    }

    @Test
    public void loadOfAFileThatIsNotCurrentCanRunAgain() throws Exception {
        new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null).write(host.app.getFileStreamPath("other.dat"));
        Intent load = new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra("com.cydevia.laguhijaudaun.extra.FILENAME", "other.dat");
        // A second load of the same file, after the first has finished, must start
        // AudioCacheLoader again.
        host.cacheService.onStartCommand(load, 0, 1);
        host.run();
        host.cacheService.onStartCommand(load, 0, 1);

        Intent started = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheLoader.class.getName(), started == null ? null : started.getComponent().getClassName());
    }

    @Test
    public void deletionThatEndsAfterTheServiceIsGoneIsStillRecorded() throws Exception {
        select(0, 12);
        File file = new File(host.cacheService.getItemPath(uri(0)));
        cacheBroadcasts.clear();
        // The service is destroyed while the deletion runs in the background; the DELETED
        // broadcast and the shared map for audio_cache.dat must still record it.
        assertTrue(host.cacheService.deleteItem(uri(0)));
        host.cacheService.onDestroy();
        waitForDeletion(file);

        assertTrue(cacheBroadcasts.contains("DELETED"));
        assertFalse(AudioCacheService.getCacheMap("audio_cache.dat").isDownloaded(uri(0)));
    }

    @Test
    public void deletingAFileThatIsGone() {
        select(0, 12);
        // With the file already removed, deleteItem still returns true and the record goes back to
        // READY, but no DELETED broadcast is sent.
        new File(host.cacheService.getItemPath(uri(0))).delete();
        cacheBroadcasts.clear();
        assertTrue(host.cacheService.deleteItem(uri(0)));

        assertFalse(host.cacheService.isItemCached(uri(0)));
        assertEquals(CacheItem.Status.READY, host.cacheService.cacheMap.getStatus(uri(0)));
        assertFalse(cacheBroadcasts.contains("DELETED"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        host.cacheService.enqueueDownload(uri(0));
        Intent download = null;
        for (Intent started; (started = shadowOf(host.app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(FileDownloader.class.getName())) {
                download = started;
            }
        }
        // Sends the download's result to other.dat, whose map must then list the item with the
        // same path the service reports.
        download.putExtra("com.cydevia.laguhijaudaun.extra.AUDIO_CACHE_FILENAME", "other.dat");
        host.deliver(download);
        host.run();

        AudioCacheMap other = AudioCacheMap.read(host.app.getFileStreamPath("other.dat"));
        assertTrue(other.isDownloaded(uri(0)));
        assertEquals(host.cacheService.getItemPath(uri(0)), other.getPath(uri(0)));
        assertTrue(cacheBroadcasts.contains("DOWNLOADED"));
    }

    @Test
    public void freshStartMendsARecordWhoseFileIsGone() throws Exception {
        // Mounted external storage and an already released /slow.mp3 let rows 0 and 2 both finish
        // downloading; row 0's file is then removed before the restart.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        slowRelease.countDown();
        select(0, 12);
        select(2, 12);
        new File(host.cacheService.getItemPath(uri(0))).delete();
        host.screen.pause().stop();
        host.cacheService.onDestroy();
        host.run();

        Host restarted = new Host();
        restarted.screen = Robolectric.buildActivity(Audio496485.class).setup();
        ShadowLooper.idleMainLooper();
        // the cache is bound and its file read before the playlist manager brings the list
        List<Intent> started = new ArrayList<>();
        // Takes every service start left queued on the shared application and delivers them to the
        // new host in reverse order of retrieval.
        for (Intent intent; (intent = shadowOf(host.app).getNextStartedService()) != null; ) {
            started.add(0, intent);
        }
        for (Intent intent : started) {
            restarted.deliver(intent);
        }
        restarted.run();
        Audio496485 again = restarted.screen.get();
        // Polls up to 2 s for the background check to drop row 0's record; row 2, whose file
        // remains, keeps its delete entry.
        for (int i = 0; i < 200 && restarted.cacheService.isItemCached(uri(0)); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }

        assertFalse(restarted.cacheService.isItemCached(uri(0)));
        assertNotNull(Host.contextEntry(again, 0, 12));
        assertTrue(restarted.cacheService.isItemCached(uri(2)));
        assertNotNull(Host.contextEntry(again, 2, 19));
    }

    @Test
    public void syncTaskMendsARecordWhoseFileIsMissing() {
        select(0, 12);
        new File(host.cacheService.getItemPath(uri(0))).delete();
        host.screen.pause().stop();
        // Stopping and restarting the same screen, with no new Host, is enough to mend the record
        // of row 0's missing file.
        host.screen.restart();
        host.run();
        for (int i = 0; i < 200 && host.cacheService.isItemCached(uri(0)); i++) {
            ShadowLooper.idleMainLooper();
        }

        assertFalse(host.cacheService.isItemCached(uri(0)));
    }
}
