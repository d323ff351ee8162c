/*
 * Base activity that links each screen to the navi (DPP) service and dims the screen after a
 * minute without user activity while output is active. onResume checks media permissions
 * (redirecting to AgreementScreen), requests audio focus by broadcast, resets the shared
 * MusicUtils navi flags when the service package is missing, and registers two navi listeners;
 * onPause removes them and stops the dim timer. Negotiation results flow through naviCallback into
 * onNegotiated, which updates the help button's visibility. A subclass that overrides onNegotiated
 * must call the super version, or the callback throws.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.activities;

import android.app.Activity;
import android.app.Dialog;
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

public class BaseActivity extends Activity {
    private LayoutConnectionHelpBtn helpButton;
    private boolean superCalled;
    private NegotiationState negotiationState;
    /**
     * Dimming happens only when this equals OUTPUT; it changes only through setOutputState or
     * resetNegotiation.
     */
    protected OutputState outputState = OutputState.UNKNOWN;
    protected Dialog serviceDialog = null;

    // timer to dim screen
    BrightnessTimer brightnessTimer;
    private DppEventListener naviListener; // for dpp event
    private app.dpp.DppEventListener naviCallback;

    /**
     * Constructor.
     */
    public BaseActivity() {
        // negotiated state
        negotiationState = MusicUtils.negotiated ? NegotiationState.NEGOTIATED : NegotiationState.NOT_NEGOTIATED ;
        naviCallback = new app.dpp.DppEventListener(){
            @Override
            public void onNegotiationState(NegotiationState state, int protocolVersion, DppNaviInfo naviInfo) {
                // superCalled is cleared, and only BaseActivity.onNegotiated sets it again, so an
                // override that skips super makes this callback throw.
                superCalled = false;
                onNegotiated(state, protocolVersion, naviInfo);
                if (!superCalled) {
                    throw new RuntimeException("super not called");
                }
            }
            // Only negotiation is handled here; the other events are left to naviListener.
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
        // Resets brightness to the system value and starts the 60-second countdown, keeping the
        // screen awake until it ends.
        setScreenBrightness(-1f); // NOT determined
        if (brightnessTimer != null) {
            brightnessTimer.start();
            setKeepScreenOn(true); // keep screen on
        }
    }

    // set all navi flags to default
    private void resetNegotiation() {
        // Clears this activity's state and the shared static MusicUtils flags, which other screens
        // read, and forces portrait.
        negotiationState = NegotiationState.NOT_NEGOTIATED;
        MusicUtils.outputEnabled = false;
        MusicUtils.negotiated = false;
        outputState = OutputState.UNKNOWN;
        MusicUtils.outputState = outputState;
        MusicUtils.driving = false;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /** Refreshes display state of help button. */
    private void updateHelpButton() {
        // The help button shows whenever the link is not negotiated; before addHelpButton there is
        // no button to update.
        boolean visible = negotiationState != NegotiationState.NEGOTIATED;
        if (helpButton != null) {
            helpButton.setHelpBtnVisibility(visible);
        }
    }

    /**
     * Stop timer and reset brightness.
     */
    public void stopDimTimer() {
        // Brightness goes back to the system value, the countdown is cancelled if the timer
        // exists, and keep-screen-on is cleared.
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
        // Added as a full-size overlay on top of the content view already set.
        addContentView(helpButton, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        ));
        updateHelpButton();
    }

    // called when negotiated for navi
    public void onNegotiated(NegotiationState status, int protocolVersion, DppNaviInfo info) {
        // Subclass overrides must call this so superCalled is set.
        negotiationState = status;
        updateHelpButton();
        superCalled = true;
    }

    /** On user activity. */
    // user press key, tap screen -> set screen bright and start dim timer
    public void onUserActivity() {
        // Only in active output mode: stopping then starting makes every key press or touch
        // restart the full 60 seconds.
        if (MusicUtils.outputEnabled && outputState == OutputState.OUTPUT) {
            setScreenBrightness(-1f);  // NOT determined
            stopDimTimer();
            startDimTimer();
        }
    }

    /** Sets screen brightness. */
    // set away value for brightness
    public void setScreenBrightness(float brightnessValue) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = brightnessValue;
        // Values of 0 or less become -1, which tells the window to use the system brightness; 0.01
        // from the timer stays as given.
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
            // Keeps the display from sleeping while the dim countdown runs.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** {@inheritDoc} **/
    // on create
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // delay 60s after no action
        long mTimeInMilliseconds = 60000;
        long mTimeToCount = mTimeInMilliseconds;
        long countDownInterval = mTimeInMilliseconds;
        // create timer with timeout and AND timer tick
        brightnessTimer = new BrightnessTimer(mTimeToCount, countDownInterval);
        naviListener = new DppEventListener(this); // for dpp event

        // Kept in serviceDialog for subclasses to use.
        serviceDialog = DialogHelper.showLaunchDialog(this, DialogHelper.AppTarget.DRIVEPASS_SERVICE);
    }

    /**
     * Receive event when hard key is pushed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // VOLUME_UP, VOLUME_DOWN, VOLUME_MUTE, MENU
        //delay screen dimmer
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
                || keyCode == KeyEvent.KEYCODE_MENU) {
            // Volume and menu keys count as user activity and restart the dim countdown.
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
            // Both listeners are removed together; an exception from the navi service is logged
            // rather than stopping the pause.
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
        // read permission
        String[] permissions;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            permissions = PermissionHelper.mediaAudioPermissions;
        } else permissions = PermissionHelper.storagePermissions;
        boolean hasPermission = PermissionHelper.hasPermissions(this, permissions);
        // CLEAR_TOP with SINGLE_TOP reuses an existing AgreementScreen and removes activities
        // above it, and this screen finishes.
        if (!hasPermission) {
            Intent intent = new Intent(this, AgreementScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }

        // request gain audio focus
        Intent intent = new Intent("musicplayer4dp.audiofocus.request.gain");
        // Sent on every resume, so each screen that comes forward asks for audio focus again.
        sendBroadcast(intent);

        // check package drivepass is installed
        PackageManager pm = getPackageManager();
        boolean isValid = DppPackageChecker.isServiceInstalled(pm);

        // If the navi service package is not installed, the shared navi state is cleared before
        // the help button is refreshed.
        if (!isValid) resetNegotiation();
        updateHelpButton();

        // App info is set before the listeners are added.
        getNaviService().setAppInfo(DppInfoFactory.buildAppInfo(this));
        getNaviService().addListener(naviListener); // for dpp event
        getNaviService().addListener(naviCallback);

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
            // Nearly off, yet above the 0 cutoff in setScreenBrightness, so it is applied as is.
            setScreenBrightness(0.01f); // sleep screen brightness
        }
    }// end brightness timer
}
