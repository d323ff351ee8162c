/*
 * Drives head-unit callbacks into live screens and checks what they show. Before each test, state
 * is reset, the player service is started and AppInfo is resumed. The manager is then connected
 * using AppInfo's class name as the client. Each test sends callbacks through DppLink.fromService,
 * which returns after the main looper has idled, so the UI can be checked right away. Time-based
 * behaviour is driven by advancing the main looper's clock.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.dpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.zennolor.asc.cse.lch.dppclient.data.ConnectionState;
import com.zennolor.asc.cse.lch.dppclient.data.DrivingStatus;
import com.zennolor.asc.cse.lch.dppclient.data.KeyState;
import com.zennolor.asc.cse.lch.dppclient.data.KeyType;
import com.zennolor.asc.cse.lch.dppclient.data.NegotiationState;
import com.zennolor.asc.cse.lch.dppclient.data.OutputState;
import com.zennolor.asc.cse.lch.musicplayer4dp.R;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.AlbumsList;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.AllSongsList;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.ArtistsList;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.SongsList;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.AppInfo;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.UpdateContents;

import app.music.MusicUtils;
import host.dpp.DppServiceStandIn;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * AppInfo stands for the screens on BaseActivity (their navi listener and the player service's
 * broadcasts), UpdateContents for those on BaseStartActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class DppScreensTest {

    /**
     * The AppInfo screen resumed in setUp; its views are looked up in each test.
     */
    private AppInfo screen;
    /**
     * The service connected in setUp, which the tests call as the head unit would.
     */
    private DppServiceStandIn service;

    @Before
    public void setUp() {
        DppLink.reset();
        // The player is started before the screen is built.
        DppLink.startPlayer();
        screen = Robolectric.buildActivity(AppInfo.class).setup().get();
        // Connects after the screen exists, with the client name that its resume would have saved.
        service = DppLink.connect(AppInfo.class.getName());
    }

    @Test
    public void carIconAndHelpButtonFollowNegotiation() {
        ImageView carIcon = screen.findViewById(R.id.car_icon);
        View help = screen.findViewById(R.id.btnConnectionHelp);
        assertEquals(View.VISIBLE, help.getVisibility());

        DppLink.fromService(() -> service.onNegotiationState(NegotiationState.NEGOTIATED, 1, null));
        // getCreatedFromResId names the resource the icon's drawable came from, so the check does
        // not compare bitmaps.
        assertEquals(R.drawable.dp_02_head_connect_on, shadowOf(carIcon.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, help.getVisibility());

        // Losing negotiation must undo both changes.
        DppLink.fromService(() -> service.onNegotiationState(NegotiationState.NOT_NEGOTIATED, 0, null));
        assertEquals(R.drawable.dp_02_head_connect_off, shadowOf(carIcon.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, help.getVisibility());
    }

    @Test
    public void drivingShowsCannotDisplayInPlaceOfDialogUntilStop() {
        View cannotDisplay = screen.findViewById(R.id.info_main_view_connect_msg);
        DppLink.fromService(() -> service.onNegotiationState(NegotiationState.NEGOTIATED, 1, null));
        // A play-error broadcast is sent while not driving, so a dialog is shown.
        screen.sendBroadcast(new Intent("com.zennolor.asc.cse.lch.musicplayer4dp.playerror"));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog playError = ShadowDialog.getLatestDialog();
        assertTrue(playError.isShowing());

        DppLink.fromService(() -> service.onDrivingStatus(DrivingStatus.DRIVING));
        // Driving hides the dialog and shows the cannot-display message in its place.
        assertFalse(playError.isShowing());
        assertEquals(View.VISIBLE, cannotDisplay.getVisibility());

        DppLink.fromService(() -> service.onDrivingStatus(DrivingStatus.STOPPING));
        assertEquals(View.INVISIBLE, cannotDisplay.getVisibility());
        // After stopping, a new dialog instance is shown, not the hidden one.
        assertNotSame(playError, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cannotDisplayHiddenAgainIsNotCarriedIntoAListOpenedLaterWhileDriving() {
        // SongsList last: while it is open the other lists leave play errors to it
        Object[][] lists = {{AlbumsList.class, R.id.albums_cannotdisplay}, {ArtistsList.class, R.id.artists_cannotdisplay},
                {AllSongsList.class, R.id.allsongs_cannotdisplay}, {SongsList.class, R.id.songslist_cannotdisplay}};
        // the expiry check has kept the lists from binding the player, so unbinding throws as on a device
        shadowOf(screen.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
        // a list's resume without the navi service installed resets the navi state
        Runnable drive = () -> DppLink.fromService(() -> {
            service.onNegotiationState(NegotiationState.NEGOTIATED, 1, null);
            service.onDrivingStatus(DrivingStatus.DRIVING);
        });
        for (Object[] list : lists) {
            // The cast is unchecked because the classes are taken from an Object array.
            ActivityController<Activity> first = Robolectric.buildActivity((Class<Activity>) list[0]).setup();
            View cannotDisplay = first.get().findViewById((Integer) list[1]);
            drive.run();
            screen.sendBroadcast(new Intent("com.zennolor.asc.cse.lch.musicplayer4dp.playerror"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, cannotDisplay.getVisibility());
            // Pausing first, so the stop below reaches a list that is not in front.
            first.pause();
            DppLink.fromService(() -> service.onDrivingStatus(DrivingStatus.STOPPING));
            // assertNotEquals accepts both INVISIBLE and GONE.
            assertNotEquals(View.VISIBLE, cannotDisplay.getVisibility());
            // No list is left resumed when driving starts again.
            first.resume().pause();

            drive.run();
            // A new instance of the same list, opened while driving, must not start with the
            // message shown.
            Activity second = Robolectric.buildActivity((Class<Activity>) list[0]).setup().get();
            assertNotEquals(list[0].toString(), View.VISIBLE, second.findViewById((Integer) list[1]).getVisibility());
        }
    }

    @Test
    public void backFromHeadUnitOnThePolicyWhileDrivingKeepsTheListHidden() {
        // The pages are the siblings of the cannot-display view, with the list as the first child.
        ViewGroup pages = (ViewGroup) screen.findViewById(R.id.info_main_view_connect_msg).getParent();
        ((ListView) pages.getChildAt(0)).performItemClick(null, 1, 1);
        DppLink.fromService(() -> {
            service.onNegotiationState(NegotiationState.NEGOTIATED, 1, null);
            service.onDrivingStatus(DrivingStatus.DRIVING);
            service.onKeyEvent(KeyType.BACK, KeyState.OFF);
        });
        // Back must put the list back into the first slot but leave it INVISIBLE while driving.
        assertTrue(pages.getChildAt(0) instanceof ListView);
        assertEquals(View.INVISIBLE, pages.getChildAt(0).getVisibility());
    }

    @Test
    public void backFromHeadUnit() {
        // A BaseStartActivity screen is open alongside AppInfo, so Back must close both.
        UpdateContents start = Robolectric.buildActivity(UpdateContents.class).setup().get();
        DppLink.fromService(() -> {
            service.onNegotiationState(NegotiationState.NEGOTIATED, 1, null);
            service.onKeyEvent(KeyType.BACK, KeyState.OFF);
        });

        // AppInfo starts AlbumsList on Back.
        assertEquals(AlbumsList.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertTrue(start.isFinishing());
    }

    @Test
    public void orientationFollowsOutputState() {
        UpdateContents start = Robolectric.buildActivity(UpdateContents.class).setup().get();
        // With all three states OUTPUT, both kinds of screen turn landscape.
        DppLink.fromService(() -> service.onOutputStates(OutputState.OUTPUT, OutputState.OUTPUT, OutputState.OUTPUT));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, start.getRequestedOrientation());

        // With all three states STOP, both turn back to portrait.
        DppLink.fromService(() -> service.onOutputStates(OutputState.STOP, OutputState.STOP, OutputState.STOP));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, start.getRequestedOrientation());
    }

    @Test
    public void screenDimsAfterSixtySecondsOfOutput() {
        DppLink.fromService(() -> {
            service.onConnectionStateChanged(ConnectionState.CONNECTED, null);
            service.onOutputStates(OutputState.OUTPUT, OutputState.OUTPUT, OutputState.OUTPUT);
        });
        // After 59 seconds, brightness is still -1, the window's no-override value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(-1f, screen.getWindow().getAttributes().screenBrightness, 0f);

        // One more second, 60 in total, dims the window to 0.01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0.01f, screen.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void nullOutputStateCountsAsUnknown() {
        UpdateContents start = Robolectric.buildActivity(UpdateContents.class).setup().get();
        // The screens are set to landscape first, so the null states below have something to
        // change.
        DppLink.fromService(() -> service.onOutputStates(OutputState.OUTPUT, OutputState.OUTPUT, OutputState.OUTPUT));
        DppLink.fromService(() -> service.onOutputStates(null, null, null));

        // Null states are stored as UNKNOWN, and AppInfo turns portrait.
        assertEquals(OutputState.UNKNOWN, MusicUtils.outputState);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        // BaseStartActivity ignores a null state and keeps the last one.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, start.getRequestedOrientation());
    }
}
