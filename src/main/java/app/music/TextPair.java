package app.music;

public class TextPair {
    public long duration;
    public String path;
    public String title;

    /**
     * duration is left at 0 here; note title comes before path.
     */
    public TextPair(String title, String path) {
        this.title = title;
        this.path = path;
    }
}
