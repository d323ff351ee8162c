/*
 * Tags a raw-payload command UPDATING_CDDB_FINISHED; its bytes round-trip unchanged.
 */
package dpp.message;

public class UpdatingCddbFinishedCommand extends RawPayloadCommand {

	@Override
	public CommandType getType() {
		return CommandType.UPDATING_CDDB_FINISHED;
	}

}
