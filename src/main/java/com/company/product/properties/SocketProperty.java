/*
 * Loads socket.properties from the classpath and reads socket settings, each from a key with a
 * built-in default. Host and port first look at the raw command-line arguments at positions 0 and
 * 1, then fall back to the socket.host and socket.port keys, and finally to localhost and 8080.
 */
package com.company.product.properties;

import java.util.Objects;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource("classpath:socket.properties")
public class SocketProperty extends ApplicationProperty {

    /**
     * Positions in the raw source arguments; the transporter id and token read by
     * TransporterProperty use positions 2 and 3 of the same list.
     */
    private static final int APPLICATION_ARGUMENTS_TRANSPORTER_SOCKET_HOST_INDEX = 0;
    private static final int APPLICATION_ARGUMENTS_TRANSPORTER_SOCKET_PORT_INDEX = 1;

    /*
     * The application argument takes precedence over the "socket.host" property.
     */
    public String getSocketHost() {
        String socketHost = getApplicationArgument(APPLICATION_ARGUMENTS_TRANSPORTER_SOCKET_HOST_INDEX);
        // Null when no argument was passed, so an empty argument list gives the socket.host value
        // or localhost.
        if (Objects.isNull(socketHost)) {
            socketHost = getEnvironmentProperty("socket.host", "localhost");
        }
        return socketHost;
    }

    public int getSocketPort() {
        int socketPort = getApplicationArgumentsSocketPort();
        // A missing or unparsable argument arrives as -1, and an explicit 0 or negative value also
        // falls through, so the arguments host abc give the socket.port value or 8080.
        if (socketPort <= 0) {
            socketPort = getIntegerEnvironmentProperty("socket.port", 8_080);
        }
        return socketPort;
    }

    private int getApplicationArgumentsSocketPort() {
        String transporterSocketPortStr = getApplicationArgument(APPLICATION_ARGUMENTS_TRANSPORTER_SOCKET_PORT_INDEX);
        if (Objects.nonNull(transporterSocketPortStr)) {
            try {
                return Integer.parseInt(transporterSocketPortStr);
            } catch (NumberFormatException e) {
                // Nothing to do
            }
        }
        // Sentinel meaning there is no usable port argument; getSocketPort treats any value not
        // above 0 this way.
        return -1;
    }

    public int getSocketStartAttemptQuantity() {
        return getIntegerEnvironmentProperty("socket.start.attempt.quantity", 5);
    }

    /**
     * Provide time interval to wait data in InputStream#read()
     *
     * @return the configured read timeout, 0 by default.
     * @see java.io.InputStream#read()
     */
    public long getSocketInputStreamReadTimeout() {
        return getLongEnvironmentProperty("socket.input.stream.read.timeout", 0L);
    }

    /**
     * Returns a boxed Long; the 500 default applies when the key is absent.
     */
    public Long getSocketStartAttemptTimeout() {
        return getLongEnvironmentProperty("socket.start.attempt.timeout", 500L);
    }

    public long getSocketEmptyTimeout() {
        return getLongEnvironmentProperty("socket.empty.timeout", 0L);
    }

    public long getSocketAliveIndicationTimeout() {
        return getLongEnvironmentProperty("socket.alive.indication.timeout", 3_000L);
    }

    public long getSocketDisconnectingWaitTimeout() {
        return getLongEnvironmentProperty("socket.disconnecting.wait.timeout", 5_000L);
    }

    public long getSocketSleepBeforeNextAttemptTimeout() {
        return getLongEnvironmentProperty("socket.sleep.before.next.attempt.timeout", 5_000L);
    }

    public long getSocketWaitForReleaseTimeout() {
        return getLongEnvironmentProperty("socket.wait.for.release.timeout", 3_000L);
    }

    public int getSocketTryToProcessMaxNumber() {
        return getIntegerEnvironmentProperty("socket.try.to.process.max.number", 0);
    }

    public long getReportingMessageStatusTimeout() {
        return getLongEnvironmentProperty("socket.reporting.message.status.timeout", 5_000L);
    }

}
