/*
 * Checks Playlist's rules for moving between tracks on lists built straight from items: what next
 * does at the end of a track or of the list under each repeat mode, how a shuffle order is built
 * and followed, and what previous does at the first track.
 */
package com.cydevia.laguhijaudaun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a list of size ASSET tracks named t0.mp3, t1.mp3 and so on, with the given repeat
     * mode and the default shuffle mode.
     */
    private static Playlist playlist(int size, Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "folder");
        expander.items = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            expander.items.add(new AudioItem("t" + i + ".mp3", "T" + i, "", AudioItem.TrackType.ASSET));
        }
        expander.repeatMode = repeatMode;
        return expander.build();
    }

    @Test
    public void endOfTrackAndOfListByRepeatMode() {
        Playlist off = playlist(2, Playlist.RepeatMode.OFF);
        off.setCurrentIndex(1);
        // Under OFF, a completed last track gives false and the index stays at 1.
        assertFalse(off.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, off.getCurrentIndex());

        Playlist one = playlist(2, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats the track only on completion; a manual next moves on.
        assertTrue(one.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, one.getCurrentIndex());
        one.setCurrentIndex(0);
        assertTrue(one.next(Playlist.AdvanceReason.MANUAL));
        assertEquals("a manual next leaves the repeated track", 1, one.getCurrentIndex());

        Playlist all = playlist(2, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(1);
        // ALL_TRACKS wraps from the last index, 1, to 0.
        assertTrue(all.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());
    }

    @Test
    public void shuffleOrderStartsWithCurrentAndIsFollowed() {
        Playlist list = playlist(5, Playlist.RepeatMode.OFF);
        list.setCurrentIndex(3);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling five tracks with index 3 current gives a permutation of 0 to 4 that starts
        // with 3.
        list.shuffle();

        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4)), new HashSet<>(list.shuffleOrder));
        assertEquals(3, (int) list.shuffleOrder.get(0));
        // Each completed track moves to the next position of the shuffle order; after the fifth,
        // OFF gives false.
        for (int position = 1; position < 5; position++) {
            assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
            assertEquals(list.shuffleOrder.get(position), Integer.valueOf(list.getCurrentIndex()));
        }
        assertFalse(list.next(Playlist.AdvanceReason.COMPLETED));
    }

    @Test
    public void previousAtTheFirstTrack() {
        Playlist off = playlist(3, Playlist.RepeatMode.OFF);
        off.setCurrentIndex(0);
        // Under OFF, previous at index 0 stays there; under ALL_TRACKS it wraps to the last index,
        // 2.
        off.previous();
        assertEquals(0, off.getCurrentIndex());

        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(0);
        all.previous();
        assertEquals(2, all.getCurrentIndex());
    }
}
