package app.dpp;

/**
 * View IDs of the buttons in the dialog buttons layout.
 */
public final class ButtonIds {
    public static final int updateButton = R.id.dpp_update_button;
    public static final int uninstallButton = R.id.dpp_uninstall_button;
    public static final int finishButton = R.id.dpp_finish_button;
}
