/*
 * Loads transporter.properties from the classpath and turns its keys into protocol command codes
 * and status states, falling back to built-in enum defaults. A command setting may name a
 * PrimaryProtocolExtender.Command constant or give its numeric code, and the private helpers try
 * the enum conversion first and then a plain integer lookup. Status-state settings accept only
 * PrimaryProtocol.Status.State names. The transporter id and token come from the raw command-line
 * arguments at positions 2 and 3.
 */
package com.company.product.properties;

import com.company.product.util.CommonUtils;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.Arrays;
import java.util.Objects;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.convert.ConversionFailedException;

@Configuration
@PropertySource("classpath:transporter.properties")
public class TransporterProperty extends ApplicationProperty {

    /**
     * These follow positions 0 and 1, which SocketProperty reads as host and port, so a full
     * argument list is host, port, id, token.
     */
    private static final int APPLICATION_ARGUMENTS_TRANSPORTER_ID_INDEX = 2;
    private static final int APPLICATION_ARGUMENTS_TOKEN_INDEX = 3;

    public int getTransporterStopRequestCommandCode() {
        return getPrimaryProtocolExtenderCommandCodeProperty("transporter.stop.request.command",
                PrimaryProtocolExtender.Command.DETACH_ENDPOINT.getCode());
    }

    public PrimaryProtocol.Status.State getGoodStopResponseStatusState() {
        return getPrimaryProtocolStatusStateProperty("transporter.good.stop.response.status.state",
                PrimaryProtocol.Status.State.COMPLETED);
    }

    public int getWelcomeMessageRequestCommandCode() {
        return getPrimaryProtocolExtenderCommandCodeProperty("transporter.welcome.message.request.command",
                PrimaryProtocolExtender.Command.HANDLER_ATTACH.getCode());
    }

    public PrimaryProtocol.Status.State getAcceptedState() {
        return getPrimaryProtocolStatusStateProperty("transporter.request.message.was.saved.to.request.queue.status.state",
                PrimaryProtocol.Status.State.ACCEPTED);
    }

    public PrimaryProtocol.Status.State getDataExchangeFinalizationInProgressState() {
        return getPrimaryProtocolStatusStateProperty("transporter.data.exchange.finalization.in.progress.status.state",
                PrimaryProtocol.Status.State.FAILED);
    }

    public PrimaryProtocol.Status.State getCannotPutToRequestQueueStatusState() {
        return getPrimaryProtocolStatusStateProperty("transporter.cannot.put.to.request.queue.status.state",
                PrimaryProtocol.Status.State.FAILED);
    }

    public PrimaryProtocol.Status.State getSocketAliveIndicationStatusState() {
        return getPrimaryProtocolStatusStateProperty("transporter.socket.alive.indication.status.state",
                PrimaryProtocol.Status.State.IN_PROGRESS);
    }

    public PrimaryProtocol.Status.State getByeStatusState() {
        return getPrimaryProtocolStatusStateProperty("transporter.bye.status.state", PrimaryProtocol.Status.State.IDLE);
    }

    /**
     * With the key absent, the result is a one-element array holding the CANCEL command's code.
     */
    public Integer[] getImmediatelyProcessedCommandCodes() {
        return getPrimaryProtocolExtenderCommandCodeProperties("transporter.immediately.processed.commands",
                new Integer[] { PrimaryProtocolExtender.Command.CANCEL.getCode() });
    }

    /**
     * An absent key yields null from the array conversion without an exception, which leads to the
     * integer lookup and so to def.
     */
    private Integer[] getPrimaryProtocolExtenderCommandCodeProperties(String key, Integer[] def) {
        PrimaryProtocolExtender.Command[] commands;
        try {
            commands = getEnvironmentProperty(key, PrimaryProtocolExtender.Command[].class);
        } catch (ConversionFailedException e) {
            commands = null;
        }
        // Null elements are dropped before getCode is called on them. A mix such as CANCEL,7 fails
        // both conversions, and the second failure is not caught, so it reaches the caller.
        return Objects.nonNull(commands)
                ? Arrays.stream(commands)
                        .filter(Objects::nonNull)
                        .map(PrimaryProtocolExtender.Command::getCode)
                        .toArray(Integer[]::new)
                : getIntegerEnvironmentProperties(key, def);
    }

    public int getCancelCommandCode() {
        return getPrimaryProtocolExtenderCommandCodeProperty("transporter.cancel.request.command",
                PrimaryProtocolExtender.Command.CANCEL.getCode());
    }

    /**
     * Defines if it's needed to exit transporter when all sockets are stopped.
     *
     * @return
     * {@code true} - if it's needed to exit transporter when all sockets are stopped,
     * {@code false} - otherwise.
     */
    public boolean isTransporterExitWhenSocketsStopped() {
        return getBooleanEnvironmentProperty("transporter.exit.when.sockets.stopped", Boolean.FALSE);
    }

    public String getTransporterId() {
        // The argument at position 2, or null when fewer than three arguments were passed, goes
        // through CommonUtils.valueOrEmpty.
        return CommonUtils.valueOrEmpty(getApplicationArgumentsTransporterId());
    }

    /**
     * Returns the token passed as an application argument.
     *
     * @return token as a plain text.
     */
    public String getToken() {
        return CommonUtils.valueOrEmpty(getApplicationArgumentsToken());
    }

    private String getApplicationArgumentsTransporterId() {
        return getApplicationArgument(APPLICATION_ARGUMENTS_TRANSPORTER_ID_INDEX);
    }

    private String getApplicationArgumentsToken() {
        return getApplicationArgument(APPLICATION_ARGUMENTS_TOKEN_INDEX);
    }

    /*
     * Accepts either a command name or a numeric command code.
     */
    private int getPrimaryProtocolExtenderCommandCodeProperty(String key, int def) {
        PrimaryProtocolExtender.Command command;
        try {
            command = getEnvironmentProperty(key, PrimaryProtocolExtender.Command.class);
        } catch (ConversionFailedException e) {
            command = null;
        }
        // A value that is neither a Command name nor a number fails the integer conversion too,
        // and that exception is not caught here.
        return Objects.nonNull(command)
                ? command.getCode()
                : getIntegerEnvironmentProperty(key, def);
    }

    private PrimaryProtocol.Status.State getPrimaryProtocolStatusStateProperty(String key,
            PrimaryProtocol.Status.State def) {
        // Unlike the command helpers, there is no numeric fallback, so a value that is not a State
        // name throws a ConversionFailedException; an absent key gives def.
        return getEnvironmentProperty(key, PrimaryProtocol.Status.State.class, def);
    }

}
