/*
 * Tags a raw-payload command SEND_DISABLE_TOUCH_EVENT; bytes round-trip unchanged.
 */
package dpp.message;

public class SendDisableTouchEventCommand extends RawPayloadCommand {

	@Override
	public CommandType getType() {
		return CommandType.SEND_DISABLE_TOUCH_EVENT;
	}

}
