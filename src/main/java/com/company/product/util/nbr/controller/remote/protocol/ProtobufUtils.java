package com.company.product.util.nbr.controller.remote.protocol;

import com.company.product.exception.CommonException;
import com.company.util.worker.DataChannelAvailabilityChecker;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.google.protobuf.TextFormat;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Status;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * On the wire each message is a 4-byte big-endian length followed by that many bytes of the
 * protobuf message.
 */
public final class ProtobufUtils {

    private static final int LENGTH_BYTES = Integer.BYTES;

    private ProtobufUtils() {
    }

    /**
     * Reads the body of the next message. Where a read timeout is set, a timed out read keeps
     * waiting while the checker says that the channel can be reached.
     *
     * @return the body, or null at a clean end of the stream before a message or once the channel
     * cannot be reached.
     * @throws IOException "not enough bytes in input stream" when the stream ends inside a message.
     */
    public static byte[] readProtobufDataFromInputStream(InputStream inputStream,
                                                         DataChannelAvailabilityChecker checker) throws IOException {
        byte[] length = readBytes(inputStream, LENGTH_BYTES, true, checker);
        return Objects.nonNull(length)
               ? readBytes(inputStream, ByteBuffer.wrap(length).getInt(), false, checker)
               : null;
    }

    private static byte[] readBytes(InputStream inputStream, int count, boolean cleanEndAllowed,
                                    DataChannelAvailabilityChecker checker) throws IOException {
        byte[] data = new byte[count];
        int offset = 0;
        while (offset < count) {
            int read;
            try {
                read = inputStream.read(data, offset, count - offset);
            } catch (SocketTimeoutException e) {
                if (checker.dataChannelCanBeReachable()) {
                    continue;
                }
                return null;
            }
            if (read < 0) {
                if (cleanEndAllowed && offset == 0) {
                    return null;
                }
                throw new IOException("not enough bytes in input stream");
            }
            offset += read;
        }
        return data;
    }

    public static byte[] encodeToByteArray(MessageLite message) {
        byte[] body = message.toByteArray();
        return ByteBuffer.allocate(LENGTH_BYTES + body.length).putInt(body.length).put(body).array();
    }

    public static Request decodeToProtobufRequest(byte[] data) {
        try {
            return Request.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            throw CommonException.build(e);
        }
    }

    public static Request prepareRequest(String id, String token, int command) {
        return Request.newBuilder().setId(id).setToken(token).setCommand(command).build();
    }

    public static Status prepareStatus(Request request, Status.State state) {
        return prepareStatus(request.getId(), state);
    }

    public static Status prepareStatus(String id, Status.State state) {
        return Status.newBuilder().setId(id).setState(state).build();
    }

    public static String requestToString(Request request) {
        return Objects.nonNull(request)
               ? "Request {" + TextFormat.printer().emittingSingleLine(true).printToString(request) + "}"
               : null;
    }

    /**
     * Names the state always, IDLE too, which the text format leaves out as the default value.
     */
    public static String statusToString(Status status) {
        return Objects.nonNull(status)
               ? "Status {id: \"" + status.getId() + "\" state: " + status.getState() + "}"
               : null;
    }
}
