/*
 * Tags a raw-payload command SEND_ALBUM_DATA_REQ; its bytes round-trip unchanged.
 */
package dpp.message;

public class SendAlbumDataReqCommand extends RawPayloadCommand {

	@Override
	public CommandType getType() {
		return CommandType.SEND_ALBUM_DATA_REQ;
	}

}
