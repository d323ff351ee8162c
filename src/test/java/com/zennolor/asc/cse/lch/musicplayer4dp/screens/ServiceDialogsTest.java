/*
 * Checks the dialogs AlbumsList raises about the service app: the install dialog when the package
 * is missing, the update dialog for installed version 20, and that version 26 is handled by
 * EndOfSupportAnnounceActivity rather than AlbumsList. Every test grants media permission first,
 * shows the screen, calls next to run posted work and drop announcements, then takes the latest
 * AlertDialog from ShadowAlertDialog, clicks its buttons and reads the intents that result.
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

import com.zennolor.asc.cse.lch.musicplayer4dp.R;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.AlbumsList;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.EndOfSupportAnnounceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ServiceDialogsTest {

    @Before
    public void permitted() {
        grantMedia();
    }

    /**
     * Asserts that the latest dialog is showing, is not cancelable and carries the given message
     * resource, then returns it so the caller can click a button.
     */
    private static AlertDialog shownDialog(int message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app().getString(message), shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        return dialog;
    }

    @Test
    public void missingServiceAppShowsTheInstallDialogThatOpensTheStorePage() {
        Intent page = installStorePage(SERVICE_APP);
        AlbumsList screen = show(AlbumsList.class);
        // Runs the posted work that shows the dialog; the intents it yields are discarded.
        next();
        shownDialog(R.string.dpp_message_drive_pass_service).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent opened = next();
        // The opened intent carries the same market URI as the one registered by installStorePage.
        assertEquals(page.getData(), opened.getData());
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void installDialogWithoutAStoreOpensNothingAndCancelOnlyCloses() {
        AlbumsList screen = show(AlbumsList.class);
        next();
        AlertDialog dialog = shownDialog(R.string.dpp_message_drive_pass_service);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // No resolver was registered for the store page in this test, so the positive click starts
        // nothing.
        assertNull(next());

        // The dialog is shown again so that its negative button can be clicked on a visible
        // dialog.
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNull(next());
        assertFalse(dialog.isShowing());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void oldServiceVersionShowsTheVersionUpDialogInstead() {
        install(SERVICE_APP, 20);
        Intent page = installStorePage(SERVICE_APP);
        show(AlbumsList.class);
        next();
        AlertDialog dialog = shownDialog(R.string.dpp_message_update);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent opened = next();
        assertEquals(page.getData(), opened.getData());
        // The store page is expected to be started with FLAG_ACTIVITY_NEW_TASK set.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void serviceVersionsBelowTheAnnouncementsMinimumAreCaughtThere() {
        install(SERVICE_APP, 26);
        show(AlbumsList.class);
        // Null is accepted because no dialog may have been created at all during this test.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog == null || !dialog.isShowing());

        // For the same version 26, the announcement screen shows the update dialog.
        show(EndOfSupportAnnounceActivity.class);
        shownDialog(R.string.dpp_message_update);
    }
}
