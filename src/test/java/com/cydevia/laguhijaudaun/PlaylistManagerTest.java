/*
 * Tests the playlist manager service and the screen's use of it. Setup registers a receiver for
 * the manager's five result broadcasts. Tests then either start the screen through Host or hand
 * intents straight to a manager built by Robolectric. The checks read the status the manager
 * stores in its preferences, the JSON file it writes and the broadcasts received.
 * LocalBroadcastManager delivers on the main looper, so each direct handling idles that looper
 * before broadcasts are read. Requests the screen sends are taken from the application's
 * started-service queue without running them, so a test can check which action comes next.
 */
package com.cydevia.laguhijaudaun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The file the screen saves its list in, inside the app's private files directory; tests read,
     * write and age it.
     */
    private static final String FILE = "Audio496485_playlist.json";
    /**
     * 24 × 60 × 60 × 1000 ms. The screen loads a file half a day old and expands again one two
     * days old, so its own age limit lies between the two.
     */
    private static final long DAY = 86400000L;
    private Host host;
    /**
     * Collects every received broadcast in order of delivery; JUnit makes a new test instance per
     * test, so the list starts empty each time.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        // Each action is the manager's prefix, then "broadcast.", then the name.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(Audio496485_PlaylistManager.getPrefix() + "broadcast." + name);
        }
        // Intents that carry the default category match only a filter that lists it, and intents
        // with no category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private JSONObject savedFile() throws Exception {
        try (Scanner scanner = new Scanner(host.app.openFileInput(FILE), "UTF-8")) {
            // The \A delimiter matches only at the start of the input, so the one token is the
            // whole file; a missing file throws.
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }

    private void writeFile(String text) throws Exception {
        // Mode 0 is private mode, which replaces any earlier content.
        try (FileOutputStream out = host.app.openFileOutput(FILE, 0)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /** A saved list of the screen, built this many ms ago, at its third track. */
    private void writeList(long age) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio496485.class.getName(), "Audio496485");
        // The four arrays are parallel: file names, titles, descriptions and track types, one
        // entry per track.
        Playlist list = expander.configure(new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"},
                new String[] {"", "", ""}, new String[] {"ASSET", "ASSET", "ASSET"}).expand();
        // Sets the build time back by age ms; a negative age puts it in the future.
        list.lastUpdated = System.currentTimeMillis() - age;
        list.setCurrentIndex(2);
        new Playlist.PlaylistLoader(list).save(host.app, FILE);
    }

    private Audio496485_PlaylistManager handle(String action, long maxAge) {
        // The action is the manager's prefix plus "action." plus the name, the form the manager
        // acts on.
        Intent intent = new Intent(Audio496485_PlaylistManager.getPrefix() + "action." + action);
        intent.putExtra(Audio496485_PlaylistManager.EXTRA_FILENAME, FILE);
        intent.putExtra(Audio496485_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
        IntentServiceController<Audio496485_PlaylistManager> controller = Robolectric.buildIntentService(Audio496485_PlaylistManager.class, intent).create();
        // handleIntent runs the request at once on this thread, and idling the main looper then
        // delivers the broadcasts it sent.
        controller.handleIntent();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private String lastBroadcast() {
        String action = broadcasts.get(broadcasts.size() - 1).getAction();
        // Keeps the part after the last dot, e.g. "PLAYLIST_SAVED"; it throws if nothing was
        // received.
        return action.substring(action.lastIndexOf('.') + 1);
    }

    /** The action of the next request to the manager; binds and other starts are passed over. */
    private String nextManagerAction() {
        // Each poll removes an intent from the queue, so the binds and other services passed over
        // are gone for later calls; null means the queue ran out.
        for (Intent started; (started = shadowOf(host.app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(Audio496485_PlaylistManager.class.getName())) {
                return started.getAction().substring(started.getAction().lastIndexOf('.') + 1);
            }
        }
        return null;
    }

    private PlaylistStatus status() {
        return Audio496485_PlaylistManager.getStoredStatus(host.app);
    }

    @Test
    public void firstStartExpandsTheArraysAndSavesThem() throws Exception {
        host.startScreen();

        assertEquals(PlaylistStatus.SAVED, status());
        JSONObject saved = savedFile();
        assertEquals(4, saved.getJSONArray("items").length());
        assertEquals("Radio Hijau", saved.getJSONArray("items").getJSONObject(3).getString("title"));
        assertEquals("Audio496485", saved.getString("folder"));
    }

    @Test
    public void startWithinADayLoadsTheSavedListAtItsTrack() throws Exception {
        writeList(DAY / 2);
        Audio496485 activity = host.startScreen();

        assertEquals("PLAYLIST_LOADED", broadcasts.get(0).getAction().substring(broadcasts.get(0).getAction().lastIndexOf('.') + 1));
        // The adapter holds the three saved tracks, not the four in the resources, which shows the
        // file was used.
        assertEquals(3, Host.list(activity).getAdapter().getItemCount());
        assertEquals(2, host.audioService.getPlaylist().getCurrentIndex());
        // The row of the saved current index is shown as activated.
        assertTrue(Host.list(activity).getChildAt(2).isActivated());
    }

    @Test
    public void staleOrMissingFileIsExpandedAgain() throws Exception {
        writeList(2 * DAY);
        host.startScreen();

        assertEquals(4, savedFile().getJSONArray("items").length());
        // The file was written anew, so its build time now lies within a day.
        assertTrue(System.currentTimeMillis() - savedFile().getLong("lastUpdated") < DAY);
    }

    @Test
    public void refreshExpandsAgainWithProgressOnTheItem() {
        Audio496485 activity = host.startScreen();
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem refresh = menu.findItem(R.id.refresh);
        // The first selection starts an expand and puts a progress bar in the item's place.
        activity.onOptionsItemSelected(refresh);

        assertTrue(refresh.getActionView() instanceof ProgressBar);
        // Reading the EXPAND request takes it off the queue without running it.
        assertEquals("EXPAND", nextManagerAction());
        // A second selection, with the started intents then delivered, leaves the item without an
        // action view.
        activity.onOptionsItemSelected(refresh);
        host.run();
        assertNull(refresh.getActionView());
        assertTrue(Analytics.events.contains("Audio/Refresh/Audio496485"));
    }

    @Test
    public void stopSavesUnlessSavedAndRestartLoadsOrExpands() {
        // The activity is built here rather than by startScreen so the test can drive its
        // lifecycle; run lets the first start expand and save the list.
        ActivityController<Audio496485> controller = Robolectric.buildActivity(Audio496485.class).setup();
        host.run();
        controller.pause().stop();
        // The stored status is SAVED, so stopping requests nothing.
        assertNull("already saved", nextManagerAction());
        controller.restart();
        assertEquals("LOAD", nextManagerAction());

        // Writing EXPANDED as the stored status marks the list as unsaved; commit writes it before
        // stop reads it.
        host.app.getSharedPreferences("com.cydevia.laguhijaudaun.Audio496485.PlaylistManager", 0).edit()
                .putString("STATUS", PlaylistStatus.EXPANDED.name()).commit();
        controller.pause().stop();
        // An unsaved list is saved on stop, and the next restart expands instead of loading.
        assertEquals("SAVE", nextManagerAction());
        controller.restart();
        assertEquals("EXPAND", nextManagerAction());
    }

    /** Audio496485 with a playlist that is not expandable. */
    public static class InPlaceAudio496485 extends Audio496485 {
        /**
         * Returns Resources that answer false for the playlist_is_expandable flag and pass every
         * other id through.
         */
        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            // The new Resources share the base's assets, display metrics and configuration, so
            // strings, arrays and layouts are unchanged.
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public boolean getBoolean(int id) {
                    return id != R.bool.playlist_is_expandable && super.getBoolean(id);
                }
            };
        }
    }

    @Test
    public void listThatIsNotExpandableIsBuiltInPlace() {
        InPlaceAudio496485 activity = Robolectric.buildActivity(InPlaceAudio496485.class).setup().get();
        // Only the main looper is idled; an in-place build needs no service, as the empty request
        // queue then shows.
        ShadowLooper.idleMainLooper();

        // All four tracks come straight from the resource arrays.
        assertEquals(4, Host.list(activity).getAdapter().getItemCount());
        assertNull(nextManagerAction());
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        // With no expand to repeat, the options menu has no refresh item.
        assertNull(menu.findItem(R.id.refresh));
    }

    @Test
    public void managerServesLoadExpandAndSave() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.id = "caller";
        expander.path = "Audio496485/list";
        // A list with an id and a path but no tracks yet.
        Playlist unexpanded = expander.build();
        Audio496485_PlaylistManager.setCurrentPlaylist(unexpanded);
        // Setting the list as the manager's current one and publishing it to the player lets the
        // expand replace it in both places.
        AudioService.publishPlaylist(unexpanded);
        Intent expand = new Intent(Audio496485_PlaylistManager.getPrefix() + "action.EXPAND");
        // The four extras name the resource arrays of files, titles, descriptions and track types.
        expand.putExtra(Audio496485_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio496485_track_files);
        expand.putExtra(Audio496485_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio496485_track_titles);
        expand.putExtra(Audio496485_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio496485_track_descriptions);
        expand.putExtra(Audio496485_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio496485_track_types);
        Robolectric.buildIntentService(Audio496485_PlaylistManager.class, expand).create().handleIntent();
        ShadowLooper.idleMainLooper();
        assertEquals("PLAYLIST_EXPANDED", lastBroadcast());
        assertEquals(PlaylistStatus.EXPANDED, status());
        // The expanded list keeps the caller's id.
        assertEquals("caller", Audio496485_PlaylistManager.getCurrentPlaylist().playlistId);
        assertEquals(4, Audio496485_PlaylistManager.getCurrentPlaylist().size());
        assertEquals("the player takes the expanded list", 4, host.audioService.getPlaylist().size());

        handle("SAVE", 0);
        assertEquals("PLAYLIST_SAVED", lastBroadcast());
        assertEquals(PlaylistStatus.SAVED, status());

        // Clearing both holders shows that LOAD rebuilds them from the file alone.
        Audio496485_PlaylistManager.setCurrentPlaylist(null);
        host.audioService.setPlaylist(null);
        handle("LOAD", DAY);
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("caller", Audio496485_PlaylistManager.getCurrentPlaylist().playlistId);
        // The loaded list is handed to the player as well, and equals the manager's current one.
        assertEquals(Audio496485_PlaylistManager.getCurrentPlaylist(), host.audioService.getPlaylist());
    }

    @Test
    public void ageLimit() throws Exception {
        writeList(2 * DAY);
        // A maximum age of 0 turns off the age check, so a two-day-old file is still FRESH.
        handle("LOAD", 0);
        assertEquals("0 turns the age check off", PlaylistStatus.FRESH, status());
        handle("LOAD", DAY);
        assertEquals(PlaylistStatus.STALE, status());
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
        // A build time one day ahead gives a negative age, which still counts as STALE.
        writeList(-DAY);
        handle("LOAD", DAY);
        assertEquals("a list from the future is stale", PlaylistStatus.STALE, status());
    }

    @Test
    public void missingAndUnreadableFiles() throws Exception {
        handle("LOAD", DAY);
        // With no file the status is NOT_FOUND; text that is not JSON gives ERROR_LOADING.
        assertEquals(PlaylistStatus.NOT_FOUND, status());
        writeFile("{ not json");
        handle("LOAD", DAY);
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
    }

    @Test
    public void cancelWinsOverALoadedList() throws Exception {
        writeList(0);
        Intent load = new Intent(Audio496485_PlaylistManager.getPrefix() + "action.LOAD");
        load.putExtra(Audio496485_PlaylistManager.EXTRA_FILENAME, FILE);
        IntentServiceController<Audio496485_PlaylistManager> controller = Robolectric.buildIntentService(Audio496485_PlaylistManager.class, load).create();
        // The cancel reaches the service before the queued LOAD is handled.
        controller.get().onStartCommand(new Intent(Audio496485_PlaylistManager.getPrefix() + "action.CANCEL"), 0, 1);
        controller.handleIntent();
        ShadowLooper.idleMainLooper();

        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals("ERROR", lastBroadcast());
        // Although the file was just written and is fresh, the cancelled load leaves no current
        // list.
        assertNull(Audio496485_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expanderRefusesArraysOfUnequalLength() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "folder");
        // Two files against one title: expand gives null instead of a list.
        assertNull(expander.configure(new String[] {"a", "b"}, new String[] {"A"}, new String[] {"", ""}, new String[] {"ASSET", "ASSET"}).expand());
        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("list", "folder");
        // A cancel before configure makes expand give null, and the expander stays cancelled.
        cancelled.cancel();
        assertNull(cancelled.configure(new String[] {"a"}, new String[] {"A"}, new String[] {""}, new String[] {"ASSET"}).expand());
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void savingWithNoPlaylistOrNoName() {
        // Host cleared the current list, so there is nothing to save and the result is
        // ERROR_SAVING with an ERROR broadcast.
        handle("SAVE", 0);
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertEquals("ERROR", lastBroadcast());

        Audio496485_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("list", "folder").build());
        // This save request has a current list but no file-name extra, so it fails and writes no
        // file; the looper is not idled, so only the status and the file are checked.
        Intent save = new Intent(Audio496485_PlaylistManager.getPrefix() + "action.SAVE");
        Robolectric.buildIntentService(Audio496485_PlaylistManager.class, save).create().handleIntent();
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertFalse(host.app.getFileStreamPath(FILE).exists());
    }
}
