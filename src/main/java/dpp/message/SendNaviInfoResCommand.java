package dpp.message;

import java.util.Arrays;

public class SendNaviInfoResCommand implements DppCommand {

	private byte[] payload = new byte[0];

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
		return CommandType.SEND_NAVI_INFO_RES;
	}

	@Override
	public String toString() {
		return getType().name() + "(" + Arrays.toString(payload) + ")";
	}

}
