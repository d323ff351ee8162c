/*
 * Holds process-wide playback and browsing state as public static fields that any screen or
 * service can read and write, with no locking. The albums, all-songs and playback views each keep
 * their own artist name, artist-name-used flag, album-artist flag and album-artist-null flag. Ids
 * and indexes start at -1, meaning none is set. logState prints most of the fields in one verbose
 * log line.
 */
package app.music;

import android.util.Log;

public class AppState {
    public static boolean playbackArtistNameUsed = false;
    public static boolean albumsArtistNameUsed = false;
    public static int currentIndex = -1;
    /**
     * The three artist-name fields all start from the same placeholder string.
     */
    public static String albumsArtistName = "\u4e0d\u660e\u306a\u30a2\u30fc\u30c6\u30a3\u30b9\u30c8";
    public static long allSongsAlbumId = -1;
    public static boolean playbackAlbumArtistNull = false;
    public static String allSongsArtistName = "\u4e0d\u660e\u306a\u30a2\u30fc\u30c6\u30a3\u30b9\u30c8";
    public static long playbackAlbumId = -1;
    public static String playbackArtistName = "\u4e0d\u660e\u306a\u30a2\u30fc\u30c6\u30a3\u30b9\u30c8";
    public static boolean playbackForAlbumArtist = false;
    public static int playingSongPosition = 0;
    public static boolean randomMode = false;
    public static boolean albumsForAlbumArtist = false;
    public static Constants.RepeatMode repeatMode = Constants.RepeatMode.REPEAT_ALL;
    public static boolean appDataRestored = false;
    public static boolean allSongsArtistNameUsed = false;
    public static boolean allSongsAlbumArtistNull = false;
    public static boolean albumsAlbumArtistNull = false;
    public static boolean allSongsForAlbumArtist = false;
    public static long playingSongId = -1;
    public static boolean playing = false;
    public static int appInfoType = 0;
    public static int previousTab = 1;
    public static long artworkAlbumId = -1;


    /**
     * Writes under the tag AppMaintainData. repeatMode, appDataRestored, the three AlbumArtistNull
     * flags and the albums and all-songs ArtistNameUsed flags are left out of the line.
     */
    public static void logState() {
        Log.v("AppMaintainData", currentIndex + "," + albumsForAlbumArtist + ", " + albumsArtistName + " , " +
                allSongsAlbumId + "," + allSongsForAlbumArtist + "," + allSongsArtistName + "," + playbackAlbumId +
                "," + playbackArtistName + "," + playbackForAlbumArtist + ", " + playingSongPosition + "," + randomMode +
                "," + playingSongId +"isPlaying: "+ playing+ ", appInfo: "+ appInfoType + ",prevTab: "+
                previousTab + "," + playbackArtistNameUsed + "," + artworkAlbumId);
    }
}
