package app.music;

public class FlaggedText {
    public boolean albumArtistNull;
    public boolean usedArtistName = false;
    public String label;

    public FlaggedText(boolean albumArtistNull, String label) {
        // usedArtistName starts false whatever albumArtistNull is; only the two given fields are
        // set.
        this.albumArtistNull = albumArtistNull;
        this.label = label;
    }
}
