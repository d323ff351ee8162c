/*
 * Shows an untitled announcement that neither back nor an outside touch can dismiss. Each resume
 * picks the text by ExpiryChecker.isExpired(). Once expired, the confirm button is hidden and the
 * player service is shut down; before that, confirming stores today's date as a "yyyy/MM/dd"
 * string, clears the announce flag and closes without animation. Each resume also checks whether
 * the installed DPP service app needs updating and shows an update dialog if so.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zennolor.asc.cse.lch.musicplayer4dp.R;
import com.zennolor.asc.cse.lch.musicplayer4dp.service.MusicPlayerService;

import app.dpp.DppPackageChecker;

import app.support.DialogHelper;
import app.support.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.music.ExpiryChecker;
import app.music.PlayerPreferences;

public class EndOfSupportAnnounceActivity extends Activity implements View.OnClickListener {

    private PlayerPreferences prefs;

    private Button confirmButton;
    private TextView announceText;

    private Dialog serviceVersionUpDialog = null;

    /**
     * Returns true only when this call showed the update dialog. It returns false when the service
     * app is not installed, when the dialog is already showing, or when the installed version code
     * is at least withServiceVerCode and isServiceNewerThan24 also holds. For example, with 27
     * passed, version code 30 still shows the dialog if the second check fails.
     */
    private boolean checkServiceVersionUp(int withServiceVerCode) {
        final String TAG = EndOfSupportAnnounceActivity.class.getSimpleName();

        Logger.info(TAG, "showServiceVersionUpDialog");
        boolean isInstalledServiceApp = DppPackageChecker.isServiceInstalled(getPackageManager());
        Logger.info(TAG, "isInstalledServiceApp = " + isInstalledServiceApp);
        if (!isInstalledServiceApp) {
            return false;
        }
        // The dialog is created once per activity instance and reused, so later resumes only check
        // whether it is on screen.
        if (serviceVersionUpDialog == null) {
            serviceVersionUpDialog = DialogHelper.showUpdateDialog(this);
        }
        boolean isShowingServiceVersionUpDialog = serviceVersionUpDialog.isShowing();
        Logger.info(TAG, "isShowingServiceVersionUpDialog = " + isShowingServiceVersionUpDialog);
        if (isShowingServiceVersionUpDialog) {
            return false;
        }
        int serviceVersionCode =
                DppPackageChecker.getVersionCode(getPackageManager(), "com.zennolor.asc.cse.lch.dppservice");
        Logger.info(TAG, "serviceVersionCode = " + serviceVersionCode);
        if (serviceVersionCode >= withServiceVerCode
                && DppPackageChecker.isServiceNewerThan24(getApplicationContext())) {
            return false;
        } else {
            serviceVersionUpDialog.show();
            return true;
        }
    }

    @Override
    public void onBackPressed()
    {
        // do nothing
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();

        if(id == R.id.btnConfirmConnect)
        {
            // Produces a zero-padded year/month/day string in the device's default time zone.
            DateFormat df = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPANESE);
            Date now = new Date(System.currentTimeMillis());
            String nowstr = df.format(now);

            prefs.beginEdit();
            prefs.setDateShowedEndOfSupportAnnounce(nowstr);
            prefs.setEndOfSupportAnnounce(false);
            prefs.commitEdit();

            finish();
            overridePendingTransition(0,0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_end_of_support_announce);
        // Together with the no-op onBackPressed, this leaves the confirm button as the only way
        // out before expiry.
        setFinishOnTouchOutside(false);

        SharedPreferences sp = getSharedPreferences("musicplayer-pref", 0);
        prefs = new PlayerPreferences(sp);

        confirmButton = findViewById(R.id.btnConfirmConnect);
        confirmButton.setOnClickListener(this);

        announceText = findViewById(R.id.endOfSupportAnnounceText);
    }

    @Override
    protected void onDestroy()
    {
        // Clears the flag on any destruction, including when the system closes the screen rather
        // than the confirm button.
        super.onDestroy();

        prefs.beginEdit();
        prefs.setEndOfSupportAnnounce(false);
        prefs.commitEdit();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Logger.verbose(EndOfSupportAnnounceActivity.class.getSimpleName(), "onPause()");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if(ExpiryChecker.isExpired())
        {
            announceText.setText(R.string.end_of_announce_text_from_20250901);
            confirmButton.setVisibility(View.INVISIBLE);
            // An exception here, including a null static instance, is only printed, so the
            // announcement stays on screen.
            try {
                MusicPlayerService.instance.shutdown();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        else
        {
            announceText.setText(R.string.end_of_announce_text_to_20250830);
            confirmButton.setVisibility(View.VISIBLE);
        }

        // Runs on every resume, after the text is chosen; 27 is the minimum service version code.
        checkServiceVersionUp(27);
    }
}
