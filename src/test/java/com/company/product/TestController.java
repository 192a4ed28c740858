package com.company.product;

import com.company.product.bootstrap.Bootstrap;
import com.company.product.util.nbr.controller.remote.protocol.ProtobufUtils;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Status;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * Plays the controller in tests: starts the transporter as its main method does, against a free
 * localhost port, and talks to it there.
 */
class TestController implements AutoCloseable {
    static final String TRANSPORTER_ID = "transporter-1";
    static final String TOKEN = "token-1";

    final List<Status> received = new ArrayList<>();
    private final int port;
    private ServerSocket server;
    private Socket socket;
    private Thread transporter;

    TestController() throws IOException {
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
    }

    TestController listen() throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        return this;
    }

    /**
     * Starts the transporter with the settings after its four positional arguments.
     */
    TestController start(String... settings) {
        String[] args = Stream.concat(Stream.of("localhost", String.valueOf(port), TRANSPORTER_ID, TOKEN),
                Stream.of(settings)).toArray(String[]::new);
        transporter = new Thread(() -> Bootstrap.main(args));
        transporter.start();
        return this;
    }

    /**
     * Accepts the transporter and returns its welcome request.
     */
    Request accept() throws IOException {
        server.setSoTimeout(20_000);
        socket = server.accept();
        byte[] data = read(20_000);
        assertNotNull(data, "no welcome request");
        return ProtobufUtils.decodeToProtobufRequest(data);
    }

    void send(String handler, int action, String id) throws IOException {
        send(Request.newBuilder().setId(id)
                .setJava(Request.Java.newBuilder().setHandler(handler).setAction(action)).build());
    }

    void send(Request request) throws IOException {
        socket.getOutputStream().write(ProtobufUtils.encodeToByteArray(request));
    }

    /**
     * @return the next message, or null at the end of the stream or when none came in time.
     */
    byte[] read(long millis) throws IOException {
        socket.setSoTimeout((int) Math.max(1, millis));
        return ProtobufUtils.readProtobufDataFromInputStream(socket.getInputStream(), () -> false);
    }

    /**
     * Returns the first status of that id and state received so far or within the time.
     */
    Status await(String id, Status.State state, long millis) throws IOException {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            Status found = received.stream()
                    .filter(s -> s.getId().equals(id) && s.getState() == state)
                    .findFirst().orElse(null);
            long left = deadline - System.currentTimeMillis();
            if (found != null || left <= 0 || !receive(left)) {
                assertNotNull(found, "no " + state + " for '" + id + "' in " + received);
                return found;
            }
        }
    }

    /**
     * Receives the statuses that come within the time.
     */
    void receiveFor(long millis) throws IOException {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline && receive(deadline - System.currentTimeMillis())) {
            // keeps receiving
        }
    }

    long count(String id, Status.State state) {
        return received.stream().filter(s -> s.getId().equals(id) && s.getState() == state).count();
    }

    private boolean receive(long millis) throws IOException {
        byte[] data = read(millis);
        if (data != null) {
            received.add(Status.parseFrom(data));
        }
        return data != null;
    }

    boolean closedByTransporter() throws IOException {
        socket.setSoTimeout(1_000);
        try {
            while (socket.getInputStream().read() >= 0) {
                // skips what came before the end
            }
            return true;
        } catch (SocketTimeoutException e) {
            return false;
        }
    }

    void disconnect() throws IOException {
        socket.close();
    }

    boolean ended(long millis) throws InterruptedException {
        transporter.join(millis);
        return !transporter.isAlive();
    }

    @Override
    public void close() throws Exception {
        if (socket != null) {
            socket.close();
        }
        if (server != null) {
            server.close();
        }
        if (transporter != null) {
            ended(20_000);
        }
    }
}
