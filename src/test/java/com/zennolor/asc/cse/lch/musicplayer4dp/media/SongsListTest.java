/*
 * Goes from the album list to Playback, and from Playback to the list of the playing album's
 * songs. It checks that list's rows and the marker on the playing row, that a pick there plays
 * that song, and the album id that its return button passes on.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.media;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.zennolor.asc.cse.lch.musicplayer4dp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SongsListTest {

    /**
     * Resets the static state that Playback and the songs list set, so it does not reach the next
     * test.
     */
    @After
    public void closePlayerScreens() {
        Screens.closePlayerScreens();
    }

    @Test
    public void playbackListShowsTheAlbumAndPlaysTheSongPickedThere() throws Exception {
        MusicLibrary library = MusicLibrary.start();
        // Album row 0 is Blue Harbor (album id 20), and picking its row 1, Coastline, starts
        // Playback.
        Activity album = Screens.openAlbum(library, 0);
        Activity playback = Screens.open(library, Screens.started(() -> Screens.pick(album, 1)));
        Activity songs = Screens.open(library,
                Screens.started(() -> playback.findViewById(R.id.new_list_button).performClick()));

        assertEquals(asList("Night Ferry", "Coastline", "Morning Tide"), Screens.rows(songs, R.id.song_title));
        // The durations 185000, 242000 and 201000 ms show as 3:05, 4:02 and 3:21.
        assertEquals(asList("3:05", "4:02", "3:21"), Screens.rows(songs, R.id.song_time));
        assertEquals(View.VISIBLE, Screens.row(songs, 1).findViewById(R.id.song_play_imv).getVisibility());

        // Row 2 is Morning Tide (song id 6), and picking it moves the play marker to that row.
        Screens.pick(songs, 2);
        assertEquals(6L, library.service.currentSongId);
        assertTrue(library.service.isPlaying());
        assertEquals(View.VISIBLE, Screens.row(songs, 2).findViewById(R.id.song_play_imv).getVisibility());
        // The list keeps its album ("album-id" from Playback) for the way back to the album's songs.
        assertEquals(20L, Screens.started(() -> songs.findViewById(R.id.song_return_button).performClick())
                .getLongExtra("album-id", -1));
    }
}
