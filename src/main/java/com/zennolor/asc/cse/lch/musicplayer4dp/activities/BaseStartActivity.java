/*
 * Keeps the screen orientation in step with events from the DPP client. The screen is landscape
 * while the audio output state is OUTPUT and portrait otherwise. Subclasses inherit the listener
 * callbacks, and the nested forwarder that wraps the activity is what gets registered with the
 * application's DppManager in onResume and removed in onPause. Output state is stored both on the
 * instance and in the static MusicUtils fields, and onCreate reads those static fields so a newly
 * created screen starts in the right orientation. onCreate first checks media permissions and
 * either requests them or redirects to the agreement screen.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import com.zennolor.asc.cse.lch.dppclient.data.ConnectionErrorCode;
import com.zennolor.asc.cse.lch.dppclient.data.ConnectionState;
import com.zennolor.asc.cse.lch.dppclient.data.DrivingStatus;
import com.zennolor.asc.cse.lch.dppclient.data.KeyState;
import com.zennolor.asc.cse.lch.dppclient.data.KeyType;
import com.zennolor.asc.cse.lch.dppclient.data.NegotiationState;
import com.zennolor.asc.cse.lch.dppclient.data.OutputState;
import com.zennolor.asc.cse.lch.dppclient.dto.DppNaviInfo;
import com.zennolor.asc.cse.lch.dppclient.dto.DppTouchEvent;
import com.zennolor.asc.cse.lch.musicplayer4dp.service.MusicApplication;

import app.dpp.DppEventListener;
import app.dpp.DppManager;

import dpp.message.DppCommand;

import app.support.PermissionHelper;

import app.music.DppInfoFactory;
import app.music.MusicUtils;

public class BaseStartActivity extends Activity implements DppEventListener {

    /**
     * Stays UNKNOWN until the first onOutputStates call; onNegotiationState uses that to decide
     * whether to force portrait.
     */
    protected OutputState outputState = OutputState.UNKNOWN;

	/**
	 * Forces portrait in three cases: protocol version 4 whatever the state, not negotiated with
	 * version 0, or not negotiated before any output state has arrived. Any other combination
	 * leaves the orientation unchanged.
	 */
	@Override
	public void onNegotiationState(NegotiationState state, int protocolVersion, DppNaviInfo naviInfo) {
		Log.v("BaseStartActivity", "onNegotiationStateChanged");
        if (protocolVersion == 4) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (state == NegotiationState.NOT_NEGOTIATED && protocolVersion == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (state == NegotiationState.NOT_NEGOTIATED && outputState == OutputState.UNKNOWN) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	return;
        }
	}

    @Override public void onTouchEvent(DppTouchEvent event) {}

    /**
     * Only the audio state is used, and a null audio state changes nothing. It is also copied into
     * the static MusicUtils.outputState so screens created later start in the matching
     * orientation: OUTPUT gives landscape, and any other value gives portrait.
     */
    @Override
    public void onOutputStates(OutputState audiostate, OutputState reservestate, OutputState videostate) {
        Log.v("BaseStartActivity", "onReceiveOutputControl");
        if (audiostate == null) return;
        outputState = audiostate;
        MusicUtils.outputState = audiostate;
        switch (audiostate) {
            case OUTPUT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }
    }

    @Override public void onDrivingStatus(DrivingStatus status) {}

    /**
     * Only CONNECTED does anything. It sets the static outputEnabled flag and switches to
     * landscape if the last recorded output state was OUTPUT. Other states leave the flag and the
     * orientation untouched.
     */
    @Override
    public void onConnectionStateChanged(ConnectionState state, ConnectionErrorCode error) {
        Log.v("BaseStartActivity","onConnectionstatechange");
        if (state == ConnectionState.CONNECTED) {
            MusicUtils.outputEnabled = true;
            if (MusicUtils.outputState == OutputState.OUTPUT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    @Override public void onStartupFinished() {}

    @Override public void onStartupRequested() {}

    /**
     * Acts only on BACK with state OFF and routes it to onBackPressed. That is a no-op here, so
     * only subclasses that override onBackPressed respond to the client's back key.
     */
    @Override
    public void onKeyEvent(KeyType kt, KeyState state) {
        if (kt != null && kt.equals(KeyType.BACK)
                && state.equals(KeyState.OFF)) {
            onBackPressed();
        }
    }

    @Override public void onCommand(DppCommand command) {}

    /**
     * Passes every callback straight through to the wrapped activity; this object, not the
     * activity, is added to and removed from the DppManager.
     */
    public static class BaseStartActivityForwarder implements DppEventListener {
        BaseStartActivity activity = null;

        @Override
        public void onNegotiationState(NegotiationState state, int protocolVersion, DppNaviInfo naviInfo) {
            activity.onNegotiationState(state, protocolVersion, naviInfo);
        }

        @Override
        public void onTouchEvent(DppTouchEvent event) {
            activity.onTouchEvent(event);
        }

        @Override
        public void onOutputStates(OutputState audiostate, OutputState reservestate, OutputState videostate) {
            activity.onOutputStates(audiostate, reservestate, videostate);
        }

        @Override
        public void onDrivingStatus(DrivingStatus sta) {
            activity.onDrivingStatus(sta);
        }

        @Override
        public void onConnectionStateChanged(ConnectionState state, ConnectionErrorCode error) {
            activity.onConnectionStateChanged(state, error);
        }

        @Override
        public void onStartupFinished() {
            activity.onStartupFinished();
        }

        @Override
        public void onStartupRequested() {
            activity.onStartupRequested();
        }

        @Override
        public void onKeyEvent(KeyType kt, KeyState state) {
            activity.onKeyEvent(kt, state);
        }

        @Override
        public void onCommand(DppCommand command) {
            activity.onCommand(command);
        }

        public BaseStartActivityForwarder(BaseStartActivity baseStartActivity) {
            activity = baseStartActivity;
        }
    };

    public DppManager getDppClient() {
        return getMusicApp().getDppManager();
    }

    /**
     * The cast requires the manifest to declare MusicApplication as the application class.
     */
    public MusicApplication getMusicApp() {
        return (MusicApplication)getApplication();
    }

    private BaseStartActivityForwarder eventForwarder;

    /**
     * Swallows the device back button for this activity and for every subclass that does not
     * override it.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // On Android 13 (TIRAMISU) and later the media audio permissions are checked; earlier
        // releases check the storage permissions.
        final String[] target = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? PermissionHelper.mediaAudioPermissions : PermissionHelper.storagePermissions;
        if (!PermissionHelper.hasPermissions(this, target)) {
            // The logo splash screen and UpdateContents ask for the permissions in place. Any
            // other subclass opens AgreementScreen with CLEAR_TOP and SINGLE_TOP and finishes
            // itself.
            if (this instanceof PanasonicScreen || this instanceof UpdateContents) {
                PermissionHelper.startPermissionRequest(this, target);
            } else {
                Intent intent = new Intent(this, AgreementScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            }
        }

        Log.v("BaseStartActivity","is navi connected: " + MusicUtils.outputEnabled);

        // Landscape only when both static values agree; for example, connected but with the output
        // state still UNKNOWN gives portrait.
        setRequestedOrientation((MusicUtils.outputEnabled && MusicUtils.outputState == OutputState.OUTPUT) ?
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Must exist before onResume, which registers it.
        eventForwarder = new BaseStartActivityForwarder(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	@Override
	protected void onPause() {
        // Pairs with addListener in onResume, so the manager holds the listener only while the
        // activity is resumed.
        getDppClient().removeListener(eventForwarder);
		super.onPause();
	}

	@Override
	protected void onResume() {
		// App info is sent again on every resume, before the listener is added.
		getDppClient().setAppInfo(DppInfoFactory.buildAppInfo(this));
        getDppClient().addListener(eventForwarder);
		super.onResume();
	}

}
