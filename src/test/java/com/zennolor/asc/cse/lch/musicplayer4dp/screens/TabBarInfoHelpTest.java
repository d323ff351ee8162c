/*
 * Covers the AlbumsList tab bar, the launcher button with and without the DRIVE_PASS package,
 * AppInfo's version, policy and guide pages with their back handling, and the connection help
 * button's visibility following the negotiation state. Each test grants media permission, shows a
 * screen, calls next to run posted work and drop announcements, then clicks views and checks the
 * intents started. The help test reads DppManager's private eventListener by reflection and calls
 * it directly to simulate negotiation changes.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.screens;

import static com.zennolor.asc.cse.lch.musicplayer4dp.screens.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.zennolor.asc.cse.lch.dppclient.data.NegotiationState;
import com.zennolor.asc.cse.lch.musicplayer4dp.R;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.AlbumsList;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.AllSongsList;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.AppInfo;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.ArtistsList;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.ConnectionHelpActivity;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.Playback;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import app.dpp.DppConnectionListener;
import app.dpp.DppManager;

@RunWith(RobolectricTestRunner.class)
public class TabBarInfoHelpTest {

    @Before
    public void permitted() {
        grantMedia();
    }

    @Test
    public void eachTabOpensItsScreen() {
        AlbumsList albums = show(AlbumsList.class);
        next();
        // The tab of the current screen starts nothing; the playing tab opens Playback and keeps
        // albums open, while the artist tab finishes albums. The song tab still starts
        // AllSongsList after that.
        albums.findViewById(R.id.albumtab).performClick();
        assertNull(next());
        albums.findViewById(R.id.playingtab).performClick();
        assertNext(Playback.class);
        assertFalse(albums.isFinishing());
        albums.findViewById(R.id.artisttab).performClick();
        assertNext(ArtistsList.class);
        assertTrue(albums.isFinishing());
        albums.findViewById(R.id.tunetab).performClick();
        assertNext(AllSongsList.class);
    }

    @Test
    public void launcherTabStartsDrivePassWhenInstalled() {
        install(DRIVE_PASS, 1);
        AlbumsList albums = show(AlbumsList.class);
        next();
        albums.findViewById(R.id.launcher).performClick();
        Intent launcher = next();
        // The launch intent targets the DRIVE_PASS package with the LAUNCHER category; the package
        // was registered with install() using version 1.
        assertEquals(DRIVE_PASS, launcher.getComponent().getPackageName());
        assertTrue(launcher.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertFalse(albums.isFinishing());
    }

    @Test
    public void launcherTabWithoutDrivePassOffersItsInstall() {
        AlbumsList albums = show(AlbumsList.class);
        next();
        albums.findViewById(R.id.launcher).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the start of the message is checked against the header string; the rest is not
        // compared.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith(albums.getString(R.string.error_driverpass_not_install_header)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // No store resolver is registered here, yet the positive click is expected to start the
        // market intent for DRIVE_PASS.
        assertEquals("market://details?id=" + DRIVE_PASS, next().getDataString());

        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNull(next());
        assertFalse(dialog.isShowing());
        assertFalse(albums.isFinishing());
    }

    /** The page AppInfo shows in place of its main view. */
    private static View page(AppInfo info) {
        // The first child of the parent holding info_main_view_connect_msg is read as a ListView
        // on the main page and as a WebView once the guide is chosen, so callers fetch it again
        // after each switch.
        return ((ViewGroup) info.findViewById(R.id.info_main_view_connect_msg).getParent()).getChildAt(0);
    }

    @Test
    public void appInfoShowsVersionPolicyAndGuideAndBackReturnsToItsScreen() throws Exception {
        show(ArtistsList.class).findViewById(R.id.artist_app_info_btn).performClick();
        AppInfo info = show(AppInfo.class, assertNext(AppInfo.class));
        ListView list = (ListView) page(info);
        // Row 0 of the list shows the app's versionName.
        TextView version = list.getAdapter().getView(0, null, list).findViewById(R.id.version_name);
        assertEquals(info.getPackageManager().getPackageInfo(info.getPackageName(), 0).versionName, version.getText().toString());

        // Position 1 shows the policy text; back from there returns to the list without starting
        // any activity.
        list.performItemClick(null, 1, 1);
        assertEquals(info.getString(R.string.user_policy_text),
                ((TextView) info.findViewById(R.id.tv_user_policy)).getText().toString());
        info.onBackPressed();
        assertNull(next());

        ((ListView) page(info)).performItemClick(null, 2, 2);
        assertTrue(shadowOf((WebView) page(info)).getLastLoadedUrl().endsWith("/manual/android/index.html"));
        info.findViewById(R.id.back_button).performClick();
        assertEquals(View.INVISIBLE, info.findViewById(R.id.back_button).getVisibility());

        // Back from the main page returns to ArtistsList and finishes AppInfo.
        info.onBackPressed();
        assertNext(ArtistsList.class);
        assertTrue(info.isFinishing());
    }

    @Test
    public void helpButtonOpensConnectionHelpWhileNotNegotiatedAndUpClosesIt() throws Exception {
        AlbumsList albums = show(AlbumsList.class);
        next();
        View help = albums.findViewById(R.id.btnConnectionHelp);
        assertEquals(View.VISIBLE, help.getVisibility());
        help.performClick();
        Intent intent = assertNext(ConnectionHelpActivity.class);
        // The private field eventListener of the DppManager returned by getNaviService; renaming
        // that field breaks this test.
        Field events = DppManager.class.getDeclaredField("eventListener");
        events.setAccessible(true);
        DppConnectionListener dpp = (DppConnectionListener) events.get(albums.getNaviService());
        // NEGOTIATED hides the help button (GONE) and NOT_NEGOTIATED shows it again; each next()
        // runs the posted view updates before the check.
        dpp.onNegotiationState(NegotiationState.NEGOTIATED, 1, null);
        next();
        assertEquals(View.GONE, help.getVisibility());
        dpp.onNegotiationState(NegotiationState.NOT_NEGOTIATED, 1, null);
        next();
        assertEquals(View.VISIBLE, help.getVisibility());

        ConnectionHelpActivity helpScreen = show(ConnectionHelpActivity.class, intent);
        // The home menu item is handled and closes the help screen.
        assertTrue(shadowOf(helpScreen).clickMenuItem(android.R.id.home));
        assertTrue(helpScreen.isFinishing());
    }
}
