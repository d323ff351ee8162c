/*
 * Lists albums from a bound music service, either all albums or the albums of one artist, and
 * loads each row's artwork in the background into a shared memory cache. onResume binds the
 * service. Once it connects, the artist mode starts a background album query. Meanwhile a handler
 * poll on the main thread checks the service lists every 100 ms and fills the adapter when data
 * appears; after too many empty runs it shows a no-data dialog or goes back. Broadcasts about
 * connection, driving, scanning and playback errors switch orientation, hide the list behind a
 * notice, and defer or reshow dialogs. Static fields keep scroll positions, dialog flags and the
 * artwork cache across activity instances.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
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

import android.util.LruCache;

import app.dpp.DppPackageChecker;
import app.music.AppDialog;
import app.music.AppState;
import app.music.Constants;
import app.music.ExpiryChecker;
import app.music.MusicUtils;
import app.music.PlayerPreferences;
import app.music.TextPair;
import app.support.DialogHelper;
import app.support.Logger;
import app.support.PermissionHelper;

import com.zennolor.asc.cse.lch.dppclient.data.OutputState;
import com.zennolor.asc.cse.lch.musicplayer4dp.R;
import com.zennolor.asc.cse.lch.musicplayer4dp.service.MusicPlayerService;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;

public class AlbumsList extends BaseListActivity {

    private AlbumsList thisActivity;
    private ListView albumListView;
    private LinearLayout albumsLayout;
    private ImageButton appInfoButton;
    private LinearLayout headerLayout;
    private TextView titleView;
    private TextView footerText;
    private ImageView carIcon;
    private TextView cannotDisplayText;

    private AlbumAdapter albumAdapter;

    /**
     * Created on the main thread in onCreate, so refreshTask and its delayed retries run on the UI
     * thread and may touch views directly.
     */
    private Handler handler;
    private Runnable refreshTask;
    /**
     * Base content URI for album thumbnails; an album id is appended, so album 57 becomes this URI
     * followed by /57.
     */
    private static final Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
    /**
     * Shared decode options for album art streams; no sampling or config is set on them in this
     * class.
     */
    private final static BitmapFactory.Options optionsForArtworkDecoding = new BitmapFactory.Options();
    /**
     * Decoded once by getDefaultArtwork and then reused by every instance and every row that has
     * no artwork of its own.
     */
    private static Bitmap DEFAULT_ALBUM_ART = null;

    /**
     * Scroll state of the per-artist list, written in onPause and passed to setSelectionFromTop by
     * refreshTask when the artist albums arrive.
     */
    public static int artistListPosition;
    public static int artistListOffset;
    /**
     * Same scroll state for the all-albums list; static so it survives the activity being finished
     * and started again.
     */
    private static int albumListPosition;
    private static int albumListOffset;

    /**
     * Artwork bitmaps keyed by the album id as a decimal string and sized in kilobytes; static, so
     * it outlives the activity and is only rebuilt by initArtworkCache.
     */
    private static LruCache<String, Bitmap> cachedAlbumArts;
    /**
     * Set by the connection callback and cleared on disconnect; the polling task, the load task
     * and the receiver test it for null before use.
     */
    private MusicPlayerService playerService = null;
    /**
     * Set in onPause to whether each dialog or notice was up, and read in the next onCreate to
     * reshow it, because the dialog objects belong to the old instance.
     */
    private static boolean noMusicDialogWasShowing;
    private static boolean playerErrorWasShowing;
    private static boolean cannotDisplayWasShown;
    private AlertDialog noMusicDialog = null;
    private AppDialog playerErrorDialog = null;
    private PlayerPreferences prefStore;

    /**
     * Created lazily by the adapter on the first cache miss and shared by all rows of the list.
     */
    private TaskQueue artworkQueue = null;

    private  Button returnButton;
    /**
     * Selects the per-artist mode; together with artistName, albumArtistNull and artistNameUsed it
     * comes from AppState or from intent extras, and it is forwarded to AllSongsList.
     */
    private boolean isAlbumArtist = false;
    private String artistName = "";
    private boolean artistNameUsed = false;
    private boolean albumArtistNull = false;
    private boolean fromStart = false;
    /**
     * Counts refreshTask runs without data; reset to zero when the all-albums list fills or after
     * the give-up action.
     */
    private int loadAttempts = 0;
    /**
     * True while the no-music dialog is held back because driving hides the list; driving.stop
     * then shows that dialog instead of the playback error.
     */
    private boolean dialogDeferred = false;
    /**
     * Built on the first check that finds the service app installed, and reused by later checks.
     */
    private Dialog serviceVersionDialog = null;
    /**
     * On connect the binder yields the service and AlbumLoadTask runs; in the all-albums mode that
     * task queries nothing, and the list comes from the service's albums via refreshTask.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder iBinder)
        {
            playerService = ((MusicPlayerService.LocalBinder) iBinder)
                                    .getService();

            new AlbumLoadTask()
                    .execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Cleared so the polling task and the dialogs treat the service as absent until the
            // next bind in onResume.
            playerService = null;
        }
    };


    /**
     * Returns a decode sample size from the rounded ratios of the raw bounds to the requested
     * size, taking the smaller ratio so the shorter side stays near the request. For example, 600
     * wide by 400 high with a 70x70 request gives heightRatio round(5.71)=6 and widthRatio
     * round(8.57)=9, so 6; BitmapFactory rounds that down to a power of two, 4. Images no larger
     * than the request get 1.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value.
            inSampleSize = Math.min(heightRatio, widthRatio);
        }

        return inSampleSize;
    }


    /**
     * Decodes a drawable in two passes. A bounds-only pass fills outWidth and outHeight without
     * allocating pixels, and the real decode then uses the computed sample size, so a large
     * resource is loaded near the requested size rather than at full size.
     */
    public static Bitmap decodeSampledResource(Resources res, int resId,
                                               int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        // Calculate inSampleSize
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * Returns album artwork, falling back in this order. With a negative album id it tries
     * per-song art when a song id is given, then the default art if defaultArt. Otherwise it reads
     * the album thumbnail stream; if that thumbnail file is missing, it decodes directly via
     * decodeArtwork and then falls back to the default art. A stream that opens but does not
     * decode gives null here, which ArtworkLoadTask replaces with the default.
     */
    private Bitmap loadAlbumArt(Context context, long songid, long albumid, boolean defaultArt) {
        Bitmap bm = null;
        InputStream in = null;
        if (albumid < 0) {

            // ArtworkLoadTask passes -1 as the song id, so for a negative album id this branch is
            // skipped and only the default art can come back.
            if (songid >= 0) {
                bm = decodeArtwork(context, songid, -1);
                if (bm != null)
                    return bm;
            }
            if (defaultArt)
                return getDefaultArtwork(context);
            return null;

        } else {
            final ContentResolver res = context.getContentResolver();
            final Uri uri = ContentUris.withAppendedId(albumArtUri, albumid);
            if (uri != null) {
                try {
                    in = res.openInputStream(uri);
                    // The stream is closed in the finally block after decoding, on the success
                    // path and on the missing-file path alike.
                    return BitmapFactory.decodeStream(in, null, optionsForArtworkDecoding);
                } catch (FileNotFoundException ex) {
                    //The album art thumbnail does not actually exist.
                    bm = decodeArtwork(context, songid, albumid);
                    if (bm != null) {
                        // A decoded bitmap with no known config is copied to RGB_565; if that copy
                        // yields null, the default art is used when allowed.
                        if (bm.getConfig() == null) {
                            bm = bm.copy(Bitmap.Config.RGB_565, false);
                            if (bm == null && defaultArt) {
                                bm = getDefaultArtwork(context);
                            }
                        }
                    } else if (defaultArt) {
                        bm = getDefaultArtwork(context);
                    }
                    return bm;
                }
                finally {
                    if (in != null) {
                        try {
                            in.close();
                            in = null;
                        } catch (IOException ex) {}
                    }
                }
            }
        }
        return null;
    }

    /**
     * Decodes artwork through a read-only file descriptor. With a negative album id it uses the
     * song's albumart sub-path, so song 42 becomes the external audio URI plus /42/albumart;
     * otherwise it uses the album thumbnail URI. Provider and decode failures are logged and give
     * null, and passing neither id throws.
     */
    private Bitmap decodeArtwork(Context context, long songid, long albumid) {
        if (albumid < 0 && songid < 0) {
            throw new IllegalArgumentException("Must specify an album or a song id");
        }
        Bitmap bm = null;
        try {
            FileDescriptor fd;
            ParcelFileDescriptor pfd;
            if (albumid < 0) {
                Uri uri = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString() + "/" + songid + "/albumart");
                pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                if (pfd == null) return bm;
                fd = pfd.getFileDescriptor();
            } else {
                Uri uri = ContentUris.withAppendedId(albumArtUri, albumid);
                pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                if (pfd == null) return bm;
                fd = pfd.getFileDescriptor();
            }
            bm = BitmapFactory.decodeFileDescriptor(fd);
            // The descriptor is closed only after decodeFileDescriptor has read the bitmap, since
            // the FileDescriptor belongs to pfd.
            pfd.close();
        } catch (IllegalStateException | IOException ex) {
            Log.d("AlbumsList", "ex: " + ex.toString());
        }
        return bm;
    }

    /**
     * Lazily decodes the bundled artwork, sampled toward 70x70, from the activity's resources and
     * keeps it in the static field for all later callers.
     */
    private Bitmap getDefaultArtwork(Context context) {

        if (DEFAULT_ALBUM_ART == null) {
            DEFAULT_ALBUM_ART = decodeSampledResource(getResources(), R.drawable.dp_02_artwork_300, 70, 70);
        }
        return DEFAULT_ALBUM_ART;
    }

    /**
     * Records this screen and its artist context in AppState and persists it through
     * PlayerPreferences. This happens only when the audio read permission for the running API
     * level is granted: media audio from API 33 on, storage before that.
     */
    private void saveListState()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!PermissionHelper.hasPermissions(this, PermissionHelper.mediaAudioPermissions)) {
                return;
            }
        } else {
            if (!PermissionHelper.hasPermissions(this, PermissionHelper.storagePermissions)) {
                return;
            }
        }
        // These AppState values are what onCreate reads back when the activity is started with
        // from-start set.
        AppState.currentIndex = 1;
        AppState.albumsForAlbumArtist = isAlbumArtist;
        AppState.albumsArtistName = artistName;
        AppState.albumsAlbumArtistNull = albumArtistNull;
        AppState.albumsArtistNameUsed = artistNameUsed;

        SharedPreferences pref =
                getSharedPreferences("musicplayer-pref", MODE_PRIVATE);
        PlayerPreferences prefStore = new PlayerPreferences(pref);
        prefStore.saveAppdata();
    }
    /**
     * Shows a non-cancelable dialog whose only button empties the list and sets the footer to the
     * no-data text. If the dialog is already showing, it is returned instead, so repeated calls
     * while it is up reuse it.
     */
    private AlertDialog showNoMusicDialog()
    {
        Log.v("AlbumsList", "showing NomusicErrorDialog");
        if (noMusicDialog != null && noMusicDialog.isShowing())
            return noMusicDialog;

        final AlertDialog dialog = new AlertDialog.Builder(
            thisActivity)
                .create();

        dialog.setMessage(getString(R.string.msg_no_music_data));

        dialog.setCancelable(false);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, 
                getString(R.string.confirm_no_music), 
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                albumListView.setAdapter(null);

                if (footerText != null)
                    footerText.setText(getString(R.string.no_data));
        	}}
            );
        dialog.show();
        return dialog;
    }


    /**
     * Shows the update dialog when the service app is too old, and returns true only when this
     * call showed it. It returns false without showing when the service app is absent or the
     * dialog is already up. For example, with requiredVersion 18 an installed version code of 17
     * shows the dialog; with 20 it shows only if isServiceNewerThan24 reports false.
     */
    private boolean checkServiceVersionDialog(int requiredVersion) {
        Logger.info("AlbumsList", "showServiceVersionUpDialog");
        boolean isServiceInstalled = DppPackageChecker.isServiceInstalled(getPackageManager());
        Logger.info("AlbumsList", "isInstalledServiceApp = " + isServiceInstalled);
        if (!isServiceInstalled) return false;
        if (serviceVersionDialog == null) {
            serviceVersionDialog = DialogHelper.showUpdateDialog(this);
        }
        boolean isShowingVersionDialog = serviceVersionDialog.isShowing();
        Logger.info("AlbumsList", "isShowingServiceVersionUpDialog = " + isShowingVersionDialog);
        if (isShowingVersionDialog) return false;
        int serviceVersion = DppPackageChecker.getVersionCode(getPackageManager(), "com.zennolor.asc.cse.lch.dppservice");
        Logger.info("AlbumsList", "serviceVersionCode = " + serviceVersion);
        // Either a version code below requiredVersion or a failed isServiceNewerThan24 check
        // triggers the update dialog.
        if (serviceVersion < requiredVersion || !DppPackageChecker.isServiceNewerThan24(getApplicationContext())) {

            serviceVersionDialog.show();

            return true;

        }

        return false;
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig) {
    }

    /**
     * Restores the mode from AppState or intent extras, then sets up orientation, tab bar, header
     * and footer. It creates the polling task, reshows dialogs recorded by the last onPause,
     * registers the broadcast receiver and posts the first poll. The service is bound in onResume,
     * not here, so the first polls usually see no service and keep retrying.
     */
    @Override
    protected void onCreate (Bundle icicle) {
    
        super.onCreate(icicle);
        MusicUtils.playingActivity = this;
        // Inflation failures, including running out of memory, trigger a garbage collection hint
        // and a recreate; execution still continues below, which is why later views are
        // null-checked.
        try {
            setContentView(R.layout.activity_albums);
        }
        catch (OutOfMemoryError ex){
            ex.printStackTrace();
            System.gc();
            recreate();
        }
        catch (Exception ex){
            ex.printStackTrace();
            System.gc();
            recreate();
        }

        // Landscape only when output is enabled and currently in the OUTPUT state, otherwise
        // portrait, matching what the connected and disconnected broadcasts do later.
        if (MusicUtils.outputEnabled && MusicUtils.outputState == OutputState.OUTPUT)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        }

        // Created only when absent, so the cache and its bitmaps persist across activity
        // instances. A 256 MB heap limit gives 262144 KB / 8 = 32768 KB, and a 300x300 ARGB_8888
        // bitmap counts as 360000 / 1024 = 351 KB of that.
        if (cachedAlbumArts == null) {
            final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
            cachedAlbumArts = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return bitmap.getByteCount() / 1024;
                }
            };
        }

        albumsLayout = (LinearLayout) findViewById(R.id.layout_albums);
        MusicUtils.blockTouchRecursive(albumsLayout);

        // Values saved by saveListState are the defaults; the intent extras below replace them
        // unless the launch sets from-start, and a missing artist-name extra leaves artistName
        // null.
        isAlbumArtist = AppState.albumsForAlbumArtist;
        artistName = AppState.albumsArtistName;
        albumArtistNull = AppState.albumsAlbumArtistNull;
        artistNameUsed = AppState.albumsArtistNameUsed;

        final Intent intent = getIntent ();

        if (intent != null) {
            fromStart = intent.getBooleanExtra("from-start", false);

            if (!fromStart) {

                isAlbumArtist = intent.getBooleanExtra("for-album_artist", false);
                albumArtistNull = intent.getBooleanExtra("is-album_artist-null", false);
                artistName = intent.getStringExtra("artist-name");
                artistNameUsed = intent.getBooleanExtra("is-used-artist_name", false);
            }
        }

        int tabId;

        // The artist mode highlights the artist tab but records -1 as the current tab id, the same
        // value onResume sets.
        if (isAlbumArtist) {

            MusicUtils.setupTabBar(this, R.id.artisttab);
            tabId = -1;
        }
        else {

            MusicUtils.setupTabBar(this, R.id.albumtab);
            tabId = R.id.albumtab;
        }

        MusicUtils.currentTabId = tabId;

        carIcon = (ImageView) findViewById(R.id.album_car_icon);

        if (carIcon != null)
        {
            if (MusicUtils.outputEnabled) {
                carIcon.setImageResource(R.drawable.dp_02_head_connect_on);
                // With output on, the service app must have at least version code 18.
                checkServiceVersionDialog(18);
            }
            else {
                carIcon.setImageResource(R.drawable.dp_02_head_connect_off);
            }
        }


        appInfoButton = (ImageButton) findViewById(R.id.album_app_info_btn);

        if (appInfoButton != null)
        {
            // The info button is hidden in the per-artist mode, though it still gets its listener.
            if (isAlbumArtist) {
                appInfoButton.setVisibility(View.INVISIBLE);
            }

            appInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppState.appInfoType = 0;
                    Intent intent = new Intent(AlbumsList.this, AppInfo.class);
                    startActivity(intent);
                    finish();
                }
            });

        }
        cannotDisplayText = (TextView) findViewById(R.id.albums_cannotdisplay);

        albumListView = getListView ();

        if (albumListView != null) {

            albumListView.setTextFilterEnabled(true);
            albumListView.setCacheColorHint(Color.TRANSPARENT);

            LayoutInflater inflater = getLayoutInflater ();
            // The footer holds the album count and status texts; it is added as non-selectable, so
            // taps on it do not reach onListItemClick.
            View footer = inflater.inflate(R.layout.item_footer, albumListView, false);
            footerText = (TextView) footer.findViewById(R.id.tv_bottom);
            albumListView.addFooterView(footer, null, false);
            
            if (isAlbumArtist) {
                headerLayout = (LinearLayout) findViewById(R.id.album_header);
                headerLayout.setVisibility(View.VISIBLE);
                
                // Tapping the header opens all songs of this artist with the same artist extras,
                // starts that list at the top, and finishes this screen.
                headerLayout.setOnClickListener(new View.OnClickListener () {
                    public void onClick(View v) {

                        final Intent intent = new Intent (AlbumsList.this,
                                    AllSongsList.class);

                        intent.putExtra("for-album_artist", isAlbumArtist);
                        intent.putExtra("is-album_artist-null", albumArtistNull);
                        intent.putExtra("artist-name", artistName);
                        intent.putExtra("is-used-artist_name", artistNameUsed);
                        AllSongsList.albumScrollPosition = 0;

                        startActivity (intent);
                        overridePendingTransition (R.anim.translate_left_in, R.anim.translate_left_out);
                        finish();

                    }
                }
                );

                titleView = (TextView) findViewById(R.id.albums_titlebar);
                titleView.setText(artistName);
                MusicUtils.addEllipsis(titleView);

                returnButton = (Button) findViewById(R.id.new_return_button);

                returnButton.setVisibility(View.VISIBLE);
                returnButton.setText(getString(R.string.return_artist));
                MusicUtils.addEllipsis(returnButton);

                // Return goes through onBackPressed, which in this mode opens the artist list.
                returnButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        onBackPressed();
                    }
                });
            }
            
        }
    
        
        thisActivity = this;

        handler = new Handler();

        // Polls until the service has loaded the albums, then fills the list.
        refreshTask = new Runnable() {

            public void run() {
                if (albumListView != null)
                    albumListView.setAdapter(null);
                // Runs every 100 ms until data appears or the attempt count passes
                // Constants.maxRetries. Each run clears the adapter first, so the list stays
                // empty while waiting.
                loadAttempts++;

                // Artist mode succeeds once the service holds a non-empty artistAlbums list, which
                // AlbumLoadTask refills after clearing it. The adapter copies the list, so later
                // changes by the service do not alter the rows shown.
                if (playerService != null
                        && isAlbumArtist
                        && playerService.artistAlbums != null
                        && playerService
                                .artistAlbums.size() > 0) {
                    albumAdapter = new AlbumAdapter(
                            AlbumsList.this,
                            R.layout.item_album_list,
                            playerService.artistAlbums);

                    albumListView.setAdapter(albumAdapter);

                    // Twelve albums, for example, show 12 followed by the albums string resource.
                    footerText
                            .setText(playerService.artistAlbums
                                    .size() + getString(R.string.albums));
                    footerText.setGravity (Gravity.CENTER);
                    albumListView.setSelectionFromTop(
                            artistListPosition,
                            artistListOffset);

                    albumListView.setEnabled(true);

                    // A no-music dialog left from an earlier timeout is dismissed now that data
                    // exists, and any deferred one is dropped.
                    if (noMusicDialog != null
                            && noMusicDialog.isShowing()) {
                        try {
                            noMusicDialog.dismiss();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        dialogDeferred = false;
                    }
                } else {
                    // The all-albums mode reads the service's albums list directly; nothing in
                    // this class starts a query for it.
                    if (playerService != null
                            && !isAlbumArtist
                            && playerService.albums != null
                            && playerService
                                    .albums
                                    .size() > 0) {

                        albumAdapter = new AlbumAdapter(
                                AlbumsList.this,
                                R.layout.item_album_list,
                                playerService.albums);
                        albumListView.setAdapter(albumAdapter);

                        footerText
                                .setText(playerService.albums
                                        .size() + getString(R.string.albums));
                        footerText.setGravity (Gravity.CENTER);
                        loadAttempts = 0;
                        albumListView.setSelectionFromTop(
                                albumListPosition,
                                albumListOffset);

                        if (noMusicDialog != null
                                && noMusicDialog.isShowing()) {
                            try {
                                noMusicDialog.dismiss();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            dialogDeferred = false;
                        }

                        albumListView.setEnabled(true);
                    }
                    else {
                        // On giving up, the artist mode returns to the artist list. The all-albums
                        // mode shows the no-music dialog, or, while driving, shows the
                        // cannot-display notice and defers the dialog until driving.stop.
                        if (loadAttempts > Constants.maxRetries ) {
                            if (isAlbumArtist) {
                                onBackPressed();
                            } else {

                    			if (MusicUtils.driving) {
                    				cannotDisplayText.setVisibility(View.VISIBLE);
                                    albumListView.setVisibility(View.INVISIBLE);
                                    dialogDeferred = true;
                    			}
                    			else {
                    				noMusicDialog = showNoMusicDialog();
                    			}
                            }
                            loadAttempts = 0;
                        } else {
                            // When the service is ready and this is not an artist view with songs
                            // present, the counter jumps past the limit, so the next run 100 ms
                            // later takes the give-up path. An artist view with songs keeps
                            // polling until artistAlbums fills or the limit passes.
                            if (playerService != null
                                    && playerService.serviceReady
                                    && !(isAlbumArtist
                                        && playerService.allSongs != null
                                        && playerService
                                            .allSongs.size() > 0)) {
                                loadAttempts = Constants.maxRetries + 1;
                            }
                            // On the fifth empty run, about 400 ms after the first, the list is
                            // disabled and a loading text appears; both success branches enable it
                            // again.
                            if (loadAttempts == 5) {
                                if (albumListView != null)
                                    albumListView.setEnabled(false);

                                if (footerText != null) {
                                    footerText.setText("Loading data ...");
                                }
                            }
                            // try again
                            handler.postDelayed(refreshTask, 100);
                        }
                    }
                }
            }
        };


        // Reshows dialogs recorded by the previous instance's onPause; while driving, only the
        // cannot-display notice is restored instead.
        if (noMusicDialogWasShowing && !MusicUtils.driving) {
            noMusicDialog = showNoMusicDialog();
        }
        
        if (playerErrorWasShowing && !MusicUtils.driving) {
            if (playerErrorDialog != null && playerErrorDialog.isShowing()) {
                playerErrorDialog.dismiss();
            }
            playerErrorDialog = MusicUtils.showPlaybackError(this, playerService);
        }
        if (cannotDisplayWasShown && MusicUtils.driving) {
            cannotDisplayText.setVisibility(View.VISIBLE);
            albumListView.setVisibility(View.INVISIBLE);
        }

        // One receiver handles the connection, back, launcher, driving, scanning, data and error
        // broadcasts; it is unregistered in onDestroy.
        IntentFilter navFilter = new IntentFilter();
        navFilter
                .addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.connected");
        navFilter
                .addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.disconnected");
        navFilter
                .addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.backpress");
        navFilter
                .addAction("com.zennolor.asc.cse.lch.musicplayer4dp.music.data.updated");
        navFilter
                .addAction("com.zennolor.asc.cse.lch.musicplayer4dp.music.data.updating");
        navFilter
                .addAction("com.zennolor.asc.cse.lch.musicplayer4dp.playerror");
        navFilter
                .addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.launcher");
        navFilter
                .addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.driving.stop");
        navFilter
                .addAction("com.zennolor.asc.cse.lch.musicplayer4dp.navi.driving.start");
        navFilter
                .addAction("com.zennolor.asc.cse.lch.musicplayer4dp.music.cannotoperatemsg");

        // From API 33 on, the receiver is registered with an explicit exported flag, so broadcasts
        // from other apps still reach it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(navigationReceiver, navFilter, Context.RECEIVER_EXPORTED);
        else
            registerReceiver(navigationReceiver, navFilter);

        // The first poll runs right after onCreate, and each empty run reposts itself every 100
        // ms.
        handler.post(refreshTask);
        
        addHelpButton ();
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }
    
    /**
     * The per-artist mode goes back to the artist list and finishes. Otherwise, when the driver
     * pass has not started, it is launched and this activity stays; when it has started, both
     * driver pass flags are cleared and the activity finishes.
     */
    @Override
    public void onBackPressed () {
    	if(isAlbumArtist) {
            startActivity(new Intent(this, ArtistsList.class));
            overridePendingTransition(R.anim.translate_right_out, R.anim.translate_right_in);
        }
        else {
        	
            if (!MusicUtils.driverPassStarted) {

                MusicUtils.launchDriverPass(this,true);
                return;
            }
            else {
                MusicUtils.driverPassShowing = false;
                MusicUtils.driverPassStarted = false;
            }
        }

        finish();
    }
    
    /**
     * Stops all pending polls before unregistering the receiver and closing the no-music dialog,
     * so no retry touches views after destruction. Any failure is printed, and super.onDestroy
     * still runs.
     */
    @Override
    protected void onDestroy () {
        Log.v("AlbumsList", "onDestroy");
        try {
        	handler.removeCallbacks(refreshTask);
        // Passing null removes every callback and message on this handler, including retries
        // posted by refreshTask.
        handler.removeCallbacksAndMessages(null);

  		unregisterReceiver (navigationReceiver);

        	if (noMusicDialog != null && noMusicDialog.isShowing()) {
                noMusicDialog.cancel();
                noMusicDialog.dismiss();
    		}
        	dialogDeferred = false;
        	if (albumListView != null) {
                albumListView.setAdapter(null);
            }
        	albumAdapter = null;

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onDestroy ();
    }

    /**
     * Opens the song list for the tapped album and finishes this screen. It forwards the artist
     * context plus the album id taken from the adapter's own copy of the items, and resets the
     * song list's scroll so it opens at the top. Any failure shows a toast instead.
     */
    @Override
    protected void onListItemClick (ListView l, View v, int position, long id) 
        {

        try
        {
            final Intent intent = new Intent (AlbumsList.this, AllSongsList.class);
                intent.putExtra("for-album_artist", isAlbumArtist);
                intent.putExtra("is-album_artist-null", albumArtistNull);
                intent.putExtra("artist-name", artistName);
                intent.putExtra("is-used-artist_name", artistNameUsed);

            try {
                // TextPair.albumId is also the artwork cache key. If the lookup fails, the next
                // screen still opens without an album id.
                intent.putExtra ("album-id", albumAdapter.items
                        .get(position).albumId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            
            AllSongsList.albumScrollPosition = 0;
            AllSongsList.albumScrollOffset = 0;
            

            startActivity (intent);
            overridePendingTransition(R.anim.translate_left_in, R.anim.translate_left_out);
            finish();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(this, "select item fail!", Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Saves which dialogs or notice were showing into static flags for the next onCreate and
     * unbinds the service, printing the error when it was not bound. It then stores the scroll
     * position for the current mode.
     */
    @Override
    protected void onPause() {
        noMusicDialogWasShowing = (this.noMusicDialog != null && this.noMusicDialog.isShowing());
        playerErrorWasShowing = (this.playerErrorDialog != null && this.playerErrorDialog.isShowing());
        cannotDisplayWasShown = (this.cannotDisplayText.getVisibility() == View.VISIBLE);
        try {
			unbindService(serviceConnection);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
        // save list state

        if (albumListView != null) {
                
            // For example, with row 12 first on screen and scrolled up 35 pixels, position 12 and
            // offset -35 are stored, and setSelectionFromTop(12, -35) later restores the same
            // scroll.
            final int curListPosition = albumListView.getFirstVisiblePosition ();
            
            if (isAlbumArtist) {
                artistListPosition = curListPosition;
                final View cv = albumListView.getChildAt (0);
                if (cv != null) {
                    // The first visible row's top is passed back to setSelectionFromTop when the
                    // list is refilled.
                    artistListOffset = cv.getTop ();
                }
            } else {
                albumListPosition = curListPosition;
                final View cv = albumListView.getChildAt (0);
                if (cv != null) {
                    albumListOffset = cv.getTop ();
                }
            }
        }
        
        super.onPause ();
    }
  
    /**
     * Marks the tab, persists state, and binds the service when none is held and the app has not
     * expired. It reflects an ongoing media scan in the footer and checks the service app's
     * installation and version. When ExpiryChecker.isAllowed returns true, playback is paused, an
     * end-of-support flag is saved and the announcement screen opens on top.
     */
    @Override
    protected void onResume () {
        
        Log.v ("AlbumsList", "onResume");
        MusicUtils.currentTabId = (isAlbumArtist) ? -1 : R.id.albumtab;
        super.onResume ();
        saveListState();
        
        if (playerService == null && !ExpiryChecker.isExpired()) {
        	// startServiceIfNeeded runs before the bind, and BIND_AUTO_CREATE creates the service
        	// if it is still absent when binding.
        	MusicUtils.startServiceIfNeeded(this.getApplicationContext());
        		this.bindService(new Intent(this, MusicPlayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // During a media scan the list is emptied and the footer shows the scanning text; a later
        // data.updated broadcast refills it.
        if(MusicUtils.mediaScanning) {
        	if (albumListView != null) {
                albumListView.setAdapter(null);
            }
        	if(footerText != null)
                footerText.setText(getString(R.string.media_scanning));
        } else {
            dialogDeferred = false;
        }

        System.out.println("PRDCV completed start at:" + System.currentTimeMillis());
        // serviceDialog is shown while the service app is missing and dismissed once it is
        // installed; the version check with 1 then shows nothing unless the app is installed.
        if(!DppPackageChecker.isServiceInstalled(getPackageManager())) {
            serviceDialog.show();
        } else if (serviceDialog.isShowing()){
            serviceDialog.dismiss();
        }
        checkServiceVersionDialog(1);

        prefStore = new PlayerPreferences(getSharedPreferences("musicplayer-pref", 0));

    	if (!ExpiryChecker.isAllowed(prefStore)) return;

        if (MusicPlayerService.instance != null)
        {
            MusicPlayerService.instance.pause();
            MusicPlayerService.instance.updateNotification();

        }

        prefStore.beginEdit();
        prefStore.setEndOfSupportAnnounce(true);
        prefStore.commitEdit();
        startActivity(new Intent(this, EndOfSupportAnnounceActivity.class));
    }
    
   
    /**
     * Dispatches on the action string. Each branch checks a different action, so one broadcast
     * runs at most one branch. Actions guarded by Playback.instance or MusicUtils.mainActivity are
     * ignored while either of them exists.
     */
    private BroadcastReceiver navigationReceiver = new BroadcastReceiver () {
        @Override
        public void onReceive (Context context, Intent intent) {
            if (intent == null || intent.getAction() == null)
                return;
            	
            // On connect, switches to landscape only if output is active and the screen is still
            // portrait, shows the connected icon and requires service version code 18.
            if(intent.getAction().equals ("com.zennolor.asc.cse.lch.musicplayer4dp.navi.connected")) {


                if (MusicUtils.outputState == OutputState.OUTPUT
                        && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            	carIcon.setImageResource (R.drawable.dp_02_head_connect_on);
                checkServiceVersionDialog(18);
                    
            	onUserActivity ();
            }
            if(intent.getAction().equals ("com.zennolor.asc.cse.lch.musicplayer4dp.navi.disconnected")) {

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

            	carIcon.setImageResource(R.drawable.dp_02_head_connect_off);
            	stopDimTimer ();
            }
            if(intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.backpress")) {
                    if (Playback.instance != null || MusicUtils.mainActivity != null)
                        return;
                    try {
                        // if playerErrorDialog is showing, ignore the backpress
                        if (playerErrorDialog == null || !playerErrorDialog.isShowing())
                        {
                            onBackPressed();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
            }
            if(intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.menupress")) {
            }

            // On fresh data, the artwork cache is replaced so old bitmaps are not reused. Any
            // pending poll is then dropped and a new poll cycle starts at once; the broadcast is
            // ignored while a scan is still running.
            if(intent.getAction().equals ("com.zennolor.asc.cse.lch.musicplayer4dp.music.data.updated") && !MusicUtils.mediaScanning) {

                initArtworkCache();

                handler.removeCallbacks(refreshTask);
                handler.removeCallbacksAndMessages(null);
                handler.post(refreshTask);
            }
            // When a scan starts, the artist mode leaves via onBackPressed, and the all-albums
            // mode empties the list and shows the scanning text.
            if(intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.music.data.updating")) {
                if (MusicUtils.mediaScanning) {
                	if (isAlbumArtist) {
            			onBackPressed();
            		} else {
            			if (albumListView != null) {
                            albumListView.setAdapter(null);
                        }
        				if (footerText != null)
                            footerText.setText(getString(R.string.media_scanning));
                	}
                }
            }
            // Replaces any open error dialog with a new one, or, while driving, hides the list
            // behind the cannot-display notice instead; it then sets lastPlayOk on the service.
            if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.playerror")) {
                if (Playback.instance != null || MusicUtils.mainActivity != null) {
                    return;
                }
               // Close the error dialog if it is showing
               if(playerErrorDialog != null && playerErrorDialog.isShowing()) {
                   playerErrorDialog.dismiss();
               }

               if (MusicUtils.driving) {
            	   cannotDisplayText.setVisibility(View.VISIBLE);
                   albumListView.setVisibility(View.INVISIBLE);
               }
               else {
            	   playerErrorDialog = MusicUtils.showPlaybackError(thisActivity, playerService);
               }
               if (playerService!=null) playerService.lastPlayOk=true;
            }
            if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.launcher")) {

                if (Playback.instance != null || MusicUtils.mainActivity != null) {
                    return;
                }
                MusicUtils.launchDriverPass(thisActivity, false);

            }
            
            // When driving ends and the notice was covering the list, the list shows again and the
            // hidden dialog reopens: the no-music dialog when deferred, otherwise the playback
            // error.
            if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.driving.stop")) {
                if (cannotDisplayText.getVisibility() == View.VISIBLE) {
                    cannotDisplayText.setVisibility(View.INVISIBLE);
                    albumListView.setVisibility(View.VISIBLE);

                    if (playerErrorDialog != null && playerErrorDialog.isShowing())
                      	  	playerErrorDialog.dismiss();

                    if (dialogDeferred) {
                        noMusicDialog = showNoMusicDialog();
                    }
                    else {
                        playerErrorDialog = MusicUtils.showPlaybackError(thisActivity, playerService);
                    }
                }
            }
            
            // When driving starts and a dialog is open, the list is hidden behind the notice,
            // dialogDeferred records whether it was the no-music dialog, and that dialog is
            // dismissed.
            if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.navi.driving.start")) {
            	if ((noMusicDialog != null && noMusicDialog.isShowing()) || (playerErrorDialog != null && playerErrorDialog.isShowing())) {
            		cannotDisplayText.setVisibility(View.VISIBLE);
            		albumListView.setVisibility(View.INVISIBLE);
                    Dialog d;
            		if (noMusicDialog != null && noMusicDialog.isShowing()) {
                        dialogDeferred = true;
                        d = noMusicDialog;
                    }
            		else {
                        dialogDeferred = false;
                        d = playerErrorDialog;
            		}
                    d.dismiss();
            	}
            }
            
        }
    };


    /**
     * Loads one row's artwork off the main thread and stores it in the cache. Back on the main
     * thread it puts the art into the row only if that row still shows the same position. The row
     * is held weakly, so a task does not keep a discarded view alive.
     */
    private class ArtworkLoadTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<View> viewRef;
        TextPair item;
        Bitmap result;
        long albumId;
        private int pos;

        public ArtworkLoadTask(View v, TextPair item, int pos) {
            viewRef = new WeakReference<View>(v);
            this.item = item;
            this.pos = pos;
        }
        @Override
        protected Void doInBackground(Void... params) {
            if (item != null) {
                albumId = item.albumId;

                try
                {
                    // Song id -1 makes loadAlbumArt use only the album id. A null result becomes
                    // the default art, which is then cached under this album id too, so later rows
                    // for it skip the load.
                    result = loadAlbumArt(getApplicationContext(),-1, albumId, true);
                    if (result==null)
                        result = getDefaultArtwork(AlbumsList.this);

                    cacheArtwork(albumId, result);

                }
                catch (OutOfMemoryError ex){
                    // Decoding failures, including running out of memory, leave result null, so
                    // the row keeps its cleared image.
                    result = null;
                    ex.printStackTrace();
                }

                catch (Exception ex) {
                    result = null;
                    ex.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {

            if (isCancelled()) result = null;

            if (viewRef == null) {
                return;
            }
            // Confirm view is not being used by different item
            View v = viewRef.get();
            if (v == null) {
                return;
            }

            if (albumListView != null)
            {
                try {
                    // Rows are recycled by getView, so the view may now show another position; the
                    // bitmap is applied only while getPositionForView still equals the position
                    // the task was made for. A task for row 3 whose view now holds row 15 returns
                    // here, and row 15's own task sets its art.
                    int position = albumListView.getPositionForView(v);
                    Log.v("AlbumsList", "position: " + position + ",this.pos: " + pos);

                    if (position != pos) return;
                }
                catch (Exception ex){
                    ex.printStackTrace();
                    return;
                }
            }

            try {
                // The row background differs by mode: the bottom-line drawable in the artist mode,
                // the top-line drawable otherwise.
                if (isAlbumArtist) {
                    try
                    {
                        v.setBackgroundResource(R.drawable.dp_02_line_albumlist2_bottom);

                    }
                    catch (OutOfMemoryError ex)
                    {
                        System.gc();
                        ex.printStackTrace();
                    }
                }
                try {
                    if (!isAlbumArtist)
                        v.setBackgroundResource(R.drawable.dp_02_line_albumlist2_top);
                    ImageView artworkImageView = (ImageView) v.findViewById(R.id.imv_artwork);
                    if (result != null)
                        artworkImageView.setImageBitmap(result);

                }
                catch (OutOfMemoryError ex){
                    System.gc();
                    ex.printStackTrace();
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
            catch (Exception ex ){
                ex.printStackTrace();
            }
            super.onPostExecute(param);
        }
    }


    /**
     * Adapter over its own copy of the album list. getCount and getView read that copy, so
     * clearing or replacing the service's list does not change the rows already shown.
     */
    class AlbumAdapter extends ArrayAdapter<TextPair> {
	
	    Context context;
	    int layoutResourceId;
	
	    public ArrayList<TextPair> items;

        public AlbumAdapter(Context context, int layoutResourceId,
			ArrayList<TextPair> items) {
	        super(context, layoutResourceId, items);
	        this.layoutResourceId = layoutResourceId;
	        this.context = context;
	        this.items = new ArrayList<TextPair> (items);
	    }
	    
	    @Override
	    public int getCount () {
            if (items != null)
                return items.size();
            return 0;
	    }
	    
	    @Override
	    public View getView (int position, View convertView, ViewGroup parent) {
	        
	        // Reuses the recycled row when one is given, so it may still show an older bitmap
	        // until that is cleared or replaced below.
	        View row = convertView;
	        if (row == null) {
	            LayoutInflater inflater = ((Activity) context).getLayoutInflater ();	
	            row = inflater.inflate (layoutResourceId, parent, false);
	        }
	        
	        TextPair item = null;
            try {
                item = items.get(position);
            }
            catch (NullPointerException ex){
                ex.printStackTrace();
            }
            catch (ArrayIndexOutOfBoundsException ex){
                ex.printStackTrace();
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
	        // When the item lookup fails, the row is returned as it was, without new text or art.
	        if (item == null || row == null) return row;
	        
	        	String albumName = item.title;
	            String artistName = item.artist;
                // Empty or missing names are replaced by fixed placeholder labels, so the artist
                // check below always passes.
                if (artistName ==null || artistName.isEmpty()) artistName = "不明なアーティスト";
                if (albumName == null || albumName.isEmpty()) albumName = "不明なアルバム";
	            
	            TextView albumTextView = (TextView)row.findViewById(R.id.tv_album);
	            TextView artistTextView = (TextView)row.findViewById(R.id.tv_artist);
	            albumTextView.setText(albumName);
	            if(!artistName.isEmpty()) {
	            	artistTextView.setText(artistName);
	            }
	
	            // A cache hit sets the art at once. On a miss the image is cleared, so a recycled
	            // row does not show another album's art, and a background load is queued.
	            Bitmap cacheArt = getCachedArtwork(item.albumId);
	            ImageView artworkImageView = (ImageView) row.findViewById(R.id.imv_artwork);
	            if (cacheArt != null) {
	                artworkImageView.setImageBitmap(cacheArt);
                } else if ( this.items != null && this.items.size()>position) {
                    artworkImageView.setImageBitmap(null);

                    if (artworkQueue == null)
                    {
                        artworkQueue = new TaskQueue();
                    }
                    artworkQueue.enqueueArtworkLoad(row, item, position);
                } 

			return row;
		}
	}

	// Queries the albums of the selected artist in the background.
    class AlbumLoadTask extends AsyncTask<Void, Void, Void> {
    
	    /**
	     * Picks the query arguments from the artist flags. A null album artist with artistNameUsed
	     * queries by name with true; a null album artist otherwise queries with null and false; a
	     * known album artist queries by name with false. Nothing runs in the all-albums mode.
	     */
	    @Override
	    protected Void doInBackground(Void... params) {
               if (playerService != null && isAlbumArtist) {
                   if (albumArtistNull) {
                       if (artistNameUsed) {
                           playerService.queryAlbumsOfArtist(artistName, true);
                       }
                       else {
                           playerService.queryAlbumsOfArtist(null, false);

                       }
                   }
                   else {
                       playerService.queryAlbumsOfArtist(artistName, false);

                   }
               }
	        return null;
	    }
	    
	    /**
	     * Before the query, the old artist list is cleared and nulled on the main thread, so
	     * refreshTask waits for the new results instead of showing the previous artist's albums.
	     */
	    @Override
	    protected void onPreExecute() {
	        if (isAlbumArtist && playerService != null && playerService.artistAlbums != null) {
	        	playerService.artistAlbums.clear();
	        	playerService.artistAlbums = null;
	        }
	        if (albumListView != null) {
                albumListView.setAdapter(null);
            }
	        super.onPreExecute ();
	    }
	}

    // Keeps at most 20 artwork tasks, cancelling the oldest one when full.
    class TaskQueue
    {
        private final int maxTasks = 20;
        int taskCount;

        ArrayBlockingQueue<ArtworkLoadTask> pendingTasks;
        public TaskQueue () {
            if (pendingTasks != null && pendingTasks.size()>0)
            {
                while (pendingTasks.size()>0)
                {
                    ArtworkLoadTask task = pendingTasks.poll();
                    if (task!=null)
                    task.cancel(true);
                }
            }
            pendingTasks = new ArrayBlockingQueue<ArtworkLoadTask>(maxTasks);
            taskCount = 0;
        }

        /**
         * Starts the task at once and then records it; the queue only tracks tasks so they can be
         * cancelled. With 20 tracked, the oldest is polled and cancelled first, so the 21st row
         * load cancels the first, and a cancelled task does not apply its result. Finished tasks
         * stay tracked, so the count holds at 20 from then on.
         */
        public void enqueueArtworkLoad(View v, TextPair item, int pos)
        {
            ArtworkLoadTask task = new ArtworkLoadTask(v, item, pos);
            task.execute();
            if (pendingTasks==null)
            {
                pendingTasks =new ArrayBlockingQueue<ArtworkLoadTask>(maxTasks);
                taskCount = 0;
                try {
                    pendingTasks.put(task);
                    taskCount++;
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                return;
            }
            try {
                if (taskCount == maxTasks) {
                    ArtworkLoadTask top = pendingTasks.poll();
                    taskCount--;
                    if (top != null) top.cancel(true);
                }

                pendingTasks.put(task);
                taskCount++;
            }
            catch (InterruptedException ex)
            {
                Log.v("AlbumsList",ex.toString());
            }
        }
    }

    /**
     * Stores only the first bitmap for an album id; later calls with the same id keep the existing
     * entry.
     */
    public void cacheArtwork(long id, Bitmap bitmap)
    {
        Bitmap bmp = getCachedArtwork(id);
        if (bmp == null)
            if (cachedAlbumArts != null)
                cachedAlbumArts.put(String.valueOf(id), bitmap);
    }

    /**
     * Replaces the shared cache with a new empty one sized at one eighth of the heap limit in
     * kilobytes; the old bitmaps can no longer be found through it, so every row reloads its art.
     */
    public void initArtworkCache () {

        if (cachedAlbumArts != null)
            cachedAlbumArts = null;

        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;

        cachedAlbumArts = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {

                return bitmap.getByteCount() / 1024;
            }
        };
    }

     /**
      * Looks up by the album id as a decimal string, so id 1234 maps to key 1234; returns null
      * when the cache is unset or the id is absent.
      */
     public Bitmap getCachedArtwork (long albumId) {

        if (cachedAlbumArts != null)
            return cachedAlbumArts.get(String.valueOf(albumId));

        return null;
    }

}
