/*
 * Tags a raw-payload command SEND_APP_INFO_RES; its bytes round-trip unchanged.
 */
package dpp.message;

public class SendAppInfoResCommand extends RawPayloadCommand {

	@Override
	public CommandType getType() {
		return CommandType.SEND_APP_INFO_RES;
	}

}
