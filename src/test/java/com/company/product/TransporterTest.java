package com.company.product;

import static com.company.product.TestController.TOKEN;
import static com.company.product.TestController.TRANSPORTER_ID;
import static com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Status.State.ACCEPTED;
import static com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Status.State.COMPLETED;
import static com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Status.State.FAILED;
import static com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Status.State.IDLE;
import static com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Status.State.IN_PROGRESS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * Each task of the transporter, run through its main method, with the test as the controller.
 */
@ExtendWith(OutputCaptureExtension.class)
class TransporterTest {
    private static final int ACTION = 7;

    private TestController controller;

    @BeforeEach
    void setUp() throws Exception {
        controller = new TestController();
    }

    @AfterEach
    void tearDown() throws Exception {
        controller.close();
    }

    /**
     * Gives the module's worker time to take the request, since a second request that comes before
     * it has counted itself may start a second worker.
     */
    private void awaitRunning(String id) throws Exception {
        controller.await(id, ACCEPTED, 1_000);
        Thread.sleep(200);
    }

    @Test
    void retriesUntilTheControllerListensThenGreetsIt(CapturedOutput output) throws Exception {
        controller.start("--socket.start.attempt.quantity=1", "--socket.sleep.before.next.attempt.timeout=200");
        Thread.sleep(1_500);
        Request welcome = controller.listen().accept();

        assertTrue(output.getOut().contains("Cannot start socket"));
        assertEquals(Command.HANDLER_ATTACH.getCode(), welcome.getCommand());
        assertEquals(TRANSPORTER_ID, welcome.getId());
        assertEquals(TOKEN, welcome.getToken());
    }

    @Test
    void acceptsRequestsAndRunsModulesSideBySide() throws Exception {
        controller.listen().start("--office365.processing.millis=2000").accept();
        long start = System.currentTimeMillis();
        controller.send("outlook", ACTION, "r1");
        controller.send("teams", ACTION, "t1");

        controller.await("r1", ACCEPTED, 1_000);
        controller.await("t1", ACCEPTED, 1_000);
        controller.await("r1", COMPLETED, 5_000);
        controller.await("t1", COMPLETED, 5_000);
        assertTrue(System.currentTimeMillis() - start < 3_500, "the modules did not run side by side");
    }

    @Test
    void answersFailedForAnUnknownHandler(CapturedOutput output) throws Exception {
        controller.listen().start().accept();
        controller.send("nothing", ACTION, "x1");

        controller.await("x1", FAILED, 2_000);
        assertTrue(output.getOut().contains("Cannot detect message handler"));
    }

    @Test
    void acceptsARepeatedRequestWithoutRunningItAgain() throws Exception {
        controller.listen().start("--office365.processing.millis=1000").accept();
        controller.send("outlook", ACTION, "r1");
        awaitRunning("r1");
        controller.send("outlook", ACTION, "r1");
        controller.send("outlook", ACTION, "r2");
        controller.send("outlook", ACTION, "r2");

        controller.await("r2", COMPLETED, 5_000);
        controller.receiveFor(1_500);
        assertEquals(2, controller.count("r1", ACCEPTED));
        assertEquals(2, controller.count("r2", ACCEPTED));
        assertEquals(1, controller.count("r1", COMPLETED));
        assertEquals(1, controller.count("r2", COMPLETED));
    }

    @Test
    void reportsQueuedAndRunningRequests() throws Exception {
        controller.listen().start("--office365.processing.millis=3000",
                "--socket.reporting.message.status.timeout=500").accept();
        controller.send("outlook", ACTION, "q1");
        awaitRunning("q1");
        controller.send("outlook", ACTION, "q2");

        controller.await("q1", IN_PROGRESS, 2_000);
        controller.await("q2", IN_PROGRESS, 2_000);
        assertEquals(0, controller.count("q1", COMPLETED));
    }

    @Test
    void cancelsQueuedRequestsAndProcessesImmediateOnesAtOnce() throws Exception {
        controller.listen().start("--office365.processing.millis=1500",
                "--transporter.immediately.processed.commands=3,9").accept();
        controller.send("outlook", ACTION, "a1");
        awaitRunning("a1");
        controller.send("outlook", ACTION, "a2");
        controller.await("a2", ACCEPTED, 1_000);
        controller.send("outlook", Command.CANCEL.getCode(), "a2");
        controller.send("outlook", Command.CANCEL.getCode(), "zz");
        controller.await("zz", COMPLETED, 500);

        controller.send("teams", 9, "i1");
        controller.await("i1", COMPLETED, 3_000);
        controller.await("a1", COMPLETED, 3_000);
        controller.receiveFor(2_500);
        assertEquals(0, controller.count("i1", ACCEPTED));
        assertEquals(0, controller.count("a2", COMPLETED));
    }

    @Test
    void stopsOnAStopRequest(CapturedOutput output) throws Exception {
        controller.listen().start().accept();
        controller.send(Request.newBuilder().setCommand(Command.DETACH_ENDPOINT.getCode()).build());

        controller.await("", COMPLETED, 2_000);
        assertTrue(controller.ended(10_000));
        assertTrue(controller.closedByTransporter());
        assertTrue(output.getOut().contains("Shutdown of the component 'outlook' has finished"));
    }

    @Test
    void sendsKeepAlives() throws Exception {
        controller.listen().start("--socket.alive.indication.timeout=200").accept();

        controller.await(TRANSPORTER_ID, IN_PROGRESS, 3_000);
    }

    @Test
    void saysByeWhenIdle() throws Exception {
        controller.listen().start("--socket.empty.timeout=60000").accept();

        controller.await(TRANSPORTER_ID, IDLE, 80_000);
        controller.disconnect();
        assertTrue(controller.ended(15_000));
    }

    @Test
    void givesUpAfterTheSetNumberOfRounds(CapturedOutput output) throws Exception {
        controller.start("--socket.start.attempt.quantity=2", "--socket.start.attempt.timeout=100",
                "--socket.sleep.before.next.attempt.timeout=200", "--socket.try.to.process.max.number=2");

        assertTrue(controller.ended(15_000));
        assertEquals(4, output.getOut().split("Cannot start socket", -1).length - 1);
        assertTrue(output.getOut().contains("There were 2 unsuccessful socket process attempts"));
    }

    @Test
    void endsWhenTheControllerCloses(CapturedOutput output) throws Exception {
        controller.listen().start().accept();
        controller.disconnect();

        assertTrue(controller.ended(15_000));
        assertFalse(output.getOut().contains("Cannot start socket"));
    }
}
