/*
 * Shared setup for the dpp tests. reset clears static state and grants media permissions. connect
 * writes the client name into DppManager and calls its private ServiceConnection by reflection,
 * passing a new DppServiceStandIn. startPlayer builds the player service with background loading
 * run inline. fromService makes service calls from another thread while the test thread pumps the
 * main looper. The usual order is reset, then the player or screen, then connect, then
 * fromService.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.dpp;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Looper;

import com.zennolor.asc.cse.lch.dppclient.data.ConnectionErrorCode;
import com.zennolor.asc.cse.lch.dppclient.data.ConnectionState;
import com.zennolor.asc.cse.lch.dppclient.data.DrivingStatus;
import com.zennolor.asc.cse.lch.dppclient.data.KeyState;
import com.zennolor.asc.cse.lch.dppclient.data.KeyType;
import com.zennolor.asc.cse.lch.dppclient.data.NegotiationState;
import com.zennolor.asc.cse.lch.dppclient.data.OutputState;
import com.zennolor.asc.cse.lch.dppclient.dto.DppNaviInfo;
import com.zennolor.asc.cse.lch.dppclient.dto.DppTouchEvent;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.Playback;
import com.zennolor.asc.cse.lch.musicplayer4dp.service.MusicApplication;
import com.zennolor.asc.cse.lch.musicplayer4dp.service.MusicPlayerService;

import app.dpp.DppEventListener;
import app.dpp.DppManager;
import app.music.MusicUtils;
import app.support.PermissionHelper;
import dpp.message.DppCommand;
import host.dpp.DppServiceStandIn;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The release-period check keeps DppManager from binding; the tests begin behind it, where the bind
 * hands DppManager's own ServiceConnection the service's binder.
 */
final class DppLink {

    /**
     * The cast throws ClassCastException if the test application is not MusicApplication.
     */
    static MusicApplication app() {
        return (MusicApplication) RuntimeEnvironment.getApplication();
    }

    static DppManager manager() {
        return app().getDppManager();
    }

    /** Media permissions granted, and the static navi state of an earlier test cleared. */
    static void reset() {
        // Without the media audio permissions, the screens and player would take their
        // no-permission paths.
        shadowOf(app()).grantPermissions(PermissionHelper.mediaAudioPermissions);
        MusicUtils.outputEnabled = false;
        MusicUtils.negotiated = false;
        MusicUtils.driving = false;
        // UNKNOWN is also what a null output state is counted as.
        MusicUtils.outputState = OutputState.UNKNOWN;
        MusicUtils.mainActivity = null;
        Playback.instance = null;
        MusicPlayerService.instance = null;
    }

    /** Resume saves the client name past the check; the bind then connects. */
    static DppServiceStandIn connect(String clientName) {
        // A new service object on each call, so its counters and recorded values start fresh.
        DppServiceStandIn service = new DppServiceStandIn();
        set(manager(), "activityClassName", clientName);
        ComponentName name = new ComponentName("com.zennolor.asc.cse.lch.dppservice",
                "com.zennolor.asc.cse.lch.dppservice.BtService");
        ((ServiceConnection) get(manager(), "serviceConnection")).onServiceConnected(name, service);
        return service;
    }

    /** The player service, with its library loaded (empty here) on the calling thread. */
    static MusicPlayerService startPlayer() {
        // Runs AsyncTask work inline on the calling thread, so the library load finishes inside
        // create().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MusicPlayerService player = Robolectric.buildService(MusicPlayerService.class).create().get();
        // Runs the main-thread work that create posted.
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    /**
     * The service's calls arrive on a binder thread; the main looper runs while they do, then
     * idles.
     */
    static void fromService(Runnable calls) {
        // A one-slot array holds the failure because the lambda can only capture effectively final
        // variables; only RuntimeException is kept.
        final RuntimeException[] failure = new RuntimeException[1];
        Thread binder = new Thread(() -> {
            try {
                calls.run();
            } catch (RuntimeException e) {
                failure[0] = e;
            }
        });
        binder.start();
        try {
            // The test thread owns the main looper, so it runs posted work in 10 ms slices while
            // the calls are still going; otherwise that work would wait until the thread ended.
            while (binder.isAlive()) {
                shadowOf(Looper.getMainLooper()).idle();
                binder.join(10);
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // A last idle runs what the final call posted after the loop's last pass.
        shadowOf(Looper.getMainLooper()).idle();
        if (failure[0] != null) {
            // Rethrows the failure on the test thread, so a callback that threw fails the test.
            throw failure[0];
        }
    }

    /**
     * Reads a field by reflection; a missing or inaccessible field fails the test with
     * AssertionError.
     */
    static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Writes a field by reflection, with the same failure rule as get.
     */
    static void set(Object owner, String name, Object value) {
        try {
            field(owner, name).set(owner, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * getDeclaredField looks only at the owner's own class, not its superclasses, so the field
     * must be declared there.
     */
    private static Field field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    /** Records each event, marked when it arrives off the main thread. */
    static class Recorder implements DppEventListener {
        /**
         * Events in arrival order, as compared against the expected lists.
         */
        final List<String> events = new ArrayList<>();

        private void add(String event) {
            // A thread with no looper returns null here, which never equals the main looper, so
            // such events are marked as well.
            events.add(Looper.myLooper() == Looper.getMainLooper() ? event : event + " off main");
        }

        @Override
        public void onOutputStates(OutputState a, OutputState b, OutputState c) {
            add("output " + a + " " + b + " " + c);
        }

        @Override
        public void onStartupRequested() {
            add("startup requested");
        }

        @Override
        public void onStartupFinished() {
            add("startup finished");
        }

        @Override
        public void onNegotiationState(NegotiationState state, int protocolVersion, DppNaviInfo info) {
            add("negotiation " + state + " " + protocolVersion);
        }

        @Override
        public void onConnectionStateChanged(ConnectionState state, ConnectionErrorCode error) {
            add("connection " + state + " " + error);
        }

        @Override
        public void onTouchEvent(DppTouchEvent event) {
            // Only the number of touch points is recorded.
            add("touch " + event.getPoints().size());
        }

        @Override
        public void onDrivingStatus(DrivingStatus status) {
            add("driving " + status);
        }

        @Override
        public void onKeyEvent(KeyType type, KeyState state) {
            add("key " + type + " " + state);
        }

        @Override
        public void onCommand(DppCommand command) {
            // Uses the command's toString, so raw-payload commands show their type and bytes.
            add("command " + command);
        }
    }
}
