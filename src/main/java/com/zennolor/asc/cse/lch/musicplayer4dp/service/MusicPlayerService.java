/*
 * Runs music playback as a bound Android service. It loads the device's music library from
 * MediaStore into lists and id arrays, and keeps a play queue: every song in album order, one
 * album under album repeat, or a shuffled copy in random mode. A single MediaPlayer field plays
 * through that queue. onCreate checks audio permissions, registers receivers and folder watchers,
 * and starts InitTask, which loads the library in the background and then restores the saved song,
 * offset and modes through PlayerPreferences and AppState. Playback calls move playPosition or
 * randomPosition and go through loadCurrentSong to playSongById; savePlayState writes the state
 * back, and NaviEventListener turns DppManager events into pauses, track changes and broadcasts.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.zennolor.asc.cse.lch.dppclient.data.ConnectionErrorCode;
import com.zennolor.asc.cse.lch.dppclient.data.ConnectionState;
import com.zennolor.asc.cse.lch.dppclient.data.DrivingStatus;
import com.zennolor.asc.cse.lch.dppclient.data.KeyState;
import com.zennolor.asc.cse.lch.dppclient.data.KeyType;
import com.zennolor.asc.cse.lch.dppclient.data.NegotiationState;
import com.zennolor.asc.cse.lch.dppclient.data.OutputState;
import com.zennolor.asc.cse.lch.dppclient.dto.DppAppInfo;
import com.zennolor.asc.cse.lch.dppclient.dto.DppNaviInfo;
import com.zennolor.asc.cse.lch.dppclient.dto.DppTouchEvent;
import com.zennolor.asc.cse.lch.dppclient.dto.NaviVersion;
import com.zennolor.asc.cse.lch.musicplayer4dp.R;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.Playback;
import com.zennolor.asc.cse.lch.musicplayer4dp.common.PlayerReceiver;

import app.dpp.DppApplication;
import app.dpp.DppEventListener;
import app.dpp.DppManager;
import app.dpp.DppService;
import dpp.message.DppCommand;
import app.music.AppState;
import app.music.Constants;
import app.music.DppInfoFactory;
import app.music.ExpiryChecker;
import app.music.FlaggedText;
import app.music.MusicFolderListener;
import app.music.MusicUtils;
import app.music.PlayerPreferences;
import app.music.SongEntry;
import app.music.TextPair;
import app.music.TrackInfo;
import app.music.VideoFileObserver;
import app.support.PermissionHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;


public class MusicPlayerService extends Service implements
        MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnErrorListener {
    /**
     * Assigned in onCreate only after the permission check passes, so it stays null when the
     * service stops itself for lack of permissions; other code can reach the running service
     * through it without binding.
     */
    public static MusicPlayerService instance = null;
    /**
     * Static list of directory watchers. onDestroy stops each one and sets the list to null, so
     * every method that adds to it first recreates it when null.
     */
    static private ArrayList<MusicFolderListener> folderObservers = new ArrayList<MusicFolderListener>();
    /**
     * Also serves as a flag: showNotification sets it, while updateNotification and
     * cancelNotification reset it to null after use. updatePlayState and advance test it for null
     * to decide whether the custom notification must be built again.
     */
    NotificationManager notificationManager;
    PlayerReceiver playerReceiver;
    ControlReceiver controlReceiver;
    /**
     * False until InitTask has loaded the library; savePlayState returns early while it is false,
     * so a half-loaded library cannot overwrite the saved state.
     */
    public boolean serviceReady = false;
    /**
     * Set once a player has been prepared by restorePlayState or playSongById; startIfNeeded fills
     * the current-song fields only while it is still false.
     */
    boolean playbackStarted = false;
    /**
     * audio manager
     */
    private AudioManager audioManager;
    // used to play media
    private MediaPlayer mediaPlayer;
    /**
     * Holds the open cursor from the last loadRepeatAlbum; the previous one is closed when it is
     * replaced.
     */
    public Cursor playingCursor = null;
    // service IBinder
    private final LocalBinder binder = new LocalBinder();
    /**
     * The default play queue. playPosition indexes into it whenever repeatAlbumMode is false.
     */
    public long[] albumOrderedSongIds;
    private VideoFileObserver cameraObserver;
    private PlayerPreferences preferences;
    /**
     * RemoteViews of the last showNotification; updatePlayState swaps the control icon in it and
     * reposts the stored notification.
     */
    RemoteViews notificationViews;
    // set to skip showing the notification on the next playSongById
    boolean suppressNotification = false;
    /**
     * Caches the ordered song ids of one album for getPosInAlbum; queryAlbums drops it whenever
     * the library is reloaded.
     */
    private AlbumSongCache albumSongCache = null;
    Notification notification;
    /**
     * Registered on the DppManager in onCreate and removed in onDestroy.
     */
    NaviEventListener naviListener = new NaviEventListener();


    /**
     * Walks the tree depth first and adds one MusicFolderListener for every subdirectory at any
     * depth, but not for dir itself, which callers add. The listeners are only created here;
     * onStartCommand starts all of them. listFiles gives null for a path that is not a readable
     * directory, which ends the walk.
     */
    private void watchSubfolders(File dir) {
        File[] files = dir.listFiles();
        if (files == null || files.length == 0)
            return;
        for (File f : files) {
            if (f == null) continue;
            if (f.isDirectory()) {
                if (folderObservers == null)
                    folderObservers = new ArrayList<MusicFolderListener>();
                folderObservers.add(new MusicFolderListener(f.getPath(), this));
                watchSubfolders(f);
            }
        }
    }


    /**
     * play current song
     */

    private boolean loadCurrentSong() {
        // Picks the id from the queue of the current mode: songRandomArray at randomPosition in
        // random mode, otherwise songRepeatAlbumArray or albumOrderedSongIds at playPosition. It
        // returns false when that array is missing or the index is past its end. When the id is no
        // longer in MediaStore, info stays null, nothing plays and the method still returns true.
        TrackInfo info = null;
        try {
            {
                // userSelected is set by playFromTab. That method has already pinned the picked
                // song at playPosition, so the ordered branch plays it. Example: the user picks
                // the song at index 5 with shuffle on, so the ordered queue at 5 is played, and
                // updateRandomArray has also put it at randomPosition 5.
                if (randomMode && !userSelected) {
                    if (songRandomArray == null || songRandomArray.length == 0) {
                        Log.e(TAG, "songRandomArray is not updated yet");
                        return false;
                    } else if (songRandomArray.length <= randomPosition) {
                        Log.e(TAG, "songRandomArray is not updated yet");
                        return false;
                    } else {
                        info = findSongById(songRandomArray[randomPosition]);
                        // playPosition follows the random pick into the queue of the mode (the
                        // album in album repeat). findIndexInAlbum gives 0 when the id is absent.
                        playPosition = findIndexInAlbum(songRandomArray[randomPosition]);
                    }
                } else {
                    // Cleared here so that only the first load after playFromTab bypasses the
                    // shuffled array; later loads in random mode use songRandomArray again.
                    userSelected = false;
                    long id = -1;
                    if (repeatAlbumMode) {
                        if (songRepeatAlbumArray == null || songRepeatAlbumArray.length == 0) {
                            Log.e(TAG, "play(): songRepeatAlbumArray is not updated");
                            return false;
                        } else if (songRepeatAlbumArray.length <= playPosition) {
                            Log.e(TAG, "play(): songRepeatAlbumArray is not updated");
                            return false;
                        } else {
                            id = songRepeatAlbumArray[playPosition];
                            info = findSongById(id);
                        }
                    } else {
                        if (albumOrderedSongIds == null || albumOrderedSongIds.length == 0) {
                            Log.e(TAG, "play(): songAllGrouped is not updated");
                            return false;
                        } else if (albumOrderedSongIds.length <= playPosition) {
                            Log.e(TAG, "play(): songAllGrouped is not updated");
                            return false;
                        } else {
                            id = albumOrderedSongIds[playPosition];
                            info = findSongById(id);
                        }
                    }

                }
                // The current fields are filled before playSongById because showNotification,
                // which it calls, reads currentTitle, currentAlbum, currentArtist and the ids.
                if (info != null) {
                    currentFilePath = info.path;
                    currentSongId = info.id;
                    currentTitle = info.title;
                    currentAlbum = info.album;
                    currentAlbumId = info.albumId;
                    currentArtist = info.artist;
                    currentDuration = info.duration;
                    currentTrackNo = info.track;
                    currentSongPath = info.path;
                    // Gives a string such as "3/12": the song's 1-based place in its album and the
                    // album's song count.
                    currentPosInAlbum = getPosInAlbum(info);
                    playSongById(currentSongId);
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "play() meet exception: " + e);

            return false;
        }

    }

    /**
     * Runs on the InitTask worker thread. AppState.currentIndex only changes the order of the
     * three list queries; every case runs all three. The play queue is built after them.
     */
    private void loadLibrary() {
        switch (AppState.currentIndex) {
            case 1:
                queryAlbums();
                queryArtists();
                queryAllSongs();
                break;
            case 2:
                queryArtists();
                queryAlbums();
                queryAllSongs();
                break;
            case 3:
                queryAllSongs();
                queryAlbums();
                queryArtists();
                break;
            default:
                queryAlbums();
                queryArtists();
                queryAllSongs();
                break;
        }

        // Built last and outside the switch, because the queue it fills is needed in every case,
        // including by restoreSavedState right after loading.
        queryAllSongsGroupByAlbum();
    }

    /**
     * find a song by id
     */
    private TrackInfo findSongById(long id) {


        // Looks up a single row by _ID with the shared projection and closes the cursor on both
        // paths. It returns null when no row matches, for example after the file was deleted.
        String sel = MediaStore.Audio.Media._ID + " =" + id;
        Cursor cursor = MusicUtils.queryContent(getApplicationContext(),
                songUri, songProjection, sel, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            TrackInfo info = new TrackInfo(getApplicationContext(), cursor);
            cursor.close();
            return info;
        }
        if (cursor != null)
            cursor.close();
        Log.v(TAG, "id not found, id: " + id);
        return null;
    }

    /**
     * Registers this service as the focus listener for the music stream; the request result is not
     * checked, so playback starts even if focus is denied.
     */
    private void requestFocus() {
        if (audioManager != null)
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * prepare current song without starting playback
     */

    private void restorePlayState() {
        // Chooses the song the same way loadCurrentSong does, but only prepares a new player
        // without starting it. On a failed prepare the player is released and mediaPlayer is left
        // null, so later calls such as togglePlay see no player and load the song again.
        Log.v(TAG, "restorePlayState");
        TrackInfo info = null;
        try {
            {
                if (randomMode && !userSelected) {
                    if (songRandomArray == null || songRandomArray.length == 0) {
                        Log.e(TAG, "songRandomArray is not updated yet");

                        return;
                    } else if (songRandomArray.length <= randomPosition) {
                        Log.e(TAG, "songRandomArray is not updated yet");

                        return;
                    } else {
                        info = findSongById(songRandomArray[randomPosition]);
                        playPosition = findIndexInAlbum(songRandomArray[randomPosition]);
                    }
                } else {
                    userSelected = false;
                    long id = -1;
                    if (repeatAlbumMode) {
                        if (songRepeatAlbumArray == null || songRepeatAlbumArray.length == 0) {
                            Log.e(TAG, "play(): songRepeatAlbumArray is not updated");


                            return;
                        } else if (songRepeatAlbumArray.length <= playPosition) {
                            Log.e(TAG, "play(): songRepeatAlbumArray is not updated");


                            return;
                        } else {
                            id = songRepeatAlbumArray[playPosition];
                            info = findSongById(id);
                        }
                    } else {
                        if (albumOrderedSongIds == null || albumOrderedSongIds.length == 0) {
                            Log.e(TAG, "play(): songAllGrouped is not updated");


                            return;
                        } else if (albumOrderedSongIds.length <= playPosition) {
                            Log.e(TAG, "play(): songAllGrouped is not updated");


                            return;
                        } else {
                            id = albumOrderedSongIds[playPosition];
                            info = findSongById(id);
                        }
                    }

                }
                if (info != null) {
                    currentFilePath = info.path;
                    currentSongId = info.id;
                    currentTitle = info.title;
                    currentAlbum = info.album;
                    currentAlbumId = info.albumId;
                    currentArtist = info.artist;
                    currentDuration = info.duration;
                    currentTrackNo = info.track;
                    currentSongPath = info.path;
                    currentPosInAlbum = getPosInAlbum(info);
                    // The old player is stopped and released first, and releasePlayer also
                    // refreshes the notification.
                    releasePlayer();
                    if (currentSongId != -1) {
                        Uri trackUri = ContentUris.withAppendedId(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                currentSongId);
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.setOnCompletionListener(this);
                        mediaPlayer.setOnErrorListener(this);

                        try {
                            mediaPlayer.setDataSource(getApplicationContext(), trackUri);

                            mediaPlayer.prepare();
                            // newSongFlag lets consumeSongChange report the new song to the UI
                            // once.
                            newSongFlag = true;
                            playbackStarted = true;
                            sendBroadcast(new Intent("ui.need.update"));
                            Log.v(TAG, "broad cast intent update UI 1");
                        } catch (IOException e) {
                            try {
                                mediaPlayer.stop();
                                mediaPlayer.release();
                                mediaPlayer = null;
                            } catch (Exception exception) {
                                mediaPlayer.release();
                                mediaPlayer = null;
                                exception.printStackTrace();
                            }


                        } catch (Exception e) {

                            try {
                                mediaPlayer.stop();
                                mediaPlayer.release();
                                mediaPlayer = null;
                            } catch (Exception exception) {
                                if (mediaPlayer != null)
                                    mediaPlayer.release();
                                mediaPlayer = null;
                                exception.printStackTrace();
                            }
                        }
                    }
                    // Runs even when preparing failed; savePlayState then records position 0 and
                    // not playing.
                    savePlayState();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "play() meet exception: " + e);

        }


    }

    /**
     * Runs on the main thread from InitTask.onPostExecute, after loadLibrary, because the
     * indexOfId calls below need albumOrderedSongIds to be filled.
     */
    private void restoreSavedState() {
        preferences = new PlayerPreferences(getSharedPreferences("musicplayer-pref",
                MODE_PRIVATE));
        // restoreAppdata is skipped while AppState.appDataRestored is set. The AppState values already
        // in memory are used as they are.
        if (!AppState.appDataRestored) {
            preferences.restoreAppdata();
        }
        currentSongId = AppState.playingSongId;
        Log.v(TAG, "currentSongId: " + currentSongId + ", currentPos: " + playPosition);
        // Null when the saved song has been removed, which sends control to the reset branch
        // below.
        TrackInfo info = findSongById(AppState.playingSongId);


        repeatMode = AppState.repeatMode;

        randomMode = AppState.randomMode;
        // Cleared so that a restored queue is never the artist song list.
        artistAlbumFlag = false;

        if (AppState.playingSongId >= 0 && info != null) {
            currentFilePath = info.path;
            currentSongId = info.id;
            currentTitle = info.title;
            currentAlbum = info.album;
            currentAlbumId = info.albumId;
            try {
                // lastAlbumId is the album that loadRepeatAlbum reloads when artistAlbumFlag is
                // set.
                lastAlbumId = currentAlbumId;
            } catch (Exception e) {
                e.printStackTrace();
            }
            currentArtist = info.artist;
            currentDuration = info.duration;
            currentTrackNo = info.track;

            // playPosition (randomPosition in random mode) is re-pointed at the restored song in the
            // list its mode plays from. It is -1 when the id is not in that list.
            switch (repeatMode) {
                case REPEAT_ALL:
                    if (randomMode) {
                        // updateRandomArray pins the song at the current playPosition (0 unless
                        // set earlier) and shuffles the rest; indexOfId then finds where the
                        // restored song landed. Example: the restored id lands at slot 7 of the
                        // shuffle, so randomPosition becomes 7.
                        updateRandomArray(albumOrderedSongIds);
                        randomPosition = indexOfId(songRandomArray, info.id);
                    } else {
                        playPosition = indexOfId(albumOrderedSongIds, info.id);
                    }
                    break;
                case REPEAT_ALBUM:
                    repeatAlbumMode = true;
                    loadRepeatAlbum();
                    if (randomMode) {
                        updateRandomArray(songRepeatAlbumArray);
                        randomPosition = indexOfId(songRandomArray, info.id);
                    } else {
                        updateRandomArray(songRepeatAlbumArray);
                        playPosition = indexOfId(songRepeatAlbumArray, info.id);
                    }
                    break;
                case REPEAT_TUNE:
                    if (randomMode) {
                        updateRandomArray(albumOrderedSongIds);
                        randomPosition = indexOfId(songRandomArray, info.id);
                    } else {
                        playPosition = indexOfId(albumOrderedSongIds, info.id);
                    }
                    break;
                default:
                    break;
            }

            // A restored session starts paused; the player is only prepared and sought, never
            // started.
            AppState.playing = false;
            // restorePlayState ends in savePlayState, which overwrites AppState.playingSongPosition
            // with the new player's position of 0. The saved offset is kept here and written back,
            // so the seek below resumes where the last session stopped.
            int lastPos = AppState.playingSongPosition;
            restorePlayState();
            AppState.playingSongPosition = lastPos;
            if (mediaPlayer != null) {
                try {
                    // The offset is in milliseconds on the freshly prepared player.
                    mediaPlayer.seekTo(lastPos);
                    updateNotification();
                } catch (Exception e) {
                    e.printStackTrace();
                    savePlayState();
                    if (mediaPlayer != null)
                        mediaPlayer.release();
                    mediaPlayer = null;

                }
            }
        } else {
            // No saved song, or it no longer exists: AppState is reset to defaults and the queue
            // starts at index 0 of the full list.
            Log.v(TAG, "cannot resume playing");
            AppState.playbackAlbumId = -1;
            AppState.randomMode = false;
            AppState.playbackAlbumArtistNull = false;
            AppState.playbackArtistName = "不明なアーティスト";
            AppState.playingSongPosition = 0;

            artistAlbumFlag = false;
            randomMode = false;
            playPosition = 0;
            if (albumOrderedSongIds != null && albumOrderedSongIds.length > 0) {
                currentSongId = albumOrderedSongIds[0];
                // In album repeat the queue is the album of that first song.
                if (repeatMode == Constants.RepeatMode.REPEAT_ALBUM) {
                    currentAlbumId = findSongById(currentSongId).albumId;
                    repeatAlbumMode = true;
                    loadRepeatAlbum();
                }
            }
            restorePlayState();
            updateNotification();
        }

        // Runs after the state is restored; it uses allSongs, which loadLibrary filled.
        startFolderScan();
    }

    /**
     * Copies the current song id, playback offset, playing flag and modes into AppState and then
     * persists them with preferences.saveAppdata. It does nothing without the audio-read
     * permissions (media audio on Android 13 and later, storage before) or before InitTask has
     * finished.
     */
    private void savePlayState() {

        Log.v(TAG, "savePlaying preference: " + currentSongId);
        String[] permission = new String[0];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permission = PermissionHelper.mediaAudioPermissions;
        } else {
            permission = PermissionHelper.storagePermissions;
        }
        if (!PermissionHelper.hasPermissions(MusicPlayerService.this, permission))
            return;
        if (!serviceReady)
            return;

        // -1 means no song is loaded, so the previously saved id is kept.
        if (currentSongId != -1) {

            try {
                AppState.playingSongId = currentSongId;
            } catch (Exception e) {

            }


        }
        if (mediaPlayer != null) {
            try {
                // If the player throws here, it is released and the state is saved as position 0,
                // not playing.
                AppState.playingSongPosition = mediaPlayer.getCurrentPosition();
                AppState.playing = mediaPlayer.isPlaying();
            } catch (Exception e) {
                AppState.playingSongPosition = 0;
                AppState.playing = false;
                if (mediaPlayer != null)
                    mediaPlayer.release();
                mediaPlayer = null;
                e.printStackTrace();
            }

        } else {
            AppState.playingSongPosition = 0;
            AppState.playing = false;
        }
        AppState.repeatMode = repeatMode;
        AppState.randomMode = randomMode;

        preferences.saveAppdata();


    }

    /*
    get the position of a song in the album ordered song list, or in the album in album repeat
     */
    private int findIndexInAlbum(long songId) {
        // Linear search that returns the first match. Unlike indexOfId it returns 0, not -1, when
        // the id is absent or the queue is null. Example: queue {7, 9, 4} gives 2 for id 4 and 0
        // for id 5.
        int index = 0;
        long[] queue = repeatAlbumMode ? songRepeatAlbumArray : albumOrderedSongIds;
        if (queue != null) {
            for (int i = 0; i < queue.length; i++) {
                if (songId == queue[i]) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    /**
     * send play error
     */

    private void sendPlayError() {
        // Sent with no extras, from playSongById when a song cannot be started and from onError.
        Intent errorIntent = new Intent(
                "com.zennolor.asc.cse.lch.musicplayer4dp.playerror"
        );
        sendBroadcast(errorIntent);
    }

    /**
     * Read-and-clear: after playSongById or restorePlayState sets the flag, the first call returns
     * true and every later call returns false until the next song.
     */
    public boolean consumeSongChange() {
        if (newSongFlag) {
            newSongFlag = false;
            return true;
        }
        return false;
    }


    /**
     * Builds the custom notification with artwork, title, album and artist, a control button and a
     * cancel button that both send broadcasts, and a tap action that opens Playback. It posts with
     * id 1, the same id that onCreate and updateNotification use, so each replaces the other.
     * Setting notificationManager here is what lets updatePlayState repost later instead of
     * rebuilding.
     */
    private void showNotification() {
        // create notification manager first
        notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        int icon = R.drawable.notification;
        CharSequence tickerText = Constants.appName;

        long when = System.currentTimeMillis();
        notification = new Notification(icon, tickerText, when);
        notificationViews = new RemoteViews(this.getPackageName(),
                R.layout.notification_main);

        // Artwork is set only when both ids are known; otherwise the layout's own image stays.
        if (currentSongId != -1 && currentAlbumId != -1) {
            Bitmap bitmap = MusicUtils.getArtworkOrDefault(
                    getApplicationContext(), currentSongId, currentAlbumId);
            notificationViews.setImageViewBitmap(R.id.notification_artwork,
                    bitmap);
        }

        notificationViews.setTextViewText(R.id.notification_title, currentTitle);
        notificationViews.setTextViewText(R.id.notification_album, currentAlbum);
        notificationViews
                .setTextViewText(R.id.notification_artist, currentArtist);

        // Both buttons use request code 0, but their actions differ, so they are distinct
        // PendingIntents; ControlReceiver, registered in onCreate, handles them.
        PendingIntent pending = PendingIntent.getBroadcast(this, 0, new Intent(
                        "com.zennolor.asc.cse.lch.musicplayer4dp.notification.control"),
                PendingIntent.FLAG_IMMUTABLE);
        notificationViews.setOnClickPendingIntent(R.id.notification_control,
                pending);

        PendingIntent cancelPending = PendingIntent.getBroadcast(this, 0,
                new Intent("com.zennolor.asc.cse.lch.musicplayer4dp.notification.cancel"),
                PendingIntent.FLAG_IMMUTABLE);
        notificationViews.setOnClickPendingIntent(R.id.notification_cancel,
                cancelPending);

        Intent startPlayback = new Intent(this, Playback.class);
        startPlayback.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent playbackPendingIntent = PendingIntent.getActivity(this,
                0, startPlayback, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notification.contentView = notificationViews;
        notification.contentIntent = playbackPendingIntent;
        // On API 26 and later the notification built above is replaced by one from
        // Notification.Builder on the "default" channel; the notification field then points to the
        // new one, which updatePlayState reposts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            {
                Notification.Builder builder = new Notification.Builder(
                        getApplicationContext(), "default");
                builder.setSmallIcon(R.drawable.notification)
                        .setCustomContentView(notificationViews)
                        .setCustomBigContentView(notificationViews)
                        .setContentIntent(playbackPendingIntent)
                        .setAutoCancel(false).setWhen(System.currentTimeMillis());
                notification = builder.build();
                // FLAG_NO_CLEAR keeps the notification in place when the user clears all
                // notifications.
                notification.flags = Notification.FLAG_NO_CLEAR;
            }

        }
        notificationManager.notify(1, notification);

    }

    /**
     * Stops the watchers started by the last startFolderScan; the list itself is kept and is
     * replaced by the next scan's onPreExecute.
     */
    private void stopWatchers() {
        if (tempWatchers != null && tempWatchers.size() > 0) {
            for (MusicFolderListener w : tempWatchers) {
                w.stopWatching();
            }

        }
    }

    /**
     * find a song's album position and total album count.
     */
    private String getPosInAlbum(TrackInfo info) {
        // Returns "index/total" with a 1-based index. A cache miss pages through the album's songs
        // from MediaStore, sorts them with SongEntry.SongComparator, the comparator that also
        // orders albumOrderedSongIds, and caches their ids as strings. A song not found in the
        // list gives index 0, for example "0/12". With albumId -1 no album filter is added, so the
        // whole library is counted.
        Log.v(TAG, "calPosInAlbum");
        int total;
        int index;
        if (info == null)
            return null;
        if (albumSongCache == null || albumSongCache.albumId != info.albumId) {
            {
                String sel = "title != ''";
                sel = sel + " AND " + MediaStore.Audio.Media.IS_MUSIC + "=1";
                if (info.albumId != -1) {
                    sel += " AND " + MediaStore.Audio.Media.ALBUM_ID + "="
                            + info.albumId;
                }
                Uri content;
                String[] proj;
                content = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                proj = new String[]{MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.ARTIST_ID,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TRACK,};

                // Create cursor
                int READ_LIMIT = 100;

                // offset advances by READ_LIMIT after each page, and the loop ends on the first
                // page that is null or empty.
                int offset = 0;
                ArrayList<SongEntry> list = new ArrayList<SongEntry>();
                while (true) {

                    Cursor cursor = MusicUtils
                            .queryContentWithLimit(getApplicationContext(),
                                    content, proj, sel, null,
                                    MediaStore.Audio.Media.TRACK + " ASC,"
                                            + MediaStore.Audio.Media.TITLE
                                            + " COLLATE UNICODE ASC", offset, false);
                    if (cursor == null || !cursor.moveToFirst()) {
                        if (cursor != null)
                            cursor.close();
                        break;
                    }

                    SongEntry entry = new SongEntry(cursor);
                    while (true) {
                        list.add(entry);
                        if (!cursor.moveToNext()) {
                            break;
                        }
                        entry = new SongEntry(cursor);
                    }
                    cursor.close();
                    offset += READ_LIMIT;

                }

                // MediaStore already orders by track and title; the sort applies the same
                // comparator as the main queue so that both agree on album order.
                Collections.sort(list, new SongEntry.SongComparator());

                if (albumSongCache != null) {
                    if (albumSongCache.songIds != null) {
                        albumSongCache.songIds.clear();

                    }
                    albumSongCache = null;
                }
                // The old cache is cleared and dropped before a new one for this album is filled.
                this.albumSongCache = new AlbumSongCache(info.albumId);


                albumSongCache.songIds = new ArrayList<String>();
                for (SongEntry entry : list) {
                    if (entry == null) {
                        return null;
                    }
                    albumSongCache.songIds.add(String.valueOf(entry.id));
                }


                if (albumSongCache == null || albumSongCache.songIds == null)
                    return null;

                //first pos is 1
                index = albumSongCache.songIds.indexOf(String.valueOf(info.id)) + 1;
                total = albumSongCache.songIds.size();

            }
        } else {
            Log.v(TAG, "using cached");
            // A one-song album gives "1/1" without searching.
            if (albumSongCache.songIds.size() == 1) {

                return "1/1";
            }
            index = albumSongCache.songIds.indexOf(String.valueOf(info.id)) + 1;
            total = albumSongCache.songIds.size();


        }

        return index + "/" + total;
    }


    /**
     * Builds songRandomArray with the length of src. The song at playPosition keeps its slot,
     * randomPosition is set to it, and the other ids are shuffled into the remaining slots.
     * Example: src {10, 20, 30, 40} with playPosition 2 gives [x, y, 30, z], where x, y and z are
     * 10, 20 and 40 in random order, and randomPosition 2. A null or empty src clears
     * songRandomArray.
     */
    private void updateRandomArray(long[] src) {
        Log.v(TAG, "updateSongRandomArray: " + src);
        if (src == null || src.length == 0) {
            songRandomArray = null;

            return;
        } else {
            songRandomArray = new long[src.length];
        }
        // Needs a valid slot to pin; playPosition is -1 when indexOfId did not find the song, and
        // then the method returns here with randomPosition unchanged.
        if (playPosition >= src.length || playPosition < 0) {
            Log.e(TAG, "currentPos: " + playPosition + "is greater than array length " + src.length);
            return;
        }
        // the current song keeps its place, the others are shuffled around it
        songRandomArray[playPosition] = src[playPosition];
        randomPosition = playPosition;
        // A one-song queue has nothing to shuffle.
        if (src.length == 1) {

            return;
        }
        ArrayList<String> temp = new ArrayList<String>();
        for (long item : src) {
            if (item != src[playPosition])
                temp.add(String.valueOf(item));
        }
        Collections.shuffle(temp);
        // Slots before the pinned one take temp entries 0 to playPosition-1; slots after it take
        // the following entries, shifted down by one to skip the pinned slot.
        for (int i = 0; i < playPosition; i++) {
            songRandomArray[i] = Long.parseLong(temp.get(i));
        }

        for (int i = playPosition + 1; i < src.length; i++) {
            songRandomArray[i] = Long.parseLong(temp.get(i - 1));
        }


    }


    /*
    * artist/album list UI presets
    * */

    public void queryAllSongs() {
        // Reloads every music row, 100 per page, into allSongs sorted by title ignoring case.
        // currentAlbumSongs is dropped as well, so loadCurrentAlbumSongs will query again. With no
        // music, allSongs stays null and MusicUtils.noMusicData is set.
        Log.v(TAG, "queryAllSong");

        if (allSongs != null) {
            allSongs.clear();
            allSongs = null;
        }
        if (currentAlbumSongs != null) {
            currentAlbumSongs.clear();
            currentAlbumSongs = null;
        }
        String sel = "title != ''";
        sel = sel + " AND " + MediaStore.Audio.Media.IS_MUSIC + "=1";
        ArrayList<TrackInfo> list = new ArrayList<TrackInfo>();
        int offset = 0;
        int READ_LIMIT = 100;


        while (true) {

            Cursor cursor = MusicUtils.queryContentWithLimit(getApplicationContext(),
                    songUri, songProjection, sel, null,
                    MediaStore.Audio.Media.TITLE + " COLLATE UNICODE ASC", offset, false);
            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null)
                    cursor.close();
                break;
            }

            TrackInfo info = new TrackInfo(cursor, false);
            while (true) {
                list.add(info);
                if (!cursor.moveToNext()) {
                    break;
                }
                info = new TrackInfo(cursor, false);
            }


            cursor.close();
            offset += READ_LIMIT;

        }
        // order song by alphabet

        if (list.size() == 0) {
            MusicUtils.noMusicData = true;
            Log.v(TAG, "no music data");
        } else {
            MusicUtils.noMusicData = false;
            Collections.sort(list, new TitleComparator());
            allSongs = new ArrayList<TrackInfo>(list);
        }

    }

    /**
     * Fills albumSongs, artistSongIds, displayAlbum, displayArtist and totalDuration for one album
     * (albumId >= 0), one artist, or both. With isAlbumArtist and a null artist it lists songs
     * without an album artist, leaving out the albums queryArtists filed under a derived artist.
     * Otherwise the escaped artist name matches ARTIST among songs with no album artist when
     * isArtistOnly is set, or ALBUM_ARTIST when it is not.
     */
    public void querySongsForAlbum(long albumId, String artist,
                                   boolean isAlbumArtist, boolean isArtistOnly) {
        Log.v(TAG, "query songs for album: " + albumId + ", artist: " + artist + ",is " + isAlbumArtist + "," + isArtistOnly);
        if (albumSongs != null) {
            albumSongs.clear();
            albumSongs = null;
        }
        String sel = "title != ''";

        sel = sel + " AND " + MediaStore.Audio.Media.IS_MUSIC + "=1";

        Uri content;
        String[] proj;
        content = songUri;

        proj = songProjection;
        if (albumId >= 0)
            sel += " AND " + MediaStore.Audio.Media.ALBUM_ID + "=" + albumId;
        boolean album_mode = false;
        if (isAlbumArtist) {
            if (artist == null) {

                sel += " AND " + MediaStore.Audio.Media.ALBUM_ARTIST
                        + " is null";
                // The count reaches 500 on the 500th id, so at most 499 exclusion clauses go into
                // the SQL. album_mode then excludes the albums again in Java, checking against the
                // whole list. Example: 600 ids put 499 clauses in SQL, and all 600 are checked by
                // contains below.
                int sqliteMax = 500;
                int count = 0;
                for (String tid : nullArtistAlbumIds) {
                    count++;
                    if (count == sqliteMax) {
                        album_mode = true;
                        break;
                    }
                    if (tid != null)
                        sel += " AND " + MediaStore.Audio.Media.ALBUM_ID
                                + "!=" + tid;
                }
            } else {
                // sqlEscapeString quotes the name, so names containing apostrophes still form a
                // valid selection.
                artist = DatabaseUtils.sqlEscapeString(artist);
                if (isArtistOnly) {
                    sel += " AND " + MediaStore.Audio.Media.ARTIST + "="
                            + artist;
                    sel += " AND " + MediaStore.Audio.Media.ALBUM_ARTIST
                            + " is null";
                } else {
                    sel += " AND " + MediaStore.Audio.Media.ALBUM_ARTIST + "="
                            + artist;
                }

            }

        }
        String sortOrder = MediaStore.Audio.Media.TRACK + " ASC,"
                + MediaStore.Audio.Media.TITLE + " COLLATE UNICODE ASC";

        // An artist listing across albums sorts only by title, since track numbers from different
        // albums would interleave.
        if (artist != null && albumId < 0)
            sortOrder = MediaStore.Audio.Media.TITLE + " COLLATE UNICODE ASC";
        // Create cursor
        Cursor cursor = MusicUtils.queryContent(getApplicationContext(),
                content, proj, sel, null, sortOrder);
        if (cursor != null) {

            ArrayList<TrackInfo> list = new ArrayList<TrackInfo>();
            if (cursor.moveToFirst()) {
                int albumCol = cursor
                        .getColumnIndex(MediaStore.Audio.Media.ALBUM);
                int pathCol = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                int durationCol = cursor
                        .getColumnIndex(MediaStore.Audio.Media.DURATION);
                int albumIdCol = cursor
                        .getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                boolean albumSet = false;
                int duration = 0;
                // The first row is handled apart to set the display strings. If that row belongs
                // to an excluded album, albumSet stays false and the loop sets them from the first
                // row that is kept.
                if (album_mode
                        && nullArtistAlbumIds != null
                        && nullArtistAlbumIds.contains(cursor.getString(albumIdCol))) {
                    // skip albums collected in nullArtistAlbumIds
                } else {

                    displayAlbum = cursor.getString(albumCol);
                    if (displayAlbum == null || displayAlbum.isEmpty()) {
                        displayAlbum = MusicUtils.getParentFolderName(cursor
                                .getString(pathCol));
                        if (displayAlbum == null || displayAlbum.isEmpty()) {
                            displayAlbum = "不明なアルバム";
                        }
                    }

                    // getAlbumArtistOf returns the placeholder name when the album id, such as -1,
                    // has no rows.
                    displayArtist = getAlbumArtistOf(albumId + "");
                    if (displayArtist == null || displayArtist.isEmpty()) {
                        displayArtist = "不明なアーティスト";
                    }
                    try {
                        duration = Integer.parseInt(cursor.getString(durationCol));
                    } catch (Exception e) {
                        e.printStackTrace();
                        duration = 0;
                    }
                    list.add(new TrackInfo(getApplicationContext(), cursor));
                    albumSet = true;
                }
                while (cursor.moveToNext()) {
                    if (album_mode
                            && nullArtistAlbumIds != null
                            && nullArtistAlbumIds.contains(cursor
                            .getString(albumIdCol))) {
                        continue;
                    }

                    if (!albumSet) {
                        displayAlbum = cursor.getString(albumCol);
                        if ("".equals(displayAlbum)) {
                            displayAlbum = MusicUtils.getParentFolderName(cursor
                                    .getString(pathCol));
                            if (displayAlbum == null || displayAlbum.isEmpty()) {
                                displayAlbum = "不明なアルバム";
                            }
                        }
                        displayArtist = getAlbumArtistOf(albumId + "");
                        if (displayArtist == null || displayArtist.isEmpty()) {
                            displayArtist = "不明なアーティスト";
                        }
                        albumSet = true;
                    }
                    try {
                        duration += Integer.parseInt(cursor.getString(durationCol));
                    } catch (Exception e) {
                        e.printStackTrace();
                        duration = 0;
                    }

                    list.add(new TrackInfo(getApplicationContext(), cursor));
                }
                // The total is the sum of the durations, in milliseconds, of the rows kept.
                totalDuration = MusicUtils.formatDuration(duration);
                // An artist-wide list (albumId < 0) sorts by title; an album list sorts by track
                // number, then title.
                SongComparator comparator = albumId < 0 ? new SongComparator(true) : new SongComparator(false);
                Collections.sort(list, comparator);
                albumSongs = new ArrayList<TrackInfo>(list);
                // artistSongIds follows albumSongs' order and is the queue used by toggleRandom,
                // cycleRepeatMode and refreshQueue while artistAlbumFlag is set.
                artistSongIds = new long[albumSongs.size()];
                for (int i = 0; i < artistSongIds.length; i++) {
                    try {
                        artistSongIds[i] = albumSongs.get(i).id;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // For a real album whose album artist could not be read, getAlbumInfo derives one from
            // the songs' artists.
            if (albumId > 0 && "不明なアーティスト".equals(displayArtist)) {
                TextPair item = getAlbumInfo(albumId);
                displayArtist = item.artist;
            }
            if (!cursor.moveToFirst()) {
                Log.e(TAG, "there is not any song of album/artist");
            }
            cursor.close();
        }

    }

    /**
     * Builds albumOrderedSongIds, the default play queue: every music id ordered by
     * SongEntry.SongComparator. It is left as an empty array, not null, when there is no music.
     */
    public void queryAllSongsGroupByAlbum() {
        Log.v(TAG, "queryAllSongGroupByAlbum");
        String sel = "title != ''";
        sel = sel + " AND " + MediaStore.Audio.Media.IS_MUSIC + "=1";

        ArrayList<SongEntry> list = new ArrayList<SongEntry>();
        int READ_LIMIT = 100;

        int offset = 0;
        boolean columnsInitialized = false;
        while (true) {
            // Album name, album id, track and title give one fixed order across all pages, so the
            // offsets line up between queries.
            String order = MediaStore.Audio.Media.ALBUM
                    + " COLLATE UNICODE ASC, " + MediaStore.Audio.Media.ALBUM_ID
                    + " ASC, " + MediaStore.Audio.Media.TRACK + " ASC,"
                    + MediaStore.Audio.Media.TITLE + " COLLATE UNICODE ASC";

            Cursor cursor = MusicUtils.queryContentWithLimit(getApplicationContext(),
                    songUri, songProjection, sel, null, order, offset, false);
            if (cursor == null) {
                break;
            }
            if (!columnsInitialized) {
                // Column indexes are set from the first cursor, before any SongEntry is built from
                // a row.
                SongEntry.initColumnIndexes(cursor);
                columnsInitialized = true;
            }
            if (!cursor.moveToFirst()) {
                // no media on the device
                cursor.close();
                break;
            }
            SongEntry entry = new SongEntry(cursor);
            while (true) {
                list.add(entry);
                if (!cursor.moveToNext()) {
                    break;
                }
                entry = new SongEntry(cursor);
            }
            cursor.close();
            offset += READ_LIMIT;

        }


        if (list.size() > 0) {
            // The same comparator as getPosInAlbum, so the position in an album agrees with the
            // order of this queue.
            Collections.sort(list, new SongEntry.SongComparator());
            this.albumOrderedSongIds = new long[list.size()];
            int index = 0;


            for (SongEntry songEntry : list) {

                if (songEntry != null) {
                    albumOrderedSongIds[index] = songEntry.id;
                    index++;

                }
            }
        } else {
            albumOrderedSongIds = new long[0];
        }

        Log.v(TAG, "done query all songs group by album");

    }

    /**
     * Reloads the current queue song from its start without showing a notification. With
     * isIndexChanged, togglePlay(false) then sees the fresh player playing and pauses it, again
     * without a notification update, so the song waits at 0. Without it the song keeps playing
     * from the start.
     */
    public void seekToStart(boolean isIndexChanged) {
        suppressNotification = true;
        // reinitialize player
        loadCurrentSong();
        if (isIndexChanged)
            togglePlay(!isIndexChanged);
    }

    /**
     * Clears the current-song fields to empty strings or -1 and puts playPosition back to 0; the
     * player, randomPosition and the queues are left as they are.
     */
    public void resetState() {
        playPosition = 0;

        currentSongId = -1;
        currentTitle = "";
        currentAlbum = "";
        currentArtist = "";
        currentAlbumArtist = "";
        currentAlbumId = -1;
        currentDuration = -1;

        currentSongPath = "";
        currentTrackNo = -1;
        currentFilePath = "";
        currentPosInAlbum = "";
    }

    /**
     * Only starts a paused player. Clearing touchLocked means a later focus gain will not resume
     * playback a second time.
     */
    public void resume() {

        if (mediaPlayer != null) {
            try {
                if (!mediaPlayer.isPlaying()) {
                    requestFocus();
                    mediaPlayer.start();
                    updatePlayState(true);
                    MusicUtils.touchLocked = false;
                }
            } catch (Exception e) {
                if (mediaPlayer != null)
                    mediaPlayer.release();
                mediaPlayer = null;
                e.printStackTrace();
            }
        }

    }

    /**
     * Seeks only within (0, duration] and then returns pos; otherwise it returns -1, so a seek to
     * 0 is refused. A failed getDuration leaves duration at 0, which fails the range check and
     * keeps the released player untouched.
     */
    public long seekTo(long pos) {
        // pos is narrowed to int; a value above Integer.MAX_VALUE wraps, usually to a negative
        // number that the range check then refuses.
        int seekpos = (int) pos;
        Log.v(TAG, "seek to " + seekpos);
        if (mediaPlayer != null) {
            int duration = 0;
            try {
                duration = mediaPlayer.getDuration();
            } catch (Exception e) {
                if (mediaPlayer != null)
                    mediaPlayer.release();
                mediaPlayer = null;
                e.printStackTrace();
            }
            if (seekpos > 0 && seekpos <= duration) {
                mediaPlayer.seekTo(seekpos);
                Log.v(TAG, "seek to " + seekpos);

                return pos;
            }

        }
        return -1;
    }

    /**
     * stopSelf leads to onDestroy, which saves the state once more and releases the player.
     */
    public void shutdown() {
        savePlayState();

        updateNotification();
        stopSelf();
    }

    /**
     * Unlike the watchers created in onCreate, which start in onStartCommand, this one starts at
     * once. It is kept in folderObservers so that onDestroy stops it. A null watcher is ignored.
     */
    public void addWatcher(MusicFolderListener watcher) {
        if (watcher == null)
            return;
        watcher.startWatching();
        {
            if (folderObservers == null)
                folderObservers = new ArrayList<MusicFolderListener>();
            folderObservers.add(watcher);
        }

    }

    /**
     * Before any playback, points playPosition at index 0 of the active queue and fills the
     * current-song fields without creating a player. It returns false when the queue is empty or
     * its first song is missing, and true otherwise; currentSongPath and currentPosInAlbum are not
     * set here.
     */
    public boolean startIfNeeded() {
        Log.v(TAG, "startIfNeed");
        if (!playbackStarted) {
            Log.v(TAG, "need start");


            TrackInfo info = null;
            if (repeatAlbumMode) {
                if (songRepeatAlbumArray == null
                        || songRepeatAlbumArray.length == 0)
                    return false;
                if (songRepeatAlbumArray.length <= 0) {
                    return true;

                }
                playPosition = 0;


                info = findSongById(songRepeatAlbumArray[playPosition]);
                if (info == null)
                    return false;


            } else {
                if (albumOrderedSongIds == null || albumOrderedSongIds.length == 0)
                    return false;
                if (albumOrderedSongIds.length <= 0) {
                    return true;

                }
                playPosition = 0;

                info = findSongById(albumOrderedSongIds[playPosition]);
                if (info == null)
                    return false;

            }

            currentFilePath = info.path;
            currentSongId = info.id;
            currentTitle = info.title;
            currentAlbum = info.album;
            currentAlbumId = info.albumId;
            currentArtist = info.artist;
            currentDuration = info.duration;
            currentTrackNo = info.track;
            return true;

        }

        return true;
    }

    /**
     * Paired with broadcastDataUpdating: one sets MusicUtils.mediaScanning and the other clears
     * it, each with its own broadcast.
     */
    public void broadcastDataUpdated() {
        // broad cast an intent to fragments.
        Log.v(TAG, "broadcastData updated");
        Intent intent = new Intent("com.zennolor.asc.cse.lch.musicplayer4dp.music.data.updated");
        sendBroadcast(intent);
        MusicUtils.mediaScanning = false;
    }

    /**
     * Refreshes the notification, then stops and releases the player. If stop throws, the catch
     * still releases the player, so mediaPlayer is null afterwards in every case.
     */
    public void releasePlayer() {
        if (mediaPlayer != null) {
            updateNotification();
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {
                if (mediaPlayer != null)
                    mediaPlayer.release();
                mediaPlayer = null;
                e.printStackTrace();
            }
        }
    }


    public void broadcastDataUpdating() {
        Log.v(TAG, "broadcast data updating");
        Intent intent = new Intent("com.zennolor.asc.cse.lch.musicplayer4dp.music.data.updating");
        sendBroadcast(intent);
        MusicUtils.mediaScanning = true;
    }

    /**
     * Cancels any running scan and starts a new one. onPreExecute runs on the main thread and
     * stops and replaces tempWatchers; doInBackground starts one watcher for each distinct parent
     * folder of a song outside musicFolderPath. Example: a song at /storage/x/Podcasts/a.mp3 gets
     * a watcher on /storage/x/Podcasts.
     */
    public void startFolderScan() {


        if (scanTask != null) {
            try {
                scanTask.cancel(true);
            } catch (Exception e) {

            }
            scanTask = null;
        }
        scanTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // watch folders of songs outside the music folder
                if (allSongs != null && allSongs.size() != 0) {
                    ArrayList<String> scannedDirs = new ArrayList<String>();
                    for (TrackInfo s : allSongs) {
                        if (s == null) continue;
                        if (s.path == null || s.path.isEmpty())
                            continue;

                        if (!s.path.startsWith(musicFolderPath)) {
                            String path = "";
                            int loc = s.path.lastIndexOf("/");
                            // A path with no slash, or only a leading one, gives an empty folder
                            // string.
                            if (loc > 0)
                                path = s.path.substring(0, loc);
                            MusicFolderListener watcher = new MusicFolderListener(path, MusicPlayerService.this);
                            // A watcher is created for every song, but only the first one for each
                            // folder is started and kept.
                            if (!scannedDirs.contains(path)) {
                                watcher.startWatching();
                                tempWatchers.add(watcher);
                                scannedDirs.add(path);
                            }
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                if (tempWatchers != null) {
                    stopWatchers();
                    tempWatchers.clear();
                    tempWatchers = null;
                }
                tempWatchers = new ArrayList<MusicFolderListener>();
                super.onPreExecute();
            }
        };
        scanTask.execute();
    }

    /**
     * Posts the notification from MusicUtils.buildNotification under id 1, or removes id 1 when
     * none is built or ExpiryChecker reports expiry. Resetting notificationManager to null makes
     * updatePlayState and advance build the custom notification again the next time playback
     * starts.
     */
    public void updateNotification() {
        if (notificationManager == null)
            notificationManager = (NotificationManager) this
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = MusicUtils.buildNotification(getApplicationContext());
        if (n == null || ExpiryChecker.isExpired()) {
            notificationManager.cancel(1);
        } else {
            notificationManager.notify(1, n);
        }
        notificationManager = null;
    }

    /**
     * With the custom views in place, it shows the stop icon while playing and the play icon while
     * paused, then reposts. Without them, only a start builds a new notification; a pause does
     * nothing.
     */
    public void updatePlayState(boolean start) {
        if (notificationViews != null && notificationManager != null) {
            notificationViews.setImageViewResource(R.id.notification_control,
                    start ? R.drawable.dp_02_player_control_stop
                            : R.drawable.dp_02_player_control_play);
            notificationManager.notify(1, notification);
        } else if (start && notificationManager == null) {
            showNotification();
        }
    }

    /**
     * When shuffle is turned on, the active queue is shuffled with the current song pinned at
     * playPosition: the album under album repeat, the artist list when artistAlbumFlag is set,
     * otherwise the full queue. Turning it off drops the shuffle; playPosition still points into
     * the ordered queue, because loadCurrentSong keeps it in step.
     */
    public void toggleRandom() {
        randomMode = randomMode ? false : true;
        if (randomMode) {
            if (repeatAlbumMode)
                updateRandomArray(songRepeatAlbumArray);
            else {
                if (artistAlbumFlag)
                    updateRandomArray(artistSongIds);
                else
                    updateRandomArray(albumOrderedSongIds);
            }
        } else {
            songRandomArray = null;
        }
        AppState.randomMode = randomMode;
    }

    /**
     * Does nothing outside REPEAT_ALBUM. It loads the song ids of currentAlbumId, sorted by track
     * then title, into songRepeatAlbumArray; with currentAlbumId -1 every music row is loaded.
     * When artistAlbumFlag is set, the album comes from lastAlbumId, and the list is narrowed to
     * artistIdFilter when that is 0 or more. An empty result leaves songRepeatAlbumArray as it
     * was.
     */
    public void loadRepeatAlbum() {
        Log.v(TAG, "query Song of current Album");
        if (repeatMode != Constants.RepeatMode.REPEAT_ALBUM)
            return;
        String sortOrder = "";
        String sel = "";
        if (artistAlbumFlag) {
            currentAlbumId = lastAlbumId;
            sortOrder = MediaStore.Audio.Media.TRACK + " ASC, ";

        }
        sortOrder += MediaStore.Audio.Media.TRACK + " ASC,"
                + MediaStore.Audio.Media.TITLE + " COLLATE UNICODE ASC";
        if (currentAlbumId != -1) {
            sel += MediaStore.Audio.Media.ALBUM_ID + "=" + currentAlbumId;
            sel += (" AND " + MediaStore.Audio.Media.IS_MUSIC + "=1");
        } else {
            sel = MediaStore.Audio.Media.IS_MUSIC + "=1";
        }
        if (artistAlbumFlag && artistIdFilter >= 0) {
            sel += " AND " + MediaStore.Audio.Media.ARTIST_ID + "="
                    + artistIdFilter;
        }
        Cursor cursor = MusicUtils.queryContent(getApplicationContext(),
                songUri, songProjection, sel, null, sortOrder);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                songRepeatAlbumArray = new long[cursor.getCount()];
                long idInAlbum = cursor.getLong(cursor
                        .getColumnIndex(MediaStore.Audio.Media._ID));
                int index = 0;
                songRepeatAlbumArray[index] = idInAlbum;
                index++;

                while (cursor.moveToNext()) {
                    idInAlbum = cursor.getLong(cursor
                            .getColumnIndex(MediaStore.Audio.Media._ID));
                    songRepeatAlbumArray[index] = idInAlbum;
                    index++;
                }
            } else {
                // no media on the device
                Log.e(TAG, "updatePlayingAlbumCursor: cannot move to first");
            }
            // The cursor is rewound before it replaces playingCursor, which is kept open; the
            // previous cursor is closed.
            cursor.moveToFirst();
            if (playingCursor != null)
                playingCursor.close();
            playingCursor = cursor;
        }

    }

    /**
     * Cycles REPEAT_ALL to REPEAT_ALBUM to REPEAT_TUNE and back to REPEAT_ALL, re-pointing
     * playPosition at currentSongId in the new queue. Example: the song at index 57 of the full
     * queue is third in its album, so switching to album repeat sets playPosition 2. The step from
     * album to tune leaves songRandomArray as it was.
     */
    public void cycleRepeatMode() {
        switch (repeatMode) {

            case REPEAT_ALBUM:
                playPosition = indexOfId(albumOrderedSongIds, currentSongId);
                repeatMode = Constants.RepeatMode.REPEAT_TUNE;
                repeatAlbumMode = false; // repeat mode set to off
                break;

            case REPEAT_ALL:
                repeatMode = Constants.RepeatMode.REPEAT_ALBUM;
                // repeatMode is changed first because loadRepeatAlbum does nothing unless the mode
                // is REPEAT_ALBUM.
                loadRepeatAlbum();
                repeatAlbumMode = true;
                playPosition = indexOfId(songRepeatAlbumArray, currentSongId);
                if (randomMode) {
                    updateRandomArray(songRepeatAlbumArray);
                }
                break;

            case REPEAT_TUNE:
                repeatMode = Constants.RepeatMode.REPEAT_ALL;
                if (artistAlbumFlag) {
                    playPosition = indexOfId(artistSongIds, currentSongId);
                    if (randomMode) {
                        updateRandomArray(artistSongIds);
                    }
                } else {
                    playPosition = indexOfId(albumOrderedSongIds, currentSongId);
                    if (randomMode) {
                        updateRandomArray(albumOrderedSongIds);
                    }
                }

                repeatAlbumMode = false; // repeat mode set to off
                break;

            default:
                break;
        }
        AppState.repeatMode = repeatMode;

    }

    /**
     * Rebuilds the queue of the current mode after the library changes: the artist list is queried
     * again with the AppState album and artist, and album repeat reloads its album. In random mode
     * the new queue is shuffled around playPosition, which is otherwise left unchanged.
     */
    public void refreshQueue() {
        switch (repeatMode) {

            case REPEAT_ALL:
                if (artistAlbumFlag) {
                    querySongsForAlbum(AppState.playbackAlbumId,
                            AppState.allSongsArtistName, albumArtistMode,
                            artistMatchMode);
                    if (randomMode)
                        updateRandomArray(artistSongIds);
                } else {
                    if (randomMode)
                        updateRandomArray(albumOrderedSongIds);
                }
                break;
            case REPEAT_ALBUM:
                repeatAlbumMode = true;
                loadRepeatAlbum();
                if (randomMode) {
                    if (artistAlbumFlag) {
                        updateRandomArray(artistSongIds);
                    } else {
                        updateRandomArray(songRepeatAlbumArray);
                    }
                }

                break;
            case REPEAT_TUNE:
                if (artistAlbumFlag) {
                    querySongsForAlbum(AppState.playbackAlbumId,
                            AppState.allSongsArtistName, albumArtistMode,
                            artistMatchMode);
                    if (randomMode)
                        updateRandomArray(artistSongIds);
                } else {
                    if (randomMode)
                        updateRandomArray(albumOrderedSongIds);
                }
                break;
        }

    }

    /**
     * Returns milliseconds, or 0 when there is no player or the call throws; unlike the other
     * getters it keeps the player on error.
     */
    public int getDuration() {
        int duration = 0;
        if (mediaPlayer != null) {
            try {
                duration = mediaPlayer.getDuration();
            } catch (IllegalStateException e) {

                e.printStackTrace();
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
        return duration;
    }

    /**
     * Removes notification id 1 and resets notificationManager, so the next start builds the
     * custom notification again.
     */
    public void cancelNotification() {
        if (notificationManager == null)
            notificationManager = (NotificationManager) this
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
        notificationManager = null;
    }

    /**
     * A player that throws is released, and false is returned.
     */
    public boolean isPlaying() {

        if (mediaPlayer != null) {
            try {
                return mediaPlayer.isPlaying();
            } catch (IllegalStateException e) {
                if (mediaPlayer != null)
                    mediaPlayer.release();
                mediaPlayer = null;
                e.printStackTrace();
            } catch (Exception e) {
                if (mediaPlayer != null)
                    mediaPlayer.release();
                mediaPlayer = null;
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Also the completion handler's path, so a finished song moves on according to the repeat and
     * random modes.
     */
    public boolean playNext() {

        return advance(false);
    }

    /**
     * In REPEAT_TUNE the current song restarts. playError stops that restart so a failing song is
     * not retried; in order (not shuffle) it plays the song now at the current position, the one
     * that followed a deleted song. Otherwise the queue position moves forward with wrap-around:
     * the last index goes to 0. The method returns true whenever a load was
     * attempted, even if loading fails.
     */
    public boolean advance(boolean playError) {
        if (repeatMode == Constants.RepeatMode.REPEAT_TUNE) {
            Log.v(TAG, "repeat tune");
            if (playError) {
                return false;
            }
            // Restarts the existing player from 0 without reloading it; if that throws, the player
            // is released and the song is loaded again by id.
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.seekTo(0);
                    requestFocus();
                    mediaPlayer.start();
                    sendBroadcast(new Intent("com.zennolor.asc.cse.lch.musicplayer4dp.music.start.playing"));

                    if (notificationManager == null) {
                        showNotification();
                    }
                    return true;
                } catch (Exception e) {
                    if (mediaPlayer != null)
                        mediaPlayer.release();
                    mediaPlayer = null;
                    e.printStackTrace();
                }
            }
            playSongById(currentSongId);


        } else {
            int len = 0;
            if (repeatAlbumMode) {
                if (songRepeatAlbumArray == null
                        || songRepeatAlbumArray.length == 0)
                    return false;
                else
                    len = songRepeatAlbumArray.length;
            } else {
                if (albumOrderedSongIds == null || albumOrderedSongIds.length == 0)
                    return false;
                else
                    len = albumOrderedSongIds.length;
            }


            // A one-song queue restarts in place, the same way as REPEAT_TUNE.
            if (len == 1) {
                if (mediaPlayer != null) {
                    try {
                        mediaPlayer.seekTo(0);
                        requestFocus();
                        mediaPlayer.start();
                        sendBroadcast(new Intent("com.zennolor.asc.cse.lch.musicplayer4dp.music.start.playing"));

                        if (notificationManager == null) {
                            showNotification();
                        }
                        return true;
                    } catch (Exception e) {
                        releasePlayer();
                    }
                }
                playSongById(currentSongId);

            } else {
                if (!randomMode) {
                    // After a deletion the lists are already queried again, so the deleted song's
                    // index holds the song that followed it.
                    if (playError)
                        playPosition--;
                    // Example: with len 5, position 4 wraps to 0 and position 2 moves to 3. With
                    // playError, position 2 first drops to 1 and then returns to 2, so the same
                    // index is played again.
                    if (playPosition >= len - 1) {
                        playPosition = 0;
                    } else
                        playPosition++;
                } else {
                    if (len >= 1) {
                        if (randomPosition >= len - 1) {
                            randomPosition = 0;
                        } else
                            randomPosition++;
                    }


                }
                // In random mode, loadCurrentSong also moves playPosition to the new song's place
                // in the ordered queue.
                loadCurrentSong();
            }
        }
        return true;
    }

    /**
     * A user pause: unlike pauseForFocusLoss it leaves touchLocked alone, so a later focus gain
     * does not resume playback.
     */
    public void pause() {

        if (mediaPlayer != null) {

            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    updatePlayState(false);
                    savePlayState();

                }
            } catch (Exception e) {
                e.printStackTrace();
                if (mediaPlayer != null)
                    mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    public void pauseForFocusLoss() {

        if (mediaPlayer != null) {

            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    updatePlayState(false);
                    savePlayState();
                    // touchLocked marks this pause as caused by a focus loss; onAudioFocusChange
                    // resumes playback on gain only while it is set.
                    MusicUtils.touchLocked = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (mediaPlayer != null)
                    mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    /**
     * play song given id
     */
    public boolean playSongById(long id) {
        // Releases the old player, then prepares a new one from the MediaStore content URI of id
        // synchronously and starts it. Success sets newSongFlag and playbackStarted, shows the
        // notification unless suppressed, broadcasts a UI update and saves the state. Failure,
        // including id -1 or any exception while preparing, releases the player and broadcasts a
        // play error. lastPlayOk records the result.
        Log.v(TAG, "PlaySongID: " + id);
        releasePlayer();
        boolean played = false;
        if (id != -1) {
            Uri trackUri = ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    id);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);

            try {
                mediaPlayer.setDataSource(getApplicationContext(), trackUri);

                mediaPlayer.prepare();

                requestFocus();
                mediaPlayer.start();
                newSongFlag = true;
                playbackStarted = true;
                // A one-shot flag set by seekToStart; it is cleared only on a successful start.
                if (suppressNotification) {

                    suppressNotification = false;
                } else {

                    showNotification();
                }

                sendBroadcast(new Intent("ui.need.update"));
                Log.v(TAG, "broad cast intent update UI");
                played = true;
            } catch (Exception e) {
            }
        }

        if (!played) {
            if (mediaPlayer != null) {

                try {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;

                } catch (Exception e) {
                    if (mediaPlayer != null)
                        mediaPlayer.release();
                    mediaPlayer = null;

                    e.printStackTrace();
                }
            }
            sendPlayError();
        }
        lastPlayOk = played;
        if (played)
            savePlayState();
        return played;

    }

    /**
     * With no player, loads and starts the current queue song. Playing: pauses, updating the
     * notification only when updateNotify is set. Paused: starts again only if the file at
     * currentFilePath still exists; otherwise it shows a toast and releases the player, so the
     * next call loads the queue song again. It returns false only when isPlaying throws.
     */
    public boolean togglePlay(boolean updateNotify) {
        if (mediaPlayer != null) {
            boolean playing = false;
            try {
                playing = mediaPlayer.isPlaying();
            } catch (Exception e) {
                if (mediaPlayer != null)
                    mediaPlayer.release();
                mediaPlayer = null;
                e.printStackTrace();
                return false;
            }
            if (playing) {
                mediaPlayer.pause();
                if (updateNotify)
                    updatePlayState(false);
            } else {
                {
                    Log.v(TAG, "currentSongPath: " + currentSongPath);
                    // An empty currentFilePath gives a File that does not exist, so it takes the
                    // deleted-file branch.
                    File f = new File(currentFilePath);
                    if (f.exists()) {
                        try {
                            requestFocus();
                            mediaPlayer.start();
                            updatePlayState(true);
                        } catch (Exception e) {
                            if (mediaPlayer != null)
                                mediaPlayer.release();
                            mediaPlayer = null;
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(MusicPlayerService.this, "曲が削除されました。次の曲を再生します。", Toast.LENGTH_LONG).show();
                        releasePlayer();
                    }
                }


            }
            savePlayState();
        } else {
            loadCurrentSong();
        }
        return true;
    }

    /**
     * Takes the song at pos from the list for the tab: albumSongs, currentAlbumSongs or allSongs.
     * An index out of range plays nothing. playPosition is then set in the queue of the current
     * repeat mode, with a fresh shuffle in random mode, and userSelected makes loadCurrentSong
     * play that ordered position once.
     */
    public void playFromTab(int tabId, int pos) {
        Log.v(TAG, "playSong : " + tabId + ", " + pos);
        userSelected = true;
        TrackInfo selectedInTrack = null;
        if (tabId == R.id.albumtab) {
            if (albumSongs.size() > pos)
                selectedInTrack = albumSongs.get(pos);
        } else if (tabId == R.id.playingtab) {
            if (currentAlbumSongs == null || currentAlbumSongs.size() <= pos)
                selectedInTrack = null;
            else {
                selectedInTrack = currentAlbumSongs.get(pos);
            }
        } else if (tabId == R.id.tunetab) {
            if (allSongs.size() > pos)
                selectedInTrack = allSongs.get(pos);
        }


        if (selectedInTrack != null) {
            switch (repeatMode) {
                case REPEAT_ALBUM:
                    // Album repeat switches the queue to the album of the picked song.
                    currentAlbumId = selectedInTrack.albumId;
                    loadRepeatAlbum();
                    playPosition = indexOfId(songRepeatAlbumArray, selectedInTrack.id);
                    if (randomMode) {
                        updateRandomArray(songRepeatAlbumArray);
                    }
                    break;
                case REPEAT_ALL:
                    playPosition = indexOfId(albumOrderedSongIds, selectedInTrack.id);
                    if (randomMode)
                        updateRandomArray(albumOrderedSongIds);
                    break;
                case REPEAT_TUNE:
                    playPosition = indexOfId(albumOrderedSongIds, selectedInTrack.id);
                    if (randomMode)
                        updateRandomArray(albumOrderedSongIds);
                    break;
                // Any other mode is treated like REPEAT_ALL.
                default:
                    playPosition = indexOfId(albumOrderedSongIds, selectedInTrack.id);
                    if (randomMode)
                        updateRandomArray(albumOrderedSongIds);
                    break;
            }

            loadCurrentSong();
        }

    }

    public String getCurrentSongPath() {
        return currentFilePath;
    }

    /**
     * Milliseconds into the song, or 0 without a player; a player that throws is released.
     */
    public int getCurrentPosition() {
        int pos = 0;
        if (mediaPlayer != null) {
            try {
                pos = mediaPlayer.getCurrentPosition();
            } catch (IllegalStateException e) {
                if (mediaPlayer != null)
                    mediaPlayer.release();
                mediaPlayer = null;
                e.printStackTrace();
            } catch (Exception e) {
                if (mediaPlayer != null)
                    mediaPlayer.release();
                mediaPlayer = null;
                e.printStackTrace();
            }
        }
        return pos;
    }

    /**
     * More than 1000 ms into a song restarts it, and REPEAT_TUNE always restarts. Otherwise the
     * queue position steps back with wrap-around: with len 5, position 0 becomes 4 and position 3
     * becomes 2. Random mode steps randomPosition in the same way.
     */
    public void playPrevious() {
        int len = 0;
        if (mediaPlayer != null) {
            try {
                // restart the current song when past its first second
                if (mediaPlayer.getCurrentPosition() > 1000) {
                    // The restart reloads the song at the current queue position rather than
                    // seeking the existing player.
                    loadCurrentSong();
                    return;
                }
            } catch (Exception e) {
                if (mediaPlayer != null)
                    mediaPlayer.release();
                mediaPlayer = null;
                e.printStackTrace();
            }

        }

        if (repeatMode == Constants.RepeatMode.REPEAT_TUNE) {
            loadCurrentSong();
            return;
        } else {
            if (repeatAlbumMode) {
                if (songRepeatAlbumArray == null
                        || songRepeatAlbumArray.length == 0)
                    return;
                else
                    len = songRepeatAlbumArray.length;
            } else {
                if (albumOrderedSongIds == null || albumOrderedSongIds.length == 0)
                    return;
                else
                    len = albumOrderedSongIds.length;
            }

            if (!randomMode) {
                if (playPosition == 0) {

                    if (len >= 1) {
                        playPosition = len - 1;

                    }
                } else {
                    playPosition--;
                }
            } else {
                if (len >= 1) {
                    if (randomPosition == 0) {

                        randomPosition = len - 1;

                    } else
                        randomPosition--;
                }


            }
            loadCurrentSong();
        }

    }


    /*
    * query album artist from song info
    * */

    public String getAlbumArtistOf(String albumId) {
        // Returns the ALBUM_ARTIST of the first matching row, or the placeholder name when the
        // album has no rows. A row whose album artist is null returns null, which
        // querySongsForAlbum treats like the placeholder.
        Uri content;
        String[] proj;

        proj = new String[]{MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ALBUM_ARTIST};
        String sel = MediaStore.Audio.Media.ALBUM_ID + "=" + albumId;

        content = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.buildUpon()
                .appendQueryParameter("distinct", "true").build();
        Cursor cursor = getContentResolver().query(content, proj, sel, null, null);
        String albumArtist = "不明なアーティスト";
        if (cursor != null && cursor.moveToFirst()) {
            albumArtist = cursor.getString(1);

            cursor.close();
            cursor = null;
        }
        if (cursor != null)
            cursor.close();

        return albumArtist;
    }

    /**
     * Fills artists with one entry per non-null album artist. Then it adds artistAlbums derived by
     * getAlbumInfo for albums without an album artist, once per name, and records those album ids
     * in nullArtistAlbumIds. Albums with no derivable artist add one placeholder entry at the very
     * end.
     */
    public void queryArtists() {
        Uri content;
        String[] proj;
        content = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        proj = new String[]{MediaStore.Audio.Media.ALBUM_ARTIST};
        StringBuilder sel = new StringBuilder(
                MediaStore.Audio.Media.ALBUM_ARTIST + " is not null");

        if (artists != null) {
            artists.clear();
            artists = null;
        }
        nullArtistAlbumIds = new ArrayList<String>();
        ArrayList<FlaggedText> list = new ArrayList<FlaggedText>();
        Cursor cursor = null;
        int READ_LIMIT = 100;

        int offset = 0;
        while (true) {

            cursor = MusicUtils.queryContentWithLimit(getApplicationContext(),
                    content, proj, sel.toString(), null, null, offset, true);
            if (cursor == null) {
                break;
            } else if (!cursor.moveToFirst()) {
                // no media on the device
                cursor.close();
                cursor = null;
                break;
            }
            // Real album artists are stored with the flag false; artists derived below use true
            // and usedArtistName.
            String albumArtist = cursor.getString(0);

            FlaggedText item = new FlaggedText(false, albumArtist);
            while (true) {
                list.add(item);
                if (!cursor.moveToNext()) {
                    break;
                }
                albumArtist = cursor.getString(0);

                item = new FlaggedText(false, albumArtist);
            }

            cursor.close();
            cursor = null;
            offset += READ_LIMIT;

        }

        ArtistComparator comparator = new ArtistComparator();
        Collections.sort(list, comparator);


        // null album artist collection
        boolean unKnownArtists = false;
        String nullArtistSel = MediaStore.Audio.Media.ALBUM_ARTIST + " is null";
        // Create cursor

        cursor = getContentResolver().query(content, proj, nullArtistSel,
                null, null);
        // This query only checks that some song has no album artist; the albums themselves come
        // from queryUnknownArtistAlbum.
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                // fill album of null album artist
                Cursor cursorNullAlbumArtist = queryUnknownArtistAlbum();
                if (cursorNullAlbumArtist != null) {

                    ArrayList<String> temp = new ArrayList<String>();
                    if (cursorNullAlbumArtist.moveToFirst()) {
                        TextPair album = getAlbumInfo(cursorNullAlbumArtist.getLong(0));
                        // getAlbumInfo already maps MediaStore.UNKNOWN_STRING to the placeholder,
                        // so this test rejects the same albums as the loop below.
                        if (album == null || "不明なアーティスト".equals(album.artist)
                                || MediaStore.UNKNOWN_STRING.equals(album.artist)) {
                            unKnownArtists = true;
                        } else {
                            FlaggedText artistItem = new FlaggedText(true, album.artist);
                            artistItem.usedArtistName = true;
                            // temp keeps one entry per derived name, but every album id is
                            // recorded. Example: two albums whose songs are all by the same artist
                            // give one artist entry and two ids in nullArtistAlbumIds.
                            if (!temp.contains(artistItem.label)) {
                                list.add(artistItem);
                                temp.add(artistItem.label);
                            }
                            nullArtistAlbumIds.add(String
                                    .valueOf(cursorNullAlbumArtist.getLong(0)));
                        }

                        while (cursorNullAlbumArtist.moveToNext()) {
                            TextPair nextAlbum = getAlbumInfo(cursorNullAlbumArtist
                                    .getLong(0));
                            if (nextAlbum == null
                                    || "不明なアーティスト".equals(nextAlbum.artist)) {
                                unKnownArtists = true;

                            } else {
                                FlaggedText artistItem = new FlaggedText(true, nextAlbum.artist);
                                artistItem.usedArtistName = true;
                                if (!temp.contains(artistItem.label)) {
                                    list.add(artistItem);
                                    temp.add(artistItem.label);
                                }
                                nullArtistAlbumIds.add(String
                                        .valueOf(cursorNullAlbumArtist.getLong(0)));
                            }
                        }
                    }
                    // The list is sorted again to place the derived artists among the real ones.
                    Collections.sort(list, comparator);

                    // Added after the sort so the placeholder entry stays last.
                    if (unKnownArtists) {
                        list.add(new FlaggedText(true, "不明なアーティスト"));
                    }

                    cursorNullAlbumArtist.close();

                    cursorNullAlbumArtist = null;

                }
            }
            if (!cursor.moveToFirst()) {
                Log.e(TAG, "there is not any null albumartist");
            }


            cursor.close();
            cursor = null;

        } else if (cursor != null) {
            cursor.close();
        }

        artists = list;

    }

    /**
     * Returns the album title paired with an artist, or null when the album has no music rows. The
     * artist is the first row's ALBUM_ARTIST when it is present. Otherwise it is the ARTIST shared
     * by every song, and the placeholder when the songs differ. Example: songs by A, A, B give the
     * placeholder; A, A give A.
     */
    public TextPair getAlbumInfo(long albumId) {
        Uri content = songUri;

        String[] proj = new String[]{MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ARTIST, MediaStore.Audio.Media.ARTIST};
        String sel = "title != ''";
        sel = sel + " AND " + MediaStore.Audio.Media.IS_MUSIC + "=1";

        sel = sel + " AND " + MediaStore.Audio.Media.ALBUM_ID + "=" + albumId;
        Cursor cursor = MusicUtils.queryContent(getApplicationContext(),
                content, proj, sel, null, MediaStore.Audio.Media.ALBUM
                        + " COLLATE UNICODE ASC");

        TextPair item;
        if (cursor != null && cursor.moveToFirst()) {

            String album_artist = cursor.getString(2);

            String unknownArtist = "不明なアーティスト";

            if (album_artist == null) {
                // without album artist, use the artist only when all songs share it
                album_artist = cursor.getString(3);
                boolean sameArtist = false;
                // A one-song album counts as shared, because the loop below has no further rows to
                // compare.
                if (cursor.getCount() == 1) {
                    sameArtist = true;
                }

                if (album_artist != null && !album_artist.isEmpty() &&
                        !MediaStore.UNKNOWN_STRING.equalsIgnoreCase(album_artist)) {
                    while (cursor.moveToNext()) {
                        if (album_artist.equals(cursor.getString(3))) {
                            sameArtist = true;
                        } else {
                            sameArtist = false;
                            break;
                        }
                    }
                }
                if (!sameArtist)
                    album_artist = unknownArtist;


            }
            if (MediaStore.UNKNOWN_STRING.equalsIgnoreCase(album_artist))
                album_artist = unknownArtist;
            // The artist scan moved the cursor, so it is rewound to read the album title from the
            // first row.
            cursor.moveToFirst();
            item = new TextPair(cursor.getString(1), album_artist);
            cursor.close();
            return item;
        }
        return null;
    }

    /**
     * Rebuilds albums with one TextPair per album id, sorted by title ignoring case, and drops
     * albumSongCache because song ids may have changed. Ids for which getAlbumInfo finds no music
     * rows are skipped.
     */
    public void queryAlbums() {
        Log.v(TAG, "queryAlbums");

        // clear the cached album song map
        if (albumSongCache != null) {
            if (albumSongCache.songIds != null)
                albumSongCache.songIds.clear();
            albumSongCache = null;
        }

        Uri content = songUri;
        String[] proj = new String[]{MediaStore.Audio.Media.ALBUM_ID};
        String sel = "title != ''";

        sel = sel + " AND " + MediaStore.Audio.Media.IS_MUSIC + "=1";


        Cursor cursor = null;

        // prior from album name, next ranking from album id
        String order = MediaStore.Audio.Media.ALBUM
                + " COLLATE UNICODE ASC, " + MediaStore.Audio.Media.ALBUM_ID
                + " ASC";

        ArrayList<TextPair> list = new ArrayList<TextPair>();
        int READ_LIMIT = 100;

        int offset = 0;
        while (true) {

            cursor = MusicUtils.queryContentWithLimit(getApplicationContext(),
                    content, proj, sel, null, order, offset, true);
            if (cursor == null) {
                break;
            }
            if (cursor.moveToFirst()) {

                long albumId = cursor.getLong(0);
                TextPair item = getAlbumInfo(albumId);

                // next means fetch the following row; a row with info is added first, then next is
                // set again. Example: ids {4, 9, 12}, where 9 has no music rows, add 4 and 12.
                boolean next = item == null ? true : false;

                while (true) {
                    if (next) {

                        if (cursor.moveToNext()) {
                            albumId = cursor.getLong(0);

                            item = getAlbumInfo(albumId);
                            next = item == null ? true : false;
                        } else {
                            break;
                        }
                    } else {
                        item.albumId = albumId;
                        list.add(item);
                        next = true;
                    }
                }
            }
            // The paging loop ends at the first empty page.
            if (!cursor.moveToFirst()) {
                cursor.close();
                break;
            }
            cursor.close();
            cursor = null;
            offset += READ_LIMIT;

        }


        Collections.sort(list, new AlbumComparator());


        if (albums != null) {
            albums.clear();
            albums = null;
        }
        albums = new ArrayList<TextPair>(list);

    }

    /**
     * Fills artistAlbums with one entry per album. With isAlbumArtist false it matches ALBUM_ARTIST;
     * with true it matches ARTIST among songs without an album artist. A null artist keeps only
     * albums without an album artist that resolve to the placeholder.
     */
    public void queryAlbumsOfArtist(String artist, boolean isAlbumArtist) {


        Uri content = songUri;
        String[] proj = new String[]{MediaStore.Audio.Media.ALBUM_ID};
        StringBuilder sel = new StringBuilder();
        sel.append("title != ''");

        sel.append(" AND " + MediaStore.Audio.Media.IS_MUSIC + "=1");
        if (artist != null) {
            artist = DatabaseUtils.sqlEscapeString(artist);
            if (!isAlbumArtist) {
                sel.append(" AND " + MediaStore.Audio.Media.ALBUM_ARTIST + "="
                        + artist);

            } else {
                sel.append(" AND " + MediaStore.Audio.Media.ARTIST + "="
                        + artist);
                sel.append(" AND " + MediaStore.Audio.Media.ALBUM_ARTIST
                        + " is null");

            }
        } else {
            sel.append(" AND " + MediaStore.Audio.Media.ALBUM_ARTIST
                    + " is null");
        }

        Cursor cursor = MusicUtils.queryContentWithLimit(getApplicationContext(),
                content, proj, sel.toString(), null, null, -1, true);

        ArrayList<TextPair> list = new ArrayList<TextPair>();
        TextPair item;
        if (artistAlbums != null) {
            artistAlbums.clear();
            artistAlbums = null;
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {

                long albumId = cursor.getLong(0);

                item = getAlbumInfo(albumId);

                // With a null artist only albums that resolve to the placeholder artist are kept;
                // with an artist every album found is kept.
                if (artist != null
                        || "不明なアーティスト".equals(item.artist)) {
                    item.albumId = albumId;
                    list.add(item);
                }

                while (cursor.moveToNext()) {
                    albumId = cursor.getLong(0);
                    item = getAlbumInfo(albumId);
                    if ((artist == null)
                            && !"不明なアーティスト".equals(item.artist)) {
                        continue;
                    }
                    item.albumId = albumId;
                    list.add(item);
                }
            }
            if (!cursor.moveToFirst()) {
                Log.e(TAG, "there is not any album");
            }

            cursor.close();
            cursor = null;
        }

        Collections.sort(list, new AlbumComparator());

        // The new list replaces the old one; the old list was cleared above.
        artistAlbums = list;

    }

    /**
     * Returns an open cursor of album ids for songs without an album artist, or null when there
     * are none; the caller must close it, as queryArtists does.
     */
    public Cursor queryUnknownArtistAlbum() {
        Uri content = songUri;
        String[] proj = {MediaStore.Audio.Media.ALBUM_ID};

        StringBuilder sel = new StringBuilder();
        sel.append("title != ''");

        sel.append(" AND " + MediaStore.Audio.Media.IS_MUSIC + "=1");
        sel.append(" AND " + MediaStore.Audio.Media.ALBUM_ARTIST + " is null");


        Cursor cursor = MusicUtils.queryContentWithLimit(getApplicationContext(),
                content, proj, sel.toString(), null, null, -1, true);
        if (cursor != null && cursor.getCount() > 0) {
            return cursor;
        }


        return null;
    }


    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.v(TAG, "onAudioFocusChange");
        switch (focusChange) {

            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback paused by a transient focus loss
                if (!MusicUtils.touchLocked) {
                    return;
                }
                resume();
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time: pause playback
                // and give up focus
                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                        updatePlayState(false);
                        savePlayState();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (mediaPlayer != null)
                        mediaPlayer.release();
                    mediaPlayer = null;
                }
                savePlayState();
                if (audioManager != null)
                    audioManager.abandonAudioFocus(this);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but we have to stop
                // playback.
                pauseForFocusLoss();
                savePlayState();

                return;

            default:
                return;
        }
        // Reached only from the gain and permanent-loss branches.
        MusicUtils.touchLocked = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playNext();
    }

    @Override
    public void onCreate() {
        Log.v(TAG, "oncreate");
        Notification n = MusicUtils.buildNotification(getApplicationContext());

        if (n != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(1, n);
            }

        }

        String[] permission = new String[0];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permission = PermissionHelper.mediaAudioPermissions;
        } else {
            permission = PermissionHelper.storagePermissions;
        }
        if (!PermissionHelper.hasPermissions(getApplicationContext(), permission)) {
            // Returning here skips the receiver registration, so playerReceiver and
            // controlReceiver stay null and onDestroy skips unregistering them.
            stopSelf();
            return;
        }
        randomPosition = 0;
        instance = this;
        // The camera folder is the Camera subfolder of the public DCIM directory.
        String recordPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/Camera";
        cameraObserver = new VideoFileObserver(recordPath,
                this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        requestFocus();
        DppManager naviClient = getNaviClient();
        //add listener
        naviClient.addListener(naviListener);
        DppAppInfo info = DppInfoFactory.buildAppInfo(this);
        //set info
        getNaviClient().setAppInfo(info);


        // Library loading runs off the main thread; the state restore follows in onPostExecute.
        new InitTask().execute();


        super.onCreate();
        MusicUtils.serviceStarted = true;
        // broadcast receiver
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        // Once a filter has a data scheme, it only matches intents carrying data with that scheme,
        // so MUSIC_FILE_CHANGED must also be sent with file data to reach playerReceiver.
        intentFilter.addDataScheme("file");
        intentFilter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.MUSIC_FILE_CHANGED");

        IntentFilter notificationFilter = new IntentFilter(
                "com.zennolor.asc.cse.lch.musicplayer4dp.notification.control");
        notificationFilter.addAction("com.zennolor.asc.cse.lch.musicplayer4dp.notification.cancel");
        notificationFilter.addAction(Intent.ACTION_SHUTDOWN);
        notificationFilter.addAction("musicplayer4dp.audiofocus.request.gain");


        controlReceiver = new ControlReceiver();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(controlReceiver, notificationFilter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(controlReceiver, notificationFilter);
        }
        playerReceiver = new PlayerReceiver();
        Log.d(TAG, "registerReceiver(playerReceiver, intentFilter)");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(playerReceiver, intentFilter,
                    RECEIVER_EXPORTED);
        } else {
            registerReceiver(playerReceiver, intentFilter
            );
        }


        // init file observer

        preferences = new PlayerPreferences(getSharedPreferences("musicplayer-pref",
                MODE_PRIVATE));
        // The watched music folder is the saved path, or else the public Music directory resolved
        // against the storage root; the resolved path is saved for next time. If it cannot be
        // resolved, the whole storage root is watched recursively.
        String musicPath = preferences.getMusicPath();
        musicFolderPath = musicPath;
        if (musicPath == null || musicPath.isEmpty() || musicPath.equalsIgnoreCase("")) {
            File musicFolder = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
            String resolved = MusicFolderListener.resolvePath(musicFolder, Environment
                    .getExternalStorageDirectory().getPath());
            musicFolderPath = resolved;
            if (resolved == null || resolved.isEmpty()
                    || resolved.equalsIgnoreCase("")) {
                if (folderObservers == null)
                    folderObservers = new ArrayList<MusicFolderListener>();
                String rootPath = Environment
                        .getExternalStorageDirectory().getPath();
                folderObservers
                        .add(new MusicFolderListener(rootPath, this));
                File dir = new File(rootPath);
                watchSubfolders(dir);
            } else {
                if (folderObservers == null)
                    folderObservers = new ArrayList<MusicFolderListener>();
                folderObservers.add(new MusicFolderListener(resolved, this));
                File dir = new File(resolved);
                watchSubfolders(dir);
                preferences.setMusicPath(resolved);
            }
        } else {
            if (folderObservers == null)
                folderObservers = new ArrayList<MusicFolderListener>();
            folderObservers.add(new MusicFolderListener(musicPath, this));
            File dir = new File(musicPath);
            watchSubfolders(dir);

        }
        // The second watched folder is the storage root plus /music, or /Music when the first
        // folder already is /music, so both spellings can be covered.
        String secondPath = Environment
                .getExternalStorageDirectory().getPath()+"/music";
        if(secondPath.equals(musicFolderPath))
            secondPath = Environment
                    .getExternalStorageDirectory().getPath()+"/Music";
        if (folderObservers == null)
            folderObservers = new ArrayList<MusicFolderListener>();
        folderObservers
                .add(new MusicFolderListener(secondPath, this));
        File dir = new File(secondPath);
        watchSubfolders(dir);

    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        if (!ExpiryChecker.isExpired() && !MusicUtils.keepActivities) {
            if (MusicUtils.playingActivity != null && !MusicUtils.playingActivity.isFinishing())
                MusicUtils.playingActivity.finish();
            if (Playback.instance != null && !Playback.instance.isFinishing())
                Playback.instance.finish();
            if (MusicUtils.mainActivity != null && !MusicUtils.mainActivity.isFinishing())
                MusicUtils.mainActivity.finish();
            MusicUtils.driverPassShowing = false;
            MusicUtils.driverPassStarted = false;
        }
        // savePlayState does nothing if InitTask never finished, so an early stop keeps the
        // previous saved state.
        savePlayState();

        if (folderObservers != null && folderObservers.size() != 0) {
            for (MusicFolderListener watcher : folderObservers) {
                watcher.stopWatching();
            }
            folderObservers.clear();
            folderObservers = null;
        }
        stopWatchers();
        releasePlayer();
        if (cameraObserver != null) {
            cameraObserver.stopWatching();
        }
        if (audioManager != null)
            audioManager.abandonAudioFocus(this);
        DppManager naviClient = getNaviClient();
        naviClient.removeListener(naviListener);

        cancelNotification();
        MusicUtils.serviceStarted = false;
        if (playerReceiver != null)
            unregisterReceiver(playerReceiver);
        if (controlReceiver != null)
            unregisterReceiver(controlReceiver);
        super.onDestroy();

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "on Play Error");
        sendPlayError();
        releasePlayer();
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStartCommand");

        if (folderObservers != null && folderObservers.size() != 0) {
            for (MusicFolderListener watcher : folderObservers) {
                watcher.startWatching();
            }
        }
        if (cameraObserver != null) {
            cameraObserver.startWatching();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.v(TAG, "onTaskRemoved");
        savePlayState();

        updateNotification();
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }


    /**
     * current song index
     */


    public int indexOfId(long[] songArray, long songId) {
        // Returns the first index of songId, or -1 when songId is -1, the array is null or empty,
        // or the id is absent. Example: {5, 8, 5} gives 0 for id 5.
        int index = -1;
        if (songId == -1)
            return index;
        if (songArray == null || songArray.length <= 0)
            return index;
        int i = 0;
        for (long id : songArray) {
            if (id == songId) {
                index = i;
                break;
            }
            i++;
        }
        return index;
    }


    public int getRandomIconRes() {
        int res;
        if (randomMode)
            res = R.drawable.dp_02_player_btn_random_on;
        else
            res = R.drawable.dp_02_player_btn_random_off;
        return res;
    }

    public int getRepeatIconRes() {
        int res;
        // REPEAT_ALBUM shows the repeat_all drawable, REPEAT_TUNE the repeat_one drawable, and
        // REPEAT_ALL or any other mode the repeat_off drawable.
        switch (repeatMode) {
            case REPEAT_ALBUM:
                res = R.drawable.dp_02_player_btn_repeat_all;
                break;
            case REPEAT_TUNE:
                res = R.drawable.dp_02_player_btn_repeat_one;
                break;
            case REPEAT_ALL:
            default:
                res = R.drawable.dp_02_player_btn_repeat_off;
                break;
        }
        return res;
    }

    public DppManager getNaviClient() {
        // Casts the application, so the service requires the app's Application to be a
        // DppApplication.
        return ((DppApplication) getApplication()).getDppManager();
    }

    public DppService getNaviServiceApi() {
        return getNaviClient().getService();
    }

    public static final String TAG = "MusicPlayerService";


    // current album queue
    public ArrayList<TrackInfo> currentAlbumSongs = null;
    // variables to play
    private int playPosition;
    /**
     * Index into songRandomArray; only meaningful in random mode.
     */
    private int randomPosition;
    private long[] songIds = null;
    private long[] songRepeatAlbumArray; // use when repeatAlbumMode is true
    private long[] songRandomArray = null;
    /**
     * Built by querySongsForAlbum in the order of albumSongs.
     */
    private long[] artistSongIds = null;


    /**
     * -1 means no song is loaded; savePlayState then keeps the previously saved id.
     */
    public long currentSongId = -1;
    public String currentTitle = "";
    public String currentAlbum = "";
    public String currentArtist = "";
    public String currentAlbumArtist = "";
    public long currentAlbumId = -1;
    public long currentDuration = -1;
    public String currentSongPath = "";
    public long currentTrackNo = -1;
    public String currentFilePath = "";
    /**
     * Holds "index/total" from getPosInAlbum, such as "3/12".
     */
    public String currentPosInAlbum = "";
    /**
     * Result of the last playSongById.
     */
    public boolean lastPlayOk = true;

    public ArrayList<TrackInfo> albumSongs = null;

    public ArrayList<TrackInfo> allSongs = null;
    /**
     * Filled by queryArtists; real album artists first in sorted order, with the placeholder
     * entry, if any, last.
     */
    public ArrayList<FlaggedText> artists;
    /**
     * Album ids, as strings, that queryArtists listed under a derived artist. queryAlbumsOfArtist
     * excludes them for the null album artist.
     */
    private ArrayList<String> nullArtistAlbumIds = new ArrayList<String>();
    /**
     * Watchers for song folders outside the music folder, replaced by each startFolderScan.
     */
    private ArrayList<MusicFolderListener> tempWatchers = null;
    AsyncTask<Void, Void, Void> scanTask = null;
    private boolean userSelected = false;
    /**
     * Filled by queryAlbumsOfArtist, sorted by album title.
     */
    public ArrayList<TextPair> artistAlbums;
    /**
     * Filled by queryAlbums, one entry per album id with music rows.
     */
    public ArrayList<TextPair> albums;
    public String displayAlbum = "";
    public String displayArtist = "";
    /**
     * Used by loadRepeatAlbum to narrow the album to one artist id when it is 0 or more and
     * artistAlbumFlag is set.
     */
    public long artistIdFilter = -1;
    /**
     * Album reloaded by loadRepeatAlbum while artistAlbumFlag is set; restoreSavedState sets it to
     * the restored album.
     */
    public long lastAlbumId = -1;
    /**
     * Passed by refreshQueue to querySongsForAlbum as isAlbumArtist.
     */
    public boolean albumArtistMode = false;
    /**
     * Passed by refreshQueue to querySongsForAlbum as isArtistOnly.
     */
    public boolean artistMatchMode = false;
    public String totalDuration = "--:--";
    public boolean randomMode = false;
    public Constants.RepeatMode repeatMode = Constants.RepeatMode.REPEAT_ALL;
    /**
     * True while the queue is songRepeatAlbumArray; it is set or cleared alongside repeatMode by
     * cycleRepeatMode, refreshQueue and restoreSavedState.
     */
    private boolean repeatAlbumMode = false;
    /**
     * Selects artistSongIds as the queue in toggleRandom, cycleRepeatMode and refreshQueue, and
     * lastAlbumId in loadRepeatAlbum.
     */
    private boolean artistAlbumFlag = false;

    boolean newSongFlag = false;
    public boolean initDone = false;
    private String musicFolderPath = null;

    /**
     * The columns read into TrackInfo and SongEntry by the queries that use songUri.
     */
    String[] songProjection = {MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TRACK,};

    Uri songUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    /**
     * sort list
     */


    class AlbumComparator implements Comparator<TextPair> {

        @Override
        public int compare(TextPair lhs, TextPair rhs) {
            // Orders albums by title, ignoring case.
            return lhs.title.compareToIgnoreCase(rhs.title);
        }
    }

    class ArtistComparator implements Comparator<FlaggedText> {

        @Override
        public int compare(FlaggedText lhs, FlaggedText rhs) {
            // Orders artist entries by label, ignoring case.
            if (lhs.label != null && rhs.label != null)
                return lhs.label.compareToIgnoreCase(rhs.label);
            return -1000;
        }
    }

    class TitleComparator implements Comparator<TrackInfo> {

        @Override
        public int compare(TrackInfo lhs, TrackInfo rhs) {
            return lhs.title.compareToIgnoreCase(rhs.title);
        }
    }

    /**
     * With titleSort, titles are compared case-sensitively. Otherwise track numbers decide first
     * when both are known, then the titles. Example: tracks 2 and 10 put 2 first; tracks -1 and 3
     * fall back to the titles.
     */
    class SongComparator implements Comparator<TrackInfo> {
        boolean titleSort;

        @Override
        public int compare(TrackInfo lhs, TrackInfo rhs) {
            if (titleSort) {

                String lTitle = lhs.title;
                String rTitle = rhs.title;
                if (lTitle != null && rTitle != null)
                    return lTitle.compareTo(rTitle);
                else {
                    return 0;
                }
            } else {


                long lTrack = lhs.track;
                long rTrack = rhs.track;

                if (lTrack != -1 && rTrack != -1) {
                    if (lTrack != rTrack)
                        return lTrack > rTrack ? 1 : -1;
                }

                String lTitle = lhs.title;
                String rTitle = rhs.title;
                if (lTitle != null && rTitle != null)
                    return lTitle.compareTo(rTitle);
                return 0;
            }

        }

        public SongComparator(boolean titleSort) {
            this.titleSort = titleSort;
        }
    }

    //used to store cached song ids in a given album

    class AlbumSongCache {
        /**
         * Ids are stored as strings, so lookups use String.valueOf of the song id.
         */
        public ArrayList<String> songIds = null;
        public long albumId;

        public AlbumSongCache(long albumId) {
            this.albumId = albumId;

        }

    }


    /**
     * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker.
     * serviceReady and initDone stay false until the library is loaded.
     */
    class InitTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            serviceReady = false;
            initDone = false;
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            serviceReady = false;
            loadLibrary();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Set before restoreSavedState because restorePlayState ends in savePlayState, which
            // returns early while serviceReady is false.
            serviceReady = true;
            restoreSavedState();
            // With no songs found, the storage root is handed to the media scanner; the completion
            // callback only logs.
            if ((allSongs == null || allSongs.size() == 0) && getApplicationContext() != null) {
                File folder = Environment.getExternalStorageDirectory();
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{folder.getPath()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Log.v(TAG, "OnScanCompletedListener");

                            }

                        });
            }
            Log.v(TAG, "done initialize service");
            initDone = true;
            super.onPostExecute(result);
        }
    }


    /**
     * class used for the client Binder
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the service itself, so bound clients call its public methods directly in the
         * same process.
         */
        public MusicPlayerService getService() {
            // Return this instance so clients can call public methods
            return MusicPlayerService.this;
        }
    }

    class ControlReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.notification.control")) {
                togglePlay(true);
            }
            if (intent.getAction().equals("com.zennolor.asc.cse.lch.musicplayer4dp.notification.cancel")) {
                updateNotification();
            }
            if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)) {
                Log.v(TAG, "device shutdown");
                stopSelf();
            }
            if (intent.getAction().equals("musicplayer4dp.audiofocus.request.gain")) {
                requestFocus();
            }
        }
    }

    class NaviEventListener implements DppEventListener {
        /**
         * The last sound output state from onOutputStates; onNegotiationState treats UNKNOWN as
         * not yet received.
         */
        OutputState outputState = OutputState.UNKNOWN;
        private void sendAppInfo() {
            Point size = DppInfoFactory.getRealDisplaySize(MusicPlayerService.this);
            int width = size.x;
            int height = size.y;
            if (width < height) {
                size.x = height;
                size.y = width;
            }
            // The app info built by DppInfoFactory is sent to the manager again.
            DppAppInfo appInfo = DppInfoFactory.buildAppInfo(MusicPlayerService.this);
            {
                DppManager naviClient = getNaviClient();
                naviClient.setAppInfo(appInfo);
            }


        }

        /**
         * The UI broadcasts, the notification refresh and clearing outputEnabled happen only when
         * output was enabled. Driving is always cleared and the state saved.
         */
        private void handleDisconnect() {
            if (MusicUtils.outputEnabled) {
                Intent intent = new Intent("ui.need.update");
                sendBroadcast(intent);
                updateNotification();
                Intent disconnected = new Intent("com.zennolor.asc.cse.lch.musicplayer4dp.navi.disconnected");
                sendBroadcast(disconnected);
                MusicUtils.outputEnabled = false;
            }
            MusicUtils.driving = false;
            savePlayState();
        }

        @Override
        public void onCommand(DppCommand command) {
        }

        @Override
        public void onNegotiationState(NegotiationState state, int protocolVersion, DppNaviInfo info) {
            Log.v(TAG, "onNegotiationStateChanged: " + state + ",extra: " + protocolVersion);
            switch (protocolVersion) {
                case 4:
                    handleDisconnect();
                    break;
                default:
                    // NOT_NEGOTIATED counts as a disconnect when protocolVersion is 0 or before
                    // any output state has arrived.
                    if (state == NegotiationState.NOT_NEGOTIATED && protocolVersion == 0) {
                        handleDisconnect();
                    } else if (state == NegotiationState.NOT_NEGOTIATED && outputState == OutputState.UNKNOWN) {
                        handleDisconnect();
                    } else if (state == NegotiationState.NEGOTIATED) {
                        MusicUtils.outputEnabled = true;
                        Intent connected = new Intent("com.zennolor.asc.cse.lch.musicplayer4dp.navi.connected");
                        sendBroadcast(connected);
                    }

                    break;
            }
        }

        @Override
        public void onTouchEvent(DppTouchEvent event) {
            Log.v(TAG, "onReceiveTouchEvent");
        }

        @Override
        public void onOutputStates(OutputState audioState, OutputState videoState, OutputState soundState) {
            Log.v(TAG, "Cmd:onReceiveOutputControl is received:" + audioState + "," + videoState + "," + soundState);
            outputState = soundState;

            if (soundState != null) {
                switch (soundState) {
                    case STOP:
                        if (mediaPlayer != null) {
                            try {
                                if (mediaPlayer.isPlaying())
                                    mediaPlayer.pause();
                            } catch (Exception e) {
                                if (mediaPlayer != null)
                                    mediaPlayer.release();
                                mediaPlayer = null;
                                Log.v(TAG, e.toString());
                            }
                        }
                        Intent intent = new Intent("ui.need.update");
                        sendBroadcast(intent);
                        updateNotification();
                        break;
                    default:
                        break;
                }
            }

            if (audioState == null) {
                audioState = OutputState.UNKNOWN;
            }
            MusicUtils.outputState = audioState;
        }

        @Override
        public void onDrivingStatus(DrivingStatus state) {
            Log.v(TAG, "onReceiveDrivingStatus: " + state);
            if (!MusicUtils.outputEnabled)
                return;
            Intent intent = null;
            switch (state) {
                case DRIVING:
                    if (!MusicUtils.driving) {
                        intent = new Intent("com.zennolor.asc.cse.lch.musicplayer4dp.navi.driving.start");
                        MusicUtils.driving = true;
                    }
                    break;
                case STOPPING:
                    if (MusicUtils.driving) {
                        intent = new Intent("com.zennolor.asc.cse.lch.musicplayer4dp.navi.driving.stop");
                        MusicUtils.driving = false;
                    }
                    break;
                default:
                    break;
            }

            if (intent != null)
                sendBroadcast(intent);

        }

        @Override
        public void onConnectionStateChanged(ConnectionState state, ConnectionErrorCode error) {
            if (ConnectionState.CONNECTED == state) {
                if (MusicUtils.outputEnabled)
                    return;

                String verStr = null;
                try {
                    NaviVersion version = getNaviServiceApi().getNaviVersion();
                    if (version != null) {
                        verStr = version.a();
                        Log.v(TAG, "verStr: " + verStr);
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                sendAppInfo();
            } else if (ConnectionState.DISCONNECTED == state ||
                    ConnectionState.CLOSED == state ||
                    ConnectionState.DISABLED == state) {
                Log.v(TAG, "Connection state change to " + state);
                if (mediaPlayer != null) {
                    try {
                        if (mediaPlayer.isPlaying() && MusicUtils.outputEnabled)
                            mediaPlayer.pause();
                    } catch (Exception e) {
                        if (mediaPlayer != null)
                            mediaPlayer.release();
                        mediaPlayer = null;
                        Log.v(TAG, e.toString());
                    }
                    Intent intent = new Intent("ui.need.update");
                    sendBroadcast(intent);
                    updateNotification();
                }
            } else {
                Log.v(TAG, "Connection state change to " + state);
            }
        }

        @Override
        public void onStartupFinished() {
            Log.v(TAG, "Cmd:LauncherStartupReq is received.");
            if (!MusicUtils.outputEnabled)
                return;
            Intent intent = new Intent("com.zennolor.asc.cse.lch.musicplayer4dp.navi.launcher");
            sendBroadcast(intent);
        }

        @Override
        public void onStartupRequested() {
            Log.v(TAG, "Cmd:DeleteInformationReq is received.");
        }

        @Override
        public void onKeyEvent(KeyType keyCode, KeyState state) {
            Log.v(TAG, "Cmd: onReceiveKeyEvent: " + keyCode + "," + state);
            Intent intent = null;
            if (!MusicUtils.outputEnabled)
                return;
            if (keyCode.equals(KeyType.BACK) && state.equals(KeyState.OFF)) {
                intent = new Intent("com.zennolor.asc.cse.lch.musicplayer4dp.navi.backpress");
            }
            if (keyCode.equals(KeyType.MENU) && state.equals(KeyState.OFF)) {

                intent = new Intent("com.zennolor.asc.cse.lch.musicplayer4dp.navi.menupress");
            }
            if (keyCode.equals(KeyType.TRACK_UP) && state.equals(KeyState.OFF)) {
                playNext();
            }

            if (keyCode.equals(KeyType.TRACK_DOWN) && state.equals(KeyState.OFF)) {
                playPrevious();
            }

            if (intent != null)
                sendBroadcast(intent);
        }
    }

    /**
     * Keeps the list when its first entry is already in currentAlbumId; a non-null list always has
     * an entry, since it is only assigned when songs were found. Otherwise it reloads the album,
     * 100 rows per page, sorted by track then title. With currentAlbumId -1 or no songs the list
     * stays null.
     */
    public void loadCurrentAlbumSongs() {
        long oldAlbumId = -1;
        if (currentAlbumSongs != null) {
            oldAlbumId = currentAlbumSongs.get(0).albumId;
            Log.v(TAG, "albumId: " + oldAlbumId + ",cr:" + currentAlbumId);
            if (oldAlbumId == currentAlbumId)
                return;
            else {
                Log.v(TAG, "clear");
                currentAlbumSongs.clear();
                currentAlbumSongs = null;
            }
        }

        if (currentAlbumId == -1)
            return;
        String sel = "title != ''";

        sel = sel + " AND " + MediaStore.Audio.Media.IS_MUSIC + "=1";
        sel = sel + " AND " + MediaStore.Audio.Media.ALBUM_ID + "="
                + currentAlbumId;
        Log.v(TAG, "where: " + sel);
        ArrayList<TrackInfo> list = new ArrayList<TrackInfo>();
        int READ_LIMIT = 100;

        int offset = 0;


        while (true) {

            // Create cursor
            Cursor cursor = MusicUtils.queryContentWithLimit(getApplicationContext(),
                    songUri, songProjection, sel,
                    null,
                    MediaStore.Audio.Media.TRACK + " ASC,"
                            + MediaStore.Audio.Media.TITLE + " COLLATE UNICODE ASC", offset, false);
            if (cursor == null || !cursor.moveToFirst()) {
                if (cursor != null)
                    cursor.close();
                break;
            }


            TrackInfo info = new TrackInfo(getApplicationContext(), cursor);
            while (true) {
                list.add(info);
                if (!cursor.moveToNext()) {
                    break;
                }
                info = new TrackInfo(getApplicationContext(), cursor);
            }
            cursor.close();
            offset += READ_LIMIT;

        }
        if (list.size() > 0) {
            Collections.sort(list, new SongComparator(false));
            currentAlbumSongs = new ArrayList<TrackInfo>(list);

        }

    }

}
