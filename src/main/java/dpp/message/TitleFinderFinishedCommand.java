/*
 * Holds the single raw byte of the NOTIFY_TITLE_FINDER_FINISHED payload, copied unchanged in both
 * directions.
 */
package dpp.message;

public class TitleFinderFinishedCommand implements DppCommand {

	private byte value;
	
	/**
	 * 1Byteのペイロードを表すバイト列の解析を行います。<br>
	 * @see dpp.message.DppCommand#decode(byte[])
	 */
	@Override
	public boolean decode(byte[] bases) {
		// Only a one-byte array is accepted; anything else returns false without changing value.
		if (bases.length != 1) {
			return false;
		}
		value = bases[0];
		return true;
	}

	/**
	 * 1Byteのペイロードを表すバイト列の生成を行います。<br>
	 * @see dpp.message.DppCommand#encode()
	 */
	@Override
	public byte[] encode() {
		byte[] bases = new byte[1];
		// Works even before decode, writing the field's default 0.
		bases[0] = value;
		return bases;
	}

	@Override
	public CommandType getType() {
		return CommandType.NOTIFY_TITLE_FINDER_FINISHED;
	}
	
	@Override
	public String toString() {
		return getType().name() + "(" + value + ")";
	}

}
