/*
 * Holds the four-byte LAUNCHER_STARTUP_RES payload: two raw parameter bytes, then a result code
 * and a status code, each mapped to its own enum.
 */
package dpp.message;

public class LauncherStartupResCommand implements DppCommand {

	public static enum LauncherStartupResult {
		SUCCEED((byte) 0x00),
		FAILED((byte) 0x01),
		UNKNOWN((byte) 0xFF),
		;

		public static LauncherStartupResult fromCode(byte code) {
			for (LauncherStartupResult result : values()) {
				if (code == result.getCode()) {
					return result;
				}
			}
			return UNKNOWN;
		}

		private byte code;

		private LauncherStartupResult(byte code) {
			this.code = code;
		}

		public byte getCode() {
			return code;
		}

	}
	
	public static enum LauncherStatus {
		LAUNCHER_APP_STARTED((byte) 0x00),
		INVALID_PARAMETER((byte) 0x01),
		INVALID_DEVICE((byte) 0x02),
		UNKNOWN((byte) 0xFF),
		;

		/**
		 * Codes 0x00 to 0x02 have their own constants; any other byte becomes UNKNOWN.
		 */
		public static LauncherStatus fromCode(byte code) {
			for (LauncherStatus result : values()) {
				if (code == result.getCode()) {
					return result;
				}
			}
			return UNKNOWN;
		}

		private byte code;

		private LauncherStatus(byte code) {
			this.code = code;
		}

		public byte getCode() {
			return code;
		}

	}

	private byte firstParam;

	private byte secondParam;
	
	private LauncherStartupResult result;

	private LauncherStatus status;

	public LauncherStartupResCommand() {

	}

	@Override
	public boolean decode(byte[] bases) {
		// Exactly four bytes are required; a shorter or longer payload returns false and no field
		// changes.
		if (bases.length != 4) {
			return false;
		}
		firstParam = bases[0];
		secondParam = bases[1];
		// Byte order matters: index 2 is the result and index 3 the status. For example, {p1, p2,
		// 0x00, 0x02} gives SUCCEED and INVALID_DEVICE.
		result = LauncherStartupResult.fromCode(bases[2]);
		status = LauncherStatus.fromCode(bases[3]);
		return true;
	}

	@Override
	public byte[] encode() {
		// Writes the fields back in decode order. A prior decode must have set result and status,
		// or getCode would throw.
		return new byte[] { firstParam, secondParam, result.getCode(), status.getCode() };
	}

	@Override
	public CommandType getType() {
		return CommandType.LAUNCHER_STARTUP_RES;
	}
	
	@Override
	public String toString() {
		return getType().name() + "(" + result + "," + status + "," + firstParam + "," + secondParam + ")";
	}
}
