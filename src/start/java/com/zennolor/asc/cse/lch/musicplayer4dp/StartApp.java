/*
 * Follows the launch chain one activity at a time until a screen starts nothing. Each screen is
 * built and resumed, and then the main looper is idled. The screen's visible texts are printed,
 * and it is kept for drawing only if it has not finished. The kept screens are then painted in
 * start order onto one display-sized bitmap, and that bitmap is saved.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import host.media.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start of the app on its host, Robolectric: launches the MAIN/LAUNCHER activity of the
 * manifest, then, as a device would, each activity that the shown one starts. For each it prints
 * the class and the texts shown, and writes a PNG of the top screen to target/start-screen.png.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The host's MediaStore, empty as on a new device.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        // If the manifest has no launcher entry, the intent is null: no screen runs, and a blank
        // transparent PNG is still written.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<Activity> screens = new ArrayList<>();
        while (intent != null) {
            // asSubclass throws ClassCastException when the component named by the intent is not
            // an Activity.
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity shown = Robolectric.buildActivity(screen, intent).setup().get();
            // Runs the work posted during setup, so an activity that forwards or finishes from a
            // posted message has done so before isFinishing is read.
            ShadowLooper.idleMainLooper();
            System.out.println("== " + screen.getName() + (shown.isFinishing() ? " (finished)" : ""));
            for (String text : shownTexts(shown.getWindow().getDecorView())) {
                System.out.println("   " + text);
            }
            // A screen that finished, such as one that only forwards, is printed but not drawn.
            if (!shown.isFinishing()) {
                screens.add(shown);
            }
            // Only one started intent is followed for each screen; null, when the screen started
            // nothing, ends the loop.
            intent = shadowOf(shown).getNextStartedActivity();
        }
        // The screens still shown, bottom first; a dialog-themed one is laid out on top, centred.
        int width = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        int height = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (Activity screen : screens) {
            View view = screen.getWindow().getDecorView();
            // A decor view narrower than the display is treated as a dialog window. The layers
            // already drawn are dimmed with black at alpha 0x99. The view is then re-laid out at
            // nine tenths of the display width (288 pixels on a 320-pixel display) and only as
            // tall as its content, up to the display height.
            if (view.getWidth() < width) {
                canvas.drawColor(0x99000000);
                view.measure(View.MeasureSpec.makeMeasureSpec(width * 9 / 10, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
                view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            }
            canvas.save();
            // Centres each view, so a 288-pixel dialog on a 320-pixel display moves 16 pixels
            // right; save and restore keep this shift out of the next screen.
            canvas.translate((width - view.getWidth()) / 2f, (height - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        // The path is relative to the working directory, so FileOutputStream throws if the target
        // directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Top screen written to target/start-screen.png");
    }

    /**
     * Collects texts depth first, in child order. A view that is not VISIBLE returns an empty list
     * before its children are visited, so a hidden parent hides its whole subtree. Buttons count
     * because they are TextViews, and empty texts are skipped.
     */
    private static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(shownTexts(group.getChildAt(i)));
            }
        }
        return texts;
    }
}
