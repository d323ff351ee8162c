package app.music;

public class Constants {
    /**
     * How many polls, 100 ms apart, the list screens wait for music data before they give up.
     */
    public static int maxRetries = 3000;
    /**
     * The notification's ticker text, also sent as the app name in DppInfoFactory.
     */
    public static final CharSequence appName = "Music Player for Drive P@ss";

    public enum RepeatMode {
        REPEAT_ALL,
        REPEAT_ALBUM,
        REPEAT_TUNE
    }
}
