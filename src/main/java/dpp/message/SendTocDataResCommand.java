/*
 * Tags a raw-payload command SEND_TOC_DATA_RES; its bytes round-trip unchanged.
 */
package dpp.message;

public class SendTocDataResCommand extends RawPayloadCommand {

	@Override
	public CommandType getType() {
		return CommandType.SEND_TOC_DATA_RES;
	}

}
