package com.zennolor.asc.cse.lch.musicplayer4dp.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;

import com.zennolor.asc.cse.lch.musicplayer4dp.service.MusicPlayerService;

import java.lang.reflect.Field;
import java.time.Duration;

import app.music.AppState;
import app.support.PermissionHelper;
import host.media.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The music library the media tests share, on the MediaStore stand-in, and the player service
 * running on it.
 * <p>
 * {@link #start()} registers {@link MediaStoreProvider} for "media", {@link #add}s the
 * {@link #SONGS}, grants the media permissions and {@link #startService()}s. AsyncTasks run
 * inline from then on: doInBackground on the calling thread, onPostExecute on the next idle of
 * the main looper. {@link #bind(Activity)} does what a screen's onResume does once the expiry
 * check passes.
 * <p>
 * SONGS, in play-queue order (album name, then track), with ids, titles and track numbers in
 * no common order: albums "Blue Harbor" (id 20, album artist Aki Mori), "Green Valley" (30,
 * Ben Ode) and "Red Rooftops" (10, artist Cleo Park, no album artist).
 */
public class MusicLibrary {

    /** id, title, track, duration (ms), album id, album, artist id, artist, album artist */
    public static final Object[][] SONGS = {
            {4L, "Night Ferry", 1, 185000, 20L, "Blue Harbor", 100L, "Aki Mori", "Aki Mori"},
            {1L, "Coastline", 2, 242000, 20L, "Blue Harbor", 100L, "Aki Mori", "Aki Mori"},
            {6L, "Morning Tide", 3, 201000, 20L, "Blue Harbor", 100L, "Aki Mori", "Aki Mori"},
            {7L, "Wild Fields", 1, 215000, 30L, "Green Valley", 200L, "Ben Ode", "Ben Ode"},
            {2L, "Apple Road", 2, 174000, 30L, "Green Valley", 200L, "Ben Ode", "Ben Ode"},
            {5L, "Tin Roof", 1, 198000, 10L, "Red Rooftops", 300L, "Cleo Park", null},
            {3L, "Evening Rain", 2, 226000, 10L, "Red Rooftops", 300L, "Cleo Park", null},
    };
    private static final String[] COLUMNS = {"_id", "title", "track", "duration", "album_id",
            "album", "artist_id", "artist", "album_artist"};

    public final ServiceController<MusicPlayerService> controller;
    public final MusicPlayerService service;
    public final IBinder binder;

    private MusicLibrary(ServiceController<MusicPlayerService> controller) {
        this.controller = controller;
        service = controller.get();
        binder = service.onBind(null);
    }

    /** The library of SONGS and the service started on it. */
    public static MusicLibrary start() {
        return start(SONGS);
    }

    /** A library of the given songs (none: an empty library) and the service started on it. */
    public static MusicLibrary start(Object[][] songs) {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        for (Object[] song : songs) {
            add(song);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionHelper.mediaAudioPermissions);
        return startService();
    }

    /**
     * Adds one song (a row as in SONGS) as a media scanner would, with _data
     * "&lt;Music folder&gt;/&lt;album&gt;/&lt;title&gt;.mp3" and is_music 1, and gives ShadowMediaPlayer
     * its duration for the song's content URI, which the service plays.
     */
    public static void add(Object[] song) {
        Application app = RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        for (int i = 0; i < COLUMNS.length; i++) {
            values.put(COLUMNS[i], song[i] == null ? null : song[i].toString());
        }
        values.put("_data", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                + "/" + song[5] + "/" + song[1] + ".mp3");
        values.put("is_music", 1);
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ContentUris.withAppendedId(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, (Long) song[0])),
                new ShadowMediaPlayer.MediaInfo((Integer) song[3], 0));
    }

    /** Drops the song's row, as a media scanner does for a file that is gone. */
    public static void remove(Object[] song) {
        RuntimeEnvironment.getApplication().getContentResolver().delete(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id = ?", new String[]{song[0].toString()});
    }

    /**
     * Builds and starts a new MusicPlayerService, as in a new process (AppState.appDataRestored
     * false, so it restores the saved app data), as MusicUtils.startPlayerService would
     * (create, then a start command), lets its library load finish and registers its binder
     * for the service's intent.
     */
    public static MusicLibrary startService() {
        Application app = RuntimeEnvironment.getApplication();
        AppState.appDataRestored = false;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MusicLibrary library = new MusicLibrary(Robolectric.buildService(MusicPlayerService.class,
                new Intent(app, MusicPlayerService.class)).create().startCommand(0, 1));
        ShadowLooper.idleMainLooper();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicPlayerService.class), library.binder);
        return library;
    }

    /**
     * Hands the service's binder to the screen's own ServiceConnection (its private field
     * serviceConnection), then runs the main looper for 100 ms, a screen's polling interval.
     */
    public void bind(Activity screen) throws ReflectiveOperationException {
        ServiceConnection connection = field(screen.getClass(), screen, "serviceConnection");
        connection.onServiceConnected(new ComponentName(screen, MusicPlayerService.class), binder);
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(100));
    }

    /** The value of type's own field name in owner (null for a static field), private ones included. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Class<?> type, Object owner, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
