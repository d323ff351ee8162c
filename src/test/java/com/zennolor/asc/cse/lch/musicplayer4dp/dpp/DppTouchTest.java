/*
 * Checks what the app does with touch events that reach it from a connected DPP service, through
 * the DppLink helper. One test sends a start and end touch at the centre of a button on the shown
 * screen. It expects the screen that button opens to start, and it checks what the service
 * receives when the activity pauses. The other test sends a touch that the system refuses and
 * expects the service to be told to disable its touch area. Input injection goes through the
 * ShadowInputInjection shadow.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.dpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;

import com.zennolor.asc.cse.lch.dppclient.data.DisableTouchAreaCause;
import com.zennolor.asc.cse.lch.dppclient.dto.DppTouchEvent;
import com.zennolor.asc.cse.lch.dppclient.dto.DppTouchEvent.TouchPoint;
import com.zennolor.asc.cse.lch.dppclient.dto.DppTouchEvent.TouchType;
import com.zennolor.asc.cse.lch.musicplayer4dp.R;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.AppInfo;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.ConnectionHelpActivity;

import host.dpp.DppServiceStandIn;
import host.input.ShadowInputInjection;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowInputInjection.class)
public class DppTouchTest {

    @Before
    public void setUp() {
        // Reset before each test so that a connection or listener from an earlier test can't carry
        // over.
        DppLink.reset();
    }

    @Test
    public void touchIsInjectedIntoShownScreenAndPauseSendsConnectionId() {
        // What init registers once the release-period check passes.
        DppLink.app().registerActivityLifecycleCallbacks(
                (Application.ActivityLifecycleCallbacks) DppLink.get(DppLink.manager(), "lifecycleCallbacks"));
        // setup() drives the activity to resumed, so the callbacks registered above have seen it
        // become the shown screen before the touch arrives.
        ActivityController<AppInfo> controller = Robolectric.buildActivity(AppInfo.class).setup();
        DppServiceStandIn service = DppLink.connect(AppInfo.class.getName());
        View help = controller.get().findViewById(R.id.btnConnectionHelp);
        int[] at = new int[2];
        help.getLocationOnScreen(at);
        // The button's centre in screen coordinates: a location of (100, 200) and a size of 80×40
        // give (140, 220).
        int x = at[0] + help.getWidth() / 2;
        int y = at[1] + help.getHeight() / 2;

        // A start and an end at the same point make a tap, which the button handles as a click.
        DppLink.fromService(() -> {
            service.onTouchEvent(touch(x, y, TouchType.TOUCH_START));
            service.onTouchEvent(touch(x, y, TouchType.TOUCH_END));
        });
        assertEquals(ConnectionHelpActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // Null means the service was never asked to disable its touch area.
        assertNull(service.disabledTouchArea);

        controller.pause();
        // Two pauses with a resume between them still leave exactly one entry, the connection id,
        // in what the service received.
        controller.resume().pause();
        assertEquals(List.of(service.connectionId), service.features);
    }

    @Test
    public void touchRefusedByTheSystemDisablesTouchArea() {
        DppLink.Recorder recorder = new DppLink.Recorder();
        DppLink.manager().addListener(recorder);
        DppServiceStandIn service = DppLink.connect("client");

        DppLink.fromService(() -> service.onTouchEvent(touch(10, 10, TouchType.TOUCH_START)));

        // A refused injection disables the touch area with cause UNKNOWN, and no registered
        // listener gets an event.
        assertEquals(DisableTouchAreaCause.UNKNOWN, service.disabledTouchArea);
        assertEquals(List.of(), recorder.events);
    }

    private static DppTouchEvent touch(int x, int y, TouchType type) {
        // Each event built here holds a single touch point.
        return new DppTouchEvent(List.of(new TouchPoint(x, y, type)));
    }
}
