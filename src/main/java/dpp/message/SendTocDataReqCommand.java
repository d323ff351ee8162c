/*
 * Tags a raw-payload command SEND_TOC_DATA_REQ; its bytes round-trip unchanged.
 */
package dpp.message;

public class SendTocDataReqCommand extends RawPayloadCommand {

	@Override
	public CommandType getType() {
		return CommandType.SEND_TOC_DATA_REQ;
	}

}
