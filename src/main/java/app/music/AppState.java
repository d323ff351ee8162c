package app.music;

import android.util.Log;

/**
 * Process-wide static state shared by every component; -1 marks an index, position, id or time not
 * yet known.
 */
public class AppState {
    public static boolean bound = false;
    public static boolean connected = false;
    public static int currentIndex = -1;
    /**
     * The title, artist and album fields all start from the same placeholder string.
     */
    public static String currentTitle = "\u4e0d\u660e\u306a\u30a2\u30fc\u30c6\u30a3\u30b9\u30c8";
    public static long currentPosition = -1;
    public static boolean dirty = false;
    public static String currentArtist = "\u4e0d\u660e\u306a\u30a2\u30fc\u30c6\u30a3\u30b9\u30c8";
    public static long lastTrackId = -1;
    public static String currentAlbum = "\u4e0d\u660e\u306a\u30a2\u30fc\u30c6\u30a3\u30b9\u30c8";
    public static boolean outputActive = false;
    public static int volume = 0;
    public static boolean stopped = false;
    public static boolean shuffle = false;
    public static Constants.RepeatMode repeatMode = Constants.RepeatMode.REPEAT_ALL;
    public static boolean shuffleOn = false;
    public static boolean visible = false;
    public static boolean scanning = false;
    public static boolean paused = false;
    public static boolean navigating = false;
    public static long lastAlbumId = -1;
    public static boolean playing = false;
    public static int appInfoType = 0;
    public static int previousTab = 1;
    public static long lastUpdate = -1;


    /**
     * Logs under the tag "AppMaintainData". Only part of the fields are included, and some entries
     * have no separator before them.
     */
    public static void logState() {
        Log.v("AppMaintainData", currentIndex + "," + shuffle + ", " + currentTitle + " , " +
                currentPosition + "," + navigating + "," + currentArtist + "," + lastTrackId +
                "," + currentAlbum + "," + outputActive + ", " + volume + "," + stopped +
                "," + lastAlbumId +"isPlaying: "+ playing+ ", appInfo: "+ appInfoType + ",prevTab: "+
                previousTab + "," + bound + "," + lastUpdate);
    }
}
