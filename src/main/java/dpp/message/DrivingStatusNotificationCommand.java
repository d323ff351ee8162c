/*
 * Holds the one-byte NOTIFY_DRIVING_STATUS payload, converting between that byte and a
 * DrivingStatus value.
 */
package dpp.message;

import com.zennolor.asc.cse.lch.dppclient.data.DrivingStatus;

public class DrivingStatusNotificationCommand implements DppCommand {

    private DrivingStatus drivingStatus;

    /**
     * 1Byteのペイロードを表すバイト列の解析を行います。
     *
     * @see DppCommand#decode(byte[])
     */
    @Override
    public boolean decode(byte[] bases) {
        // Any other length, including an empty array, is rejected and leaves the stored status
        // unchanged.
        if (bases.length != 1) {
            return false;
        }
        drivingStatus = DrivingStatus.fromCode(bases[0]);
        return true;
    }

    /**
     * 1Byteのペイロードを表すバイト列の生成を行います。
     *
     * @see DppCommand#encode()
     */
    @Override
    public byte[] encode() {
        // Requires a prior successful decode; until then drivingStatus is null and getCode would
        // throw.
        return new byte[]{
                drivingStatus.getCode(),
        };
    }

    @Override
    public CommandType getType() {
        return CommandType.NOTIFY_DRIVING_STATUS;
    }

    @Override
    public String toString() {
        return getType().name() + "(" + drivingStatus + ")";
    }

}
