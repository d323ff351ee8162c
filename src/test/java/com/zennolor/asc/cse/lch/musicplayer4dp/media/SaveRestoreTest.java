/*
 * Checks what survives a restart of the service. The song, position and shuffle of a destroyed
 * service come back in a service started as in a new process. When the saved song has gone from
 * the library, play starts at the first song of the queue, with album repeat still on.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zennolor.asc.cse.lch.musicplayer4dp.R;

import com.zennolor.asc.cse.lch.musicplayer4dp.activities.Playback;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.StartActivity;
import com.zennolor.asc.cse.lch.musicplayer4dp.service.MusicPlayerService;

import app.music.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaveRestoreTest {

    @Test
    public void aRestartComesBackToTheSongAndPositionWithShuffleOn() throws Exception {
        PlaybackScreen playback = PlaybackScreen.open();
        playback.pick("Morning Tide");
        playback.service.toggleRandom();
        playback.service.togglePlay(true);
        // The restarted service must report this position, 100000 ms into Morning Tide.
        playback.service.seekTo(100000);
        PlaybackScreen.idle(100);
        // This ends the old player. startService later sets AppState.appDataRestored to false, so
        // the new service restores the saved data.
        playback.library.controller.destroy();

        // a new process: StartActivity first, then the service
        AppState.currentIndex = -1;
        // With currentIndex at -1, StartActivity opens Playback with the extra from-start set to
        // true.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent opened = shadowOf(start).getNextStartedActivity();
        assertEquals(Playback.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("from-start", false));

        MusicPlayerService service = MusicLibrary.startService().service;
        assertEquals("Morning Tide", service.currentTitle);
        assertEquals(100000, service.getCurrentPosition());
        // The restored song waits, paused, at its saved position.
        assertFalse(service.isPlaying());
        assertTrue(service.randomMode);
    }

    @Test
    public void aRestartWithoutTheSavedSongPlaysTheFirstSongInItsAlbumRepeat() throws Exception {
        PlaybackScreen playback = PlaybackScreen.open();
        playback.pick("Evening Rain");
        playback.tap(R.id.btn_repeat);
        playback.tap(R.id.btn_random);
        playback.library.controller.destroy();
        // SONGS[6] is Evening Rain, the song that was playing when the service was destroyed, and
        // its row is gone before the restart.
        MusicLibrary.remove(MusicLibrary.SONGS[6]);

        PlaybackScreen restarted = new PlaybackScreen(MusicLibrary.startService(), new Intent());
        restarted.tap(R.id.btn_playpause);
        assertTrue(restarted.service.isPlaying());
        // Without its saved song, the service starts from Night Ferry, the first song in the play
        // queue.
        assertEquals("Night Ferry", restarted.title());
        // Blue Harbor round and back to its first track
        for (int i = 0; i < 3; i++) {
            // Three nexts over Blue Harbor's three tracks come back to Night Ferry instead of
            // moving on to Green Valley, which shows that album repeat outlived the restart.
            restarted.tap(R.id.btn_next);
        }
        assertEquals("Night Ferry", restarted.title());
    }
}
