/*
 * Shows the artist list tab. After binding to MusicPlayerService, a Runnable on the main-thread
 * Handler polls every 100 ms until the service's artist list is non-empty, then fills the list
 * through ArtistAdapter and restores the saved scroll position. A broadcast receiver registered in
 * onCreate reacts to connection, driving, media-scan, data-update and playback-error actions by
 * changing the orientation, the head icon, and which of the list, a cannot-display text, a
 * no-music dialog or a playback-error dialog is visible. While driving, dialogs give way to the
 * cannot-display text, and nomusicPending remembers which one to bring back. onPause stores
 * overlay state and scroll position in static fields, unbinds and stops polling; onCreate and
 * onResume read them back, rebind and restart polling.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zennolor.asc.cse.lch.dppclient.data.OutputState;
import com.zennolor.asc.cse.lch.musicplayer4dp.R;
import com.zennolor.asc.cse.lch.musicplayer4dp.service.MusicPlayerService;

import app.dpp.DppPackageChecker;
import app.music.AppDialog;
import app.music.AppState;
import app.music.Constants;
import app.music.ExpiryChecker;
import app.music.FlaggedText;
import app.music.MusicUtils;
import app.music.PlayerPreferences;
import app.support.DialogHelper;
import app.support.Logger;
import app.support.PermissionHelper;

import java.util.ArrayList;

/**
 * Extends BaseListActivity, which supplies serviceDialog and addHelpButton used below; the list
 * itself comes from getListView.
 */
public class ArtistsList extends BaseListActivity {

    private TextView footerText;
    /**
     * Rebuilt on every successful poll of refreshTask; onListItemClick reads its items to build
     * the AlbumsList intent.
     */
    private ArtistAdapter artistAdapter;
    /**
     * Set only by serviceConnection and cleared in onPause; code checks it for null because
     * binding completes asynchronously after onResume.
     */
    private MusicPlayerService musicService = null;
    /**
     * Static so the scroll point outlives this instance: onPause writes them and refreshTask
     * passes them to setSelectionFromTop after a refill.
     */
    private static int scrollPosition, scrollOffset;
    private LinearLayout artistsLayout;
    private ListView artistListView;
    private ImageView carIconView;
    private TextView cannotDisplayView;
    private ImageButton appInfoButton;
    /**
     * Counts failed polls of refreshTask; reset to 0 on success or after the no-music outcome.
     */
    private int retryCount = 0;
    /**
     * Created in onCreate on the main thread, so refreshTask and its 100 ms reposts run on the
     * same thread as the receiver and lifecycle callbacks.
     */
    private Handler handler;
    private Runnable refreshTask;
    /**
     * Same object as this; used as the context for the no-music dialog builder.
     */
    private ArtistsList self;
    private PlayerPreferences playbackPrefs;

    /**
     * True when a no-music outcome was held back or a no-music dialog dismissed because of
     * driving; the driving.stop branch then shows the no-music dialog instead of the
     * playback-error dialog.
     */
    private boolean nomusicPending = false;
    private boolean fromStart = false;

    private AlertDialog noMusicDialog = null;
    private AppDialog errorDialog = null;
    private Dialog serviceUpdateDialog = null;
    /**
     * Static so the next instance's onCreate can reshow what was visible when the previous one
     * paused.
     */
    private static boolean noMusicDialogWasShowing = false, errorDialogWasShowing = false;
    private static boolean cannotDisplayWasShown = false;

    /**
     * onServiceConnected runs some time after bindService in onResume, so refreshTask may poll
     * several times while musicService is still null.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            musicService = ((MusicPlayerService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicService = null;
        }
    };

    /**
     * Each action is tested by its own if, so an intent runs only the matching block; an intent
     * without an action is dropped.
     */
    private BroadcastReceiver navReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null)
                return;
            if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.connected")) {
                // Switches to landscape only while output is active and the screen is in portrait.
                if(MusicUtils.outputState == OutputState.OUTPUT && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                carIconView.setImageResource(R.drawable.dp_02_head_connect_on);
                showServiceVersionUpDialog(18);
                onUserActivity();
            }
            if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.disconnected")) {
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                carIconView.setImageResource(R.drawable.dp_02_head_connect_off);
                stopDimTimer();
            }
            // Ignored while Playback.instance or MusicUtils.mainActivity is set, and also while
            // either dialog is showing, so this back press never closes the screen behind an open
            // dialog.
            if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.backpress")) {
                if (Playback.instance != null || MusicUtils.mainActivity != null)
                    return;
                try {
                    if ((errorDialog == null || !errorDialog.isShowing()) && (noMusicDialog == null || !noMusicDialog.isShowing())) {
                        onBackPressed();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
            if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.menupress")) {
                //Do nothing
            }
            if(intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.music.data.updated")) {
                // Drops any pending 100 ms repost and starts a fresh poll at once, which rebuilds
                // the list from the updated service data.
                handler.removeCallbacks(refreshTask);
                handler.removeCallbacksAndMessages(null);
                handler.post(refreshTask);
            }
            if(intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.music.data.updating")) {
                if(MusicUtils.mediaScanning) {
                    if(artistListView != null) {
                        // Empties the list and installs a touch listener that consumes every
                        // event, so the list cannot be scrolled or tapped during the scan;
                        // refreshTask removes the listener once data arrives.
                        artistListView.setAdapter(null);
                        artistListView.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                return true;
                            }
                        });
                    }
                    if(footerText != null)
                        footerText.setText(getString(R.string.media_scanning));
                }
            }
            if(intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.playerror")){
                if (Playback.instance != null || MusicUtils.mainActivity != null)
                    return;
                if(errorDialog != null && errorDialog.isShowing()) {
                    errorDialog.dismiss();
                }
                // While driving, the cannot-display text replaces the list instead of a dialog;
                // the driving.stop branch shows the error dialog later.
                if(MusicUtils.driving) {
                    cannotDisplayView.setVisibility(View.VISIBLE);
                    artistListView.setVisibility(View.INVISIBLE);
                }else {
                    errorDialog = MusicUtils.showPlaybackError(ArtistsList.this, musicService);
                }
                // Sets the service's lastPlayOk back to true once the error has been shown or
                // deferred.
                if(musicService!=null)
                    musicService.lastPlayOk = true;
            }
            if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.launcher")) {
                if (Playback.instance != null || MusicUtils.mainActivity != null)
                    return;
                MusicUtils.launchDriverPass(ArtistsList.this, false);
            }
            if(intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.driving.stop")) {
                // Acts only while the cannot-display text is up: restores the list and reopens the
                // dialog that driving hid, choosing by nomusicPending. Example: a no-music dialog
                // dismissed at driving.start left nomusicPending true, so this shows the no-music
                // dialog and clears the flag; otherwise the playback error is shown again.
                if(cannotDisplayView.getVisibility() == View.VISIBLE) {
                    cannotDisplayView.setVisibility(View.INVISIBLE);
                    artistListView.setVisibility(View.VISIBLE);
                    if(errorDialog!=null && errorDialog.isShowing())
                        errorDialog.dismiss();
                    if(nomusicPending) {
                        noMusicDialog = showNoMusicDialog();
                        nomusicPending = false;
                    }else{
                        errorDialog = MusicUtils.showPlaybackError(ArtistsList.this, musicService);
                    }
                }
            }
            if(intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.driving.start")) {
                // Only a visible dialog triggers the swap; the dialog is dismissed and
                // nomusicPending records whether it was the no-music one.
                if((noMusicDialog != null && noMusicDialog.isShowing()) ||
                    (errorDialog != null && errorDialog.isShowing())) {
                    cannotDisplayView.setVisibility(View.VISIBLE);
                    artistListView.setVisibility(View.INVISIBLE);
                    if(noMusicDialog != null && noMusicDialog.isShowing()) {
                        nomusicPending = true;
                        noMusicDialog.dismiss();
                    }else {
                        nomusicPending = false;
                        errorDialog.dismiss();
                    }
                }
            }
        }
    };

    /**
     * Does nothing until the media-audio permission (API 33 and later) or the storage permissions
     * are granted; then sets AppState.currentIndex and saves app data through PlayerPreferences
     * built on the musicplayer-pref file.
     */
    private void initPlaybackSettings() {

        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                PermissionHelper.mediaAudioPermissions : PermissionHelper.storagePermissions;
        if(!PermissionHelper.hasPermissions(this, permissions)) {
            return;
        }
        AppState.currentIndex = 2;
        SharedPreferences settingsPrfs = getSharedPreferences("musicplayer-pref",
                MODE_PRIVATE);
        PlayerPreferences playbackPrefs = new PlayerPreferences(settingsPrfs);
        playbackPrefs.saveAppdata();
    }

    /**
     * Returns the existing dialog if one is already showing, so repeated no-music outcomes do not
     * stack dialogs. The dialog cannot be cancelled; its only button clears the list and sets the
     * footer to the no-data text.
     */
    private AlertDialog showNoMusicDialog() {
        Log.v("ArtistsList", "showing NomusicErrorDialog");
        if (noMusicDialog != null && noMusicDialog.isShowing())
            return noMusicDialog;
        AlertDialog dialog = new AlertDialog.Builder(self).create();
        dialog.setMessage(getString(R.string.msg_no_music_data));
        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm_no_music), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dlg, int id) {
                dlg.dismiss();
                artistListView.setAdapter(null);
                if(footerText != null)
                    footerText.setText(getString(R.string.no_data));
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * Returns true only when it has just shown the update dialog. It returns false if the service
     * package is missing or the dialog is already showing; otherwise it shows the dialog when the
     * installed version code is below requiredVersionCode or isServiceNewerThan24 reports false.
     * The dialog object is created once and reused on later calls.
     */
    private boolean showServiceVersionUpDialog(int requiredVersionCode) {
        Logger.info("ArtistsList", "showServiceVersionUpDialog");
        boolean isInstalledServiceApp = DppPackageChecker.isServiceInstalled(getPackageManager());
        Logger.info("ArtistsList", "isInstalledServiceApp = " + isInstalledServiceApp);
        if(!isInstalledServiceApp) {
            return false;
        }

        if(serviceUpdateDialog == null) {
            serviceUpdateDialog = DialogHelper.showUpdateDialog(this);
        }

        boolean isShowingServiceVersionUpDialog = serviceUpdateDialog.isShowing();
        Logger.info("ArtistsList", "isShowingServiceVersionUpDialog = " + isShowingServiceVersionUpDialog);

        if(isShowingServiceVersionUpDialog) {
            return false;
        }

        int serviceVersionCode = DppPackageChecker.getVersionCode(getPackageManager(), "com.zennolor.asc.cse.lch.dppservice");
        Logger.info("ArtistsList", "serviceVersionCode = " + serviceVersionCode);
        if(serviceVersionCode < requiredVersionCode || !DppPackageChecker.isServiceNewerThan24(getApplicationContext())) {
            serviceUpdateDialog.show();
            return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        // The first back press calls launchDriverPass with true instead of leaving; once
        // MusicUtils.driverPassStarted is set, the next press clears both flags and finishes.
        if (!MusicUtils.driverPassStarted) {
            MusicUtils.launchDriverPass(this, true);
        }else {
            MusicUtils.driverPassShowing = false;
            MusicUtils.driverPassStarted = false;
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v("ArtistsList", "onCreate");
        super.onCreate(savedInstanceState);
        MusicUtils.playingActivity = this;
        // Forces landscape when output is enabled and active; otherwise a portrait screen is
        // pinned to portrait, and a landscape screen outside output mode is left unlocked.
        if(MusicUtils.outputEnabled && MusicUtils.outputState == OutputState.OUTPUT) {
            //For OUTPUT service
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_artists);
        MusicUtils.setupTabBar(this, R.id.artisttab);
        artistsLayout = (LinearLayout) findViewById(R.id.layout_artists);
        MusicUtils.blockTouchRecursive(artistsLayout);
        appInfoButton = (ImageButton) findViewById(R.id.artist_app_info_btn);
        // Opens AppInfo with appInfoType 0 and finishes this screen rather than keeping it on the
        // back stack.
        appInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppState.appInfoType = 0;
                Intent intent = new Intent(ArtistsList.this, AppInfo.class);
                startActivity(intent);
                finish();
            }
        });
        carIconView = (ImageView) findViewById(R.id.artist_car_icon);
        // The head icon reflects the output state at creation; the receiver switches it on later
        // connects and disconnects.
        if(MusicUtils.outputEnabled) {
            carIconView.setImageResource(R.drawable.dp_02_head_connect_on);
            showServiceVersionUpDialog(18);
        }else
            carIconView.setImageResource(R.drawable.dp_02_head_connect_off);
        cannotDisplayView = (TextView) findViewById(R.id.artists_cannotdisplay);
        Intent intent = getIntent();
        if(intent != null) {
            fromStart = intent.getBooleanExtra("from-start", false);
        }
        artistListView = getListView();
        artistListView.setTextFilterEnabled(true);
        artistListView.setCacheColorHint(Color.TRANSPARENT);
        View footer = getLayoutInflater().inflate(R.layout.item_footer, artistListView, false);
        footerText = (TextView) footer.findViewById(R.id.tv_bottom);
        // Added as not selectable, so it shows the artist count or status text without acting as a
        // list item.
        artistListView.addFooterView(footer, null, false);
        self = this;
        handler = new Handler();

        // Clears the adapter first so a stale list is never left in place. On success it builds a
        // new ArtistAdapter from the service's artists, writes the count to the footer, re-enables
        // touch and dismisses any no-music dialog. Otherwise it reposts itself after 100 ms, and
        // ends polling with the no-music outcome once retryCount passes Constants.maxRetries.
        refreshTask = new Runnable() {

            @Override
            public void run() {
                if(artistListView != null)
                    artistListView.setAdapter(null);
                if (musicService != null && musicService.artists != null && musicService.artists.size() > 0) {
                    artistAdapter = new ArtistAdapter(ArtistsList.this, R.layout.item_artist, musicService.artists);
                    artistListView.setAdapter(artistAdapter);
                    // Example: 12 artists give a footer of "12" followed by the R.string.artists
                    // text.
                    footerText.setText(musicService.artists.size()+getString(R.string.artists));
                    footerText.setGravity(Gravity.CENTER);

                    retryCount = 0;
                    artistListView.setSelectionFromTop(scrollPosition, scrollOffset);
                    artistListView.setOnTouchListener(null);
                    artistListView.setEnabled(true);
                    if(noMusicDialog != null && noMusicDialog.isShowing()) {
                        try {
                            // Close the no-music dialog.
                            noMusicDialog.dismiss();
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                        nomusicPending = false;
                    }
                }else {
                    // Polls run 100 ms apart. The post-increment compares the old value, so
                    // the no-music branch runs on the poll after the count has passed the limit.
                    if (retryCount++ > Constants.maxRetries) {
                        //nomusic
                        if(MusicUtils.driving) {
                            cannotDisplayView.setVisibility(View.VISIBLE);
                            artistListView.setVisibility(View.INVISIBLE);
                            nomusicPending = true;
                        }else {
                            noMusicDialog  = showNoMusicDialog();
                        }
                        // Ends polling: this branch posts nothing, so only a later data.updated
                        // broadcast or onResume starts refreshTask again.
                        retryCount = 0;
                    } else {
                        // A ready service with no artists leaves nothing to wait for, so the count
                        // jumps to maxRetries + 1 and the next poll, 100 ms later, takes the
                        // no-music branch.
                        if(musicService != null && musicService.serviceReady)
                            retryCount = Constants.maxRetries + 1;
                        // After the post-increment, retryCount reads 5 on the fifth failed poll,
                        // about 400 ms after the first; the list is then disabled and the footer
                        // shows a loading text until data arrives.
                        if(retryCount==5) {
                            if(artistListView != null)
                                artistListView.setEnabled(false);
                            if(footerText != null)
                                footerText.setText("Loading data ...");
                        }
                        handler.postDelayed(refreshTask, 100);
                    }
                }
            }
        };

        // Use the restored variable to reopen/display errors again
        if(noMusicDialogWasShowing) {
            if (!MusicUtils.driving)
                noMusicDialog = showNoMusicDialog();
        }
        // At this point musicService is still null, because binding happens in onResume, so
        // showPlaybackError receives null.
        if(errorDialogWasShowing) {
            if(!MusicUtils.driving) {
                // Close an old errorDialog if it is still showing
                if(errorDialog != null && errorDialog.isShowing()) {
                    errorDialog.dismiss();
                }
                errorDialog = MusicUtils.showPlaybackError(this, musicService);
            }
        }
        // Restored only if still driving; otherwise the list stays visible.
        if(cannotDisplayWasShown) {
            if(MusicUtils.driving) {
                cannotDisplayView.setVisibility(View.VISIBLE);
                artistListView.setVisibility(View.INVISIBLE);
            }
        }

        // Registered here and unregistered in onDestroy, so broadcasts also arrive while the
        // screen is paused.
        IntentFilter navIntentFilter = new IntentFilter();
        navIntentFilter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.connected");
        navIntentFilter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.disconnected");
        navIntentFilter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.backpress");
        navIntentFilter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.music.data.updated");
        navIntentFilter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.music.data.updating");
        navIntentFilter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.playerror");
        navIntentFilter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.launcher");
        navIntentFilter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.driving.stop");
        navIntentFilter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.music.cannotoperatemsg");
        navIntentFilter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.driving.start");
        // On API 33 and later the receiver is registered as not exported, so it takes only
        // broadcasts from within this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(navReceiver, navIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(navReceiver, navIntentFilter);
        addHelpButton();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    protected void onDestroy() {
        Log.v("ArtistsList", "onDestroy");
        try {
            // unregisterReceiver throws if the receiver is not registered; the catch keeps
            // onDestroy reaching super.onDestroy.
            unregisterReceiver(navReceiver);
            nomusicPending = false;
        } catch(Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        musicService.artistAlbums = null;
        boolean isAlbumArtistNull = true;
        boolean isUsedArtistName = false;
        String artistName = null;
        // Reads the row from the adapter's own copy; a position outside it leaves artistName null
        // and shows a toast instead of navigating.
        if(artistAdapter != null && artistAdapter.items != null && artistAdapter.items.size() > position) {
            isAlbumArtistNull = artistAdapter.items.get(position).albumArtistNull;
            artistName = artistAdapter.items.get(position).label;
            isUsedArtistName = artistAdapter.items.get(position).usedArtistName;
        }
        if (artistName != null) {
            Intent i = new Intent(ArtistsList.this, AlbumsList.class);
            i.putExtra("for-album_artist", true);
            i.putExtra("artist-name", artistName);
            i.putExtra("is-album_artist-null", isAlbumArtistNull);
            i.putExtra("is-used-artist_name", isUsedArtistName);
            // Resets AlbumsList's static scroll fields so the albums list opens at the top, then
            // finishes this screen after the slide-left transition.
            AlbumsList.artistListPosition = 0;
            AlbumsList.artistListOffset = 0;
            startActivity(i);
            overridePendingTransition(R.anim.translate_left_in, R.anim.translate_left_out);
            finish();
        } else {
            Toast.makeText(ArtistsList.this, "cannot selected", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onPause() {
        // Captures which overlays are visible so the next onCreate can restore them; these statics
        // are shared by all instances.
        if(noMusicDialog != null && noMusicDialog.isShowing()) {
            noMusicDialogWasShowing = true;
        }else {
            noMusicDialogWasShowing = false;
        }
        if(errorDialog != null && errorDialog.isShowing()) {
            errorDialogWasShowing = true;
        }else {
            errorDialogWasShowing = false;
        }
        if(cannotDisplayView.getVisibility() == View.VISIBLE)
            cannotDisplayWasShown = true;
        else
            cannotDisplayWasShown = false;
        // Stops polling before unbinding, and nulls musicService because onServiceDisconnected is
        // not called for an unbind. The catch covers unbindService throwing when no binding
        // exists, for example when onResume skipped bindService after ExpiryChecker reported
        // expiry.
        try {
            handler.removeCallbacks(refreshTask);
            handler.removeCallbacksAndMessages(null);
            unbindService(serviceConnection);
            musicService = null;
        } catch(Exception e) {
            e.printStackTrace();
        }

        if(artistListView != null) {
            scrollPosition = artistListView.getFirstVisiblePosition();
            View firstChild = artistListView.getChildAt(0);
            if(firstChild != null) {
                // The first visible row's top, which setSelectionFromTop uses when the list is
                // refilled. If the child is null, the previous offset is kept.
                scrollOffset = firstChild.getTop();
            }
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.v("ArtistsList", "onResume");
        // Runs before binding, so app data is saved whenever permissions allow.
        initPlaybackSettings();
        MusicUtils.currentTabId = R.id.artisttab;

        // Binding is skipped once ExpiryChecker reports expiry, so musicService stays null and
        // refreshTask polls until it reaches the no-music outcome.
        if (!ExpiryChecker.isExpired()) {
            MusicUtils.startServiceIfNeeded(getApplicationContext());
            if(musicService == null)
                bindService(new Intent(ArtistsList.this, MusicPlayerService.class), serviceConnection,
                        Context.BIND_AUTO_CREATE);
        }

        MusicUtils.currentTabId = R.id.artisttab;
        // During a media scan the list is left empty with the scanning text and no poll is
        // started; the data.updated broadcast starts one later.
        if(MusicUtils.mediaScanning) {
            if(artistListView != null)
                artistListView.setAdapter(null);
            if(footerText != null)
                footerText.setText(getString(R.string.media_scanning));
        }else {
            nomusicPending = false;
            // Clears stale reposts so only one polling chain runs.
            handler.removeCallbacks(refreshTask);
            handler.removeCallbacksAndMessages(null);
            handler.post(refreshTask);
        }
        super.onResume();

        // serviceDialog comes from BaseListActivity; it stays up while the service package is
        // missing.
        if(!DppPackageChecker.isServiceInstalled(getPackageManager())) {
            serviceDialog.show();
        } else {
            if(serviceDialog.isShowing()) {
                serviceDialog.dismiss();
            }
        }

        // Checked here with requiredVersionCode 1 and on connect with 18; in both cases it also
        // shows when isServiceNewerThan24 is false.
        showServiceVersionUpDialog(1);

        playbackPrefs = new PlayerPreferences(getSharedPreferences("musicplayer-pref",
                MODE_PRIVATE));
        // When ExpiryChecker.isAllowed accepts the preferences, playback is paused, the
        // end-of-support flag is committed and EndOfSupportAnnounceActivity is started on top of
        // this screen.
        if(ExpiryChecker.isAllowed(playbackPrefs)) {
            if(MusicPlayerService.instance!=null) {
                MusicPlayerService.instance.pause();
                MusicPlayerService.instance.updateNotification();
            }
            playbackPrefs.beginEdit();
            playbackPrefs.setEndOfSupportAnnounce(true);
            playbackPrefs.commitEdit();
            Intent intent = new Intent(this, EndOfSupportAnnounceActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Keeps its own copy of the artist list and overrides getCount to use it, so the row count
     * follows items even if the service list changes later.
     */
    public class ArtistAdapter extends ArrayAdapter<FlaggedText> {
        int itemLayout;
        private ArrayList<FlaggedText> items = null;
        Activity activity;

        public ArtistAdapter(Activity context, int textViewResourceId,
                ArrayList<FlaggedText> objects) {
            super(context, textViewResourceId, objects);
            itemLayout = textViewResourceId;
            activity = context;
            // Copied so later changes to the list passed in do not alter this adapter's rows.
            items = new ArrayList<FlaggedText>(objects);
        }

        @Override
        public int getCount() {
            return (items != null)? items.size() : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Recycled rows are reused; a new row is inflated only when convertView is null. On
            // OutOfMemoryError or any exception the inflation is retried once after System.gc(),
            // and a second failure propagates to the caller.
            if (v == null) {
                try {
                    v = activity.getLayoutInflater().inflate(itemLayout, parent, false);
                } catch (OutOfMemoryError ope) {
                    ope.printStackTrace();
                    System.gc();
                    v = activity.getLayoutInflater().inflate(itemLayout, parent, false);
                } catch (Exception e) {
                    e.printStackTrace();
                    System.gc();
                    v = activity.getLayoutInflater().inflate(itemLayout, parent, false);
                }
            }
            // The position is bounds-checked before get, so the catches below only report errors;
            // a row whose item cannot be read keeps its previous text.
            if (v != null && items != null && items.size()>position) {
                FlaggedText artist = null;
                try {
                    artist = items.get(position);
                } catch(ArrayIndexOutOfBoundsException eae) {
                    eae.printStackTrace();
                } catch(IndexOutOfBoundsException ie) {
                    ie.printStackTrace();
                }catch (Exception e) {
                    e.printStackTrace();
                }
                if (artist != null) {
                    TextView tvArtistName = (TextView) v.findViewById(R.id.tv_artist);
                    tvArtistName.setText(artist.label);
                }
            }
            return v;
        }
    }

}
