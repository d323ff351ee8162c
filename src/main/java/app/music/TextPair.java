package app.music;

public class TextPair {
    public long albumId;
    public String artist;
    public String title;

    /**
     * albumId is left at 0 here; note title comes before artist.
     */
    public TextPair(String title, String artist) {
        this.title = title;
        this.artist = artist;
    }
}
