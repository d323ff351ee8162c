package app.music;

public class Constants {
    /**
     * Matches the 3000 ms delay MusicFolderListener uses for its broadcast.
     */
    public static int delayMillis = 3000;
    /**
     * Also sent as the app name in DppInfoFactory.
     */
    public static final CharSequence driverKey = "Music Player for Drive P@ss";

    public enum RepeatMode {
        REPEAT_ALL,
        REPEAT_ALBUM,
        REPEAT_TUNE
    }
}
