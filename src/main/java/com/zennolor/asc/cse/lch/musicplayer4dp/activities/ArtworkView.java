/*
 * Shows one song's album artwork full screen and returns to the Playback screen when the image is
 * tapped. The song and album ids come from AppState or the intent, and the bitmap is scaled to the
 * screen width except in navi output mode. A broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, reacts to navi connection changes, back presses, playback errors,
 * driving stop and track changes. The player service is bound in onResume and unbound in onPause,
 * so playerService is usable only between those calls. Static flags carry the error-dialog and
 * cannot-display state from onPause into the next onCreate.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennolor.asc.cse.lch.dppclient.data.OutputState;
import com.zennolor.asc.cse.lch.musicplayer4dp.R;
import com.zennolor.asc.cse.lch.musicplayer4dp.service.MusicPlayerService;

import app.support.PermissionHelper;

import app.music.AppDialog;
import app.music.AppState;
import app.music.ExpiryChecker;
import app.music.MusicUtils;
import app.music.PlayerPreferences;

public class ArtworkView extends BaseActivity {
    private MusicPlayerService playerService;
    private ImageView artworkImage;
    private TextView cannotDisplayText;

    /**
     * -1 means no id is known; artwork is drawn only when both songId and albumId differ from -1.
     */
    private long songId = -1;
    private long albumId = -1;
    private boolean fromStart = false;
    /**
     * Static so it outlives this instance: onPause records whether the error dialog was up, and
     * the next onCreate reopens it when not driving.
     */
    private static boolean dialogShownOnPause = false;
    /**
     * Set in onPause while cannotDisplayText is visible; onCreate then shows that text instead of
     * the artwork, but only while still driving.
     */
    private static boolean cannotDisplayShownOnPause;

    /**
     * Reference to the open playback error dialog, kept so it can be dismissed before another is
     * shown.
     */
    private AppDialog errorDialog;
    private PlayerPreferences prefs;

    // service connection
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // on connected
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast to LocalBinder works only because the service runs in this process.
            playerService = ((MusicPlayerService.LocalBinder) service).getService();
        }

        // on disconnected
        @Override
        public void onServiceDisconnected(ComponentName className) {
            playerService = null;
        }
    };

    /** {@inheritDoc} */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_atwork);

        // Landscape when output to the navi display is enabled and active, portrait otherwise.
        if (MusicUtils.outputEnabled && MusicUtils.outputState == OutputState.OUTPUT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // extract data from intent
        Intent intent = getIntent();
        if (intent != null) {
            // With from-start set, the ids come from AppState: the playing song and the album
            // saved by savePlaybackState. Otherwise they come from intent extras, which default to
            // -1 when absent.
            fromStart = intent.getBooleanExtra("from-start", false);

            if (fromStart) {
                songId = AppState.playingSongId;
                albumId = AppState.artworkAlbumId;
            } else {
                songId = intent.getLongExtra("song-id", -1);
                albumId = intent.getLongExtra("album-id", -1);
            }
        }

        artworkImage = findViewById(R.id.artwork_imv_atwork);

        // display artwork
        Bitmap bmp;
        if (songId != -1 && albumId != -1) {
            // Falls back to getDefaultArtwork when getArtworkOrDefault returns null.
            bmp = MusicUtils.getArtworkOrDefault(getApplicationContext(), songId, albumId);

            if (bmp == null)
                bmp = MusicUtils.getDefaultArtwork(this);
            if (bmp == null) return;

            // resize artwork
            if (MusicUtils.outputEnabled && outputState == OutputState.OUTPUT)
                artworkImage.setImageBitmap(bmp);
            else {
                int screenWidth,
                        bmpNewWidth,
                        bmpOriginalWidth, bmpOriginalHeight;
                float scaleFactorWidth, scaleFactorHeight;
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);

                screenWidth = metrics.widthPixels;

                bmpOriginalWidth = bmp.getWidth();
                bmpOriginalHeight = bmp.getHeight();

                bmpNewWidth = screenWidth;
                // One factor serves both axes, so the aspect ratio is kept: a 500x400 bitmap on a
                // 1080-pixel-wide screen gets 1080/500 = 2.16 and becomes 1080x864.
                scaleFactorHeight = scaleFactorWidth = (float) bmpNewWidth / bmpOriginalWidth;

                Matrix matrix = new Matrix();
                matrix.postScale(scaleFactorWidth, scaleFactorHeight);
                // Passing true applies bilinear filtering while scaling, which gives smoother
                // edges when enlarging.
                Bitmap scaledBitmap = Bitmap.createBitmap(bmp, 0, 0, bmpOriginalWidth, bmpOriginalHeight, matrix, true);
                artworkImage.setImageBitmap(scaledBitmap);
            }
        }// end display artwork


        // lock view out
        LinearLayout mainLayoutAtWork = findViewById(R.id.layout_artwork);
        MusicUtils.blockTouchRecursive(mainLayoutAtWork);

        // click to get back to mainscreen
        artworkImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // back to Playback activity then finish
                if (Playback.instance == null) {
                    Intent intent = new Intent(ArtworkView.this, Playback.class);
                    intent.putExtra("from-start", true);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
                finish();
            }
        });

        cannotDisplayText = findViewById(R.id.artwork_cannotdisplay);

        if (dialogShownOnPause && !MusicUtils.driving) {
            // close if opened
            if (errorDialog != null && errorDialog.isShowing()) errorDialog.dismiss();
            // MusicPlayerService.instance is passed because playerService is not bound until
            // onResume.
            errorDialog = MusicUtils.showPlaybackError(this, MusicPlayerService.instance);
        }

        // Restores the cannot-display text only if still driving; otherwise the artwork stays
        // visible.
        if (cannotDisplayShownOnPause && MusicUtils.driving) {
            cannotDisplayText.setVisibility(View.VISIBLE);
            artworkImage.setVisibility(View.GONE);
        }

        // Stays true while this activity exists; onDestroy sets it back to false.
        MusicUtils.ignoreNaviEvents = true;

        // register intent receiver
        IntentFilter playerseekFilter = new IntentFilter();
        playerseekFilter.addAction("ui.need.update");
        playerseekFilter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.connected");
        playerseekFilter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.disconnected");
        playerseekFilter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.backpress");
        playerseekFilter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.playerror");
        playerseekFilter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.driving.stop");
        // From API 33 the registerReceiver overload takes an export flag; RECEIVER_EXPORTED lets
        // broadcasts from other apps reach this receiver.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            registerReceiver(intentReceiver, playerseekFilter, Context.RECEIVER_EXPORTED);
        else registerReceiver(intentReceiver, playerseekFilter);

        savePlaybackState();

        // BaseActivity.onCreate runs last here, so its brightness timer and navi listener exist
        // only after this point.
        super.onCreate(savedInstanceState);
    }// end oncreate

    // on destroy
    @Override
    protected void onDestroy() {
        MusicUtils.ignoreNaviEvents = false;
        // Pairs with the registration in onCreate.
        unregisterReceiver(intentReceiver);
        super.onDestroy();
    }

    // save playback state
    private void savePlaybackState() {
        // read permission
        String[] permissions;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            permissions = PermissionHelper.mediaAudioPermissions;
        } else permissions = PermissionHelper.storagePermissions;
        boolean hasPermission = PermissionHelper.hasPermissions(this, permissions);
        // Without media or storage read permission nothing is written to AppState or the
        // preferences.
        if (!hasPermission) return;

        AppState.currentIndex = 7;
        try {
            // Stored so a later start with from-start can reopen the same album's artwork.
            AppState.artworkAlbumId = albumId;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // save last play
        SharedPreferences sp = getSharedPreferences("musicplayer-pref", Context.MODE_PRIVATE);
        // saveAppdata persists the AppState values set just above, so they must be assigned first.
        PlayerPreferences playerPreferences = new PlayerPreferences(sp);
        playerPreferences.saveAppdata();
    }

    // broadcast receiver
    private BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // The action checks below are separate ifs, but each compares to a different string,
            // so at most one branch runs per broadcast.
            if (intent == null || intent.getAction() == null)
                return;

            if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.connected")) {
                Log.v("ArtworkView", "receive intent navi connect");
                // Rotates to landscape only when output is active and the screen is still
                // portrait; onUserActivity then restarts the dim timer.
                if (MusicUtils.outputState == OutputState.OUTPUT && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                onUserActivity();
            }

            // navi disconnect
            if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.disconnected")) {
                Log.v("ArtworkView", "receive intent navi disconnect");
                // Back to portrait, and stopDimTimer restores normal brightness because dimming no
                // longer applies.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                stopDimTimer();
            }

            if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.backpress")) {
                Log.v("ArtworkView", "onBackPress");
                try {
                    // The back press is ignored while the error dialog is showing, and any
                    // exception thrown by onBackPressed is caught and logged.
                    if (errorDialog == null || !errorDialog.isShowing()) onBackPressed();
                } catch (Exception e) { e.printStackTrace(); }
            }

            // Handled only when the service instance exists. An open dialog is closed first; while
            // driving the cannot-display text replaces the artwork instead of a dialog. lastPlayOk
            // is then set on the bound service, if any.
            if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.playerror") && MusicPlayerService.instance != null) {
                if (errorDialog != null && errorDialog.isShowing()) errorDialog.dismiss();
                if (!MusicUtils.driving) { // not cannot play dialog
                    errorDialog = MusicUtils.showPlaybackError(ArtworkView.this, playerService);
                } else { // cannot play dialog
                    cannotDisplayText.setVisibility(View.VISIBLE);
                    artworkImage.setVisibility(View.GONE);
                }
                if(playerService!=null) playerService.lastPlayOk = true;
            }

            if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.driving.stop")) {
                // Reverses the driving-time swap made on a playback error or in onCreate.
                cannotDisplayText.setVisibility(View.GONE);
                artworkImage.setVisibility(View.VISIBLE);
            }

            // Needs the bound service for the current ids, so track changes are missed while
            // unbound (before onResume or after onPause).
            if (intent.getAction().equals("ui.need.update") && artworkImage != null && playerService != null) {
                songId = playerService.currentSongId;
                albumId = playerService.currentAlbumId;

                if (songId != -1 && albumId != -1) {
                    Bitmap bmp = MusicUtils.getArtworkOrDefault(getApplicationContext(), songId, albumId);

                    // resize artwork
                    if (MusicUtils.outputEnabled && outputState == OutputState.OUTPUT)
                        artworkImage.setImageBitmap(bmp);
                    else {
                        int screenWidth,
                                bmpNewWidth,
                                bmpOriginalWidth, bmpOriginalHeight;
                        float scaleFactorWidth, scaleFactorHeight;
                        DisplayMetrics metrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(metrics);

                        screenWidth = metrics.widthPixels;

                        bmpOriginalWidth = bmp.getWidth();
                        bmpOriginalHeight = bmp.getHeight();

                        bmpNewWidth = screenWidth;
                        scaleFactorHeight = scaleFactorWidth = (float) bmpNewWidth / bmpOriginalWidth;

                        Matrix matrix = new Matrix();
                        matrix.postScale(scaleFactorWidth, scaleFactorHeight);
                        Bitmap scaledBitmap = Bitmap.createBitmap(bmp, 0, 0, bmpOriginalWidth, bmpOriginalHeight, matrix, true);
                        artworkImage.setImageBitmap(scaledBitmap);
                    }
                }// end display artwork
                // Persists the new album id so a later from-start launch shows this track's
                // artwork.
                savePlaybackState();
            }
        }
    };

    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        Log.v(this.getClass().getSimpleName(), "onPause");

        // Snapshots the dialog and text visibility into the static flags before this instance may
        // be destroyed.
        if (errorDialog != null && errorDialog.isShowing())
            dialogShownOnPause = true;
        else dialogShownOnPause = false;

        if (cannotDisplayText.getVisibility() == View.VISIBLE)
            cannotDisplayShownOnPause = true;
        else cannotDisplayShownOnPause = false;

        // unbind player service
        try {
            // unbindService throws IllegalArgumentException when not bound, for example when
            // onResume skipped binding; it is caught and logged.
            unbindService(serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        // The service is started and bound only while ExpiryChecker reports not expired.
        if (!ExpiryChecker.isExpired()) {
            // start service if needed
            MusicUtils.startServiceIfNeeded(getApplicationContext());

            Intent intent = new Intent(this, MusicPlayerService.class);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        super.onResume();

        prefs = new PlayerPreferences(getSharedPreferences("musicplayer-pref", MODE_PRIVATE));
        // When isAllowed is true, playback is paused, the announce flag is committed to the
        // preferences, and EndOfSupportAnnounceActivity is opened.
        if (ExpiryChecker.isAllowed(prefs)) {
            if (MusicPlayerService.instance != null) {
                MusicPlayerService.instance.pause();
                MusicPlayerService.instance.updateNotification();
            }
            // start end of support
            prefs.beginEdit();
            prefs.setEndOfSupportAnnounce(true);
            prefs.commitEdit();
            startActivity(new Intent(this, EndOfSupportAnnounceActivity.class));
        }
    }

}
