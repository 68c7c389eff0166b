/*
 * Drives the playback screen through Host with a media player whose every track lasts 10 s. Each
 * test acts on views or menu items, then calls host.run or host.idleFor so that the intents those
 * actions start reach the player service. The asserts then read the service's state and the
 * screen's text. Time moves only through idleFor, which advances the main looper's clock and so
 * drives the time display, the paused blink and the end of each track. Rows are addressed by list
 * index: row 0 plays Morning, row 1 Evening, row 2 a web track and row 3 Radio Hijau.
 */
package com.cydevia.laguhijaudaun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * A new Host per test clears the app's static player and playlist state, so no test sees
     * another's list.
     */
    private Host host;
    private Audio496485 activity;

    @Before
    public void startScreen() {
        // every track lasts 10 s and is ready at once
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        host = new Host();
        // startScreen already runs host.run, so the screen's bind and first requests are handled
        // before any test step.
        activity = host.startScreen();
    }

    /**
     * Casts the view to TextView and copies its text; an id of a view of another kind fails with a
     * ClassCastException.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * getChildAt counts the laid-out children, so the index is a list position only while the list
     * is scrolled to its top; run then delivers what the click started.
     */
    private void tapRow(int index) {
        Host.list(activity).getChildAt(index).performClick();
        host.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    @Test
    public void tapOnRowPlaysTrack() {
        tapRow(1);

        assertTrue(host.audioService.isPlaying());
        assertEquals("Evening", text(R.id.track_title));
        // The duration of 10000 ms is shown in minutes and seconds.
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertTrue(Analytics.events.contains("Audio/Play/Audio496485"));
        host.idleFor(3500);
        // 3500 ms shows as 0:03, so partial seconds are dropped rather than rounded.
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void controlsPauseResumeSkipAndStop() {
        tapRow(0);
        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // the current time blinks while paused
        host.idleFor(500);
        int first = activity.findViewById(R.id.time_current).getVisibility();
        host.idleFor(500);
        assertTrue(first != activity.findViewById(R.id.time_current).getVisibility());

        // and stops while the screen is away
        host.screen.pause().stop();
        int away = activity.findViewById(R.id.time_current).getVisibility();
        host.idleFor(500);
        assertEquals(away, activity.findViewById(R.id.time_current).getVisibility());
        // Bringing the screen back and delivering its requests restarts the blink, which the next
        // check sees 500 ms later.
        host.screen.restart().start().resume();
        host.run();
        host.idleFor(500);
        assertTrue(away != activity.findViewById(R.id.time_current).getVisibility());

        // Play resumes the paused track, row 0, so the title is Morning again.
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Morning", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.next);
        assertEquals("Evening", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning", text(R.id.track_title));

        // The handler is called directly with an item that carries only the stop id.
        activity.onOptionsItemSelected(new MenuBuilder(activity).add(0, R.id.stop, 0, "Stop"));
        host.run();
        assertTrue(host.audioService.isStopped());
        // After stop the title is empty, unlike the "no track" text the screen shows before
        // anything has played.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void previousAndNextMoveTheListWhileAnotherPlays() {
        // A list with no folder and no items is handed to the player, so the screen's list is not
        // the one playing.
        Playlist other = new Playlist.PlaylistExpander("other", null).build();
        host.audioService.setPlaylist(other);
        // The buttons only move the screen's list here: the player stays stopped and keeps the
        // other list, and play then starts at the track they reached.
        click(R.id.next);
        click(R.id.next);
        click(R.id.next);
        click(R.id.prev);
        assertTrue(host.audioService.isStopped());
        assertEquals(other, host.audioService.getPlaylist());

        // play takes the list back at the track that the buttons moved to
        click(R.id.play);
        assertEquals("Evening", text(R.id.track_title));
    }

    @Test
    public void dragOnSeekBarSeeks() {
        tapRow(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the seek bar's listener directly as a user drag; the player takes progress 4000 as
        // a position in ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        host.run();

        // Integer division by 1000 compares whole seconds, so a position a few ms off 4000 still
        // passes.
        assertEquals(4, host.audioService.getPosition() / 1000);
        assertEquals("0:04", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenus() {
        tapRow(0);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        // The shuffle order holds one entry per track of the four-track list.
        assertEquals(4, host.audioService.getPlaylist().shuffleOrder.size());
        // One press moves the repeat mode from its default to ONE_TRACK.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());

        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        activity.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        // Preparing the menu after the two choices sets the check marks from the player's modes.
        activity.onPrepareOptionsMenu(menu);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        // kept for the next start
        assertEquals("ALL_TRACKS", activity.getSharedPreferences("com.cydevia.laguhijaudaun.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void gotoCurrentTrackShowsItsToast() {
        activity.onOptionsItemSelected(new MenuBuilder(activity).add(0, R.id.goto_current_track, 0, "Go"));
        // Nothing has played, so there is no current track to go to.
        assertEquals("There is no current track.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        tapRow(2);
        assertTrue("a web track that is not cached is streamed", host.audioService.isStreaming());
        // 10000 ms is one whole track, so row 2 ends and the player moves on to row 3.
        host.idleFor(10000);
        assertEquals("Radio Hijau", text(R.id.track_title));
        // Repeat is OFF by default and row 3 is the last track, so its end stops the player.
        host.idleFor(10000);
        assertTrue("OFF stops after the last track", host.audioService.isStopped());

        // Two presses go from OFF through ONE_TRACK to ALL_TRACKS.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        click(R.id.play);
        assertEquals("Radio Hijau", text(R.id.track_title));
        host.idleFor(10000);
        // Once the last track ends under ALL_TRACKS, the index wraps to 0 and playing goes on.
        assertEquals("ALL_TRACKS starts the list again", 0, host.audioService.getPlaylist().getCurrentIndex());
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void unknownPositionAndDurationShowZero() {
        assertEquals(-1, host.audioService.getPosition());
        assertEquals(-1, host.audioService.getDuration());
        // The unknown duration of -1 is shown as 0:00, not as a negative time.
        assertEquals("0:00", text(R.id.time_total));
    }

    @Test
    public void trackThatFailsShowsTheError() {
        // Setting this data source, the one of row 2's web track, makes the shadow player throw
        // the given IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://audio.example.com/songs/rain.mp3"), new IOException("Server is gone"));
        tapRow(2);

        assertTrue(host.audioService.isStopped());
        // The exception's message is shown where the track title goes.
        assertEquals("Server is gone", text(R.id.track_title));
    }
}
