/*
 * Tags a raw-payload command TRACK_OP_NOTIFICATION; its bytes round-trip unchanged.
 */
package dpp.message;

public class TrackOpNotificationCommand extends RawPayloadCommand {

	@Override
	public CommandType getType() {
		return CommandType.TRACK_OP_NOTIFICATION;
	}

}
