/*
 * Holds the two-byte NOTIFY_STARTUP_APP_SEQUENCE_BEGIN payload: a result code mapped to
 * StartupResult, plus one raw byte.
 */
package dpp.message;

public class StartupSequenceBeginCommand implements DppCommand {

	public static enum StartupResult {
		SUCCEED((byte) 0x00),
		FAILED((byte) 0x01),
		UNKNOWN((byte) 0xFF),
		;

		public static StartupResult fromCode(byte code) {
			// Unmatched codes return UNKNOWN, so decode fails only on length, never on the first
			// byte's value.
			for (StartupResult result : values()) {
				if (code == result.getCode()) {
					return result;
				}
			}
			return UNKNOWN;
		}

		private byte code;

		private StartupResult(byte code) {
			this.code = code;
		}

		public byte getCode() {
			return code;
		}

	}

	private StartupResult status;
	private byte value;

	/**
	 * 2Byteのペイロードを表すバイト列の解析を行います。<br>
	 * @see dpp.message.DppCommand#decode(byte[])
	 */
	@Override
	public boolean decode(byte[] bases) {
		if (bases.length != 2) {
			return false;
		}
		// The raw byte is kept as is; toString prints it signed, so 0xFF shows as -1.
		status = StartupResult.fromCode(bases[0]);
		value = bases[1];
		return true;
	}

	/**
	 * 2Byteのペイロードを表すバイト列の生成を行います。<br>
	 * @see dpp.message.DppCommand#encode()
	 */
	@Override
	public byte[] encode() {
		// Call only after a successful decode; status is null before that.
		return new byte[] { status.getCode(), value };
	}

	@Override
	public CommandType getType() {
		return CommandType.NOTIFY_STARTUP_APP_SEQUENCE_BEGIN;
	}

	@Override
	public String toString() {
		return getType().name() + "(" + status + "," + value + ")";
	}

}
