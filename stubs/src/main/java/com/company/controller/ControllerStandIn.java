/*
 * Stand-in for the controller, the separate program that commands the transporter. It listens on a
 * localhost port (argument, default 8080) for the transporter, prints every message it receives, one
 * line each, and sends what it reads on standard input, one line each:
 *   <handler> <action> <id>   a request for that message handler
 *   cancel <handler> <id>     the same with the CANCEL action
 *   stop                      a request with the DETACH_ENDPOINT command
 *   close                     closes the connection
 */
package com.company.controller;

import static com.company.product.util.nbr.controller.remote.protocol.ProtobufUtils.decodeToProtobufRequest;
import static com.company.product.util.nbr.controller.remote.protocol.ProtobufUtils.encodeToByteArray;
import static com.company.product.util.nbr.controller.remote.protocol.ProtobufUtils.readProtobufDataFromInputStream;
import static com.company.product.util.nbr.controller.remote.protocol.ProtobufUtils.requestToString;
import static com.company.product.util.nbr.controller.remote.protocol.ProtobufUtils.statusToString;

import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class ControllerStandIn {

    private static volatile Socket connection;

    private ControllerStandIn() {
    }

    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 8080, 50,
                InetAddress.getLoopbackAddress());
        System.out.println("Listening on " + server.getLocalSocketAddress());
        Thread acceptor = new Thread(() -> acceptTransporters(server), "acceptor");
        acceptor.setDaemon(true);
        acceptor.start();

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = input.readLine()) != null) {
            try {
                send(line.trim().split("\\s+"));
            } catch (IOException | RuntimeException e) {
                System.out.println("Cannot send '" + line + "': " + e);
            }
        }
    }

    /**
     * The first message of a connection is the welcome request, the rest are statuses; a bye (a
     * status in state IDLE) ends the connection.
     */
    private static void acceptTransporters(ServerSocket server) {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                connection = socket;
                System.out.println("Connected " + socket.getRemoteSocketAddress());
                InputStream in = socket.getInputStream();
                byte[] data = readProtobufDataFromInputStream(in, () -> true);
                if (data != null) {
                    System.out.println("Received " + requestToString(decodeToProtobufRequest(data)));
                }
                while (data != null && (data = readProtobufDataFromInputStream(in, () -> true)) != null) {
                    Status status = Status.parseFrom(data);
                    System.out.println("Received " + statusToString(status));
                    if (status.getState() == Status.State.IDLE) {
                        data = null;
                    }
                }
            } catch (IOException e) {
                System.out.println("Connection ended: " + e.getMessage());
            }
            System.out.println("Disconnected");
        }
    }

    private static void send(String[] words) throws IOException {
        Request request;
        if (words.length == 1 && words[0].equals("stop")) {
            request = Request.newBuilder().setCommand(Command.DETACH_ENDPOINT.getCode()).build();
        } else if (words.length == 1 && words[0].equals("close")) {
            connection.close();
            return;
        } else if (words.length == 3) {
            boolean cancel = words[0].equals("cancel");
            request = Request.newBuilder()
                    .setId(words[2])
                    .setJava(Request.Java.newBuilder()
                            .setHandler(cancel ? words[1] : words[0])
                            .setAction(cancel ? Command.CANCEL.getCode() : Integer.parseInt(words[1])))
                    .build();
        } else {
            System.out.println("Expected: <handler> <action> <id> | cancel <handler> <id> | stop | close");
            return;
        }
        connection.getOutputStream().write(encodeToByteArray(request));
        System.out.println("Sent " + requestToString(request));
    }
}
