/*
 * Builds and styles alert dialogs that prompt the user to update, install or launch a companion
 * app, and routes their button presses to Play market pages, the system app-details screen or
 * finishing the host activity. showDialog, showUpdateDialog and showLaunchDialog store the given
 * activity in a static field before building. Every click handler and launchTarget read that
 * field, so one of those methods must run first, and the last caller's activity wins. buildDialog
 * chooses between standard dialog buttons and an inflated custom button row by dialog type.
 * styleButtons can be applied to the result before it is shown.
 */
package app.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import app.dpp.ButtonIds;
import app.dpp.DppConstants;
import app.dpp.ResourceIds;
import app.dpp.StringIds;

public class DialogHelper
{
    /**
     * Selects which market page launchTarget opens, and which message showLaunchDialog sets.
     */
    public enum AppTarget
    {
        DRIVEPASS,
        DRIVETALKER,
        DRIVEPASS_SERVICE,
    }

    private static final String logTag = "d";
    /**
     * Host activity for every listener below. It is set by showDialog and showLaunchDialog, read
     * at click time, and kept across calls because nothing clears it.
     */
    private static Activity activity;
    private static String targetPackage;

    /**
     * Shared handler for the standard buttons that showDialog builds. which is the dialog button
     * constant: positive opens the market page of the fixed service package, negative finishes the
     * host activity, and neutral opens that package's app-details settings.
     */
    private static DialogInterface.OnClickListener mainClickListener = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
                case DialogInterface.BUTTON_NEUTRAL:
                    // open app info
                    {
                        // resolveActivity returns null when no installed app handles the intent,
                        // and startActivity would then throw ActivityNotFoundException, so the
                        // launch is skipped.
                        final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.zennolor.asc.cse.lch.dppservice"));
                        if (intent.resolveActivity(activity.getPackageManager()) != null)
                            activity.startActivity(intent);
                    }
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    // close activity
                    activity.finish();
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                    // update
                    if (activity != null)
                    {
                        final StringBuilder str = new StringBuilder();
                        str.append("market://details?id=").append("com.zennolor.asc.cse.lch.dppservice");
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str.toString()));
                        // NEW_TASK lets the market app open in its own task rather than on this
                        // activity's back stack.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (intent.resolveActivity(activity.getPackageManager()) != null)
                            activity.startActivity(intent);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    private static DialogInterface.OnClickListener updateClickListener = new DialogInterface.OnClickListener()
    {
        public void onClick(DialogInterface dialog, int id)
        {
            if (activity != null)
            {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + targetPackage));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (intent.resolveActivity(activity.getPackageManager()) != null)
                    activity.startActivity(intent);

                // close activity
                activity.finish();
            }
        }
    };

    /**
     * Type 3 ignores titleId, messageId, buttonId and listener, and shows the three custom buttons
     * instead. Other types take string resource ids, where 0 leaves that part out. For example,
     * showUpdateDialog passes type 1 with title 0, so the dialog gets a message and a single
     * positive update button. Type 2 adds a negative button on the same listener. The dialog is
     * created but not shown.
     */
    public static AlertDialog buildDialog(final Context context, final DialogInterface.OnClickListener listener, final int titleId, final int messageId,
            final int buttonId, final boolean cancelable, final int dialogType)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (dialogType == 3)
        {
            // The custom buttons are plain views, not dialog buttons, so their clicks go to
            // buttonClickListener and do not dismiss the dialog by themselves.
            addCustomButtons(context, builder, buttonClickListener);
        }
        else
        {
            if (titleId != 0)
                builder.setTitle(titleId);

            if (messageId != 0)
                builder.setMessage(messageId);

            // The launch message gets a fixed positive button that opens the DRIVETALKER market
            // page. buttonId becomes the negative button label wired to listener, so with
            // mainClickListener that button finishes the activity.
            if (messageId == StringIds.messageLaunch)
            {
                builder.setPositiveButton(StringIds.positiveButton, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        launchTarget(AppTarget.DRIVETALKER);
                    }
                });

                builder.setNegativeButton(buttonId, listener);
            }
            else
            {
                if (buttonId != 0)
                    builder.setPositiveButton(buttonId, listener);

                // Only type 2 gets a second button; the listener tells the two apart by its which
                // argument.
                if (dialogType == 2)
                {
                    builder.setNegativeButton(StringIds.negativeButton, listener);
                }
            }
        }

        // Applied for every type; false means back presses and outside touches do not close the
        // dialog.
        builder.setCancelable(cancelable);
        return builder.create();
    }

    public static AlertDialog showUpdateDialog(final Activity activity)
    {
        return showDialog(activity, 1);
    }

    /**
     * Any type other than 1 gets the install prompt. Type 1 picks one of two update messages based
     * on the host activity. All paths use mainClickListener and build a non-cancelable dialog.
     */
    public static AlertDialog showDialog(final Activity activity, final int dialogType)
    {
        DialogHelper.activity = activity;

        AlertDialog dialog;
        // String.valueOf uses the activity's toString, which by default starts with the fully
        // qualified class name. The contains check therefore matches activities whose class sits
        // under that fixed package, unless toString is overridden.
        final String activityName = String.valueOf(activity);
        if (dialogType == 1 && activityName.contains("com.zennolor.jp.drivetalker"))
            dialog = buildDialog(activity, mainClickListener, 0, StringIds.messageDriveTalkerUpdate, StringIds.updateButton, false, dialogType);
        else if (dialogType == 1)
            dialog = buildDialog(activity, mainClickListener, 0, StringIds.messageUpdate, StringIds.updateButton, false, dialogType);
        else
            dialog = buildDialog(activity, mainClickListener, 0, StringIds.messageDefault, StringIds.installButton, false, dialogType);

        return dialog;
    }

    /**
     * Asks the user to confirm launching target; DRIVETALKER falls to the default case and gets no
     * message. The method also replaces the stored host activity, which launchTarget needs when
     * the positive button is pressed.
     */
    public static AlertDialog showLaunchDialog(final Activity activity, AppTarget target)
    {
        DialogHelper.activity = activity;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        switch (target)
        {
            case DRIVEPASS:
                builder.setMessage(StringIds.messageDrivePass);
                break;

            case DRIVEPASS_SERVICE:
                builder.setMessage(StringIds.messageDrivePassService);
                break;

            default:
                break;
        }

        builder.setPositiveButton(StringIds.positiveButton, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                launchTarget(target);
            }
        });

        // The empty handler still produces a Cancel button. AlertDialog dismisses itself after any
        // of its own buttons is clicked, and because the dialog is not cancelable, the buttons are
        // the only way to close it.
        builder.setNegativeButton(StringIds.cancelButton, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // dismiss
            }
        });

        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * Style for dialog button to make the button text always show on a single line.<br>
     * Set equal weight for all the buttons<br>
     * Center the buttons in their parent layout
     *
     * @param dialog the dialog whose buttons are styled when it is shown
     */
    public static void styleButtons(final Dialog dialog)
    {
        // One params instance is shared by all three buttons. With wrap_content width and weight
        // 1.0 on each, the button row splits its spare space equally among the buttons that are
        // present.
        final LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f);

        // Dialog buttons do not exist until the dialog is shown, so the styling runs in the show
        // listener. This replaces any show listener set earlier, and styleButtons must be called
        // before show() for it to take effect.
        final DialogInterface.OnShowListener showListener = new DialogInterface.OnShowListener()
        {
            // Set single line, equal weight and centered gravity for each button
            public void onShow(DialogInterface dialogInterface)
            {
                final AlertDialog dialog = (AlertDialog)dialogInterface;

                // getButton returns null for a button that was never set, so each of the three
                // buttons is styled only if it is present.
                final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (positiveButton != null)
                {
                    positiveButton.setLayoutParams(buttonParams);
                    positiveButton.setSingleLine();
                    ((LinearLayout)positiveButton.getParent()).setGravity(Gravity.CENTER);
                }

                final Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (negativeButton != null)
                {
                    negativeButton.setLayoutParams(buttonParams);
                    negativeButton.setSingleLine();
                    ((LinearLayout)negativeButton.getParent()).setGravity(Gravity.CENTER);
                }

                final Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                if (neutralButton != null)
                {
                    neutralButton.setLayoutParams(buttonParams);
                    neutralButton.setSingleLine();
                    ((LinearLayout)neutralButton.getParent()).setGravity(Gravity.CENTER);
                }
            }
        };

        dialog.setOnShowListener(showListener);
    }

    /**
     * Handles the three custom buttons from addCustomButtons by mapping the clicked view id to
     * DialogButton. An unmatched id maps to UNKNOWN, which only logs.
     */
    private static View.OnClickListener buttonClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            DialogButton button = DialogButton.fromViewId(v.getId());

            switch (button)
            {
                case FINISH:
                    finishActivity();
                    break;

                case UNINSTALL:
                    openAppSettings();
                    break;

                case UPDATE:
                    openMarket();
                    break;

                default:
                    break;
            }

            Logger.info(logTag, "Button clicked : " + button);
        }
    };

    private static void finishActivity()
    {
        if (activity != null)
            activity.finish();
    }

    private static void openAppSettings()
    {
        if (activity != null)
        {
            final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.zennolor.asc.cse.lch.dppservice"));
            activity.startActivity(intent);
        }
    }

    private static void openMarket()
    {
        if (activity != null)
        {
            final StringBuilder str = new StringBuilder();
            str.append("market://details?id=").append("com.zennolor.asc.cse.lch.dppservice");
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str.toString()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (intent.resolveActivity(activity.getPackageManager()) != null)
            {
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Inflates the button layout with no parent and attaches the same listener to all three
     * buttons. The layout must contain each of the three ids; otherwise findViewById yields null
     * and setOnClickListener throws. Returns the builder it was given.
     */
    private static AlertDialog.Builder addCustomButtons(final Context context, final AlertDialog.Builder builder, final View.OnClickListener clickListener)
    {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View dialogView = inflater.inflate(ResourceIds.dialogButtonsLayout, null);

        Button button = (Button)dialogView.findViewById(ButtonIds.updateButton);
        button.setOnClickListener(clickListener);

        button = (Button)dialogView.findViewById(ButtonIds.uninstallButton);
        button.setOnClickListener(clickListener);

        button = (Button)dialogView.findViewById(ButtonIds.finishButton);
        button.setOnClickListener(clickListener);

        builder.setView(dialogView);
        return builder;
    }

    /**
     * Opens the Play market page of the target application, if an activity can handle it
     *
     * @param target the target application
     */
    public static void launchTarget(AppTarget target)
    {
        // Nothing happens until a show method has stored an activity.
        if (activity != null)
        {
            Intent intent;

            switch (target)
            {
                case DRIVEPASS:
                {
                    final StringBuilder str = new StringBuilder();
                    str.append("market://details?id=").append("com.zennolor.asc.cse.lch.drivepass");
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str.toString()));
                    if (intent.resolveActivity(activity.getPackageManager()) == null)
                        return;

                    break;
                }

                case DRIVEPASS_SERVICE:
                {
                    // The service target opens a different package depending on the product mode
                    // in DppConstants; in DRIVE_TALKER mode it opens the same page as DRIVETALKER.
                    final String packageName = DppConstants.currentProduct == DppConstants.Mode.DRIVE_TALKER ? "com.zennolor.jp.drivetalker" : "com.zennolor.asc.cse.lch.dppservice";

                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                    if (intent.resolveActivity(activity.getPackageManager()) == null)
                        return;

                    break;
                }

                case DRIVETALKER:
                {
                    final StringBuilder str = new StringBuilder();
                    str.append("market://details?id=").append("com.zennolor.jp.drivetalker");
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str.toString()));
                    if (intent.resolveActivity(activity.getPackageManager()) == null)
                        return;

                    break;
                }

                default:
                    return;
            }

            // Reached only through a break, after resolveActivity has confirmed a handler.
            // Starting from an activity context needs no NEW_TASK flag.
            activity.startActivity(intent);
        }
    }

    /**
     * Maps custom button view ids to actions, with UNKNOWN covering any other id.
     */
    private enum DialogButton
    {
        UNKNOWN,
        UPDATE,
        UNINSTALL,
        FINISH;

        static DialogButton fromViewId(int viewId)
        {
            DialogButton dialogButton = UNKNOWN;

            // Ids are compared by value against ButtonIds, so each button's id must be distinct to
            // map to its own action.
            if (viewId == ButtonIds.updateButton)
                dialogButton = UPDATE;
            else if (viewId == ButtonIds.uninstallButton)
                dialogButton = UNINSTALL;
            else if (viewId == ButtonIds.finishButton)
                dialogButton = FINISH;

            return dialogButton;
        }
    }
}
