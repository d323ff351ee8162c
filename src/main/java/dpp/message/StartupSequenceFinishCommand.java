/*
 * Holds the two-byte NOTIFY_STARTUP_APP_SEQUENCE_FINISH payload: a FinishResult from the first
 * byte and a raw second byte.
 */
package dpp.message;

public class StartupSequenceFinishCommand implements DppCommand {

	public static enum FinishResult {
		SUCCEED((byte) 0x00),
		FAILED((byte) 0x01),
		UNKNOWN((byte) 0xFF),
		;

		public static FinishResult fromCode(byte code) {
			// Example: 0x01 gives FAILED, while 0x02 has no constant and gives UNKNOWN.
			for (FinishResult result : values()) {
				if (code == result.getCode()) {
					return result;
				}
			}
			return UNKNOWN;
		}

		private byte code;

		private FinishResult(byte code) {
			this.code = code;
		}

		public byte getCode() {
			return code;
		}

	}

	private FinishResult status;
	private byte value;

	/**
	 * 2Byteのペイロードを表すバイト列の解析を行います。<br>
	 * @see dpp.message.DppCommand#decode(byte[])
	 */
	@Override
	public boolean decode(byte[] bases) {
		// Length is the only check; any byte values are accepted.
		if (bases.length != 2) {
			return false;
		}
		// After this, encode reproduces the input, except that an unknown first byte comes back as
		// 0xFF.
		status = FinishResult.fromCode(bases[0]);
		value = bases[1];
		return true;
	}

	/**
	 * 2Byteのペイロードを表すバイト列の生成を行います。<br>
	 * @see dpp.message.DppCommand#encode()
	 */
	@Override
	public byte[] encode() {
		byte[] bases = new byte[2];
		// Throws if status was never decoded, since it starts out null.
		bases[0] = status.getCode();
		bases[1] = value;
		return bases;
	}

	@Override
	public CommandType getType() {
		return CommandType.NOTIFY_STARTUP_APP_SEQUENCE_FINISH;
	}

	@Override
	public String toString() {
		return getType().name() + "(" + status + "," + value + ")";
	}

}
