/*
 * Covers Playback from three sides: opening it from the intent the all-songs list starts, the play
 * error dialog when a song's data source throws, and the removal of Playback's handler messages
 * when the screen is destroyed. Each test builds a fresh library and service through MusicLibrary
 * and binds screens to it through their own ServiceConnection.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.ListView;

import com.zennolor.asc.cse.lch.musicplayer4dp.R;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.AllSongsList;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.Playback;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    @Test
    public void aSongPickedInTheListPlaysAndPlaybackShowsIt() throws Exception {
        MusicLibrary library = MusicLibrary.start();
        AllSongsList list = Robolectric.buildActivity(AllSongsList.class).setup().get();
        // Binding hands the list the service's binder, so the list's rows come from the service's
        // song list.
        library.bind(list);
        ListView rows = list.getListView();
        // The asserts below show that row 2 of the list is Evening Rain.
        rows.performItemClick(rows.getChildAt(2), 2, rows.getItemIdAtPosition(2));

        Intent opened = shadowOf(list).getNextStartedActivity();
        // A tap may start more than one activity, so the loop skips ahead to the intent that names
        // Playback.
        while (!opened.getComponent().getClassName().equals(Playback.class.getName())) {
            opened = shadowOf(list).getNextStartedActivity();
        }
        PlaybackScreen playback = new PlaybackScreen(library, opened);
        // Five seconds of looper time let the song play on, so the elapsed time reads 0:05.
        PlaybackScreen.idle(5000);

        assertTrue(library.service.isPlaying());
        assertEquals("Evening Rain", playback.title());
        assertEquals("Cleo Park", playback.text(R.id.playback_tv_artist));
        assertEquals("Red Rooftops", playback.text(R.id.titlebar));
        // The text 2/2 means Evening Rain is the second of Red Rooftops' two songs.
        assertEquals("2/2", playback.text(R.id.new_music_id));
        assertEquals("0:05", playback.text(R.id.tv_duration));
        // The value 3:46 is Evening Rain's whole 226000 ms, not the 3:41 that is left after five
        // seconds.
        assertEquals("3:46", playback.text(R.id.tv_remain));
    }

    @Test
    public void aSongThatFailsToPlayGivesThePlayErrorDialog() throws Exception {
        PlaybackScreen playback = PlaybackScreen.open();
        // Content URI id 3 is Evening Rain, so ShadowMediaPlayer throws IOException when that song
        // is opened, while Tin Roof (id 5) still plays.
        ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 3)), new IOException());
        playback.pick("Tin Roof");
        // Next from Tin Roof goes to Evening Rain, the failing song, which brings up the dialog
        // and leaves the service stopped.
        playback.tap(R.id.btn_next);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(playback.screen.getString(R.string.error_cannot_play_msg), shadowOf(dialog).getMessage());
        assertFalse(playback.service.isPlaying());
    }

    @Test
    public void leavingPlaybackEndsItsProgressAndMarqueeLoops() throws Exception {
        MusicLibrary library = MusicLibrary.start();
        // The screen is only created, as PlaybackScreen does it, so onResume does not run. The
        // binding and one second of looper time then start the progress messages.
        ActivityController<Playback> controller = Robolectric.buildActivity(Playback.class).create();
        library.bind(controller.get());
        PlaybackScreen.idle(1000);
        Handler progress = MusicLibrary.field(Playback.class, controller.get(), "progressHandler");
        assertTrue(progress.hasMessages(1));

        // Destroying the screen must remove the pending messages from both handlers, because a
        // message left queued would still be delivered after the screen is gone.
        controller.destroy();
        assertFalse(progress.hasMessages(1));
        assertFalse(((Handler) MusicLibrary.field(Playback.class, controller.get(), "scrollHandler")).hasMessages(100));
    }
}
