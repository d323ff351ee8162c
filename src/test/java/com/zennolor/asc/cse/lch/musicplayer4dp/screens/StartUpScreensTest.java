/*
 * Walks the start-up chain: the policy screen, the update-contents screen, the two splash screens,
 * StartActivity and the screen it reopens, checking at each step what is stored in the preferences
 * and which intent is started. Other tests cover the media permission request made when permission
 * is missing, what happens after it is refused, and the end-of-support announcement. Activities
 * are driven through Robolectric controllers or Screens.show, and started intents are read with
 * next, assertNext or awaitNext. The splash test waits in real time because those screens run a
 * timer.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.screens;

import static com.zennolor.asc.cse.lch.musicplayer4dp.screens.Screens.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.zennolor.asc.cse.lch.dppclient.ui.RequestPermissionActivity;
import com.zennolor.asc.cse.lch.musicplayer4dp.R;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.AgreementScreen;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.AlbumsList;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.AppInfo;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.ArtistsList;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.EndOfSupportAnnounceActivity;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.PLScreen;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.PanasonicScreen;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.StartActivity;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.UpdateContents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.music.PlayerPreferences;
import app.support.PermissionHelper;

@RunWith(RobolectricTestRunner.class)
public class StartUpScreensTest {

    @Test
    public void acceptIsEnabledAtTheEndOfThePolicyAndOpensUpdateContents() {
        ActivityController<AgreementScreen> controller = Robolectric.buildActivity(AgreementScreen.class).setup();
        // Window focus is delivered as on a device before the scroll and layout sizes are checked.
        controller.windowFocusChanged(true);
        AgreementScreen policy = controller.get();
        ScrollView scroll = policy.findViewById(R.id.user_policy_scroll_view);
        // Scroll offset at which the bottom of the policy meets the bottom of the scroll view. For
        // example, a 2000 px layout in an 800 px view gives 1200: at 1199 accept stays disabled,
        // at 1200 it is enabled. end > 1 keeps end - 1 a real offset.
        int end = policy.findViewById(R.id.user_policy_layout).getHeight() - scroll.getHeight();
        assertTrue("policy shorter than its screen", end > 1);
        scroll.scrollTo(0, end - 1);
        assertFalse(policy.findViewById(R.id.accept_button).isEnabled());
        scroll.scrollTo(0, end);
        assertTrue(policy.findViewById(R.id.accept_button).isEnabled());

        policy.findViewById(R.id.accept_button).performClick();
        // Accepting stores the policy flag as true before UpdateContents is started.
        assertTrue(prefs().getUserPolicyDispSetting());
        assertNext(UpdateContents.class);
        assertTrue(policy.isFinishing());
    }

    @Test
    public void declineClosesWithoutStoringTheChoice() {
        AgreementScreen policy = show(AgreementScreen.class);
        policy.findViewById(R.id.not_accept_button).performClick();
        assertTrue(policy.isFinishing());
        assertNull(next());
        // Declining leaves the stored flag false, so the policy is asked for again next time.
        assertFalse(prefs().getUserPolicyDispSetting());
    }

    @Test
    public void updateContentsStoresTheVersionSoTheNextLaunchSkipsIt() throws Exception {
        grantMedia();
        PlayerPreferences prefs = prefs();
        // Seeds an accepted policy, so AgreementScreen finishes at once and forwards to
        // UpdateContents.
        prefs.beginEdit();
        prefs.setUserPolicyDispSetting(true);
        prefs.commitEdit();
        assertTrue(show(AgreementScreen.class).isFinishing());
        Intent update = assertNext(UpdateContents.class);

        UpdateContents contents = show(UpdateContents.class, update);
        contents.findViewById(R.id.btn_confirm).performClick();
        PackageInfo app = app().getPackageManager().getPackageInfo(app().getPackageName(), 0);
        // The version is stored as versionCode, an underscore, then versionName; for example, 12
        // and "1.2" give "12_1.2".
        assertEquals(app.versionCode + "_" + app.versionName, prefs().getVersionName());
        assertNext(PanasonicScreen.class);
        assertTrue(contents.isFinishing());

        // With the policy accepted and this version stored, a new launch skips UpdateContents and
        // goes straight to the splash screen.
        show(AgreementScreen.class);
        assertNext(PanasonicScreen.class);
    }

    @Test
    public void splashScreensLeadToTheLastSavedScreenFromStart() throws Exception {
        grantMedia();
        long shown = System.currentTimeMillis();
        View logo = show(PanasonicScreen.class).findViewById(R.id.panasonic_logo);
        // An ACTION_DOWN at (1,1) must be consumed by the logo view.
        assertTrue(logo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        Intent pl = awaitNext(10000);
        // The first splash screen is expected to wait at least 1500 ms of real time before
        // starting PLScreen.
        assertTrue(System.currentTimeMillis() - shown >= 1500);
        assertEquals(PLScreen.class.getName(), pl.getComponent().getClassName());

        shown = System.currentTimeMillis();
        show(PLScreen.class, pl);
        Intent start = awaitNext(10000);
        // PLScreen is expected to wait at least 3000 ms before starting StartActivity.
        assertTrue(System.currentTimeMillis() - shown >= 3000);
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());

        assertTrue(show(StartActivity.class, start).isFinishing());
        Intent albums = assertNext(AlbumsList.class);
        // The "from-start" extra is expected on intents coming from StartActivity.
        assertTrue(albums.getBooleanExtra("from-start", false));
        assertFalse(show(AlbumsList.class, albums).isFinishing());
    }

    @Test
    public void startReopensTheScreenShownLastAndItsWayBack() {
        grantMedia();
        // Opening AppInfo from ArtistsList and showing it records AppInfo as the last screen;
        // next() then discards whatever that queued.
        show(ArtistsList.class).findViewById(R.id.artist_app_info_btn).performClick();
        show(AppInfo.class, assertNext(AppInfo.class));
        next();

        show(StartActivity.class);
        Intent reopened = assertNext(AppInfo.class);
        // The reopened screen carries "from-start", and pressing back on it still returns to
        // ArtistsList, the screen it was first opened from.
        assertTrue(reopened.getBooleanExtra("from-start", false));
        show(AppInfo.class, reopened).onBackPressed();
        assertNext(ArtistsList.class);
    }

    @Test
    public void missingMediaPermissionIsRequestedOnTheSplashAndRefusalLeadsBackToThePolicy() {
        Intent request = null;
        // Media permission is not granted in this test; each of the two screens, after setup and
        // pause, starts RequestPermissionActivity with the media permissions in the "permissions"
        // extra, and request keeps the last of these intents.
        for (Class<? extends Activity> screen : new Class[] {UpdateContents.class, PanasonicScreen.class}) {
            Robolectric.buildActivity(screen).setup().pause();
            request = assertNext(RequestPermissionActivity.class);
            assertArrayEquals(PermissionHelper.mediaAudioPermissions, request.getStringArrayExtra("permissions"));
        }

        RequestPermissionActivity asking = show(RequestPermissionActivity.class, request);
        assertArrayEquals(PermissionHelper.mediaAudioPermissions,
                shadowOf(asking).getLastRequestedPermission().requestedPermissions);
        // Both results are -1, the value of PackageManager.PERMISSION_DENIED, so both media
        // permissions are refused.
        asking.onRequestPermissionsResult(1, PermissionHelper.mediaAudioPermissions, new int[] {-1, -1});
        assertTrue(asking.isFinishing());

        // After the refusal, each of these three screens finishes once set up and paused, and
        // starts AgreementScreen with FLAG_ACTIVITY_CLEAR_TOP.
        for (Class<? extends Activity> screen : new Class[] {PLScreen.class, AlbumsList.class, AppInfo.class}) {
            Activity shown = Robolectric.buildActivity(screen).setup().pause().get();
            Intent back = assertNext(AgreementScreen.class);
            assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
            assertTrue(shown.isFinishing());
        }
    }

    @Test
    public void endOfSupportAnnouncementIgnoresBackAndComesOnEveryResume() {
        grantMedia();
        ActivityController<UpdateContents> controller = Robolectric.buildActivity(UpdateContents.class).setup();
        // Reads the queue directly because next() would skip the announcement being checked.
        Intent announcement = shadowOf(app()).getNextStartedActivity();
        assertEquals(EndOfSupportAnnounceActivity.class.getName(), announcement.getComponent().getClassName());
        // A pause and resume queues a second announcement for the same component.
        controller.pause().resume();
        assertEquals(announcement.getComponent(), shadowOf(app()).getNextStartedActivity().getComponent());

        EndOfSupportAnnounceActivity announce = show(EndOfSupportAnnounceActivity.class, announcement);
        // Back is ignored: the announcement stays open.
        announce.onBackPressed();
        assertFalse(announce.isFinishing());
    }
}
