/*
 * Checks the artwork screen that a tap on Playback's artwork image opens: its bitmap spans the
 * display width, and a tap on it closes it back to the same Playback. After each test the static
 * screen state is reset, so it does not carry over into later tests in the same process.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.zennolor.asc.cse.lch.musicplayer4dp.R;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.Playback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArtworkViewTest {

    /**
     * Playback and the artwork screen leave static fields set while they are open, and this resets
     * them before the next test runs.
     */
    @After
    public void closePlayerScreens() {
        Screens.closePlayerScreens();
    }

    @Test
    public void artworkFillsTheScreenWidthAndATapGoesBackToPlayback() throws Exception {
        MusicLibrary library = MusicLibrary.start();
        Activity playback = Screens.open(library, new Intent(RuntimeEnvironment.getApplication(), Playback.class));
        // The artwork screen is built from the very intent that Playback starts on the image tap,
        // so its extras are the app's own.
        Activity artwork = Screens.open(library,
                Screens.started(() -> playback.findViewById(R.id.im_workart).performClick()));

        ImageView image = artwork.findViewById(R.id.artwork_imv_atwork);
        // The album has no art of its own: the default artwork, scaled to the screen's width.
        assertEquals(artwork.getResources().getDisplayMetrics().widthPixels,
                ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // The tap starts no activity (null) and finishes the artwork screen, and Playback.instance
        // still points at the same Playback.
        assertNull(Screens.started(image::performClick));
        assertTrue(artwork.isFinishing());
        assertEquals(playback, Playback.instance);
    }
}
