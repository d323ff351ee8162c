/*
 * Tags a raw-payload command STARTUP_SEND_ALBUM_REQ; its bytes round-trip unchanged.
 */
package dpp.message;

public class StartupSendAlbumReqCommand extends RawPayloadCommand {

	@Override
	public CommandType getType() {
		return CommandType.STARTUP_SEND_ALBUM_REQ;
	}

}
