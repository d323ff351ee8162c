package com.zennolor.asc.cse.lch.musicplayer4dp.media;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zennolor.asc.cse.lch.musicplayer4dp.R;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.Playback;
import com.zennolor.asc.cse.lch.musicplayer4dp.service.MusicPlayerService;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import app.music.TrackInfo;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Playback on the library's service, opened behind the expiry check: created, then bound with
 * its own ServiceConnection as onResume does once the check passes (its onResume today pauses
 * the player and opens the end-of-support notice). Also the picks, taps and drags the playback
 * tests share.
 */
class PlaybackScreen {

    final MusicLibrary library;
    final MusicPlayerService service;
    final Playback screen;

    PlaybackScreen(MusicLibrary library, Intent intent) throws ReflectiveOperationException {
        this.library = library;
        service = library.service;
        screen = Robolectric.buildActivity(Playback.class, intent).create().get();
        library.bind(screen);
    }

    /**
     * The library of SONGS, with their files on storage (play after a pause starts only while the
     * song's file exists), and Playback on its service.
     */
    static PlaybackScreen open() throws IOException, ReflectiveOperationException {
        for (Object[] song : MusicLibrary.SONGS) {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                    song[5] + "/" + song[1] + ".mp3");
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        return new PlaybackScreen(MusicLibrary.start(), new Intent());
    }

    /** Plays a song as the all-songs list does on a tap: by its row in the service's song list. */
    void pick(String title) {
        int row = 0;
        for (TrackInfo song : service.allSongs) {
            if (song.title.equals(title)) {
                service.playFromTab(R.id.tunetab, row);
            }
            row++;
        }
        idle(100);
    }

    void tap(int id) {
        screen.findViewById(id).performClick();
        idle(100);
    }

    /**
     * Drags the seek bar to progress (of 1000), lets it go, and waits a second, within which the
     * screen shows the time again.
     */
    void drag(int progress) {
        SeekBar bar = screen.findViewById(R.id.seek_bar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
        idle(1000);
    }

    String title() {
        return text(R.id.playback_tv_title);
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static void idle(long millis) {
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(millis));
    }
}
