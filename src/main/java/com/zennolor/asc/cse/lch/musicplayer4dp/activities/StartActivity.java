/*
 * Restores saved preferences from the private musicplayer-pref file. It then picks an activity
 * class from AppState.currentIndex, launches that class with the from-start extra and finishes in
 * onCreate, so it shows no screen of its own.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.music.AppState;
import app.music.PlayerPreferences;

/**
 * End of the splash chain. Restores the saved app data, opens the screen of
 * AppState.currentIndex with "from-start" and finishes. Any unknown index opens AlbumsList.
 */
public class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new PlayerPreferences(getSharedPreferences("musicplayer-pref", Context.MODE_PRIVATE)).restoreAppdata();
        Class<?> screen;
        // Indexes 2 to 7 each have their own screen; 0, 1, negatives and anything above 7 go to
        // AlbumsList.
        switch (AppState.currentIndex) {
            case 2: screen = ArtistsList.class; break;
            case 3: screen = AllSongsList.class; break;
            case 4: screen = Playback.class; break;
            case 5: screen = AppInfo.class; break;
            case 6: screen = SongsList.class; break;
            case 7: screen = ArtworkView.class; break;
            default: screen = AlbumsList.class; break;
        }
        Intent intent = new Intent(this, screen);
        intent.putExtra("from-start", true);
        startActivity(intent);
        // Passing zero for both animations removes the transition, and finish keeps Back from
        // returning here.
        overridePendingTransition(0, 0);
        finish();
    }
}
