/*
 * Drives Playback's transport buttons and seek bar on the SONGS library, then checks the title,
 * position, play state and button icons that follow. Next and previous walk the play queue (album
 * name, then track) unless repeat keeps them inside the album or on one song, or shuffle picks the
 * order. The repeat button cycles from off to all, to one and back to off.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;

import com.zennolor.asc.cse.lch.musicplayer4dp.R;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransportTest {

    @Test
    public void playPauseNextPreviousSeekAndSeekToStart() throws Exception {
        PlaybackScreen playback = PlaybackScreen.open();
        playback.pick("Coastline");

        // Coastline plays after the pick, so this tap pauses it.
        playback.tap(R.id.btn_playpause);
        assertFalse(playback.service.isPlaying());
        // Dragging to 500 of 1000 on Coastline's 242000 ms gives 121000 ms, which shows as 2:01
        // even while paused.
        playback.drag(500);
        assertEquals(121000, playback.service.getCurrentPosition());
        assertEquals("2:01", playback.text(R.id.tv_duration));
        playback.tap(R.id.btn_playpause);
        assertTrue(playback.service.isPlaying());

        // past its first second, previous restarts the song; within it, goes back one
        playback.tap(R.id.btn_prev);
        assertEquals("Coastline", playback.title());
        assertTrue(playback.service.getCurrentPosition() < 1000);
        // Next after Coastline in the queue is Morning Tide. The previous tap right after the
        // change falls within Morning Tide's first second, so it goes back to Coastline.
        playback.tap(R.id.btn_next);
        assertEquals("Morning Tide", playback.title());
        playback.tap(R.id.btn_prev);
        assertEquals("Coastline", playback.title());

        // The song is paused again. Dragging to 500 and then to 0 seeks to the start, and both the
        // song and the pause stay.
        playback.tap(R.id.btn_playpause);
        playback.drag(500);
        playback.drag(0);
        assertEquals("Coastline", playback.title());
        assertEquals(0, playback.service.getCurrentPosition());
        assertFalse(playback.service.isPlaying());
    }

    @Test
    public void repeatCyclesAllAlbumInTrackOrderAndOne() throws Exception {
        PlaybackScreen playback = PlaybackScreen.open();
        playback.pick("Coastline");

        // Repeat goes from off to all: the icon changes, and next and previous stay within Blue
        // Harbor.
        playback.tap(R.id.btn_repeat);
        assertIcon(R.drawable.dp_02_player_btn_repeat_all, playback, R.id.btn_repeat);
        // the album in track order, round and back
        playback.tap(R.id.btn_next);
        assertEquals("Morning Tide", playback.title());
        playback.tap(R.id.btn_next);
        // After Morning Tide (track 3 of 3), album repeat wraps to track 1, Night Ferry, instead
        // of going on to Green Valley.
        assertEquals("Night Ferry", playback.title());
        playback.tap(R.id.btn_prev);
        assertEquals("Morning Tide", playback.title());
        playback.tap(R.id.btn_next);

        playback.tap(R.id.btn_repeat);
        // On repeat one, next keeps Night Ferry.
        assertIcon(R.drawable.dp_02_player_btn_repeat_one, playback, R.id.btn_repeat);
        playback.tap(R.id.btn_next);
        assertEquals("Night Ferry", playback.title());

        playback.tap(R.id.btn_repeat);
        assertIcon(R.drawable.dp_02_player_btn_repeat_off, playback, R.id.btn_repeat);
        // With repeat off, next follows the play queue from Night Ferry to Coastline.
        playback.tap(R.id.btn_next);
        assertEquals("Coastline", playback.title());
    }

    @Test
    public void albumRepeatWithShuffleTurnedOffGoesOnInTheAlbum() throws Exception {
        PlaybackScreen playback = PlaybackScreen.open();
        playback.pick("Tin Roof");
        // Album repeat is set, then shuffle, and in this two-song album the next shuffled song can
        // only be Evening Rain.
        playback.tap(R.id.btn_repeat);
        playback.tap(R.id.btn_random);
        playback.tap(R.id.btn_next);
        assertEquals("Evening Rain", playback.title());
        // Shuffle is off and album repeat is still on, so previous and next keep to Red Rooftops'
        // two songs.
        playback.tap(R.id.btn_random);

        playback.tap(R.id.btn_prev);
        assertEquals("Tin Roof", playback.title());
        playback.tap(R.id.btn_next);
        assertEquals("Evening Rain", playback.title());
    }

    @Test
    public void shuffleKeepsTheSongOnSeekToStartAndPlaysEverySongOnce() throws Exception {
        PlaybackScreen playback = PlaybackScreen.open();
        playback.pick("Evening Rain");

        playback.tap(R.id.btn_random);
        assertIcon(R.drawable.dp_02_player_btn_random_on, playback, R.id.btn_random);
        // Seeking to 0 while shuffled keeps Evening Rain instead of moving to another song.
        playback.drag(0);
        assertEquals("Evening Rain", playback.title());

        Set<String> played = new HashSet<>();
        played.add(playback.title());
        // Six nexts follow the first song, and seven distinct titles mean shuffle played each of
        // the seven songs once.
        for (int i = 1; i < MusicLibrary.SONGS.length; i++) {
            playback.tap(R.id.btn_next);
            played.add(playback.title());
        }
        assertEquals(MusicLibrary.SONGS.length, played.size());

        // repeat one turns shuffle off
        playback.tap(R.id.btn_repeat);
        // Two taps go from off to all to one, and reaching repeat one turns shuffle off in the
        // service and on the button.
        playback.tap(R.id.btn_repeat);
        assertFalse(playback.service.randomMode);
        assertIcon(R.drawable.dp_02_player_btn_random_off, playback, R.id.btn_random);
    }

    /**
     * Compares the resource id that the button's drawable was created from, so an icon is checked
     * by its resource rather than by its pixels.
     */
    private static void assertIcon(int drawable, PlaybackScreen playback, int button) {
        assertEquals(drawable, shadowOf(((ImageButton) playback.screen.findViewById(button)).getDrawable())
                .getCreatedFromResId());
    }
}
