/*
 * Tags a raw-payload command STARTUP_SEND_TOC_RES; its bytes round-trip unchanged.
 */
package dpp.message;

public class StartupSendTocResCommand extends RawPayloadCommand {

	@Override
	public CommandType getType() {
		return CommandType.STARTUP_SEND_TOC_RES;
	}

}
