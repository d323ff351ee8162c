/*
 * Holds the three-byte OUTPUT_CONTROL payload, one OutputState per byte, and converts in both
 * directions.
 */
package dpp.message;

import com.zennolor.asc.cse.lch.dppclient.data.OutputState;

/**
 *
 * OutputControl(0x28)
 *
 */
public class OutputControlCommand implements DppCommand {

	private OutputState firstOutput;

	private OutputState secondOutput;

	private OutputState thirdOutput;

	/**
	 * 3Byteのペイロードを表すバイト列の解析を行います。<br>
	 * @see dpp.message.DppCommand#decode(byte[])
	 */
	@Override
	public boolean decode(byte[] bases) {
		if (bases.length != 3) {
			return false;
		}

		// Position decides meaning: bases[0] fills firstOutput, bases[1] secondOutput and bases[2]
		// thirdOutput.
		firstOutput = OutputState.fromCode(bases[0]);
		secondOutput = OutputState.fromCode(bases[1]);
		thirdOutput = OutputState.fromCode(bases[2]);
		return true;
	}

	/**
	 * 3Byteのペイロードを表すバイト列の生成を行います。<br>
	 * @see dpp.message.DppCommand#encode()
	 */
	@Override
	public byte[] encode() {
		// Uses the same order as decode. Throws if called before decode, since the fields are
		// still null.
		return new byte[] { firstOutput.getCode(), secondOutput.getCode(), thirdOutput.getCode() };
	}

	@Override
	public CommandType getType() {
		return CommandType.OUTPUT_CONTROL;
	}

	@Override
	public String toString() {
		// Concatenates the constant itself rather than name(). This gives the same text, because
		// CommandType does not override toString.
		return getType() + "(" + firstOutput + "," + secondOutput + "," + thirdOutput + ")";
	}

}
