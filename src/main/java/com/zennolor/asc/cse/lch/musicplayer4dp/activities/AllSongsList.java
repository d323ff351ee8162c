/*
 * Lists tracks from the bound MusicPlayerService in one of three modes: every song, the songs of
 * one album (albumId of 0 or more), or the songs of an album artist (forAlbumArtist). onCreate
 * reads the mode from AppState, and the launching intent's extras replace it unless the intent
 * carries from-start. onResume binds the service, and each connection starts LoadSongsTask, which
 * fills service.albumSongs off the main thread and then posts updateListRunnable. That runnable
 * polls the service every 100 ms until it has data or the retry budget runs out. A broadcast
 * receiver handles head-unit connection, driving state, playback errors and media rescans, and
 * while driving it hides the list and holds dialogs back. Static fields carry scroll positions and
 * dialog flags from onPause to the next instance's onCreate.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.activities;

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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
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
import app.music.MusicUtils;
import app.music.PlayerPreferences;
import app.music.TrackListAdapter;
import app.support.DialogHelper;
import app.support.Logger;
import app.support.PermissionHelper;

public class AllSongsList extends BaseListActivity {
    /**
     * Scroll position and pixel offset of the top row in the all-songs list. onPause saves them
     * and updateListRunnable restores them; being static, they outlive this activity instance.
     */
    private static int tuneScrollPosition;
    private static int tuneScrollOffset;
    /**
     * Scroll state for album and album-artist mode, saved in onPause and restored in the filtered
     * branch of updateListRunnable. Both are public static, so code outside this class can read or
     * change them.
     */
    public static int albumScrollPosition;
    public static int albumScrollOffset;

    /**
     * Set by onPause from what is on screen. The next onCreate reopens the matching dialog when
     * not driving, or starts with the list hidden when driving is still on.
     */
    private static boolean wasNoMusicDialogShowing = false;
    private static boolean wasErrorDialogShowing = false;
    private static boolean wasDrivingWhenPaused = false;

    /**
     * Null until onServiceConnected and reset to null on disconnect; the list-building code checks
     * it before reading any song list.
     */
    private MusicPlayerService service = null;

    private LinearLayout headerLayout;
    private LinearLayout rootLayout;
    private TextView titleBar;
    private TrackListAdapter listAdapter;
    private Button returnButton;
    private ImageView headerArtwork;
    private ImageButton appInfoButton;
    private TextView headerAlbumText;
    private TextView headerArtistText;
    private TextView headerCountText;
    private TextView headerTimeText;

    /**
     * Mode fields. albumId of 0 or more selects one album, forAlbumArtist selects an artist
     * listing, and albumId -1 with forAlbumArtist false shows every song. saveSettings stores them
     * in AppState, and they are passed on to AlbumsList and Playback as intent extras.
     */
    private long albumId = -1;
    private boolean forAlbumArtist = false;
    /**
     * These two flags only choose which arguments LoadSongsTask passes to querySongsForAlbum in
     * artist mode.
     */
    private boolean isAlbumArtistNull = false;
    private String artistName = "";
    /**
     * True when the intent carries from-start; onCreate then keeps the mode saved in AppState and
     * ignores the other extras.
     */
    private boolean fromStart = false;
    private boolean isUsedArtistName = false;

    private Handler handler;
    private AllSongsList activity;
    private View footerView;
    private TextView footerText;
    private ListView listView;
    private Runnable updateListRunnable;
    /**
     * Counts failed 100 ms polling passes of updateListRunnable; it is reset to 0 when the list
     * fills or when the wait ends.
     */
    private int retryCount = 0;
    private ImageView carIcon;
    /**
     * Set when the no-music dialog was due, or was closed, while driving, so that driving.stop
     * reopens it instead of the playback error dialog.
     */
    private boolean dialogPending = false;
    private AlertDialog noMusicDialog = null;
    private AppDialog errorDialog = null;
    private Dialog serviceVersionDialog = null;

    /**
     * Only one load is kept: each new service connection cancels the previous task before it
     * starts another.
     */
    LoadSongsTask loadTask = null;

    private TextView cannotDisplayText;

    private PlayerPreferences prefs;

    /**
     * onPause unbinds and onResume binds again, so this callback, and with it a fresh album query,
     * runs on every resume that binds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder ibinder){
            service = ((MusicPlayerService.LocalBinder)ibinder).getService();
            if (loadTask != null) {
                loadTask.cancel(true);
                loadTask = null;
            }
            loadTask = new LoadSongsTask();
            loadTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName name){
            service.releasePlayer();
            service = null;
        }
    };

    /**
     * Saves this screen (index 3) and its current mode to AppState and persists them through
     * PlayerPreferences.saveAppdata. Nothing is saved without read permission: Android 13
     * (TIRAMISU) and later check the media-audio set, older versions the storage set.
     */
    private void saveSettings() {
        String[] targetPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? PermissionHelper.mediaAudioPermissions : PermissionHelper.storagePermissions;
        boolean hasPermission = PermissionHelper.hasPermissions(this, targetPermissions);
        if (!hasPermission) {
            return;
        }

        AppState.currentIndex = 3;
        AppState.allSongsAlbumId = albumId;
        AppState.allSongsForAlbumArtist = forAlbumArtist;
        AppState.allSongsArtistName = artistName;
        AppState.allSongsAlbumArtistNull = isAlbumArtistNull;
        AppState.allSongsArtistNameUsed = isUsedArtistName;

        SharedPreferences sharedPreferences = getSharedPreferences(
                "musicplayer-pref", MODE_PRIVATE);
        PlayerPreferences preferences = new PlayerPreferences(sharedPreferences);
        preferences.saveAppdata();
    }

    /**
     * Kept as a field because onListItemClick registers the receiver again with the same filter.
     */
    IntentFilter receiverFilter;

    /**
     * Dispatches on the action string. Each if compares against a different action, so one intent
     * runs at most one branch.
     */
    private BroadcastReceiver navigationReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            // Head unit connected: switch to landscape only in the OUTPUT state, show the
            // connected car icon, require service version code 18, and call onUserActivity.
            if(intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.connected")){
                if (MusicUtils.outputState == OutputState.OUTPUT) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                }
                carIcon.setImageResource(R.drawable.dp_02_head_connect_on);
                checkServiceVersion(18);
                onUserActivity();
            }
            // Disconnected: go back to portrait whatever the output state was, show the
            // disconnected icon, and stop the dim timer.
            if(intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.disconnected")){
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                carIcon.setImageResource(R.drawable.dp_02_head_connect_off);
                stopDimTimer();
            }
            if(intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.backpress")){
                // Back from the head unit is handled only when neither Playback.instance nor
                // MusicUtils.mainActivity is set, and is swallowed while either dialog is open.
                if(Playback.instance != null || MusicUtils.mainActivity != null){
                    return;
                }
                try {
                    if ((errorDialog != null && errorDialog.isShowing()) ||
                        (noMusicDialog != null && noMusicDialog.isShowing())){
                        return;
                    }
                    onBackPressed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.menupress")){
                // menu press is ignored on this screen
            }
            // Playback error: any open error dialog is closed first. While driving, the list is
            // hidden behind the cannot-display text and driving.stop shows the error later;
            // otherwise the error dialog opens now. In both cases lastPlayOk is set back to true.
            if(intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.playerror")){
                if(Playback.instance != null || MusicUtils.mainActivity != null){
                    return;
                }
                if (errorDialog != null && errorDialog.isShowing()) {
                    errorDialog.dismiss();
                }
                if (MusicUtils.driving == true) {
                    cannotDisplayText.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.INVISIBLE);
                } else {
                    errorDialog = MusicUtils.showPlaybackError(AllSongsList.this, service);
                }
                if (service != null) {
                    service.lastPlayOk = true;
                }
            }
            // The data changed, so the list is emptied and every queued callback, pending polls
            // included, is dropped before one fresh pass is posted; without this, two polling
            // chains could run side by side.
            if(intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.music.data.updated")){
                if (listView != null) {
                    listView.setAdapter(null);
                }
                handler.removeCallbacks(updateListRunnable);
                handler.removeCallbacksAndMessages(null);
                handler.post(updateListRunnable);
            }
            // During a media scan a filtered list leaves through onBackPressed, while the full
            // list is emptied and its footer shows the scanning text.
            if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.music.data.updating")) {
                if (MusicUtils.mediaScanning == true) {
                    if (forAlbumArtist || albumId >= 0) {
                        onBackPressed();
                    } else {
                        if (listView != null) {
                            listView.setAdapter(null);
                        }
                        if (footerText != null) {
                            footerText.setText(getString(R.string.media_scanning));
                        }
                    }
                }
            }
            // Launcher key: opens the driver-pass screen under the same Playback and main-activity
            // guard as back.
            if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.launcher")) {
                if(Playback.instance != null || MusicUtils.mainActivity != null){
                    return;
                }
                MusicUtils.launchDriverPass(AllSongsList.this, false);
            }
            // Acts only if the list was hidden for driving. It restores the list and closes both
            // dialogs, then reopens the no-music dialog if dialogPending was set, or else the
            // playback error dialog. Example: the no-music dialog was hidden by driving.start, so
            // dialogPending is true and that dialog comes back.
            if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.driving.stop")) {
                if (cannotDisplayText.getVisibility() != View.VISIBLE) {
                    return;
                }
                cannotDisplayText.setVisibility(View.INVISIBLE);
                listView.setVisibility(View.VISIBLE);
                if (noMusicDialog != null && noMusicDialog.isShowing()) {
                    noMusicDialog.dismiss();
                }
                if (errorDialog != null && errorDialog.isShowing()) {
                    errorDialog.dismiss();
                }
                if (dialogPending == true) {
                    noMusicDialog = showNoMusicDialog();
                    dialogPending = false;
                } else {
                    errorDialog = MusicUtils.showPlaybackError(AllSongsList.this, service);
                }
            }
            // Does nothing unless one of the two dialogs is open. Otherwise it hides the list,
            // records in dialogPending which dialog was open (no-music wins when both are), and
            // closes that dialog so that driving.stop can show it again.
            if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.driving.start")) {
                if ((noMusicDialog != null && noMusicDialog.isShowing()) ||
                    (errorDialog != null && errorDialog.isShowing())){
                }
                else {
                    return;
                }
                cannotDisplayText.setVisibility(View.VISIBLE);
                listView.setVisibility(View.INVISIBLE);
                Dialog targetDialog;
                if (noMusicDialog != null && noMusicDialog.isShowing()) {
                    dialogPending = true;
                    targetDialog = noMusicDialog;
                } else {
                    dialogPending = false;
                    targetDialog = errorDialog;
                }
                targetDialog.dismiss();
            }
        }
    };


    /**
     * Returns the open dialog rather than stacking a second one. The dialog cannot be cancelled,
     * and confirming it empties the list and sets the footer to the no-data text. It is built on
     * the activity field, so it must not run before onCreate sets that field.
     */
    private AlertDialog showNoMusicDialog() {
        Log.v("AllSongsList", "showing NomusicErrorDialog");
        if(null != noMusicDialog && noMusicDialog.isShowing()){
            return noMusicDialog;
        }
        noMusicDialog = new AlertDialog.Builder(activity).create();
        noMusicDialog.setMessage(getString(R.string.msg_no_music_data));
        noMusicDialog.setCancelable(false);
        noMusicDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.confirm_no_music), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                listView.setAdapter(null);
                if(footerText != null){
                    footerText.setText(getString(R.string.no_data));
                }
            }
        });
        noMusicDialog.show();
        return noMusicDialog;
    }

    /**
     * Returns true only when it shows the update dialog. It returns false when the service app is
     * missing, when the dialog is already showing, or when the installed version code is at least
     * needVersionCode and isServiceNewerThan24 passes. The dialog is created once and reused.
     * Example: needVersionCode 18 with version code 17 installed shows it; with 18 installed and
     * the second check passing, it stays hidden.
     */
    private boolean checkServiceVersion(int needVersionCode){
        Logger.info("AllSongsList", "showServiceVersionUpDialog");

        boolean installed = DppPackageChecker.isServiceInstalled(getPackageManager());
        Logger.info("AllSongsList", "isInstalledServiceApp = "+installed);
        if(!installed){
            return false;
        }

        if(serviceVersionDialog == null){
            serviceVersionDialog = DialogHelper.showUpdateDialog(AllSongsList.this);
        }
        final boolean isShowing = serviceVersionDialog.isShowing();
        Logger.info("AllSongsList", "isShowingServiceVersionUpDialog = "+isShowing);
        if(isShowing){
            return false;
        }
        int serviceVersionCode = DppPackageChecker.getVersionCode(
                getPackageManager(), "com.zennolor.asc.cse.lch.dppservice");
        Logger.info("AllSongsList", "serviceVersionCode = "+serviceVersionCode);
        if (serviceVersionCode < needVersionCode || !DppPackageChecker.isServiceNewerThan24(getApplicationContext())) {
            serviceVersionDialog.show();
            return true;
        }
        return false;
    }

    /**
     * A filtered list with albumId above 0, or an artist listing, opens AlbumsList with the same
     * mode extras and a right-slide animation. Otherwise, the first back launches the driver-pass
     * screen when it has not started; once it has, both driver-pass flags are cleared and this
     * screen finishes.
     */
    @Override
    public void onBackPressed() {
        // Return to the album list when the songs are filtered by album or artist
        if (forAlbumArtist || albumId > 0) {
            Intent intent = new Intent(this, AlbumsList.class);
            intent.putExtra("for-album_artist", forAlbumArtist);
            intent.putExtra("is-album_artist-null", isAlbumArtistNull);
            intent.putExtra("is-used-artist_name", isUsedArtistName);
            intent.putExtra("album-id", albumId);
            intent.putExtra("artist-name", artistName);
            startActivity(intent);
            /** Overrides transition when back */
            overridePendingTransition(R.anim.translate_right_out, R.anim.translate_right_in);
            finish();
        } else {
            if (MusicUtils.driverPassStarted == false) {
                MusicUtils.launchDriverPass(AllSongsList.this, true);
            } else {
                MusicUtils.driverPassShowing = false;
                MusicUtils.driverPassStarted = false;
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v("AllSongsList", "onCreate");
        super.onCreate(savedInstanceState);
        // Registers this screen in MusicUtils.playingActivity before any view setup.
        MusicUtils.playingActivity = this;
        setContentView(R.layout.activity_allsongs);

        // Landscape is requested only while output is enabled and in the OUTPUT state, otherwise
        // portrait, and only when the current orientation differs.
        if (MusicUtils.outputEnabled && MusicUtils.outputState == OutputState.OUTPUT) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        rootLayout = findViewById(R.id.layout_allsongs);
        MusicUtils.blockTouchRecursive(rootLayout);

        carIcon = findViewById(R.id.allsong_car_icon);
        // Only the connected state checks for the minimum service version 18 at creation.
        if (MusicUtils.outputEnabled) {
            carIcon.setImageResource(R.drawable.dp_02_head_connect_on);
            checkServiceVersion(18);
        } else {
            carIcon.setImageResource(R.drawable.dp_02_head_connect_off);
        }

        // Starts from the mode saved by saveSettings. A missing artist-name extra leaves
        // artistName null, and the header code checks for that.
        albumId = AppState.allSongsAlbumId;
        forAlbumArtist = AppState.allSongsForAlbumArtist;
        artistName = AppState.allSongsArtistName;
        isAlbumArtistNull = AppState.allSongsAlbumArtistNull;
        isUsedArtistName = AppState.allSongsArtistNameUsed;

        final Intent i = getIntent();
        if (i != null) {
            fromStart = i.getBooleanExtra("from-start", false);
            if(!fromStart) {
                forAlbumArtist = i.getBooleanExtra("for-album_artist", false);
                isAlbumArtistNull = i.getBooleanExtra("is-album_artist-null", false);
                isUsedArtistName = i.getBooleanExtra("is-used-artist_name", false);
                albumId = i.getLongExtra("album-id", -1);
                artistName = i.getStringExtra("artist-name");
            }
        }

        // Highlights the artist, album or song tab. currentTabId gets the song tab only for the
        // full list; the filtered modes use -1, matching onResume.
        if (forAlbumArtist) {
            MusicUtils.setupTabBar(this, R.id.artisttab);
            MusicUtils.currentTabId = -1;
        } else {
            if (albumId < 0) {
                MusicUtils.setupTabBar(this, R.id.tunetab);
                MusicUtils.currentTabId = R.id.tunetab;
            } else {
                MusicUtils.setupTabBar(this, R.id.albumtab);
                MusicUtils.currentTabId = -1;
            }
        }

        //add title
        titleBar = (TextView)findViewById(R.id.allsong_titlebar);
        headerLayout = findViewById(R.id.allsong_header);
        appInfoButton = findViewById(R.id.allsongs_app_info_btn);

        // App info is offered only on the full list. Tapping it sets appInfoType to 0, opens
        // AppInfo and finishes this screen.
        if (albumId >= 0 || forAlbumArtist) {
            appInfoButton.setVisibility(View.INVISIBLE);
        }
        appInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppState.appInfoType = 0;
                final Intent intent = new Intent(AllSongsList.this, AppInfo.class);
                startActivity(intent);
                finish();
            }
        });

        //add header
        if (albumId >= 0 || forAlbumArtist) {
            // Filtered modes show a return button labelled with the album header text, or in
            // artist mode with the artist name (a fixed fallback text when it is null or empty).
            // Tapping it behaves like back.
            returnButton = (Button)findViewById(R.id.new_return_button);
            returnButton.setVisibility(View.VISIBLE);
            returnButton.setText(getString(R.string.header_album));
            if (forAlbumArtist) {
                titleBar.setText(getString(R.string.header_artist_songs_list));
                MusicUtils.addEllipsis(titleBar);
                if (artistName != null && !artistName.isEmpty()) {
                    returnButton.setText(artistName);
                }
                else {
                    returnButton.setText("不明なアーティスト");
                }
            }
            MusicUtils.addEllipsis(returnButton);
            returnButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            // The album header gets its artwork now; updateListRunnable fills the header texts
            // once the service has the album's songs.
            if (albumId >= 0) {
                headerLayout.setVisibility(View.VISIBLE);
                headerArtwork = (ImageView)findViewById(R.id.imv_header_artwork);
                headerAlbumText = (TextView)findViewById(R.id.tv_header_album);
                headerArtistText = (TextView)findViewById(R.id.tv_header_artist);
                headerCountText = (TextView)findViewById(R.id.tv_header_totalnumber);
                headerTimeText = (TextView)findViewById(R.id.tv_header_totaltime);
                Bitmap result = MusicUtils.getArtworkOrDefault(this.getApplicationContext(), -1, albumId);
                if(result != null){
                    headerArtwork.setImageBitmap(result);
                }
            }
        }

        cannotDisplayText = (TextView)findViewById(R.id.allsongs_cannotdisplay);

        // The footer is added as non-selectable, so tap positions stay row indexes. It shows the
        // song count and the loading, scanning and no-data texts.
        listView = getListView();
        listView.setTextFilterEnabled(true);
        listView.setCacheColorHint(Color.TRANSPARENT);
        LayoutInflater inflater = getLayoutInflater();
        footerView = inflater.inflate(R.layout.item_footer, listView, false);
        footerText = (TextView)footerView.findViewById(R.id.tv_bottom);
        listView.addFooterView(footerView, null, false);

        // activity and handler must be set before the dialogs and the runnable below can be used.
        activity = this;
        handler = new Handler();
        // The one place that builds the adapter. It has three outcomes: a filtered mode with
        // albumSongs ready, the full list with allSongs ready, or neither, in which case it
        // reposts itself every 100 ms. Example: with maxRetries of 20 and no data, the 22nd pass,
        // about 2.1 s after the first, ends the wait.
        updateListRunnable = new Runnable(){
            @Override
            public void run() {
                if (listView != null) {
                    listView.setAdapter(null);
                }

                if ((albumId >= 0 || forAlbumArtist) &&
                    (service != null) && (service.albumSongs != null) && (service.albumSongs.size() > 0)) {
                    // Album mode uses the album row layout with type argument 2 and fills the
                    // header. An artist listing takes the else branch, with the plain row layout,
                    // type argument 1 and the count in the footer.
                    if (albumId >= 0) {
                        listAdapter = new TrackListAdapter(AllSongsList.this,
                            R.layout.item_songs_album, service.albumSongs, 2);
                        try {
                            listView.setAdapter(listAdapter);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (footerText != null) {
                            footerText.setText("");
                        }
                        // forAlbumArtist can also be true in album mode; the title then shows the
                        // artist name instead of the album.
                        if (forAlbumArtist) {
                            titleBar.setText(artistName);
                        } else {
                            titleBar.setText(service.displayAlbum.toString());
                        }
                        MusicUtils.addEllipsis(titleBar);
                        headerAlbumText.setText(service.displayAlbum);
                        headerArtistText.setText(service.displayArtist);
                        if (service.albumSongs != null) {
                            headerCountText.setText(service.albumSongs.size() + getString(R.string.tunes));
                        }
                        headerTimeText.setText(service.totalDuration);
                        listView.setEnabled(true);
                        if (noMusicDialog != null && noMusicDialog.isShowing()) {
                            try {
                                noMusicDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            dialogPending = false;
                        }
                    }
                    else {
                        listAdapter = new TrackListAdapter(AllSongsList.this,
                            R.layout.item_allsong, service.albumSongs, 1);
                        listView.setAdapter(listAdapter);
                        if (footerText != null) {
                            footerText.setText(service.albumSongs.size() + getString(R.string.tunes));
                        }
                    }
                    footerText.setGravity(Gravity.CENTER);
                    /** Goes back to last scroll position when back */
                    if (albumId >= 0) {
                        listView.setSelectionFromTop(albumScrollPosition, albumScrollOffset);
                    } else {
                        listView.setSelectionFromTop(albumScrollPosition, albumScrollOffset);
                    }
                    retryCount = 0;
                    listView.setEnabled(true);
                    if (noMusicDialog != null && noMusicDialog.isShowing()) {
                        try {
                            noMusicDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dialogPending = false;
                    }
                }
                else if(service != null && service.allSongs != null && service.allSongs.size() > 0 && (albumId < 0 && !forAlbumArtist)){
                    listAdapter = new TrackListAdapter(AllSongsList.this,
                        R.layout.item_allsong, service.allSongs, 1);
                    listView.setAdapter(listAdapter);
                    footerText.setText(service.allSongs.size() + getString(R.string.tunes));
                    footerText.setGravity(Gravity.CENTER);
                    listView.setSelectionFromTop(tuneScrollPosition, tuneScrollOffset);
                    retryCount = 0;
                    listView.setEnabled(true);
                    if (noMusicDialog != null && noMusicDialog.isShowing()) {
                        try {
                            noMusicDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dialogPending = false;
                    }
                } else {
                    // Out of retries. The full list shows the no-music dialog, or while driving
                    // hides the list and sets dialogPending so that driving.stop shows the dialog
                    // later. A filtered list goes back instead.
                    if ((retryCount > Constants.maxRetries)) {
                        /** Shows a dialog if music data is empty  */
                        if (!forAlbumArtist && albumId < 0) {
                            if (MusicUtils.driving == true) {
                                cannotDisplayText.setVisibility(View.VISIBLE);
                                listView.setVisibility(View.INVISIBLE);
                                dialogPending = true;
                            } else {
                                noMusicDialog = showNoMusicDialog();
                            }
                        } else {
                            /** Goes back to the album list if music data is empty */
                            onBackPressed();
                        }
                        retryCount = 0;
                        return;
                    }
                    // Once the service is ready, further polling is pointless for the all-songs
                    // list or when allSongs is empty. The jump puts retryCount past
                    // Constants.maxRetries, so the next pass, 100 ms later, ends the wait.
                    if (service != null && service.serviceReady == true && ((!forAlbumArtist && albumId < 0) || 
                        (service != null && (service.allSongs == null||service.allSongs.size() == 0)))) {
                        retryCount = Constants.maxRetries + 1;
                    }
                    retryCount++;
                    // The fifth failed pass, about 0.5 s in, disables the list and shows a loading
                    // footer; a later pass that fills the list enables it again.
                    if (retryCount == 5) {
                        if (listView != null) {
                            listView.setEnabled(false);
                        }
                        if (footerText != null) {
                            footerText.setText("Loading data ...");
                        }
                    }
                    // Polls again; onPause and the data-updated branch remove these posts, so the
                    // chain stops there.
                    handler.postDelayed(updateListRunnable, 100);
                }
            }
        };
        // Nothing runs yet: onResume posts the first pass.
        handler.removeCallbacks(updateListRunnable);

        // Restores the dialogs that onPause recorded as open, unless driving is on, in which case
        // they stay closed.
        if (wasNoMusicDialogShowing == true && MusicUtils.driving == false) {
            if (noMusicDialog != null && noMusicDialog.isShowing()) {
                noMusicDialog.dismiss();
            }
            noMusicDialog = showNoMusicDialog();
        }
        if (wasErrorDialogShowing == true && MusicUtils.driving == false) {
            if (errorDialog != null && errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
            errorDialog = MusicUtils.showPlaybackError(AllSongsList.this, service);
        }

        // The flag comes from onPause. The driving check decides whether the list starts hidden.
        if (wasDrivingWhenPaused == true && MusicUtils.driving == true) {
            cannotDisplayText.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
        }

        // Registered from onCreate to onDestroy. On Android 13 and later it is not exported, so
        // broadcasts from other apps are not received.
        receiverFilter = new IntentFilter();
        receiverFilter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.connected");
        receiverFilter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.disconnected");
        receiverFilter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.backpress");
        receiverFilter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.playerror");
        receiverFilter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.music.data.updated");
        receiverFilter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.music.data.updating");
        receiverFilter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.launcher");
        receiverFilter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.driving.stop");
        receiverFilter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.music.cannotoperatemsg");
        receiverFilter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.driving.start");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(navigationReceiver, receiverFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(navigationReceiver, receiverFilter);
        }
        addHelpButton();
    }

    /**
     * Returning false means no options menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * The try covers unregisterReceiver, which throws when the receiver is not registered, so that
     * super.onDestroy still runs.
     */
    @Override
    protected void onDestroy() {
        Log.v("AllSongsList", "onDestroy");
        try {
            dialogPending = false;
            unregisterReceiver(navigationReceiver);
            if(null != noMusicDialog && noMusicDialog.isShowing()){
                noMusicDialog.dismiss();
            }
            if(null != errorDialog && errorDialog.isShowing()){
                errorDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Taps are ignored until the service is bound and shows a wait toast until initDone. Filtered
     * modes copy their mode into the service and play from the album tab; the full list plays from
     * the song tab. Both pass the row position. Playback then opens with the same mode extras, and
     * the receiver is unregistered and registered again around the switch.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        if (service == null) return;
        if (service.initDone == false) {
            Toast.makeText(this, "データ読み込み中です。\nしばらくお待ちください。",
                Toast.LENGTH_LONG).show();
            return;
        }
        unregisterReceiver(navigationReceiver);
        if (albumId >= 0 || forAlbumArtist) {
            service.lastAlbumId = albumId;
            service.albumArtistMode = forAlbumArtist;
            service.artistMatchMode = isUsedArtistName;
            service.playFromTab(R.id.albumtab, position);
        } else {
            service.playFromTab(R.id.tunetab, position);
        }
        final Intent i = new Intent(this, Playback.class);
        i.putExtra("album-id", albumId);
        i.putExtra("for-album_artist", forAlbumArtist);
        i.putExtra("is-album_artist-null", isAlbumArtistNull);
        i.putExtra("is-used-artist_name", isUsedArtistName);
        i.putExtra("artist-name", artistName);
        i.putExtra("from-allsongs", true);
        startActivity(i);
        /** Overrides transition when tapped on a row */
        overridePendingTransition(R.anim.translate_left_in, R.anim.translate_left_out);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(navigationReceiver, receiverFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(navigationReceiver, receiverFilter);
        }
    }

    /**
     * Records what the next onCreate needs: which dialog is open, whether the list is hidden for
     * driving, and, for the current mode, the first visible row and its top offset. It then stops
     * polling and unbinds; the try absorbs the exception unbindService throws when nothing is
     * bound.
     */
    @Override
    protected void onPause() {
        Log.v("AllSongsList", "onPause");
        if (noMusicDialog != null && noMusicDialog.isShowing()) {
            wasNoMusicDialogShowing = true;    
        } else {
            wasNoMusicDialogShowing = false;    
        }
        if (errorDialog != null && errorDialog.isShowing()) {
            wasErrorDialogShowing = true;
        } else {
            wasErrorDialogShowing = false;
        }
        if (cannotDisplayText.getVisibility() == View.VISIBLE) {
            wasDrivingWhenPaused = true;    
        } else {
            wasDrivingWhenPaused = false;
        }
        if (listView != null) {
            // Remember the scroll position so it can be restored when coming back
            if (albumId >= 0 || forAlbumArtist) {
                albumScrollPosition = listView.getFirstVisiblePosition();
                View firstChild = listView.getChildAt(0);
                if (firstChild != null) {
                    albumScrollOffset = firstChild.getTop();
                }
            } else {
                tuneScrollPosition = listView.getFirstVisiblePosition();
                View firstChild = listView.getChildAt(0);
                if (firstChild != null) {
                    tuneScrollOffset = firstChild.getTop();
                }
            }
        }
        try {
            handler.removeCallbacks(updateListRunnable);
            handler.removeCallbacksAndMessages(null);
            unbindService(serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * For the full list only the final repost has an effect. For filtered modes, onPreExecute
     * drops the old albumSongs and empties the list on the main thread, doInBackground runs the
     * query, and onPostExecute posts one fresh updateListRunnable pass.
     */
    class LoadSongsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            if ((service != null) && (albumId >= 0 || forAlbumArtist)) {
                // Query arguments: album mode passes no name with both flags false. Artist mode
                // passes the artist name with flags true and false, except with a null album
                // artist: then the name goes with flags true and true when isUsedArtistName is
                // set, or no name with true and false when it is not.
                if (forAlbumArtist) {
                    if (isAlbumArtistNull) {
                        if (isUsedArtistName) {
                            service.querySongsForAlbum(albumId, artistName, true, true);
                        }
                        else {
                            service.querySongsForAlbum(albumId, null, true, false);
                        }
                    } else {
                        service.querySongsForAlbum(albumId, artistName, true, false);
                    }
                } else {
                    service.querySongsForAlbum(albumId, null, false, false);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (handler != null) {
                handler.removeCallbacks(updateListRunnable);
                handler.removeCallbacksAndMessages(null);
                handler.post(updateListRunnable);
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            if ((service != null) && (albumId >= 0 || forAlbumArtist)) {
                if (service.albumSongs != null) {
                    service.albumSongs.clear();
                    service.albumSongs = null;
                }

                if (listView != null) {
                    listView.setAdapter(null);
                }
            }
            super.onPreExecute();
        }
    }

    /**
     * Sets the tab and saves the mode, then binds the service unless ExpiryChecker reports expiry.
     * It then shows the scanning state or posts one polling pass. That pass can run before the
     * connection arrives; it keeps retrying until service is set or the retries run out.
     */
    @Override
    protected void onResume() {
        Log.v("AllSongsList", "onResume");
        if (forAlbumArtist || albumId >= 0) {
            MusicUtils.currentTabId = -1;
        } else {
            MusicUtils.currentTabId = R.id.tunetab;
        }

        saveSettings();

        /** Starts and binds the music service */
        if (!ExpiryChecker.isExpired()) {
            MusicUtils.startServiceIfNeeded(this.getApplicationContext());
            final Intent bindIntent = new Intent(this, MusicPlayerService.class);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (MusicUtils.mediaScanning == true) {
            if (listView != null) {
                listView.setAdapter(null);
            }
            if (footerText != null) {
                footerText.setText(getString(R.string.media_scanning));
            }
        } else {
            try {
                dialogPending = false;
                handler.post(updateListRunnable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onResume();
        // serviceDialog stays open while the service app is missing and closes once it is
        // installed; after that, any version of at least 1 passes the version check.
        if (!DppPackageChecker.isServiceInstalled(getPackageManager())) {
            serviceDialog.show();
        } else {
            if (serviceDialog.isShowing()) {
                serviceDialog.dismiss();
            }
        }
        checkServiceVersion(1);
        prefs = new PlayerPreferences(getSharedPreferences("musicplayer-pref", MODE_PRIVATE));
        // When ExpiryChecker.isAllowed passes, any playback pauses, the notification updates, the
        // end-of-support flag is saved and the announcement screen opens.
        if (ExpiryChecker.isAllowed(prefs)) {
            if(MusicPlayerService.instance != null) {
                MusicPlayerService.instance.pause();
                MusicPlayerService.instance.updateNotification();
            }
            prefs.beginEdit();
            prefs.setEndOfSupportAnnounce(true);
            prefs.commitEdit();
            startActivity(new Intent(this, EndOfSupportAnnounceActivity.class));
        }
    }

}
