/*
 * Declares plain in-process callbacks for connection, startup, negotiation, touch, key, output and
 * driving events, with no Binder code. It adds onCommand, which receives a decoded message.
 */
package app.dpp;

import com.zennolor.asc.cse.lch.dppclient.data.ConnectionErrorCode;
import com.zennolor.asc.cse.lch.dppclient.data.ConnectionState;
import com.zennolor.asc.cse.lch.dppclient.data.DrivingStatus;
import com.zennolor.asc.cse.lch.dppclient.data.KeyState;
import com.zennolor.asc.cse.lch.dppclient.data.KeyType;
import com.zennolor.asc.cse.lch.dppclient.data.NegotiationState;
import com.zennolor.asc.cse.lch.dppclient.data.OutputState;
import com.zennolor.asc.cse.lch.dppclient.dto.DppNaviInfo;
import com.zennolor.asc.cse.lch.dppclient.dto.DppTouchEvent;

import dpp.message.DppCommand;

public interface DppEventListener {

	public void onOutputStates(OutputState logics, OutputState antenna, OutputState steer);

	public void onStartupRequested();

	public void onStartupFinished();

	/**
	 * protocolVersion is a plain int and cannot be null, unlike the two object parameters.
	 */
	public void onNegotiationState(NegotiationState negotiationState, int protocolVersion, DppNaviInfo dppNaviInfo);

	public void onConnectionStateChanged(ConnectionState connectionState, ConnectionErrorCode connectionErrorCode);

	public void onTouchEvent(DppTouchEvent touchState);

	public void onDrivingStatus(DrivingStatus drivingStatus);

	public void onKeyEvent(KeyType keyCode, KeyState keyState);

	/**
	 * Receives the message through the DppCommand interface; its getType result tells which
	 * concrete command class it is.
	 */
	public void onCommand(DppCommand command);
}
