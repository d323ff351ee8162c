package com.zennolor.asc.cse.lch.musicplayer4dp.folder;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.zennolor.asc.cse.lch.musicplayer4dp.media.MusicLibrary;
import com.zennolor.asc.cse.lch.musicplayer4dp.service.MusicPlayerService;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.music.MusicFolderListener;
import app.music.MusicUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** What the folder tests share: song files on disk, the system's scanner broadcasts, the service's watchers. */
class Folders {

    /** The song's file as MusicLibrary stores its _data. */
    static File file(Object[] song) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                song[5] + "/" + song[1] + ".mp3");
    }

    /** Creates the files of all MusicLibrary.SONGS, then starts the library on them. */
    static MusicLibrary startOnDisk() throws IOException {
        for (Object[] song : MusicLibrary.SONGS) {
            file(song).getParentFile().mkdirs();
            file(song).createNewFile();
        }
        return MusicLibrary.start();
    }

    /** Sends a media scanner broadcast as the system does (with a file: uri) and lets it be handled. */
    static void scanner(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(action, Uri.fromFile(Environment.getExternalStorageDirectory())));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Waits, up to 20 s, until done: Robolectric's FileObserver reports a real file change on a
     * thread of its own, and what it sends is handled on the main looper.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        do {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
    }

    /** The newest watcher the service keeps for the folder. */
    static MusicFolderListener watcher(File folder) throws ReflectiveOperationException {
        List<MusicFolderListener> watchers = MusicLibrary.field(MusicPlayerService.class, null, "folderObservers");
        for (int i = watchers.size() - 1; i >= 0; i--) {
            if (folder.getPath().equals(MusicLibrary.field(MusicFolderListener.class, watchers.get(i), "watchPath"))) {
                return watchers.get(i);
            }
        }
        throw new AssertionError("no watcher for " + folder);
    }

    /** Puts back the static flags these tests change. */
    static void reset() {
        MusicUtils.mediaScanning = false;
        MusicUtils.mediaScanIgnored = false;
        MusicUtils.touchLocked = false;
    }
}
