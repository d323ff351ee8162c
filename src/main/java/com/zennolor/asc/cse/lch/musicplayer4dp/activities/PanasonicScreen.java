/*
 * Logo splash screen: it shows the logo drawable that matches the current orientation and, 1.5
 * seconds after each resume, opens the second splash screen PLScreen and finishes. Unlike
 * PLScreen, it calls the base onCreate first, so the permission check and orientation choice
 * happen before the layout is set. Each resume requests audio focus and schedules a Timer task
 * that posts message 1 to a main-thread Handler, which does the switch. Pausing or destroying
 * cancels the timer, so the switch happens only after an uninterrupted 1.5 seconds in the
 * foreground.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zennolor.asc.cse.lch.musicplayer4dp.R;

import java.util.Timer;
import java.util.TimerTask;

import app.music.MusicUtils;

public class PanasonicScreen extends BaseStartActivity {
    Context context = this;
    /**
     * Static flag: true from onCreate until the switch or onDestroy.
     */
    public static boolean active = false;
    Timer timer;
    SplashDelayTask splashDelayTask;
    ViewGroup rootLayout;
    private ImageView logoImage;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
         
            // Only the value 1, sent by SplashDelayTask, triggers the switch.
            if (msg.what == 1) {
                Intent intent = new Intent(PanasonicScreen.this, PLScreen.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                PanasonicScreen.active = false;

                PanasonicScreen.this.finish();
            }
        }
    };

    /**
     * Chooses the portrait or landscape logo; any other orientation value, such as undefined,
     * keeps the current image.
     */
    private void updateLogoForOrientation(int orientation) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            logoImage.setImageResource(R.drawable.dp_01_ci_port);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            logoImage.setImageResource(R.drawable.dp_01_ci_land);
        }
    }

    @Override
    public void onBackPressed() {
        // disable key
    }

    /**
     * Called only when the activity handles configuration changes itself rather than being
     * recreated; the logo is swapped in place.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLogoForOrientation(newConfig.orientation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_panasonic);

        logoImage = findViewById(R.id.panasonic_logo);
        rootLayout = findViewById(R.id.layout_panasonic);

        // The root layout is passed to disableTouchRecursive, as in PLScreen, before the screen is
        // marked active.
        MusicUtils.disableTouchRecursive(rootLayout);
        PanasonicScreen.active = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    protected void onDestroy() {
        // Stops the pending task so no switch is attempted after destruction.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        active = false;

        super.onDestroy();

    }

    @Override
    protected void onPause() {
        
        // Leaving early cancels the switch; onResume schedules a new 1500 ms delay.
        if (timer != null) {

            timer.cancel();
            timer = null;
        }
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same focus rule as PLScreen: broadcast once the service has started, otherwise a direct
        // request with no listener.
        if (MusicUtils.serviceStarted) {
            sendBroadcast(new Intent("musicplayer4dp.audiofocus.request.gain"));
        } else {
            AudioManager audioman = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioman.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        // Reads the orientation in effect now, because onConfigurationChanged reports only later
        // changes.
        int orientation = getResources().getConfiguration().orientation;
        updateLogoForOrientation(orientation);
        timer = new Timer();
        splashDelayTask = new SplashDelayTask();
        timer.schedule(splashDelayTask, 1500);
    }

    /**
     * Runs on the timer thread and only posts message 1 for the Handler to act on.
     */
    class SplashDelayTask extends TimerTask {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            handler.sendMessage(msg);
        }
    }
}
