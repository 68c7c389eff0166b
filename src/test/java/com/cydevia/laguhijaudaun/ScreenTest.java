/*
 * Starts the screen through Host and checks what it shows before anything plays: the action bar
 * title, the four tracks in the list's adapter and the "no track" text where a title goes.
 */
package com.cydevia.laguhijaudaun;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void startShowsTitleTracksAndNoTrack() throws Exception {
        Host host = new Host();
        Audio496485 activity = host.startScreen();

        assertEquals("Playlist", activity.getSupportActionBar().getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("no track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    }
}
