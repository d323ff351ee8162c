/*
 * Contract for a DPP message payload: decode bytes into fields, encode them back, and name the
 * CommandType.
 */
package dpp.message;

import java.io.Serializable;

public interface DppCommand extends Serializable {
	
	public boolean decode(byte[] bases);
	
	public byte[] encode();
	
	public CommandType getType();
}
