/*
 * Checks the launch path under Robolectric. The application object must be MusicApplication, and
 * the manifest's launcher must resolve to AgreementScreen. After setup, that screen must show a
 * non-empty policy text and must already have started EndOfSupportAnnounceActivity. That second
 * screen is built from the intent that was started, and its texts are checked.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zennolor.asc.cse.lch.musicplayer4dp.R;
import com.zennolor.asc.cse.lch.musicplayer4dp.service.MusicApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherShowsPolicyWithEndOfSupportOnTop() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MusicApplication);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(AgreementScreen.class.getName(), launch.getComponent().getClassName());

        Activity policy = Robolectric.buildActivity(AgreementScreen.class, launch).setup().get();
        TextView policyText = policy.findViewById(R.id.tv_user_policy);
        assertEquals(View.VISIBLE, policyText.getVisibility());
        assertTrue(policyText.getText().length() > 0);

        // The announcement is started during the policy screen's setup, with no tap needed, so it
        // is already queued here.
        Intent next = shadowOf(policy).getNextStartedActivity();
        assertEquals(EndOfSupportAnnounceActivity.class.getName(), next.getComponent().getClassName());
        Activity announce = Robolectric.buildActivity(EndOfSupportAnnounceActivity.class, next).setup().get();
        // The expected text is read through the policy activity's resources; both screens share
        // the app's strings.
        assertEquals(policy.getString(R.string.end_of_announce_text_from_20250901),
                ((TextView) announce.findViewById(R.id.endOfSupportAnnounceText)).getText().toString());
        // INVISIBLE rather than GONE: the confirm button keeps its layout space while hidden.
        assertEquals(View.INVISIBLE, announce.findViewById(R.id.btnConfirmConnect).getVisibility());
    }
}
