/*
 * Tags a raw-payload command SEND_ALBUM_DATA_RES; its bytes round-trip unchanged.
 */
package dpp.message;

public class SendAlbumDataResCommand extends RawPayloadCommand {

	@Override
	public CommandType getType() {
		return CommandType.SEND_ALBUM_DATA_RES;
	}

}
