/*
 * Two tests of how head-unit callbacks flow through the app. In the first, calls made on a
 * separate thread must reach a registered listener on the main thread, in call order, with custom
 * commands decoded. In the second, a playing MusicPlayerService must follow track keys and stop
 * after the output and negotiation changes. The navi broadcasts it sends along the way are checked
 * in order.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.dpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.zennolor.asc.cse.lch.dppclient.data.ConnectionErrorCode;
import com.zennolor.asc.cse.lch.dppclient.data.ConnectionState;
import com.zennolor.asc.cse.lch.dppclient.data.DrivingStatus;
import com.zennolor.asc.cse.lch.dppclient.data.KeyState;
import com.zennolor.asc.cse.lch.dppclient.data.KeyType;
import com.zennolor.asc.cse.lch.dppclient.data.NegotiationState;
import com.zennolor.asc.cse.lch.dppclient.data.OutputState;
import com.zennolor.asc.cse.lch.dppclient.dto.DppNaviInfo;
import com.zennolor.asc.cse.lch.musicplayer4dp.R;
import com.zennolor.asc.cse.lch.musicplayer4dp.media.MusicLibrary;
import com.zennolor.asc.cse.lch.musicplayer4dp.service.MusicPlayerService;

import host.dpp.DppServiceStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DppEventsTest {

    /**
     * Prefix of the navi broadcast actions, used to keep only those and trim them, so a full
     * action ending in navi.connected is recorded as connected.
     */
    private static final String NAVI = "com.zennolor.asc.cse.lch.musicplayer4dp.navi.";

    @Before
    public void setUp() {
        // Each test starts with permissions granted and the static navi and player state cleared.
        DppLink.reset();
    }

    @Test
    public void callbacksReachListenersOnMainThread() {
        DppLink.Recorder recorder = new DppLink.Recorder();
        // The listener is added before connect, so it also sees any events sent while connecting.
        DppLink.manager().addListener(recorder);
        DppServiceStandIn service = DppLink.connect("client");

        // The Recorder appends "off main" to any event not handled on the main looper, so plain
        // strings in the expected list prove each one was passed to the main thread.
        DppLink.fromService(() -> {
            service.onConnectionStateChanged(ConnectionState.CONNECTED, ConnectionErrorCode.UNKNOWN);
            service.onStartupRequested();
            service.onStartupFinished();
            // The expected list shows this payload decoded as KEY_INFO_NOTIFICATION with BACK and
            // OFF.
            service.onCustomCommand((byte) 0x6A, new byte[] {0x01, 0x00});
            service.onCustomCommand((byte) 0x50, new byte[] {7, 8});
            service.onKeyEvent(KeyType.MENU, KeyState.ON);
            service.onOutputStates(OutputState.OUTPUT, OutputState.STOP, OutputState.UNKNOWN);
            // Only the state and the version 3 are recorded; the navi info is not.
            service.onNegotiationState(NegotiationState.NEGOTIATED, 3, new DppNaviInfo());
            service.onDrivingStatus(DrivingStatus.DRIVING);
        });

        // The unlisted code 0x50 arrives as an UnknownCommand that keeps its payload.
        assertEquals(List.of("connection CONNECTED UNKNOWN", "startup requested", "startup finished",
                "command KEY_INFO_NOTIFICATION(BACK,OFF)", "command UNKNOWN([7, 8])", "key MENU ON",
                "output OUTPUT STOP UNKNOWN", "negotiation NEGOTIATED 3", "driving DRIVING"), recorder.events);
    }

    @Test
    public void playerServiceFollowsHeadUnit() {
        // Starts the player service with its song library loaded.
        MusicPlayerService player = MusicLibrary.start().service;
        DppServiceStandIn service = DppLink.connect("client");
        // Coastline, the second of the title-ordered song list, then play.
        player.playFromTab(R.id.tunetab, 1);
        // Runs the posted work that starts playback before isPlaying is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        // Drops the broadcasts sent so far, so only those caused by the calls below are counted.
        shadowOf(DppLink.app()).clearBroadcastIntents();

        DppLink.fromService(() -> {
            // A null error code must be accepted as well as a real one.
            service.onConnectionStateChanged(ConnectionState.CONNECTED, null);
            service.onNegotiationState(NegotiationState.NEGOTIATED, 1, null);
            service.onDrivingStatus(DrivingStatus.DRIVING);
            service.onDrivingStatus(DrivingStatus.STOPPING);
            service.onKeyEvent(KeyType.BACK, KeyState.OFF);
            service.onStartupFinished();
            // Two track-ups in the same batch; fromService returns only after the main looper has
            // idled, so currentSongId read next already reflects both.
            service.onKeyEvent(KeyType.TRACK_UP, KeyState.OFF);
            service.onKeyEvent(KeyType.TRACK_UP, KeyState.OFF);
        });
        long afterTwoUp = player.currentSongId;
        DppLink.fromService(() -> service.onKeyEvent(KeyType.TRACK_DOWN, KeyState.OFF));
        long afterDown = player.currentSongId;
        // Changing tracks must not stop playback.
        assertTrue(player.isPlaying());
        DppLink.fromService(() -> {
            // After this batch the player must have stopped, as asserted below.
            service.onOutputStates(OutputState.OUTPUT, OutputState.OUTPUT, OutputState.STOP);
            service.onNegotiationState(NegotiationState.NOT_NEGOTIATED, 0, null);
        });

        // The play queue is 4, 1, 6, 7, ...: two track-ups from Coastline (1) reach Wild Fields (7),
        // a track-down goes back to Morning Tide (6).
        assertEquals(List.of(7L, 6L), List.of(afterTwoUp, afterDown));
        assertFalse(player.isPlaying());
        // Both counts are totals over the whole test since connect.
        assertEquals(1, service.naviVersionCount);
        assertEquals(2, service.appInfoCount);
        List<String> actions = new ArrayList<>();
        // Broadcasts without the navi prefix, such as the player's own, are ignored.
        for (Intent intent : shadowOf(DppLink.app()).getBroadcastIntents()) {
            if (intent.getAction().startsWith(NAVI)) {
                actions.add(intent.getAction().substring(NAVI.length()));
            }
        }
        assertEquals(List.of("connected", "driving.start", "driving.stop", "backpress", "launcher", "disconnected"),
                actions);
    }
}
