/*
 * Checks how the transporter and socket property beans take their values from a mock Spring
 * environment and from command-line arguments. Each test builds a bean through the property
 * helper, which injects the shared environment and the given arguments, and then changes
 * environment values between reads. The getters must therefore read the environment on each call
 * rather than once. Commands are accepted by name or by numeric code, states by name only, and
 * positional arguments win over the socket settings.
 */
package com.company.product.properties;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Status.State;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;

import org.junit.jupiter.api.Test;
import org.springframework.boot.DefaultApplicationArguments;
import org.springframework.core.convert.ConversionFailedException;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.test.util.ReflectionTestUtils;

class PropertiesTest {
    /**
     * JUnit Jupiter creates a new test instance per method by default, so each test starts with an
     * empty environment and settings don't carry over.
     */
    private final MockEnvironment environment = new MockEnvironment();

    /**
     * The beans are created with new rather than by a Spring context, so their environment and
     * applicationArguments fields are filled by reflection; the varargs become the positional
     * arguments.
     */
    private <T extends ApplicationProperty> T property(T property, String... arguments) {
        ReflectionTestUtils.setField(property, "environment", environment);
        ReflectionTestUtils.setField(property, "applicationArguments", new DefaultApplicationArguments(arguments));
        return property;
    }

    @Test
    void readsACommandByNameOrByCode() {
        TransporterProperty transporterProperty = property(new TransporterProperty());
        // With no property set, the stop request falls back to the code of DETACH_ENDPOINT.
        assertEquals(Command.DETACH_ENDPOINT.getCode(), transporterProperty.getTransporterStopRequestCommandCode());

        environment.setProperty("transporter.stop.request.command", "CANCEL");
        assertEquals(Command.CANCEL.getCode(), transporterProperty.getTransporterStopRequestCommandCode());

        environment.setProperty("transporter.stop.request.command", "42");
        // A numeric value is returned as the code as written.
        assertEquals(42, transporterProperty.getTransporterStopRequestCommandCode());
    }

    @Test
    void readsAListOfCommandsByNamesOrByCodes() {
        TransporterProperty transporterProperty = property(new TransporterProperty());
        // With no property set, the list holds CANCEL alone.
        assertArrayEquals(new Integer[] {Command.CANCEL.getCode()},
                transporterProperty.getImmediatelyProcessedCommandCodes());

        // Spaces after commas are tolerated and the listed order is kept.
        environment.setProperty("transporter.immediately.processed.commands", "DETACH_ENDPOINT, CANCEL");
        assertArrayEquals(new Integer[] {Command.DETACH_ENDPOINT.getCode(), Command.CANCEL.getCode()},
                transporterProperty.getImmediatelyProcessedCommandCodes());

        environment.setProperty("transporter.immediately.processed.commands", "5,9");
        assertArrayEquals(new Integer[] {5, 9}, transporterProperty.getImmediatelyProcessedCommandCodes());
    }

    @Test
    void readsStatesByNameOnly() {
        TransporterProperty transporterProperty = property(new TransporterProperty());
        assertEquals(State.IDLE, transporterProperty.getByeStatusState());

        environment.setProperty("transporter.bye.status.state", "FAILED");
        assertEquals(State.FAILED, transporterProperty.getByeStatusState());

        environment.setProperty("transporter.bye.status.state", "4");
        // States have no numeric form, so "4" fails conversion instead of being read as a code.
        assertThrows(ConversionFailedException.class, transporterProperty::getByeStatusState);
    }

    @Test
    void takesTheTransporterIdAndTokenFromTheThirdAndFourthArguments() {
        // The first two positional arguments are the host and port that SocketProperty reads; the
        // third is the id and the fourth is the token.
        TransporterProperty transporterProperty = property(new TransporterProperty(), "host", "1", "id", "token");
        assertEquals("id", transporterProperty.getTransporterId());
        assertEquals("token", transporterProperty.getToken());

        // With only two arguments the token is the empty string, not null or an error.
        assertEquals("", property(new TransporterProperty(), "host", "1").getToken());
    }

    @Test
    void prefersTheArgumentsToTheSocketSettings() {
        environment.setProperty("socket.host", "controller");
        environment.setProperty("socket.port", "9000");
        SocketProperty socketProperty = property(new SocketProperty(), "remote", "7000");
        assertEquals("remote", socketProperty.getSocketHost());
        assertEquals(7000, socketProperty.getSocketPort());

        // A port argument of "0" or a non-numeric one is ignored, so the socket.port setting of
        // 9000 applies.
        assertEquals(9000, property(new SocketProperty(), "remote", "0").getSocketPort());
        assertEquals(9000, property(new SocketProperty(), "remote", "port").getSocketPort());
        assertEquals("controller", property(new SocketProperty()).getSocketHost());
    }

    @Test
    void fallsBackToTheDefaultSocket() {
        // With neither arguments nor settings, the socket is localhost:8080.
        SocketProperty socketProperty = property(new SocketProperty());
        assertEquals("localhost", socketProperty.getSocketHost());
        assertEquals(8080, socketProperty.getSocketPort());
    }
}
