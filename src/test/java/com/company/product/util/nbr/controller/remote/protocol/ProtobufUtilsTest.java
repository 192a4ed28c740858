/*
 * Exercises the length-prefixed framing in ProtobufUtils. encodeToByteArray writes a four-byte
 * length before the serialized message. readProtobufDataFromInputStream reads one frame per call,
 * returns null at a clean end of stream and throws on a truncated frame. Its second argument
 * answers whether the channel can still be reached: a read timeout is waited out while it answers
 * true, and ends the read with null when it answers false.
 */
package com.company.product.util.nbr.controller.remote.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Status;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ProtobufUtilsTest {
    /**
     * Built once and shared, since Status messages compare by value.
     */
    private static final Status STATUS = ProtobufUtils.prepareStatus("r1", Status.State.COMPLETED);

    @Test
    void framesEachMessageWithItsLength() throws IOException {
        byte[] frame = ProtobufUtils.encodeToByteArray(STATUS);
        // The length is big-endian and counts only the body after the prefix; expecting zeros in
        // the first three bytes holds while the body is under 256 bytes.
        assertArrayEquals(new byte[] {0, 0, 0, (byte) (frame.length - 4)}, Arrays.copyOf(frame, 4));

        byte[] twoFrames = new byte[frame.length * 2];
        System.arraycopy(frame, 0, twoFrames, 0, frame.length);
        System.arraycopy(frame, 0, twoFrames, frame.length, frame.length);
        InputStream in = new ByteArrayInputStream(twoFrames);
        assertEquals(STATUS, Status.parseFrom(ProtobufUtils.readProtobufDataFromInputStream(in, () -> true)));
        assertEquals(STATUS, Status.parseFrom(ProtobufUtils.readProtobufDataFromInputStream(in, () -> true)));
        // After two whole frames the stream is at its end, so the third read returns null instead
        // of throwing.
        assertNull(ProtobufUtils.readProtobufDataFromInputStream(in, () -> true));
    }

    @Test
    void failsOnAMessageCutShort() {
        byte[] frame = ProtobufUtils.encodeToByteArray(STATUS);
        // The input is cut both inside the length prefix (2 bytes) and one byte short of the body;
        // both cases give the same message.
        for (int length : new int[] {2, frame.length - 1}) {
            InputStream in = new ByteArrayInputStream(frame, 0, length);
            IOException e = assertThrows(IOException.class,
                    () -> ProtobufUtils.readProtobufDataFromInputStream(in, () -> true));
            assertEquals("not enough bytes in input stream", e.getMessage());
        }
    }

    @Test
    void waitsOutReadTimeoutsOnlyWhileTheChannelCanBeReached() throws IOException {
        byte[] frame = ProtobufUtils.encodeToByteArray(STATUS);
        assertEquals(STATUS, Status.parseFrom(
                ProtobufUtils.readProtobufDataFromInputStream(timingOutOnceBefore(frame), () -> true)));
        // The same timeout ends in null when the channel is reported unreachable, so the frame
        // that follows is never read.
        assertNull(ProtobufUtils.readProtobufDataFromInputStream(timingOutOnceBefore(frame), () -> false));
    }

    /**
     * Only the array read is intercepted: its first call throws SocketTimeoutException, and later
     * calls pass through to the data.
     */
    private static InputStream timingOutOnceBefore(byte[] data) {
        return new FilterInputStream(new ByteArrayInputStream(data)) {
            private boolean timedOut;

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (!timedOut) {
                    timedOut = true;
                    throw new SocketTimeoutException();
                }
                return super.read(b, off, len);
            }
        };
    }
}
