// Stand-in of the DPP client SDK (which cannot be had here).
package com.zennolor.asc.cse.lch.dppclient.command;

import java.util.Arrays;

import dpp.message.CommandType;
import dpp.message.DppCommand;

public class DppCustomCmdTouchEvent implements DppCommand {

	private byte[] payload = new byte[0];

	public DppCustomCmdTouchEvent() {
	}

	@Override
	public boolean decode(byte[] bases) {
		// No layout is known for this payload, so the bytes are kept as they came and re-encoded
		// unchanged. Before decode, encode gives an empty payload.
		payload = bases;
		return true;
	}

	@Override
	public byte[] encode() {
		return payload;
	}

	@Override
	public CommandType getType() {
		return CommandType.TOUCH_EVENT;
	}

	@Override
	public String toString() {
		return getType().name() + "(" + Arrays.toString(payload) + ")";
	}

}
