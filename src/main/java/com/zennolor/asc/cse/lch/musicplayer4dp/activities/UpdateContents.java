/*
 * Shows the update contents and, on confirm, writes the current version string to the
 * musicplayer-pref preferences before moving on to the next start screen. updateInProgress is
 * cleared both on confirm and in onDestroy, so it ends false however the screen closes. Each
 * resume also requests music audio focus and may store the end-of-support flag and open the
 * announcement screen.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zennolor.asc.cse.lch.musicplayer4dp.R;

import app.music.ExpiryChecker;
import app.music.PlayerPreferences;

/**
 * Shows the update contents; confirming stores the current app version and opens PanasonicScreen.
 */
public class UpdateContents extends BaseStartActivity
{
    private PlayerPreferences prefs;
    /**
     * Public and static so other screens can read it; this class only ever sets it to false.
     */
    public static boolean updateInProgress = false;

    public String getVersionString()
    {
        String appVer = null;
        PackageManager manager = getPackageManager();
        PackageInfo info;
        try
        {
            info = manager.getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            // The result is versionCode, an underscore, then versionName, so code 12 with name 1.2
            // gives 12_1.2; if the package lookup fails, null is returned.
            appVer = info.versionCode + "_" + info.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.toString();
        }

        return appVer;
    }

    @Override
    public void onBackPressed()
    {
        // Back only finishes the screen; unlike the confirm button it stores no version and opens
        // nothing.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_contents);
        Button confirmButton = (Button)findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String curVersion = getVersionString();
                PlayerPreferences prefs = new PlayerPreferences(getSharedPreferences("musicplayer-pref", MODE_PRIVATE));
                prefs.beginEdit();
                prefs.setVersionName(curVersion);
                prefs.commitEdit();
                Intent intent = new Intent(UpdateContents.this, PanasonicScreen.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
                UpdateContents.updateInProgress = false;
                UpdateContents.this.finish();
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        UpdateContents.updateInProgress = false;
        super.onDestroy();
    }

    /**
     * Audio focus for the music stream is requested with no listener, so focus changes are not
     * reported back to this screen; the end-of-support screen opens on every resume where
     * ExpiryChecker.isAllowed(prefs) passes.
     */
    @Override
    protected void onResume()
    {
        ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        super.onResume();
        prefs = new PlayerPreferences(getSharedPreferences("musicplayer-pref", 0));
        if (ExpiryChecker.isAllowed(prefs))
        {
            prefs.beginEdit();
            prefs.setEndOfSupportAnnounce(true);
            prefs.commitEdit();
            Intent i_er = new Intent(this, EndOfSupportAnnounceActivity.class);
            startActivity(i_er);
        }
    }

}
