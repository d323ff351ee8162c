/*
 * Tags a raw-payload command STARTUP_SEND_ALBUM_RES; its bytes round-trip unchanged.
 */
package dpp.message;

public class StartupSendAlbumResCommand extends RawPayloadCommand {

	@Override
	public CommandType getType() {
		return CommandType.STARTUP_SEND_ALBUM_RES;
	}

}
