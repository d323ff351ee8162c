/*
 * Same navi linkage and inactivity dimming as BaseActivity, for screens built on ListActivity. The
 * permission check runs in onCreate before the super call and redirects to AgreementScreen, and
 * onResume only requests audio focus, checks the service package and registers the navi listeners,
 * which onPause removes. outputState is private and changes only through setOutputState or
 * resetNegotiation. The negotiation callback requires any override of onNegotiated to call super,
 * or it throws.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.activities;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.zennolor.asc.cse.lch.dppclient.data.ConnectionErrorCode;
import com.zennolor.asc.cse.lch.dppclient.data.ConnectionState;
import com.zennolor.asc.cse.lch.dppclient.data.DrivingStatus;
import com.zennolor.asc.cse.lch.dppclient.data.KeyState;
import com.zennolor.asc.cse.lch.dppclient.data.KeyType;
import com.zennolor.asc.cse.lch.dppclient.data.NegotiationState;
import com.zennolor.asc.cse.lch.dppclient.data.OutputState;
import com.zennolor.asc.cse.lch.dppclient.dto.DppNaviInfo;
import com.zennolor.asc.cse.lch.dppclient.dto.DppTouchEvent;
import com.zennolor.asc.cse.lch.musicplayer4dp.common.LayoutConnectionHelpBtn;
import com.zennolor.asc.cse.lch.musicplayer4dp.service.MusicApplication;

import app.dpp.DppManager;
import app.dpp.DppPackageChecker;

import dpp.message.DppCommand;

import app.support.DialogHelper;
import app.support.PermissionHelper;

import app.music.DppEventListener;
import app.music.DppInfoFactory;
import app.music.MusicUtils;

public class BaseListActivity extends ListActivity {
    private LayoutConnectionHelpBtn helpButton;
    private boolean superCalled;
    private NegotiationState negotiationState;
    private OutputState outputState;
    protected Dialog serviceDialog;

    BrightnessTimer brightnessTimer;
    private DppEventListener naviListener; // for dpp event
    private app.dpp.DppEventListener naviCallback;

    /**
     * Constructor.
     */
    public BaseListActivity() {
        super();
        // Starts as UNKNOWN, so no dimming happens until setOutputState sets it to OUTPUT.
        outputState = OutputState.UNKNOWN;
        serviceDialog = null;
        // negotiated state
        negotiationState = MusicUtils.negotiated ? NegotiationState.NEGOTIATED : NegotiationState.NOT_NEGOTIATED ;
        naviCallback = new app.dpp.DppEventListener(){
            @Override
            public void onNegotiationState(NegotiationState state, int protocolVersion, DppNaviInfo naviInfo) {
                // Only onNegotiated here sets superCalled back to true, so an override that omits
                // super triggers the exception.
                superCalled = false;
                onNegotiated(state, protocolVersion, naviInfo);
                if (!superCalled) {
                    throw new RuntimeException("super not called");
                }
            }
            // The other navi events are handled by naviListener, not here.
            @Override
            public void onTouchEvent(DppTouchEvent touchEvent) {
            }
            @Override
            public void onOutputStates(OutputState audioState, OutputState displayState, OutputState touchState) {
            }
            @Override
            public void onDrivingStatus(DrivingStatus drivingStatus) {
            }
            @Override public void onConnectionStateChanged(ConnectionState connectionState, ConnectionErrorCode errorCode) {
            }
            @Override
            public void onStartupRequested() {
            }
            @Override
            public void onStartupFinished() {
            }
            @Override
            public void onKeyEvent(KeyType keyType, KeyState keyState) {
            }
            @Override
            public void onCommand(DppCommand dppCommand) {
            }
        };
    }

    // start dim timer
    private void startDimTimer() {
        // Resets brightness, then starts the 60-second countdown and holds the screen on if the
        // timer exists.
        setScreenBrightness(-1f); // NOT determined
        if (brightnessTimer != null) {
            brightnessTimer.start();
            setKeepScreenOn(true); // keep screen on
        }
    }

    // set all navi flags to default
    private void resetNegotiation() {
        // Shared static flags are cleared too, so every screen sees the link as down.
        outputState = OutputState.UNKNOWN;
        negotiationState = NegotiationState.NOT_NEGOTIATED;
        MusicUtils.outputEnabled = false;
        MusicUtils.negotiated = false;
        MusicUtils.outputState = outputState;
        MusicUtils.driving = false;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /** Refreshes display state of help button. */
    private void updateHelpButton() {
        // Shown only while the link is not negotiated.
        boolean visible = negotiationState != NegotiationState.NEGOTIATED;
        if (helpButton != null) {
            helpButton.setHelpBtnVisibility(visible);
        }
    }

    /**
     * Stop timer and reset brightness.
     */
    public void stopDimTimer() {
        // Safe to call before onCreate: a missing timer is skipped, and brightness and
        // keep-screen-on are still reset.
        setScreenBrightness(-1f);
        if (brightnessTimer != null) brightnessTimer.cancel();
        setKeepScreenOn(false);
    }

    /**
     * Returns navi service.
     *
     * @return navi service
     */
    public DppManager getNaviService() {
        return getMusicApp().getDppManager();
    }

    /** Returns Application object.
     *
     * @return Application object
     */
    public MusicApplication getMusicApp() {
        return (MusicApplication) getApplication();
    }

    protected void addHelpButton() {
        helpButton = new LayoutConnectionHelpBtn(this);
        // Placed over the existing layout at full size.
        addContentView(helpButton, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        ));
        updateHelpButton();
    }

    // called when negotiated for navi
    public void onNegotiated(NegotiationState status, int protocolVersion, DppNaviInfo info) {
        // Must run from overrides, since it sets superCalled.
        negotiationState = status;
        updateHelpButton();
        superCalled = true;
    }

    /** On user activity. */
    // user press key, tap screen -> set screen bright and start dim timer
    public void onUserActivity() {
        // A no-op unless output is enabled and this screen's state is OUTPUT; otherwise the
        // countdown restarts from 60 seconds.
        if (MusicUtils.outputEnabled && outputState == OutputState.OUTPUT) {
            setScreenBrightness(-1f);
            stopDimTimer();
            startDimTimer();
        }
    }

    /** Sets screen brightness. */
    // set away value for brightness
    public void setScreenBrightness(float brightnessValue) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = brightnessValue;
        // Zero or negative becomes -1, returning control to the system brightness; 0.01 is kept.
        if (brightnessValue <= 0) {
            lp.screenBrightness = -1;
        }
        getWindow().setAttributes(lp);
    }

    public void setOutputState(OutputState state) {
        this.outputState = state;
    }

    /**
     * Sets flag to keep screen on.
     *
     * @param keepScreenOn flag
     */
    protected void setKeepScreenOn(boolean keepScreenOn) {
        if (keepScreenOn) {
            // The window stays awake only while the countdown is running.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** {@inheritDoc} **/

    // on create
    @Override
    protected void onCreate(Bundle bundle) {
        // read permission
        String[] permissions;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            permissions = PermissionHelper.mediaAudioPermissions;
        } else permissions = PermissionHelper.storagePermissions;
        boolean hasPermission = PermissionHelper.hasPermissions(this, permissions);
        // Checked here, before super.onCreate, so a screen without media permission is redirected
        // when created, not on each resume.
        if (!hasPermission) {
            Intent intent = new Intent(this, AgreementScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }
        super.onCreate(bundle);
        // delay 60s after no action
        long mTimeInMilliseconds = 60000;
        // A 60000 ms timeout with an equal interval; the empty onTick ignores the ticks.
        long mTimeToCount = mTimeInMilliseconds;
        long countDownInterval = mTimeInMilliseconds;
        // create timer with timeout and AND timer tick
        brightnessTimer = new BrightnessTimer(mTimeToCount, countDownInterval);

        naviListener = new DppEventListener(this); // for dpp event
        // Result stored for subclasses.
        serviceDialog = DialogHelper.showLaunchDialog(this, DialogHelper.AppTarget.DRIVEPASS_SERVICE);
    }

    /**
     * Receive event when hard key is pushed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // VOLUME_UP, VOLUME_DOWN, VOLUME_MUTE, MENU
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
                || keyCode == KeyEvent.KEYCODE_MENU) {
            // These hardware keys restart the dim countdown, like touches.
            onUserActivity();
        }
        return super.onKeyDown(keyCode, event);
    }

    /** {@inheritDoc} */

    // pause
    @Override
    protected void onPause() {
        stopDimTimer();
        try {
            // Mirrors the addListener calls in onResume; exceptions are logged so super.onPause
            // still runs.
            getNaviService().removeListener(naviListener); // for dpp event
            getNaviService().removeListener(naviCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    /** {@inheritDoc} **/
    @Override
    protected void onResume() {
        // request gain audio focus
        Intent intent = new Intent("musicplayer4dp.audiofocus.request.gain");
        sendBroadcast(intent);

        // check package drivepass is installed
        PackageManager pm = getPackageManager();
        // When the service package is missing, resetNegotiation clears the navi flags and forces
        // portrait.
        boolean isValid = DppPackageChecker.isServiceInstalled(pm);

        if (!isValid) resetNegotiation();
        updateHelpButton();
        // App info is set first, then both listeners are added.
        getNaviService().setAppInfo(DppInfoFactory.buildAppInfo(this));
        getNaviService().addListener(naviListener); // for dpp event
        getNaviService().addListener(naviCallback);

        // Restarts dimming on resume when output is active.
        onUserActivity();
        super.onResume();
    }

    /** {@inheritDoc} */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        onUserActivity();
        return super.onTouchEvent(event);
    }

    // brightness timer
    class BrightnessTimer extends CountDownTimer {
        public BrightnessTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        // on tick - do nothing
        @Override
        public void onTick(long millisUntilFinished) {
        }

        // on finish - sleep screen
        @Override
        public void onFinish() {
            // Just above the 0 threshold, so setScreenBrightness keeps it as a very dim level.
            setScreenBrightness(0.01f); // sleep screen brightness
        }
    }// end brightness timer
}
