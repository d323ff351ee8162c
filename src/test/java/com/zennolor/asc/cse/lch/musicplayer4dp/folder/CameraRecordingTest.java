/*
 * Checks that the player service pauses music while the camera records a video and resumes it
 * afterwards. The first test creates a real .tmp file under DCIM/Camera, so Robolectric's
 * FileObserver reports it on its own thread. It then waits for the pause and checks that the last
 * broadcast goes to PlayerReceiver, and ends the recording by calling the service's observer
 * directly. The second test feeds events by hand to show that names without .tmp, and recordings
 * started while paused, leave playback as it was.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.folder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.FileObserver;

import com.zennolor.asc.cse.lch.musicplayer4dp.common.PlayerReceiver;
import com.zennolor.asc.cse.lch.musicplayer4dp.media.MusicLibrary;
import com.zennolor.asc.cse.lch.musicplayer4dp.service.MusicPlayerService;

import java.io.File;
import java.util.List;

import app.music.VideoFileObserver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CameraRecordingTest {

    @After
    public void tearDown() {
        Folders.reset();
    }

    @Test
    public void newRecordingPausesMusicAndItsEndResumesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The folder has to exist before the recording file is created in it.
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        // Music has to be playing first, or there would be no pause to see.
        MusicPlayerService service = MusicLibrary.start().service;
        service.resume();
        assertTrue(service.isPlaying());

        assertTrue(new File(camera, "VID_0001.mp4.tmp").createNewFile());
        // Polls the main looper for up to 20 s, because the file event arrives from another
        // thread.
        Folders.await(() -> !service.isPlaying());
        assertFalse(service.isPlaying());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Resolves which receiver the last broadcast is addressed to; get(0) fails if none
        // matches.
        assertEquals(PlayerReceiver.class.getName(), app.getPackageManager()
                .queryBroadcastReceivers(sent.get(sent.size() - 1), 0).get(0).activityInfo.name);

        VideoFileObserver observer = MusicLibrary.field(MusicPlayerService.class, service, "cameraObserver");
        // A close-write on the same .tmp name ends the recording, and idling the main looper runs
        // the resume that was posted to it.
        observer.onEvent(FileObserver.CLOSE_WRITE, "VID_0001.mp4.tmp");
        ShadowLooper.idleMainLooper();
        assertTrue(service.isPlaying());
    }

    @Test
    public void otherFilesAndRecordingWhilePausedLeaveMusicAlone() throws Exception {
        MusicPlayerService service = MusicLibrary.start().service;
        VideoFileObserver observer = MusicLibrary.field(MusicPlayerService.class, service, "cameraObserver");
        service.resume();
        // Neither an image name nor a finished video name without .tmp pauses playback.
        observer.onEvent(FileObserver.CREATE, "IMG_0002.jpg");
        observer.onEvent(FileObserver.CREATE, "VID_0002.mp4");
        ShadowLooper.idleMainLooper();
        assertTrue(service.isPlaying());

        // Music paused beforehand stays paused through a whole recording, so the recording's end
        // does not start playback.
        service.pause();
        observer.onEvent(FileObserver.CREATE, "VID_0003.mp4.tmp");
        observer.onEvent(FileObserver.CLOSE_WRITE, "VID_0003.mp4.tmp");
        ShadowLooper.idleMainLooper();
        assertFalse(service.isPlaying());
    }
}
