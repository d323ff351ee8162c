/*
 * Represents LAUNCHER_STARTUP_REQ, which has no payload: decode accepts any input, even an empty
 * array, and encode returns zero bytes.
 */
package dpp.message;

public class LauncherStartupReqCommand implements DppCommand {

	public LauncherStartupReqCommand() {

	}

	@Override
	public boolean decode(byte[] bases) {
		return true;
	}

	@Override
	public byte[] encode() {
		return new byte[0];
	}

	@Override
	public CommandType getType() {
		return CommandType.LAUNCHER_STARTUP_REQ;
	}
	
	@Override
	public String toString() {
		return getType().name() + "()";
	}
}
