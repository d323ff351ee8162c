/*
 * Holds the two-byte KEY_INFO_NOTIFICATION payload. The first byte names the key through KeyCode,
 * and the second gives its state through KeyState.
 */
package dpp.message;

import com.zennolor.asc.cse.lch.dppclient.data.KeyState;
import com.zennolor.asc.cse.lch.dppclient.data.KeyType;

public class KeyInfoNotificationCommand implements DppCommand {

    private KeyCode keyCode;
    private KeyState keyState;

    /**
     * Pairs each wire code with a KeyType value; a code without its own constant maps to UNKNOWN.
     */
    public static enum KeyCode {
        MENU((byte) 0x00, KeyType.MENU),
        BACK((byte) 0x01, KeyType.BACK),
        UNKNOWN((byte) 0xFF, KeyType.UNKNOWN),
        ;

        private byte code;
        private KeyType keyType;

        private KeyCode(byte code, KeyType type) {
            this.code = code;
            this.keyType = type;
        }

        public static KeyCode fromCode(byte code) {
            for (KeyCode keyCode : values()) {
                if (code == keyCode.getCode()) {
                    return keyCode;
                }
            }
            return UNKNOWN;
        }

        public byte getCode() {
            return code;
        }
    }

    @Override
    public boolean decode(byte[] bases) {
        // A wrong length returns false before either field is touched, so no half-decoded command
        // results.
        if (bases.length != 2) {
            return false;
        }
        // Example: bytes {0x01, s} give BACK and whatever KeyState maps s to. A first byte of 0x07
        // gives UNKNOWN, which encode writes back as 0xFF.
        keyCode = KeyCode.fromCode(bases[0]);
        keyState = KeyState.fromCode(bases[1]);
        return true;
    }

    @Override
    public byte[] encode() {
        byte[] buf = new byte[2];
        // Needs a prior successful decode, because both fields are null until then.
        buf[0] = keyCode.getCode();
        buf[1] = keyState.getCode();
        return buf;
    }

    @Override
    public CommandType getType() {
        return CommandType.KEY_INFO_NOTIFICATION;
    }

    @Override
    public String toString() {
        return getType().name() + "(" + keyCode + "," + keyState + ")";
    }

}
