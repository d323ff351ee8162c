/*
 * Tags a raw-payload command STARTUP_SEND_TOC_REQ; its bytes round-trip unchanged.
 */
package dpp.message;

public class StartupSendTocReqCommand extends RawPayloadCommand {

	@Override
	public CommandType getType() {
		return CommandType.STARTUP_SEND_TOC_REQ;
	}

}
