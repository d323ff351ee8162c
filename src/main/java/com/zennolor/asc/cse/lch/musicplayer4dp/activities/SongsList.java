/*
 * Lists the songs of the current album from a bound MusicPlayerService, marks the playing track
 * and lets the user start playback, return to the full song list or open the playback screen.
 * onResume binds the service and posts refreshTask, which polls every 100 ms until the service's
 * currentAlbumSongs is non-empty or the retry limit is passed, then either fills the list or shows
 * the no-music dialog. playerReceiver handles navigation, driving, data and playback-error
 * broadcasts by restarting that poll, switching orientation and the car icon, and hiding dialogs
 * behind the cannot-display text while driving. Static flags written in onPause carry dialog and
 * scroll state into the next instance, where onCreate and refreshTask restore it.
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
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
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
import app.music.TrackInfo;
import app.support.DialogHelper;
import app.support.Logger;
import app.support.PermissionHelper;

import java.util.ArrayList;

public class SongsList extends BaseListActivity
{
    private static final String TAG = "SongsList";
    /**
     * Static so they outlive this instance: onPause records which dialog or driving notice was
     * visible, and onCreate of the next instance shows it again.
     */
    private static boolean nomusicDialogWasShown = false;
    private static boolean errorDialogWasShown = false;
    private static boolean errorViewWasShown = false;
    private LinearLayout songsLayout;
    private ListView listView;
    private SongAdapter adapter;
    private Button returnButton;
    private ImageButton artworkButton;
    private TextView titleBar;
    /**
     * Counts failed polls in refreshTask; setting it to 0 makes the next poll ask the service to
     * load the album songs again.
     */
    private int retryCount = 0;
    /**
     * Shared scroll position that refreshTask reapplies through setSelectionFromTop; the offset is
     * the top row's pixel offset saved in onPause and is zeroed whenever a reload or a play
     * request changes the list.
     */
    public static int firstVisiblePosition;
    public static int firstVisibleOffset;
    /**
     * -1 means no artist filter; onListItemClick hands it to the service when it or albumId is not
     * negative.
     */
    public long artistId = -1;
    private long albumId = -1;
    private String artistName = "";
    private boolean fromAllSongs = false;
    private boolean fromStart = false;
    private boolean forAlbumArtist = false;
    private boolean isAlbumArtistNull = false;
    private boolean isUsedArtistName = false;
    private MusicPlayerService playerService;
    private AlertDialog nomusicDialog = null;
    private AppDialog playerErrorDialog = null;
    /**
     * Set when a no-music result was withheld or hidden while driving, so driving.stop shows the
     * no-music dialog rather than the playback error dialog.
     */
    private boolean nomusicDialogPending = false;
    private Handler handler;
     
    private ImageView carIcon;
    TextView cannotDisplayText;
    private Runnable refreshTask;
    private PlayerPreferences prefs;

    // Dialog to notify service version is out of date
    private Dialog serviceVersionDialog = null;

    /**
     * Fills playerService on connect and clears it on disconnect; refreshTask, the receiver and
     * the adapter all read that field.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {

        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service runs in this process, so the binder is cast to LocalBinder to reach the
            // service object directly.
            playerService = ((MusicPlayerService.LocalBinder)service).getService();
            if (playerService != null)
            {
                try
                {
                    // An OutOfMemoryError while scaling the artwork is caught and followed by a
                    // garbage-collection request, so the screen keeps running without the
                    // thumbnail.
                    artworkButton.setImageBitmap(MusicUtils.scaleToThumbnail(
                            MusicUtils.getArtworkOrDefault(getApplicationContext(), -1, playerService.currentAlbumId)));
                    titleBar.setText(playerService.currentAlbum);
                    MusicUtils.addEllipsis(titleBar);
                }
                catch (OutOfMemoryError e)
                {
                    e.printStackTrace();
                    System.gc();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        public void onServiceDisconnected(ComponentName className)
        {
            playerService.releasePlayer();
            playerService = null;
        }
    };

    /**
     * Handles navigation connection, playback and music data broadcasts.
     */
    private BroadcastReceiver playerReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every branch below compares the action string, so intents without an action are
            // dropped here.
            if (intent == null || intent.getAction() == null)
            {
                return;
            }
            if (intent.getAction().equals("ui.need.update"))
            {
                if (listView != null)
                {
                    // Keeps the row but drops the pixel offset, so the refreshed list starts with
                    // that row aligned to the top.
                    firstVisiblePosition = listView.getFirstVisiblePosition();
                }
                firstVisibleOffset = 0;
                // Pending polls are removed before posting so only one chain of refreshTask runs;
                // resetting retryCount also makes the next run request the album songs again.
                handler.removeCallbacks(refreshTask);
                handler.removeCallbacksAndMessages(null);
                retryCount = 0;
                handler.post(refreshTask);
                if (playerService != null)
                {
                    try
                    {
                        artworkButton.setImageBitmap(MusicUtils.scaleToThumbnail(
                                MusicUtils.getArtworkOrDefault(getApplicationContext(), -1, playerService.currentAlbumId)));
                    }
                    catch (OutOfMemoryError e)
                    {
                        e.printStackTrace();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    titleBar.setText(playerService.currentAlbum);
                    MusicUtils.addEllipsis(titleBar);
                }
            }
            if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.connected"))
            {
                // Landscape is forced only while output is active and the screen is currently
                // portrait.
                if (MusicUtils.outputState == OutputState.OUTPUT && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                carIcon.setImageResource(R.drawable.dp_02_head_connect_on);
                // 18 is the minimum service version code accepted on connect; a lower installed
                // version shows the update dialog.
                checkServiceVersion(18);
                onUserActivity();
            }
            if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.disconnected"))
            {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                carIcon.setImageResource(R.drawable.dp_02_head_connect_off);
                stopDimTimer();
            }
            if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.backpress"))
            {
                try
                {
                    // A back key from the navigation side is ignored while the playback error
                    // dialog is on screen, so it cannot close this screen underneath the dialog.
                    if (playerErrorDialog == null || playerErrorDialog.isShowing() == false)
                    {
                        onBackPressed();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.menupress"))
            {
                // The menu key is ignored in this screen.
            }
            if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.music.data.updated"))
            {
                // New music data restarts polling from a zero count, which also makes the poll
                // request the album songs again.
                handler.removeCallbacks(refreshTask);
                handler.removeCallbacksAndMessages(null);
                retryCount = 0;
                handler.post(refreshTask);
            }
            // Acts only while MusicUtils.mediaScanning is set: the adapter is removed so no stale
            // rows stay visible during the scan.
            if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.music.data.updating") && MusicUtils.mediaScanning)
            {
                if (listView != null)
                {
                    listView.setAdapter(null);
                }
                Toast.makeText(SongsList.this, getString(R.string.media_scanning), Toast.LENGTH_LONG).show();
            }
            if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.playerror"))
            {
                if (playerErrorDialog != null && playerErrorDialog.isShowing())
                {
                    playerErrorDialog.dismiss();
                }
                // While driving no dialog is shown; the list is hidden behind the cannot-display
                // text, and driving.stop brings the error dialog up afterwards.
                if (MusicUtils.driving)
                {
                    cannotDisplayText.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.INVISIBLE);
                }
                else
                {
                    playerErrorDialog = MusicUtils.showPlaybackError(SongsList.this, playerService);
                }
                if (playerService != null)
                {
                    playerService.lastPlayOk = true;
                }
                if (playerService != null)
                {
                    try
                    {
                        artworkButton.setImageBitmap(MusicUtils.scaleToThumbnail(
                                MusicUtils.getArtworkOrDefault(getApplicationContext(), -1, playerService.currentAlbumId)));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    titleBar.setText(playerService.currentAlbum);
                    MusicUtils.addEllipsis(titleBar);
                }
                // Restarts polling without resetting retryCount, so a chain that was already
                // counting keeps its count.
                handler.removeCallbacks(refreshTask);
                handler.removeCallbacksAndMessages(null);
                handler.post(refreshTask);
            }
            if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.launcher"))
            {
                MusicUtils.launchDriverPass(SongsList.this, false);
            }
            if(intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.driving.stop"))
            {
                // Acts only if the cannot-display text is up, meaning a dialog was withheld or
                // hidden while driving; it then shows the no-music dialog when
                // nomusicDialogPending is set and the playback error dialog otherwise.
                if(cannotDisplayText.getVisibility() == View.VISIBLE)
                {
                    cannotDisplayText.setVisibility(View.INVISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    if(playerErrorDialog != null && playerErrorDialog.isShowing())
                    {
                        playerErrorDialog.dismiss();
                    }
                    if(nomusicDialogPending)
                    {
                        nomusicDialog = showNoMusicDialog();
                        nomusicDialogPending = false;
                    }
                    else                
                    {
                        playerErrorDialog = MusicUtils.showPlaybackError(SongsList.this, playerService);
                    }
                }
            }
            // Hides whichever dialog is showing and records in nomusicDialogPending which one it
            // was, so driving.stop can show the same kind again.
            if(intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.driving.start"))
            {
                if((nomusicDialog != null && nomusicDialog.isShowing()) || (playerErrorDialog != null && playerErrorDialog.isShowing()))
                {
                    cannotDisplayText.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.INVISIBLE);
                    Dialog eDialog = null;
                    if(nomusicDialog != null && nomusicDialog.isShowing())    
                    {
                        nomusicDialogPending = true;
                        eDialog = nomusicDialog;
                    }
                    else
                    {
                        nomusicDialogPending = false;
                        eDialog = playerErrorDialog;
                    }
                    // eDialog cannot be null here because the outer test found one of the two
                    // dialogs showing.
                    eDialog.dismiss();
                }
            }
        }
    };


    /**
     * Updates the shared app state through the preferences, but only when the media/storage permission is granted.
     */
    private void checkPermissionAndSave()
    {
        // API 33 and later use the audio media permission set; older releases use the storage
        // permissions.
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? PermissionHelper.mediaAudioPermissions : PermissionHelper.storagePermissions;
        // Without the permission nothing is saved, so back navigation still finishes but leaves
        // the stored app state unchanged.
        if (!PermissionHelper.hasPermissions(this, permissions))
        {
            return;
        }
        AppState.currentIndex = 6;
        new PlayerPreferences(getSharedPreferences("musicplayer-pref", MODE_PRIVATE)).saveAppdata();
    }

    private AlertDialog showNoMusicDialog()
    {
        Log.v(TAG, "showing NomusicErrorDialog");
        AlertDialog dialog = null;
        // Returns the dialog already on screen so repeated calls never stack a second copy.
        if (nomusicDialog != null && nomusicDialog.isShowing())
        {
            return nomusicDialog;
        }
        dialog = new AlertDialog.Builder(SongsList.this).create();
        dialog.setMessage(getString(R.string.msg_no_music_data));
        // Not cancelable, so only the confirm button closes it, and that button also clears the
        // list.
        dialog.setCancelable(false);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.confirm_no_music), new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                listView.setAdapter(null);
            }
        });
        // A failed show is only logged; the dialog is still returned, and its isShowing() then
        // reports false to later checks.
        try
        {
            dialog.show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return dialog;
    }

    /**
     * Shows the dialog that checks whether installed version of the DP service is high enough.
     * 
     * @return true if the update dialog was shown.
     */
    private boolean checkServiceVersion(int checkVersion)
    {
        Logger.info(TAG, "showServiceVersionUpDialog");

        // Without the service installed no version check is made and false is returned.
        boolean found = DppPackageChecker.isServiceInstalled(getPackageManager());
        Logger.info(TAG, "isInstalledServiceApp = " + found);
        if (!found)
        {
            return false;
        }
        else
        {
            // The dialog is created once and reused, so later calls only need to show it again.
            if (serviceVersionDialog == null)
            {
                serviceVersionDialog = DialogHelper.showUpdateDialog(this);
            }

            boolean isShowingDialog = serviceVersionDialog.isShowing();
            Logger.info(TAG, "isShowingServiceVersionUpDialog = " + isShowingDialog);
            // Returns false while the dialog is already visible, so repeated connect events do not
            // show it twice.
            if (isShowingDialog)
            {
                return false;
            }
            else
            {
                int serviceVersionCode = DppPackageChecker.getVersionCode(getPackageManager(),
                        "com.zennolor.asc.cse.lch.dppservice");
                Logger.info(TAG, "serviceVersionCode = " + serviceVersionCode);

                // Either test can show the dialog: onResume passes 1, which any version code of 1
                // or more satisfies, so there only isServiceNewerThan24 decides; onCreate and
                // navi.connected pass 18, so an installed code of 17 also shows it.
                if (serviceVersionCode < checkVersion || !DppPackageChecker.isServiceNewerThan24(getApplicationContext()))
                {
                    serviceVersionDialog.show();
                    return true;
                }
                else
                {
                    return false;
                }
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // App state is saved, when permitted, before the activity finishes.
        checkPermissionAndSave();
        finish();
        overridePendingTransition(0, R.anim.scale_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_songs);
        // Portrait unless output is enabled and its state is OUTPUT; the navi.connected and
        // navi.disconnected broadcasts change it later.
        if (!MusicUtils.outputEnabled || MusicUtils.outputState != OutputState.OUTPUT)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        songsLayout = (LinearLayout)findViewById(R.id.layout_songs);
        MusicUtils.blockTouchRecursive(songsLayout);

        MusicUtils.setupTabBar(this, R.id.playingtab);
        MusicUtils.currentTabId = R.id.song_title;

        Intent intent = getIntent();
        if (intent != null)
        {
            // With from-start the album and artist filter come from AppState's playback values;
            // otherwise each value comes from the intent extras, with -1 and false as defaults.
            fromStart = intent.getBooleanExtra("from-start", false);

            if (fromStart)
            {
                albumId = AppState.playbackAlbumId;
                artistName = AppState.playbackArtistName;
                forAlbumArtist = AppState.playbackForAlbumArtist;
                isAlbumArtistNull = AppState.playbackAlbumArtistNull;
                isUsedArtistName = AppState.playbackArtistNameUsed;
            }
            else
            {
                artistId = intent.getIntExtra("artist-id", -1);
                albumId = intent.getLongExtra("album-id", -1);
                artistName = intent.getStringExtra("artist-name");
                this.fromAllSongs = intent.getBooleanExtra("from-allsongs", false);
                this.forAlbumArtist = intent.getBooleanExtra("for-album_artist", false);
                this.isAlbumArtistNull = intent.getBooleanExtra("is-album_artist-null", false);
                this.isUsedArtistName = intent.getBooleanExtra("is-used-artist_name", false);
            }
        }

        returnButton = (Button)findViewById(R.id.song_return_button);
        returnButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // Any open playback screens are finished first so they are not left running behind
                // the full song list.
                if (MusicUtils.playingActivity != null && !MusicUtils.playingActivity.isFinishing())
                {
                    MusicUtils.playingActivity.finish();
                    MusicUtils.playingActivity = null;
                }
                if (Playback.instance != null && !Playback.instance.isFinishing())
                {
                    Playback.instance.finish();
                    Playback.instance = null;
                }

                Intent intent = new Intent(SongsList.this, AllSongsList.class);

                // Hands the current filter values back so the full song list opens with the same
                // artist and album context, with from-songs set to true.
                intent.putExtra("for-album_artist", forAlbumArtist);
                intent.putExtra("is-album_artist-null", isAlbumArtistNull);
                intent.putExtra("is-used-artist_name", isUsedArtistName);
                intent.putExtra("artist-id", artistId);
                intent.putExtra("artist-name", artistName);
                intent.putExtra("album-id", albumId);
                intent.putExtra("from-allsongs", fromAllSongs);
                intent.putExtra("from-songs", true);

                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.translate_right_out, R.anim.translate_right_in);
            }
        });

        carIcon = (ImageView)findViewById(R.id.song_car_icon);

        // The icon reflects the output state at creation; the receiver swaps it on connect and
        // disconnect.
        carIcon.setImageResource(MusicUtils.outputEnabled ? R.drawable.dp_02_head_connect_on : R.drawable.dp_02_head_connect_off);
        if (MusicUtils.outputEnabled)
        {
            checkServiceVersion(18);
        }

        cannotDisplayText = (TextView)findViewById(R.id.songslist_cannotdisplay);
        
        listView = getListView();
        listView.setTextFilterEnabled(true);
        listView.setCacheColorHint(Color.TRANSPARENT);

        // Created in onCreate on the main thread, so refreshTask runs there and can touch views
        // directly.
        handler = new Handler();
        // Polls the service every 100 ms until the songs of the current album are available
        refreshTask = new Runnable()
        {
            // Persists across runs of this Runnable and is cleared only when a run starts with
            // retryCount 0, so loadCurrentAlbumSongs is requested once per polling chain.
            boolean loadRequested = false;
            public void run()
            {
                if (retryCount == 0)
                {
                    loadRequested = false;
                }

                if (playerService != null && !loadRequested)
                {
                    playerService.loadCurrentAlbumSongs();
                    loadRequested = true;
                }

                // On success the list gets a new adapter and the saved scroll position, and a
                // no-music dialog left from an earlier empty result is closed.
                if (playerService != null && playerService.currentAlbumSongs != null && playerService.currentAlbumSongs.size() > 0)
                {
                    adapter = new SongAdapter(SongsList.this, R.layout.item_songs, playerService.currentAlbumSongs);
                    listView.setAdapter(adapter);
                    listView.setSelectionFromTop(firstVisiblePosition, firstVisibleOffset);
                    retryCount = 0;
                    if (nomusicDialog != null && nomusicDialog.isShowing())
                    {
                        try
                        {
                            nomusicDialog.dismiss();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        // Clears the pending flag so a later driving.stop does not bring the
                        // no-music dialog back.
                        nomusicDialogPending = false;
                    }
                }
                else if (retryCount++ > Constants.maxRetries)
                {
                    // While driving the dialog is withheld, and nomusicDialogPending lets
                    // driving.stop show it later.
                    if (MusicUtils.driving)
                    {
                        cannotDisplayText.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.INVISIBLE);
                        nomusicDialogPending = true;
                    }
                    else
                    {
                        nomusicDialog = showNoMusicDialog();
                    }
                    // No new post is made, so polling stops here; the count is reset for the next
                    // chain.
                    retryCount = 0;
                }
                else
                {
                    // A ready service with no songs at all cannot produce an album list, so the
                    // count jumps to maxRetries + 1 and the next poll, 100 ms later, takes the
                    // failure branch at once.
                    if (playerService != null && playerService.serviceReady && (playerService.allSongs == null || playerService.allSongs.size() == 0))
                    {
                        retryCount = Constants.maxRetries + 1;
                    }
                    // On the tenth consecutive failed poll, about a second into the chain, a toast
                    // tells the user that data is still loading.
                    if (retryCount == 10)
                    {
                        Toast.makeText(SongsList.this, "Loading data ...", Toast.LENGTH_LONG).show();
                    }
                    handler.postDelayed(refreshTask, 100);
                }
            }
        };

        // Restores what onPause of the previous instance recorded: dialogs return only when not
        // driving, and the cannot-display text only while driving.
        if (nomusicDialogWasShown && MusicUtils.driving != true)
        {
            nomusicDialog = showNoMusicDialog();
        }
        
        if(errorDialogWasShown && MusicUtils.driving != true)
        {
            if(playerErrorDialog != null && playerErrorDialog.isShowing())    
            {
                playerErrorDialog.dismiss();
            }
            // playerService is still null at this point in a new instance, since binding starts in
            // onResume.
            playerErrorDialog = MusicUtils.showPlaybackError(SongsList.this, playerService);
        }
        
        if(errorViewWasShown && MusicUtils.driving)
        {
            cannotDisplayText.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.connected");
        filter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.disconnected");
        filter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.backpress");
        filter.addAction("ui.need.update");
        filter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.music.data.updated");
        filter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.music.data.updating");
        filter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.playerror");
        filter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.launcher");
        filter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.driving.stop");
        filter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.music.cannotoperatemsg");
        filter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.driving.start");
        // On API 33 and later the receiver is registered as not exported, so other apps cannot
        // deliver broadcasts to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(playerReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(playerReceiver, filter);
        }
        titleBar = (TextView)findViewById(R.id.song_titlebar);
        artworkButton = (ImageButton)findViewById(R.id.song_artwork);
        artworkButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The playback screen is started only if no instance exists; this screen finishes
                // in both cases.
                if (Playback.instance == null)
                {
                    Intent i = new Intent(SongsList.this, Playback.class);
                    i.putExtra("from-start", fromStart);
                    startActivity(i);
                }
                finish();
                overridePendingTransition(0, R.anim.scale_out);
            }
        });
        MusicUtils.mainActivity = this;
        // Stays set for this screen's lifetime and is cleared in onDestroy.
        MusicUtils.ignoreNaviEvents = true;
        
        checkPermissionAndSave();
        
        addHelpButton();
    }

    @Override
    protected void onDestroy()
    {
        Log.v(TAG, "onDestroy");
        // Matches the registration made in onCreate.
        unregisterReceiver(playerReceiver);
        nomusicDialogPending = false;
        MusicUtils.ignoreNaviEvents = false;
        
        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // The artist filter is handed to the service only when an album or artist was chosen;
        // playback relies on playerService being bound at the time of the click.
        if (albumId >= 0 || artistId >= 0)
        {
            playerService.artistIdFilter = artistId;
        }
        playerService.playFromTab(R.id.playingtab, position);
        // The row is saved with a zero offset so the next refresh starts with this row at the top.
        firstVisiblePosition = listView.getFirstVisiblePosition();
        firstVisibleOffset = 0;
    }

    @Override
    protected void onPause()
    {
        Log.v(TAG, "onPause");
        // These flags are written on every pause but only read if this instance is destroyed and a
        // new one is created.
        if (nomusicDialog != null && nomusicDialog.isShowing())
        {
            nomusicDialogWasShown = true;
        }
        else
        {
            nomusicDialogWasShown = false;
        }
        
        if(playerErrorDialog != null && playerErrorDialog.isShowing())
        {
            errorDialogWasShown = true;
        }
        else
        {
            errorDialogWasShown = false;
        }
        
        if(cannotDisplayText.getVisibility() == View.VISIBLE)
        {
            errorViewWasShown = true;
        }
        else
        {
            errorViewWasShown = false;
        }
        
        // Remember the scroll position so it can be restored later
        if (listView != null)
        {
            firstVisiblePosition = listView.getFirstVisiblePosition();

            // The top child's getTop() is its pixel offset, negative when partly scrolled off,
            // which setSelectionFromTop later reapplies.
            View firstVisibleChild = listView.getChildAt(0);
            if (firstVisibleChild != null)
            {
                firstVisibleOffset = firstVisibleChild.getTop();
            }
        }
        // Polling stops before unbinding so no queued run reaches the service after pause;
        // unbindService throws if nothing is bound, for example when onResume skipped binding
        // because ExpiryChecker.isExpired() was true, hence the catch.
        try
        {
            handler.removeCallbacks(refreshTask);
            handler.removeCallbacksAndMessages(null);
            unbindService(serviceConnection);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        super.onPause();

    }

    @Override
    protected void onResume()
    {
        Log.v(TAG, "onResume");
        // The service is started and bound only while ExpiryChecker.isExpired() is false;
        // otherwise no binding is made.
        if (ExpiryChecker.isExpired() == false)
        {
            MusicUtils.startServiceIfNeeded(getApplicationContext());
            bindService(new Intent(this, MusicPlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // During a media scan the list is emptied and no poll is posted; the music.data.updated
        // broadcast restarts polling once data arrives.
        if (MusicUtils.mediaScanning)
        {
            if (listView != null)
            {
                listView.setAdapter(null);
            }
            Toast.makeText(SongsList.this, getString(R.string.media_scanning), Toast.LENGTH_LONG).show();
        }
        else
        {
            // Restarts polling without resetting retryCount, so a count left from before the pause
            // carries over.
            nomusicDialogPending = false;
            handler.removeCallbacks(refreshTask);
            handler.removeCallbacksAndMessages(null);
            handler.post(refreshTask);
        }
        super.onResume();
        
        checkServiceVersion(1);
        prefs = new PlayerPreferences(getSharedPreferences("musicplayer-pref", 0));
        // When ExpiryChecker.isAllowed(prefs) is true, playback is paused, the announcement flag
        // is stored and the end-of-support screen opens, on every resume that passes this test.
        if (ExpiryChecker.isAllowed(prefs))
        {
            if (MusicPlayerService.instance != null) {
                MusicPlayerService.instance.pause();
                MusicPlayerService.instance.updateNotification();
            }
            prefs.beginEdit();
            prefs.setEndOfSupportAnnounce(true);
            prefs.commitEdit();
            Intent i_er = new Intent(this, EndOfSupportAnnounceActivity.class);
            startActivity(i_er);
        }
    }

    /**
     * Adapter over a private copy of the song list, so later changes to the service's
     * currentAlbumSongs do not alter rows already shown; getCount and getView both read that copy
     * rather than the superclass list.
     */
    public class SongAdapter extends ArrayAdapter<TrackInfo>
    {
        public ArrayList<TrackInfo> items = null;
        Activity context = null;

        int layoutId;

        public SongAdapter(Activity context, int layoutId, ArrayList<TrackInfo> items)
        {
            super(context, layoutId, items);
            this.layoutId = layoutId;
            this.context = context;
            this.items = new ArrayList<TrackInfo>(items);
        }

        @Override
        public int getCount()
        {
            if (items != null)
            {
                return items.size();
            }
            else
            {
                return 0;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            if (v == null)
            {
                try
                {
                    // A failed inflation triggers a garbage-collection request and one more
                    // attempt; a second failure propagates out of getView.
                    v = context.getLayoutInflater().inflate(layoutId, parent, false);
                }
                catch (OutOfMemoryError | Exception e)
                {
                    e.printStackTrace();
                    System.gc();
                    v = context.getLayoutInflater().inflate(layoutId, parent, false);
                }
            }
            if (v != null)
            {
                TextView title = (TextView)v.findViewById(R.id.song_title);
                TextView duration = (TextView)v.findViewById(R.id.song_time);
                TextView trackText = (TextView)v.findViewById(R.id.song_tracknumber);
                ImageView playImage = (ImageView)v.findViewById(R.id.song_play_imv);
                TrackInfo song = null;
                try
                {
                    // An index outside the copy leaves song null, and a recycled row then keeps
                    // its previous text.
                    song = items.get(position);
                }
                catch (Exception e)
                {

                }

                if (song != null)
                {
                    title.setText(song.title);
                    duration.setText(MusicUtils.formatDuration(song.duration));
                    trackText.setText(String.valueOf(song.track));
                    ImageView selectedOverlay = (ImageView)v.findViewById(R.id.item_song_bg);
                    // Highlight the song that is currently playing
                    if (song.id == playerService.currentSongId)
                    {
                        playImage.setVisibility(View.VISIBLE);
                        selectedOverlay.setImageResource(R.drawable.dp_02_list_focus_1);

                    }
                    else
                    {
                        // Both branches set the icon and overlay, so a recycled row never keeps
                        // the highlight of another song.
                        playImage.setVisibility(View.INVISIBLE);
                        selectedOverlay.setImageDrawable(null);
                    }
                }
            }
            return v;
        }
    }
}
