/*
 * Plays a song, then reads and taps the custom view of the notification posted under id 1. It
 * checks the view's title, album and artist texts, that its control toggles the service between
 * pause and play, and that its cancel removes the notification.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.FrameLayout;

import com.zennolor.asc.cse.lch.musicplayer4dp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    @Test
    public void theSongsNotificationTogglesThePlayerAndCloses() throws Exception {
        PlaybackScreen playback = PlaybackScreen.open();
        playback.pick("Apple Road");

        View song = songNotification();
        assertEquals("Apple Road", PlaybackScreen.text(song, R.id.notification_title));
        // These are Apple Road's row in SONGS: Green Valley is its album and Ben Ode its artist.
        assertEquals("Green Valley", PlaybackScreen.text(song, R.id.notification_album));
        assertEquals("Ben Ode", PlaybackScreen.text(song, R.id.notification_artist));

        // Each songNotification() call inflates the notification posted at that moment, so each
        // click acts on the current view. The idle(100) after it lets the main looper run what the
        // click queued.
        songNotification().findViewById(R.id.notification_control).performClick();
        PlaybackScreen.idle(100);
        assertFalse(playback.service.isPlaying());
        songNotification().findViewById(R.id.notification_control).performClick();
        PlaybackScreen.idle(100);
        assertTrue(playback.service.isPlaying());

        songNotification().findViewById(R.id.notification_cancel).performClick();
        PlaybackScreen.idle(100);
        assertNull(songNotification());
    }

    /** The song's notification (its custom view, as the shade shows it), or null when none is posted. */
    private static View songNotification() {
        Application app = RuntimeEnvironment.getApplication();
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        // A missing notification and one without a custom view both count as none.
        if (posted == null || posted.contentView == null) {
            return null;
        }
        // apply inflates the RemoteViews into a real view under a throwaway parent, so
        // findViewById and performClick work on it as they would in the shade.
        return posted.contentView.apply(app, new FrameLayout(app));
    }
}
