/*
 * Gatekeeper screen for the user policy. When acceptance is already stored, it only routes onward:
 * to UpdateContents if the version tag changed, otherwise to the next start screen, then it
 * finishes. When acceptance is not stored, it shows the policy in a scroll view, and the accept
 * button turns on only after the user scrolls to the end. Accepting stores the flag and opens
 * UpdateContents. Declining only closes the screen. Each resume may also open
 * EndOfSupportAnnounceActivity, depending on ExpiryChecker.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennolor.asc.cse.lch.musicplayer4dp.R;
import com.zennolor.asc.cse.lch.musicplayer4dp.common.ObservableScrollView;

import app.music.ExpiryChecker;
import app.music.MusicUtils;
import app.music.PlayerPreferences;

public class AgreementScreen extends Activity implements View.OnClickListener {

    private PlayerPreferences        preferences;
    private ObservableScrollView     policyScrollView;
    private Button                   acceptButton;
    private TextView                 policyText;
    /**
     * Largest vertical scroll offset of the policy view, set in onWindowFocusChanged. It stays 0
     * until the first focus change.
     */
    private int                      scrollThreshold;
    private PlayerPreferences settings;
    /**
     * Static, so other classes can tell whether this screen is up. It is cleared when the screen
     * hands over to UpdateContents and in onDestroy.
     */
    public static boolean            visible = false;

    /**
     * Joins the version code and name with an underscore; for example, code 12 and name "1.3" give
     * "12_1.3". Returns null if the package lookup fails.
     */
    public String getVersionTag () {
        String versionName = null;
        String versionCode = null;
        String versionTag = null;
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(), PackageManager.GET_META_DATA);
            versionCode = String.valueOf(info.versionCode);
            versionName = info.versionName;
            versionTag = versionCode + "_" + versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.toString();
        }
        return versionTag;
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // While driverPassShowing is set, this screen hands over to StartActivity with no
        // transition and finishes before any setup. driverPassStarted is not set on this path.
        if (MusicUtils.driverPassShowing) {
            Intent i = new Intent();
            i.setClassName("com.zennolor.asc.cse.lch.musicplayer4dp",
                    "com.zennolor.asc.cse.lch.musicplayer4dp.activities.StartActivity");
            startActivity(i);
            overridePendingTransition(0, 0);
            finish();
            return;
        }
        MusicUtils.driverPassStarted = true;

        settings = new PlayerPreferences(
                getSharedPreferences("musicplayer-pref", Context.MODE_PRIVATE));

        // Policy already accepted: no layout is set and the activity finishes right after starting
        // the next screen.
        if(settings.getUserPolicyDispSetting()){
            String curVersion = getVersionTag();
            if (settings.isVersionChanged(curVersion)) {
                Intent startUpdate = new Intent(this, UpdateContents.class);
                startActivity(startUpdate);
                visible = false;
            } else {
                Intent startPanasonic = new Intent(this, PanasonicScreen.class);
                startActivity(startPanasonic);
                overridePendingTransition(0, 0);
            }
            finish();
        } else {
            setContentView(R.layout.activity_user_policy);
            policyScrollView = (ObservableScrollView) findViewById(R.id.user_policy_scroll_view);
            acceptButton = (Button) findViewById(R.id.accept_button);
            policyText   = (TextView) findViewById(R.id.tv_user_policy);

            Linkify.addLinks(policyText, Linkify.ALL);

            // From here the accept button depends on the scroll listener below. It is only turned
            // on, never off again.
            policyScrollView.setOnScrollViewListener(mScrollViewObserver);
            acceptButton.setOnClickListener(this);
            findViewById(R.id.not_accept_button).setOnClickListener(this);
        }
        visible = true;
    }

    /**
     * Ignoring back means the policy can be left only through the accept or not-accept buttons.
     */
    @Override
    public void onBackPressed () {
        // empty function
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        return false;
    }

    @Override
    public void onClick (View v) {
        switch (v.getId()) {
        case R.id.accept_button:
            // Storing the flag makes the next onCreate skip the policy and take the routing
            // branch.
            settings.beginEdit();
            settings.setUserPolicyDispSetting(true);
            settings.commitEdit();
            Intent startUpdate = new Intent(this, UpdateContents.class);
            startActivity(startUpdate);
            visible = false;
            // falls through to finish()
        case R.id.not_accept_button:
            // Not-accept stores nothing, so the policy appears again on the next start.
            finish();
            return;
        }
    }

    @Override
    protected void onResume () {
        // Music audio focus is requested with no listener on every resume, so focus changes are
        // not reported back here.
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        super.onResume();

        // AppInfo.java にもロジックあり
        preferences = new PlayerPreferences(
                getSharedPreferences("musicplayer-pref", Context.MODE_PRIVATE));
        // Sets the announce flag before opening EndOfSupportAnnounceActivity on top of this
        // screen. The same logic runs in AppInfo.
        if (ExpiryChecker.isAllowed(preferences)) {
            preferences.beginEdit();
            preferences.setEndOfSupportAnnounce(true);
            preferences.commitEdit();
            final Intent step = new Intent(this, EndOfSupportAnnounceActivity.class);
            startActivity(step);
        }
    }

    @Override
    protected void onDestroy () {
        visible = false;
        super.onDestroy();
    }

    private ObservableScrollView.OnScrollViewListener mScrollViewObserver = new ObservableScrollView.OnScrollViewListener() {

        @Override
        public void onScrollChanged (ObservableScrollView v, int l, int t, int oldl, int oldt) {
            // t is the new top offset. For example, with content 3000 px tall and a 800 px
            // viewport, the threshold is 2200, so the button turns on once the user reaches the
            // bottom.
            if(scrollThreshold <= t) {
                acceptButton.setEnabled(true);
            }
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Heights are only known after layout, which is why this runs on focus change rather than
        // in onCreate. It recomputes content height minus viewport height each time focus changes.
        scrollThreshold = ((LinearLayout) findViewById(R.id.user_policy_layout)).getHeight() - policyScrollView.getHeight();
    }

}
