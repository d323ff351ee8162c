/*
 * Shows the connection help layout, with an up button that simply finishes. On each resume, if
 * ExpiryChecker allows it for the stored preferences, it pauses the running player service and
 * refreshes its notification. It then sets the end-of-support announce flag and opens
 * EndOfSupportAnnounceActivity.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import com.zennolor.asc.cse.lch.musicplayer4dp.R;
import com.zennolor.asc.cse.lch.musicplayer4dp.service.MusicPlayerService;

import app.music.ExpiryChecker;
import app.music.PlayerPreferences;

public class ConnectionHelpActivity extends BaseActivity
{
    private PlayerPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_help);
        ActionBar ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The action bar home button closes this screen rather than navigating to a parent.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Uses the same file name and private mode (0) as EndOfSupportAnnounceActivity, so the
        // flag set here is the one that activity clears.
        SharedPreferences sp = getSharedPreferences("musicplayer-pref", 0);
        prefs = new PlayerPreferences(sp);

        boolean allowed = ExpiryChecker.isAllowed(prefs);
        if(allowed) {

            MusicPlayerService playerInstance = MusicPlayerService.instance;

            // The static instance is null when the service is not running; in that case only the
            // flag is set and the announcement opened.
            if (playerInstance != null) {
                playerInstance.pause();
                MusicPlayerService.instance.updateNotification();
            }

            prefs.beginEdit();
            prefs.setEndOfSupportAnnounce(true);
            prefs.commitEdit();

            Intent i = new Intent(this, EndOfSupportAnnounceActivity.class);
            startActivity(i);
        }
    }
}
