package app.music;

public class FlaggedText {
    public boolean active;
    public boolean enabled = false;
    public String label;

    public FlaggedText(boolean active, String label) {
        // enabled starts false whatever active is; only the two given fields are set.
        this.active = active;
        this.label = label;
    }
}
