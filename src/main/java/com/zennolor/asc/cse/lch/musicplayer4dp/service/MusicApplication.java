/*
 * Application class that creates and initializes the DppManager returned by getDppManager. It then
 * opens the private preferences named musicplayer-pref and sets the end-of-support announce flag
 * to false on each process start, inside a beginEdit/commitEdit pair.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.service;

import android.app.Application;
import android.content.Context;

import app.dpp.DppApplication;
import app.dpp.DppManager;

import app.music.PlayerPreferences;

public class MusicApplication extends Application implements DppApplication {

    private DppManager dppManager;
    private PlayerPreferences prefs;

    @Override
    public DppManager getDppManager() {
        return dppManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        dppManager = new DppManager();
        dppManager.init(this);
        prefs = new PlayerPreferences(getSharedPreferences("musicplayer-pref", Context.MODE_PRIVATE));
        prefs.beginEdit();
        prefs.setEndOfSupportAnnounce(false);
        prefs.commitEdit();
    }

    @Override
    public void onTerminate() {
        System.out.println("onTerminate");
        super.onTerminate();
    }

}
