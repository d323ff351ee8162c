/*
 * Holds int copies of the string resource IDs that the dialogs show: the title, the messages, the
 * button labels and the permission and media-permission texts. Each constant is read from the
 * R.string field of the matching name with the dpp_ prefix when the class is initialised. The
 * class has no methods and keeps no other state.
 */
package app.dpp;

/**
 * String resource IDs of the dialogs.
 */
public final class StringIds {
    public static final int title = R.string.dpp_title;
    public static final int messageLaunch = R.string.dpp_message_launch;
    public static final int positiveButton = R.string.dpp_positive_button;
    public static final int negativeButton = R.string.dpp_negative_button;
    public static final int messageDriveTalkerUpdate = R.string.dpp_message_drive_talker_update;
    public static final int updateButton = R.string.dpp_update_button;
    public static final int messageUpdate = R.string.dpp_message_update;
    public static final int messageDefault = R.string.dpp_message_default;
    public static final int installButton = R.string.dpp_install_button;
    public static final int messageDrivePass = R.string.dpp_message_drive_pass;
    public static final int messageDrivePassService = R.string.dpp_message_drive_pass_service;
    public static final int cancelButton = R.string.dpp_cancel_button;
    public static final int permissionTitle = R.string.dpp_permission_title;
    public static final int permissionMessage = R.string.dpp_permission_message;
    public static final int settingsButton = R.string.dpp_settings_button;
    public static final int mediaPermissionTitle = R.string.dpp_media_permission_title;
    public static final int mediaPermissionMessage = R.string.dpp_media_permission_message;
}
