/*
 * Copies three Android resource IDs, two strings and one layout, into named int constants.
 */
package app.dpp;

/**
 * Resource IDs referenced by the app.
 */
public final class ResourceIds {
    public static final int mainViewTextReady = R.string.main_view_text_ready;
    public static final int mainViewTextTracking = R.string.main_view_text_tracking;
    public static final int dialogButtonsLayout = R.layout.dialog_buttons;
}
