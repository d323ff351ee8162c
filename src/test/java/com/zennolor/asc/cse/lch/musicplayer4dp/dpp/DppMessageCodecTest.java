/*
 * Round-trip tests for the DPP command codec. Every CommandType must create a command of its own
 * type and decode a sample payload, and encoding must give the same bytes back. Codes must map
 * back to their types. Fixed-layout commands must refuse any other length without changing what
 * they hold. An unlisted code must give an UnknownCommand that keeps its payload.
 */
package com.zennolor.asc.cse.lch.musicplayer4dp.dpp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dpp.message.CommandType;
import dpp.message.DppCommand;
import dpp.message.KeyInfoNotificationCommand;
import dpp.message.OutputControlCommand;
import dpp.message.UnknownCommand;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class DppMessageCodecTest {

    /** A payload of its own length for each command with a fixed layout; the others keep any bytes. */
    private static final Map<CommandType, byte[]> FIXED = Map.of(
            CommandType.LAUNCHER_STARTUP_RES, new byte[] {5, 6, 1, 2},
            CommandType.OUTPUT_CONTROL, new byte[] {1, 0, (byte) 0xFF},
            CommandType.NOTIFY_STARTUP_APP_SEQUENCE_BEGIN, new byte[] {1, 9},
            CommandType.NOTIFY_APP_SUSPEND, new byte[] {1, 9},
            CommandType.KEY_INFO_NOTIFICATION, new byte[] {1, 0},
            CommandType.NOTIFY_STARTUP_APP_SEQUENCE_FINISH, new byte[] {1, 9},
            CommandType.NOTIFY_TITLE_FINDER_FINISHED, new byte[] {9},
            CommandType.COMMAND_FINISH_TITLE_FINDER, new byte[] {9},
            CommandType.NOTIFY_DRIVING_STATUS, new byte[] {1});

    @Test
    public void everyCommandDecodesItsPayloadAndEncodesItBack() {
        for (CommandType type : CommandType.values()) {
            // LAUNCHER_STARTUP_REQ takes an empty payload. Types not in FIXED get three arbitrary
            // bytes, which raw-payload commands keep as they are.
            byte[] payload = type == CommandType.LAUNCHER_STARTUP_REQ ? new byte[0]
                    : FIXED.getOrDefault(type, new byte[] {3, 1, 4});
            DppCommand command = type.createCommand();
            assertTrue(type.name(), command.decode(payload));
            assertArrayEquals(type.name(), payload, command.encode());
        }
        DppCommand key = new KeyInfoNotificationCommand();
        key.decode(new byte[] {1, 0});
        // The expected string fixes how {1, 0} reads: BACK, then OFF.
        assertEquals("KEY_INFO_NOTIFICATION(BACK,OFF)", key.toString());
        DppCommand output = new OutputControlCommand();
        output.decode(new byte[] {1, 0, (byte) 0xFF});
        // Likewise, the three bytes read as STOP, OUTPUT and UNKNOWN in order.
        assertEquals("OUTPUT_CONTROL(STOP,OUTPUT,UNKNOWN)", output.toString());
    }

    @Test
    public void commandTypeFindsEveryCodeAndMakesItsCommand() {
        for (CommandType type : CommandType.values()) {
            // Holds only if no two types share a code; if they did, fromCode would return one of
            // them and the other would fail here.
            assertEquals(type, CommandType.fromCode(type.getCode()));
            assertEquals(type, type.createCommand().getType());
        }
    }

    @Test
    public void wrongLengthIsRefusedAndLeavesTheCommand() {
        for (Map.Entry<CommandType, byte[]> fixed : FIXED.entrySet()) {
            DppCommand command = fixed.getKey().createCommand();
            // A valid decode first, so there is content that a refused decode must leave in place.
            command.decode(fixed.getValue());
            // One byte too long; for OUTPUT_CONTROL, for example, four bytes instead of three.
            byte[] longer = Arrays.copyOf(fixed.getValue(), fixed.getValue().length + 1);
            assertFalse(fixed.getKey().name(), command.decode(longer));
            assertFalse(fixed.getKey().name(), command.decode(new byte[0]));
            // After the two refused decodes, encode still gives the first payload.
            assertArrayEquals(fixed.getKey().name(), fixed.getValue(), command.encode());
        }
    }

    @Test
    public void unknownCodeGivesUnknownCommandKeepingPayload() {
        // A code that no type claims resolves to UNKNOWN rather than failing.
        assertEquals(CommandType.UNKNOWN, CommandType.fromCode((byte) 0x50));
        DppCommand command = CommandType.fromCode((byte) 0x50).createCommand();
        assertTrue(command instanceof UnknownCommand);
        command.decode(new byte[] {7, 8});
        assertArrayEquals(new byte[] {7, 8}, command.encode());
    }
}
