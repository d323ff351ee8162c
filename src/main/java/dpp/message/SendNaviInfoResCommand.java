/*
 * Tags a raw-payload command SEND_NAVI_INFO_RES; its bytes round-trip unchanged.
 */
package dpp.message;

public class SendNaviInfoResCommand extends RawPayloadCommand {

	@Override
	public CommandType getType() {
		return CommandType.SEND_NAVI_INFO_RES;
	}

}
