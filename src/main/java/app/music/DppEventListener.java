/*
 * Receives connection callbacks through the app.dpp.DppEventListener interface and turns them into
 * shared static flags in MusicUtils and orientation changes on the held activity. Negotiation and
 * connection results set negotiated and outputEnabled. Output-state updates set outputState and
 * then request landscape for OUTPUT, or portrait otherwise, on BaseActivity or BaseListActivity
 * screens. The remaining callbacks do nothing.
 */
package app.music;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.zennolor.asc.cse.lch.dppclient.data.ConnectionErrorCode;
import com.zennolor.asc.cse.lch.dppclient.data.ConnectionState;
import com.zennolor.asc.cse.lch.dppclient.data.DrivingStatus;
import com.zennolor.asc.cse.lch.dppclient.data.KeyState;
import com.zennolor.asc.cse.lch.dppclient.data.KeyType;
import com.zennolor.asc.cse.lch.dppclient.data.NegotiationState;
import com.zennolor.asc.cse.lch.dppclient.data.OutputState;
import com.zennolor.asc.cse.lch.dppclient.dto.DppNaviInfo;
import com.zennolor.asc.cse.lch.dppclient.dto.DppTouchEvent;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.BaseActivity;
import com.zennolor.asc.cse.lch.musicplayer4dp.activities.BaseListActivity;

import dpp.message.DppCommand;

public class DppEventListener implements app.dpp.DppEventListener {
    /**
     * May be null. The negotiation and connection callbacks check for this, and in onOutputStates
     * a null activity fails both instanceof tests, so only MusicUtils.outputState changes.
     */
    Activity activity;

    public DppEventListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onNegotiationState(NegotiationState state, int protocolVersion, DppNaviInfo dppNaviInfo) {
        // Recomputed on every negotiation callback, so any later state other than NEGOTIATED
        // clears it.
        MusicUtils.negotiated = state == NegotiationState.NEGOTIATED;
        // Protocol version 4 on any state, or version 0 with NOT_NEGOTIATED, disables output and
        // forces portrait.
        if (protocolVersion == 4 || (state == NegotiationState.NOT_NEGOTIATED && protocolVersion == 0)) {
            MusicUtils.outputEnabled = false;
            if (this.activity != null) {
                this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    @Override
    public void onConnectionStateChanged(ConnectionState state, ConnectionErrorCode error) {
        // Only CONNECTED is handled; other states and the error code leave every flag alone.
        if (state == ConnectionState.CONNECTED) {
            MusicUtils.outputEnabled = true;
            // Landscape is requested only if an OUTPUT state arrived earlier through
            // onOutputStates.
            if (MusicUtils.outputState == OutputState.OUTPUT && this.activity != null) {
                this.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    @Override
    public void onDrivingStatus(DrivingStatus driveStatus) {
    }

    @Override
    public void onKeyEvent(KeyType type, KeyState state) {
    }

    @Override
    public void onOutputStates(OutputState stateA, OutputState stateV, OutputState stateM) {
        System.out.println("PRDCV on receive Ouput control: " + stateA);
        // Only stateA is used. A null value is stored as UNKNOWN, because a switch on a null enum
        // would throw a NullPointerException.
        if (stateA == null) {
            stateA = OutputState.UNKNOWN;
        }
        MusicUtils.outputState = stateA;
        // Both instanceof checks run independently, so an activity of both types would be updated
        // twice.
        if (this.activity instanceof BaseActivity) {
            System.out.println("PRDCV instance of BaseActivity");
            BaseActivity activity = (BaseActivity) this.activity;
            activity.setOutputState(stateA);
            // OUTPUT counts as user activity and goes landscape, STOP also stops the dim timer,
            // and any other state only goes portrait.
            switch (stateA) {
                case OUTPUT:
                    activity.onUserActivity();
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case STOP:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    activity.stopDimTimer();
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                default:
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
            }
        }
        if (this.activity instanceof BaseListActivity) {
            BaseListActivity listActivity = (BaseListActivity) this.activity;
            listActivity.setOutputState(stateA);
            switch (stateA) {
                case OUTPUT:
                    listActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    listActivity.onUserActivity();
                    // Returning skips the portrait request after the switch, which STOP and every
                    // other state reach.
                    return;
                case STOP:
                    listActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    listActivity.stopDimTimer();
                    break;
            }
            listActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onStartupFinished() {
    }

    @Override
    public void onStartupRequested() {
    }

    @Override
    public void onTouchEvent(DppTouchEvent event) {
    }

    @Override
    public void onCommand(DppCommand cmd) {
    }
}
