/*
 * AlertDialog subclass whose constructor and back-press handling only pass through to AlertDialog.
 */
package app.music;

import android.app.AlertDialog;
import android.content.Context;

public class AppDialog extends AlertDialog {

    protected AppDialog(Context context) {
        super(context);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
