/*
 * Reports UNKNOWN for codes that have no type, keeping their raw bytes.
 */
package dpp.message;

public class UnknownCommand extends RawPayloadCommand {

	@Override
	public CommandType getType() {
		return CommandType.UNKNOWN;
	}

}
