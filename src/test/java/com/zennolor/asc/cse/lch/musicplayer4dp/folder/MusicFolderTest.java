/*
 * Checks the watchers the player service keeps on music folders, and what follows a change. A
 * watcher collects events on audio files and waits 3 s after the last one. Unless a file is still
 * being modified, it then sends one MUSIC_FILE_CHANGED broadcast naming every changed file and
 * asks the media scanner to scan external storage. The tests then have the scanner drop a row and
 * report the scan finished, and check which song the service lands on and whether it plays. Events
 * come either from real files changed on disk, waited for with Folders.await, or from calls to a
 * watcher's onEvent.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.folder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.FileObserver;

import com.zennolor.asc.cse.lch.musicplayer4dp.media.MusicLibrary;
import com.zennolor.asc.cse.lch.musicplayer4dp.service.MusicPlayerService;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import app.music.MusicFolderListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class MusicFolderTest {

    private static final String CHANGED = "com.zennolor.asc.cse.lch.musicplayer4dp.MUSIC_FILE_CHANGED";

    @After
    public void tearDown() {
        Folders.reset();
    }

    private static List<Intent> changedBroadcasts() {
        // Keeps only the broadcasts with this action, in the order they were sent since the test
        // began.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> CHANGED.equals(intent.getAction())).collect(Collectors.toList());
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward and runs everything that falls due.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(millis));
    }

    /** The song's watcher reports the event on its file; 3 s later its broadcast is out. */
    private static void fileEvent(int event, Object[] song) throws ReflectiveOperationException {
        File file = Folders.file(song);
        // The watcher for the file's folder receives the bare file name, as a FileObserver event
        // would carry it.
        Folders.watcher(file.getParentFile()).onEvent(event, file.getName());
        idle(3000);
    }

    /** The scanner drops the song's row and reports the scan finished. */
    private static void rescanWithout(Object[] song) {
        // The row is removed first, so the reload that follows the finished scan sees the library
        // without it.
        MusicLibrary.remove(song);
        Folders.scanner(Intent.ACTION_MEDIA_SCANNER_FINISHED);
    }

    @Test
    public void deletedPlayingSongIsBroadcastRescannedAndPlayerMovesOn() throws Exception {
        MusicPlayerService service = Folders.startOnDisk().service;
        // togglePlay(true) starts playback, so the deletion hits a playing player.
        service.togglePlay(true);
        File nightFerry = Folders.file(MusicLibrary.SONGS[0]);
        assertTrue(nightFerry.delete());
        // Robolectric's observer reports the real deletion on its own thread; this waits until the
        // watcher has recorded the path.
        Folders.await(() -> MusicFolderListener.changedFiles.contains(nightFerry.getPath()));

        // The delay is exactly 3 s: at 2999 ms nothing has been sent, and at 3000 ms one broadcast
        // is out.
        idle(2999);
        assertEquals(0, changedBroadcasts().size());
        idle(1);
        assertEquals(1, changedBroadcasts().size());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths()
                .contains(Environment.getExternalStorageDirectory().getPath()));

        rescanWithout(MusicLibrary.SONGS[0]);
        // Seven songs less the deleted one leave six.
        assertEquals(6, service.allSongs.size());
        // Coastline followed Night Ferry
        assertEquals(1, service.currentSongId);
        assertTrue(service.isPlaying());
    }

    @Test
    public void burstOfAudioEventsGivesOneBroadcastAndOtherFilesNone() throws Exception {
        Folders.startOnDisk();
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        MusicFolderListener watcher = Folders.watcher(music);
        // cover.jpg is not audio and is ignored; a.mp3 and b.FLAC both count, whatever the case of
        // the extension.
        watcher.onEvent(FileObserver.CLOSE_WRITE, "cover.jpg");
        watcher.onEvent(FileObserver.CLOSE_WRITE, "a.mp3");
        idle(2000);
        // This event at 2000 ms restarts the 3 s wait, so the broadcast comes at 5000 ms rather
        // than 3000 ms.
        watcher.onEvent(FileObserver.DELETE, "b.FLAC");
        idle(2999);
        assertEquals(0, changedBroadcasts().size());
        idle(1);
        // One broadcast lists both files, with full paths, in the order of their events.
        assertEquals(Arrays.asList(music + "/a.mp3", music + "/b.FLAC"),
                changedBroadcasts().get(0).getSerializableExtra("FILE_NAME"));

        // A file still being written holds the notify back.
        watcher.onEvent(FileObserver.CLOSE_WRITE, "c.ogg");
        // After the MODIFY, 3 s pass and the count stays at 1.
        watcher.onEvent(FileObserver.MODIFY, "c.ogg");
        idle(3000);
        assertEquals(1, changedBroadcasts().size());
    }

    @Test
    public void newFolderGetsAWatcherAndASongMovedInIsAnAdd() throws Exception {
        Folders.startOnDisk();
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // A create event on a folder name, with an extra flag bit set, makes the service add a
        // watcher for the new folder, which the next line looks up.
        Folders.watcher(music).onEvent(FileObserver.CREATE | 1073741824, "Amber Hills");
        // A file moved into the new folder is reported as an ADD.
        Folders.watcher(new File(music, "Amber Hills")).onEvent(FileObserver.MOVED_TO, "Sand Dunes.mp3");
        idle(3000);
        assertEquals("ADD", changedBroadcasts().get(0).getStringExtra("MUSIC_FILE_OPERATION"));
        assertEquals(Arrays.asList(music + "/Amber Hills/Sand Dunes.mp3"),
                changedBroadcasts().get(0).getSerializableExtra("FILE_NAME"));
    }

    @Test
    public void songRewrittenThenAnotherDeletedKeepsPlaying() throws Exception {
        MusicPlayerService service = Folders.startOnDisk().service;
        service.togglePlay(true);
        // A rewrite of SONGS[0] followed by a deletion of SONGS[1], each given 3 s to broadcast.
        fileEvent(FileObserver.CLOSE_WRITE, MusicLibrary.SONGS[0]);
        fileEvent(FileObserver.DELETE, MusicLibrary.SONGS[1]);
        rescanWithout(MusicLibrary.SONGS[1]);
        // After the rescan that drops SONGS[1], the current id is 4 and playback goes on.
        assertEquals(4, service.currentSongId);
        assertTrue(service.isPlaying());
    }

    @Test
    public void pausedSongDeletedMovesOnWithoutPlaying() throws Exception {
        MusicPlayerService service = Folders.startOnDisk().service;
        fileEvent(FileObserver.DELETE, MusicLibrary.SONGS[0]);
        rescanWithout(MusicLibrary.SONGS[0]);
        // Once SONGS[0] is removed the current id moves away from 4, but a paused player does not
        // start.
        assertNotEquals(4, service.currentSongId);
        assertFalse(service.isPlaying());
    }
}
