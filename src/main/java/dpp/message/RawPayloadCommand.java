package dpp.message;

import java.util.Arrays;

/**
 * A command whose payload layout is not known: the bytes are kept as they came and re-encoded
 * unchanged. Before decode, encode gives an empty payload.
 */
public abstract class RawPayloadCommand implements DppCommand {

	private byte[] payload = new byte[0];

	@Override
	public boolean decode(byte[] bases) {
		payload = bases;
		return true;
	}

	@Override
	public byte[] encode() {
		return payload;
	}

	@Override
	public String toString() {
		return getType().name() + "(" + Arrays.toString(payload) + ")";
	}

}
