/*
 * Maps each one-byte DPP command code to a constant and to the class that represents that
 * command's payload. fromCode turns a received code into a constant. createCommand then builds a
 * fresh, empty instance of the matching class, which can decode the payload bytes.
 */
package dpp.message;

import com.zennolor.asc.cse.lch.dppclient.command.DppCustomCmdSendAppInfoReq;
import com.zennolor.asc.cse.lch.dppclient.command.DppCustomCmdSendNaviInfoReq;
import com.zennolor.asc.cse.lch.dppclient.command.DppCustomCmdTouchEvent;

/**
 * DPPのコマンドタイプ。
 *
 */
public enum CommandType {

    /**
     * Fallback for codes that match no other constant. Its own code is 0xFF, which as a Java byte
     * is -1.
     */
    UNKNOWN((byte) 0xFF, UnknownCommand.class),

    LAUNCHER_STARTUP_REQ((byte) 0x00, LauncherStartupReqCommand.class),
    LAUNCHER_STARTUP_RES((byte) 0x01, LauncherStartupResCommand.class),

    SEND_APP_INFO_REQ((byte) 0x07, DppCustomCmdSendAppInfoReq.class),
    SEND_APP_INFO_RES((byte) 0x08, SendAppInfoResCommand.class),

    TOUCH_EVENT((byte) 0x26, DppCustomCmdTouchEvent.class),

    OUTPUT_CONTROL((byte) 0x28, OutputControlCommand.class),

    NOTIFY_STARTUP_APP_SEQUENCE_BEGIN((byte) 0x61, StartupSequenceBeginCommand.class),
    NOTIFY_APP_SUSPEND((byte) 0x63, AppSuspendCommand.class),

    SEND_NAVI_INFO_REQ((byte) 0x64, DppCustomCmdSendNaviInfoReq.class),
    SEND_NAVI_INFO_RES((byte) 0x65, SendNaviInfoResCommand.class),

    STARTUP_SEND_TOC_REQ((byte) 0x67, StartupSendTocReqCommand.class),
    STARTUP_SEND_TOC_RES((byte) 0x68, StartupSendTocResCommand.class),

    KEY_INFO_NOTIFICATION((byte) 0x6A, KeyInfoNotificationCommand.class),

    TRACK_OP_NOTIFICATION((byte) 0x6C, TrackOpNotificationCommand.class),

    /**
     * Declared out of numeric order. fromCode does not depend on order, because no two constants
     * share a code.
     */
    SEND_DISABLE_TOUCH_EVENT((byte) 0x6f, SendDisableTouchEventCommand.class),
    NOTIFY_STARTUP_APP_SEQUENCE_FINISH((byte) 0x6D, StartupSequenceFinishCommand.class) ,

    SEND_TOC_DATA_REQ((byte) 0x72, SendTocDataReqCommand.class),
    SEND_TOC_DATA_RES((byte) 0x73, SendTocDataResCommand.class),

    STARTUP_SEND_ALBUM_REQ((byte) 0x75, StartupSendAlbumReqCommand.class),
    STARTUP_SEND_ALBUM_RES((byte) 0x76, StartupSendAlbumResCommand.class),

    SEND_ALBUM_DATA_REQ((byte) 0x77, SendAlbumDataReqCommand.class),
    SEND_ALBUM_DATA_RES((byte) 0x78, SendAlbumDataResCommand.class),

    UPDATING_CDDB_FINISHED((byte) 0x7A, UpdatingCddbFinishedCommand.class),

    NOTIFY_TITLE_FINDER_FINISHED((byte) 0x7B, TitleFinderFinishedCommand.class),
    COMMAND_FINISH_TITLE_FINDER((byte) 0x7C, TitleFinderFinishCommand.class),

    NOTIFY_DRIVING_STATUS((byte) 0x7E, DrivingStatusNotificationCommand.class),

    ;

    /**
     * Scans the constants in declaration order and returns the first whose code equals the byte.
     * Example: 0x63 gives NOTIFY_APP_SUSPEND, while an unlisted 0x50 gives UNKNOWN.
     */
    public static CommandType fromCode(byte code) {
        for (CommandType type: CommandType.values()) {
            if (code == type.getCode()) {
                return type;
            }
        }
        return UNKNOWN;
    }

    private byte code;

    private Class<? extends DppCommand> commandClass;

    private CommandType(byte code, Class<? extends DppCommand> clazz) {
        this.code = code;
        this.commandClass = clazz;
    }

    /**
     * Calls the class's no-argument constructor through reflection, so every listed class needs an
     * accessible one. Access and instantiation failures are rethrown as a RuntimeException
     * wrapping the cause.
     */
    public DppCommand createCommand() {
        try {
            return commandClass.newInstance();
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        }
    }

    public byte getCode() {
        return code;
    }
}
