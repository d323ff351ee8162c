/*
 * Static helpers for the Robolectric screen tests: they grant media permissions, register fake
 * packages and a store page resolver, open the player preferences, build activities and report
 * which activity a screen started. A test usually calls show to run a screen through setup, then
 * calls next, assertNext or awaitNext to take intents from the application's started-activity
 * queue. next runs the main looper's pending tasks before reading, so starts posted from handlers
 * are already queued, and it drops the EndOfSupportAnnounceActivity intents that resumes queue.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.zennolor.asc.cse.lch.musicplayer4dp.activities.EndOfSupportAnnounceActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.music.PlayerPreferences;
import app.support.PermissionHelper;

/** Setup shared by the screen tests. */
final class Screens {

    /**
     * Package names used both for fake installs and for the market URIs the dialogs open.
     */
    static final String SERVICE_APP = "com.zennolor.asc.cse.lch.dppservice";
    static final String DRIVE_PASS = "com.zennolor.asc.cse.lch.drivepass";

    /**
     * Holds static helpers only, so it cannot be instantiated.
     */
    private Screens() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grantMedia() {
        shadowOf(app()).grantPermissions(PermissionHelper.mediaAudioPermissions);
    }

    /**
     * Registers the package with the shadow package manager, so a getPackageInfo lookup by the
     * screens finds it with this versionCode; the application info carries the same package name.
     */
    static void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** A store app that opens the page of packageName. */
    static Intent installStorePage(String packageName) {
        // Gives the market details intent one resolving activity, so a screen that checks for a
        // handler finds one; tests that skip this call have no store to open.
        Intent page = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Page";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(page, store);
        return page;
    }

    static PlayerPreferences prefs() {
        // Opens the "musicplayer-pref" preferences of the test application, where the screens keep
        // the policy flag and version, so a test can read or seed them.
        return new PlayerPreferences(app().getSharedPreferences("musicplayer-pref", Context.MODE_PRIVATE));
    }

    static <T extends Activity> T show(Class<T> screen) {
        // The default intent targets the screen class itself with no extras.
        return show(screen, new Intent(app(), screen));
    }

    static <T extends Activity> T show(Class<T> screen, Intent intent) {
        // setup() drives the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The next activity started, past the end-of-support announcements that resumes start; null if none. */
    static Intent next() {
        // Runs the main-thread tasks posted so far, so starts made from handlers reach the queue
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Each getNextStartedActivity call removes one intent; announcement intents are skipped
        // until another intent or null comes up, and intents with no component, such as the market
        // ACTION_VIEW, are returned as they are.
        do {
            intent = shadowOf(app()).getNextStartedActivity();
        } while (intent != null && intent.getComponent() != null
                && intent.getComponent().getClassName().equals(EndOfSupportAnnounceActivity.class.getName()));
        return intent;
    }

    static Intent assertNext(Class<? extends Activity> screen) {
        Intent intent = next();
        assertNotNull("nothing started, expected " + screen.getSimpleName(), intent);
        // Compares full class names; an intent without a component would fail here with a
        // NullPointerException.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Waits (real time, the splash screens run a java.util.Timer) for the next started activity. */
    static Intent awaitNext(long millis) throws InterruptedException {
        // Wall-clock deadline: with millis 10000 it polls every 20 ms for about ten seconds and
        // returns null if nothing was started by then.
        long end = System.currentTimeMillis() + millis;
        Intent intent = next();
        while (intent == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            intent = next();
        }
        return intent;
    }
}
