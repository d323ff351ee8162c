/*
 * Drives the service's audio focus listener by hand, taking it from the last focus request the
 * shadow AudioManager recorded. It checks that a lasting loss pauses for good, while a transient
 * loss pauses only until focus comes back.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.media;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;

import com.zennolor.asc.cse.lch.musicplayer4dp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioFocusTest {

    @Test
    public void lossPausesAndTransientLossThenGainResumes() throws Exception {
        PlaybackScreen playback = PlaybackScreen.open();
        playback.pick("Wild Fields");
        // The listener is read after the pick, because playing Wild Fields is what makes the focus
        // request.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(playback.service.isPlaying());
        // a lasting loss is not resumed on the next gain
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(playback.service.isPlaying());

        // The lasting loss left the song paused, so this tap plays it again and the transient loss
        // has something to pause.
        playback.tap(R.id.btn_playpause);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(playback.service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(playback.service.isPlaying());
    }
}
