/*
 * Second splash screen. Its layout ignores touches, and three seconds after each resume it opens
 * StartActivity without a transition and finishes. Each resume requests audio focus and starts a
 * Timer whose task posts message 1 to a Handler created on the main thread, so the activity switch
 * runs there rather than on the timer thread. onPause and onDestroy cancel the timer, so leaving
 * early prevents the switch, and the next resume restarts the full delay.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.widget.LinearLayout;

import com.zennolor.asc.cse.lch.dppclient.data.OutputState;
import com.zennolor.asc.cse.lch.musicplayer4dp.R;

import java.util.Timer;
import java.util.TimerTask;

import app.music.MusicUtils;

public class PLScreen extends BaseStartActivity {
    /**
     * Static flag: true from onCreate until the switch to StartActivity or onDestroy.
     */
    public static boolean active = false;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // StartDelayTask sends only the value 1; any other message is ignored.
            if (msg.what == 1) {
                Intent intent = new Intent(PLScreen.this, StartActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                PLScreen.active = false;
                PLScreen.this.finish();
            }
        }
    };

    @Override
    public void onBackPressed() {
        // disable key
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            setContentView(R.layout.activity_plscreen);
        } catch (OutOfMemoryError e) {
            System.gc();
            recreate();
        }

        if (MusicUtils.outputEnabled && MusicUtils.outputState == OutputState.OUTPUT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        super.onCreate(savedInstanceState);
        // The root layout is passed to disableTouchRecursive before the screen is marked active.
        MusicUtils.disableTouchRecursive((LinearLayout) findViewById(R.id.layout_plscr));
        PLScreen.active = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    protected void onDestroy() {
        // Cancelling drops the pending task, so no switch happens after destruction.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        active = false;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Leaving before three seconds cancels the switch; the next onResume schedules a fresh
        // 3000 ms delay.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Audio focus is requested either by broadcast or directly with no focus listener,
        // depending on MusicUtils.serviceStarted.
        if (MusicUtils.serviceStarted) {
            // After the service has started, the focus request is broadcast. Otherwise focus is
            // requested directly with a null listener, so later focus changes are not reported to
            // this screen.
            sendBroadcast(new Intent("musicplayer4dp.audiofocus.request.gain"));
        } else {
            AudioManager audioman = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioman.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        timer = new Timer();
        startDelayTask = new StartDelayTask();
        timer.schedule(startDelayTask, 3000);
        super.onResume();
    }

    private Timer timer;
    private StartDelayTask startDelayTask;

    /**
     * Runs on the timer thread and only posts message 1; the switch itself happens in
     * handleMessage.
     */
    class StartDelayTask extends TimerTask {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1;
            handler.sendMessage(msg);
        }
    }
}
