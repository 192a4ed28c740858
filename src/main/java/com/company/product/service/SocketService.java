/*
 * Runs a TCP client session against one host and port. It announces itself with a welcome request,
 * then serves protobuf requests until the exchange ends, and reconnects as configured. Once start
 * is called it loops over connect, exchange and close. Each exchange runs three repeated tasks on
 * the injected executor: a reader that decodes requests and answers them, a writer that drains
 * queued responses, sends alive indications and ends an idle session, and a status reporter. The
 * tasks share one volatile socketProcessResult; a task that stores a result which does not
 * continue processing ends all three loops, and start decides from it whether to try again. A
 * latch makes exchangeData wait for all three tasks before the channel is closed.
 */
package com.company.product.service;

import static com.company.product.socket.SocketProcessResult.CONTINUE;
import static com.company.product.socket.SocketProcessResult.END_OF_INPUT_STREAM_HAS_BEEN_REACHED;
import static com.company.product.socket.SocketProcessResult.ERROR;
import static com.company.product.socket.SocketUtils.isSocketConnected;
import static com.company.product.util.DatetimeUtils.getNanoSecTime;
import static com.company.product.util.ThreadUtils.current;
import static com.company.product.util.ThreadUtils.renameThread;
import static com.company.product.util.WaitUtils.waitForTimeUntilPredicateResultBecomesTrue;
import static com.company.product.util.nbr.controller.remote.protocol.ProtobufUtils.decodeToProtobufRequest;
import static com.company.product.util.nbr.controller.remote.protocol.ProtobufUtils.encodeToByteArray;
import static com.company.product.util.nbr.controller.remote.protocol.ProtobufUtils.prepareRequest;
import static com.company.product.util.nbr.controller.remote.protocol.ProtobufUtils.prepareStatus;
import static com.company.product.util.nbr.controller.remote.protocol.ProtobufUtils.readProtobufDataFromInputStream;
import static com.company.product.util.nbr.controller.remote.protocol.ProtobufUtils.requestToString;
import static com.company.product.util.nbr.controller.remote.protocol.ProtobufUtils.statusToString;
import static java.lang.Math.max;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

import com.company.product.api.transporter.ActivityService;
import com.company.product.api.transporter.CommandLineArgumentNames;
import com.company.product.manager.QueueMessageManager;
import com.company.product.manager.RequestMessageAcceptingResult;
import com.company.product.manager.RequestMessageProcessingResult;
import com.company.product.properties.SocketProperty;
import com.company.product.properties.TransporterProperty;
import com.company.product.socket.SocketDescriptor;
import com.company.product.socket.SocketProcessResult;
import com.company.product.socket.protobuf.IdentifiableRequest;
import com.company.product.util.CommonUtils;
import com.company.product.util.ThreadUtils;
import com.company.util.logger.LoggerService;
import com.company.util.message.handler.MessageHandler;
import com.company.util.worker.DataChannelAvailabilityChecker;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Status;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.ClosedChannelException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives every injection point its own instance, so each instance owns one socket,
 * one queue manager and one set of listener threads.
 */
@Service
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class SocketService implements DataChannelAvailabilityChecker, LoggerService {
    @Autowired
    private ExecutorService executorService;
    @Autowired
    private ActivityService activityService;
    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private SocketProperty socketProperties;
    @Autowired
    private TransporterProperty transporterProperties;

    /**
     * Set to null at the start of every connect call and replaced by each successful attempt, so
     * it only ever refers to the socket of the current attempt.
     */
    private Socket socket;
    /**
     * Obtained in initDataExchangers after each connection; read and write use these raw streams,
     * while the reader and writer wrappers below exist so closeDataExchangers can close them.
     */
    private InputStream inputStream;
    private OutputStream outputStream;
    private PrintWriter outputWriter;
    private BufferedReader inputReader;
    /**
     * Separate locks let the writer and alive-indication sends go ahead while the reader thread is
     * blocked inside a read.
     */
    private final Object readLock = new Object();
    private final Object writeLock = new Object();

    /**
     * Both are in nanoseconds and are computed in startSocketListenerProcesses before the writer
     * thread starts; a value of zero or less turns the matching check off.
     */
    private long emptySocketNanoSecTimeout;
    private long socketAliveIndicationNanoSecTimeout;
    /**
     * Written only by the writer task while request messages are still being processed; the idle
     * check uses it as one of the last activity times.
     */
    private long lastRequestMessagesBeingProcessedTimeNanoSec;

    /**
     * Replaced by a new latch for every exchange, so a count left over from an earlier exchange
     * cannot release the new wait.
     */
    private CountDownLatch countDownLatch;
    /**
     * True only while exchangeData is stopping the queue processors; during that window
     * doRequestMessageProcess rejects incoming requests with a dedicated status.
     */
    private volatile boolean dataExchangeFinalizationInProgress = false;
    /**
     * Reset by tryToProcessData before every connection, so the queue processors are stopped once
     * per exchange.
     */
    private volatile boolean dataExchangeWasFinalized = false;
    private volatile boolean byeMessageWasSent = false;
    /**
     * Shared outcome of the current exchange: the three listener loops, sendOutputMessage and
     * dataChannelCanBeReachable all read it, and any listener task may overwrite it with a
     * terminal value.
     */
    private volatile SocketProcessResult socketProcessResult = SocketProcessResult.CONTINUE;
    private final AtomicLong lastSocketInputActivityTimeNanoSec = new AtomicLong();
    private final AtomicLong lastSocketOutputActivityTimeNanoSec = new AtomicLong();
    /**
     * A concurrent set, because threads add and remove themselves while exchangeData may iterate
     * it to interrupt them.
     */
    private final Set<Thread> socketListenerThreads = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final QueueMessageManager queueMessageManager = new QueueMessageManager();

    private final String host;
    private final int port;

    /**
     * Only the target address is fixed at construction; every other dependency is injected into
     * fields afterwards, so no method that needs them may be called from here.
     */
    public SocketService(SocketDescriptor descriptor) {
        this.host = descriptor.getHost();
        this.port = descriptor.getPort();
    }

    /**
     * The read lock keeps one decoding call at a time on the stream. A null result is treated by
     * processInputMessage as end of input.
     */
    public byte[] read() throws IOException {
        synchronized (readLock) {
            return readProtobufDataFromInputStream(inputStream, this);
        }
    }

    /**
     * Data is silently dropped, with no exception, when the shared result is no longer reachable.
     * The flush after each message pushes it to the peer at once.
     */
    public void write(byte[] data) throws IOException {
        synchronized (writeLock) {
            if (dataChannelCanBeReachable()) {
                outputStream.write(data);
                outputStream.flush();
            }
        }
    }

    /**
     * A cancel request is always processed immediately. Otherwise the request's action code is
     * looked up in the configured list; for example, with codes {5, 7}, action 7 gives true and
     * action 6 gives false.
     */
    private boolean isImmediatelyProcessed(Request request) {
        boolean result = isCancelRequest(request);
        if (!result) {
            int requestCommand = request.getJava().getAction();
            result = Arrays.stream(transporterProperties.getImmediatelyProcessedCommandCodes())
                    .anyMatch(c -> c == requestCommand);
        }
        return result;
    }

    private boolean isCancelRequest(Request request) {
        return Objects.equals(request.getJava().getAction(), transporterProperties.getCancelCommandCode());
    }

    /**
     * Per-exchange state is reset before connecting, so a terminal result or finished finalization
     * from the previous exchange cannot stop the new one. All failed connect attempts give
     * IMPOSSIBLE_TO_INIT_SOCKET without touching the streams.
     */
    private SocketProcessResult tryToProcessData(String host, int port) {
        queueMessageManager.restartQueueMessageProcessors();
        dataExchangeWasFinalized = false;
        socketProcessResult = SocketProcessResult.CONTINUE;
        return connect(host, port) ? interchangeData() : SocketProcessResult.IMPOSSIBLE_TO_INIT_SOCKET;
    }

    /**
     * Hands the request to the queue manager, flagging whether it is a cancel and whether it must
     * run immediately. A missing handler is only logged; the status sent back is still chosen from
     * the accepting result.
     */
    private Status processRequestMessage(IdentifiableRequest request) {
        RequestMessageProcessingResult<Status> result = queueMessageManager
                .startProcessing(
                        request,
                        isCancelRequest(request.getRequest()),
                        isImmediatelyProcessed(request.getRequest())
                );

        RequestMessageAcceptingResult acceptingResult = result.getRequestMessageAcceptingResult();

        if (!acceptingResult.isHandlerDetected()) {
            warn(
                "Cannot detect message handler for request message {}",
                requestToString(request.getRequest())
            );
        }

        // An immediately processed request answers with the handler's own response. A queued one
        // answers at once with the accepted state, and its real response comes later through the
        // writer's queue. A request that could not be queued gets the cannot-put state.
        return acceptingResult.isImmediatelyProcessed()
               ? result.getResponse()
               : acceptingResult.isOkResult()
                 ? prepareStatus(request.getRequest(), transporterProperties.getAcceptedState())
                 : prepareStatus(
                     request.getRequest(),
                     transporterProperties.getCannotPutToRequestQueueStatusState()
                 );
    }

    private boolean needToContinueToProcessSocket() {
        return socketProcessResult.isContinueProcessSocket();
    }

    /**
     * Returns null when there is no socket or it has no remote address; the value is only used to
     * name listener threads.
     */
    private String getHost() {
        String host = null;
        if (nonNull(socket)) {
            InetAddress inetAddress = socket.getInetAddress();
            if (nonNull(inetAddress)) {
                host = inetAddress.getHostName();
            }
        }
        return host;
    }

    private void logCannotStartSocketMessage(Exception exception) {
        info("Cannot start socket: {}", exception.getMessage());
        debug(exception);
    }

    /**
     * Blocks the calling thread for the whole session. Every MessageHandler bean in the context is
     * collected once and given to the queue manager before the first connection, so all reconnects
     * reuse the same handlers.
     */
    public void start() {
        try {
            info("Starting socket listener...");
            Set<MessageHandler<Request, Status>> handlers = Stream
                .of(applicationContext.getBeanNamesForType(MessageHandler.class))
                .map(
                    n -> (MessageHandler<Request, Status>)
                        applicationContext.getBean(n, MessageHandler.class)
                )
                .collect(Collectors.toSet());

            queueMessageManager.initProcessors(handlers, executorService);

            // Counts consecutive attempts that ended with a connection error; any other continuing
            // result sets it back to zero.
            int tryToProcessSocketCount = 0;
            do {
                socketProcessResult = tryToProcessData(host, port);
                if (needToContinueToProcessSocket()) {
                    long socketSleepBeforeNextAttemptTimeout = socketProperties.getSocketSleepBeforeNextAttemptTimeout();
                    // Zero or less skips the pause. An interrupt only cuts this sleep short and is
                    // logged; the loop still goes on.
                    if (socketSleepBeforeNextAttemptTimeout > 0) {
                        info("Sleeping for {} {}", socketSleepBeforeNextAttemptTimeout, TimeUnit.MILLISECONDS);
                        try {
                            TimeUnit.MILLISECONDS.sleep(socketSleepBeforeNextAttemptTimeout);
                        } catch (InterruptedException e) {
                            warn(
                                "The {}-{} sleep before next attempt to connect to the socket has been interrupted",
                                e, socketSleepBeforeNextAttemptTimeout, TimeUnit.MILLISECONDS
                            );
                        }
                    }
                    if (socketProcessResult.isSocketConnectionError()) {
                        int socketTryToProcessMaxNumber = socketProperties.getSocketTryToProcessMaxNumber();
                        // A maximum of zero or less means unlimited retries, and the short-circuit
                        // then leaves the counter untouched. With a maximum of 3, three connection
                        // errors in a row give counts 1, 2, 3, and the third turns the result into
                        // MANUALLY_STOPPED, which ends the loop.
                        if (socketTryToProcessMaxNumber > 0 && ++tryToProcessSocketCount >= socketTryToProcessMaxNumber) {
                            info("There were {} unsuccessful socket process attempts", tryToProcessSocketCount);
                            socketProcessResult = SocketProcessResult.MANUALLY_STOPPED;
                        }
                    } else {
                        tryToProcessSocketCount = 0;
                    }
                }
            } while (needToContinueToProcessSocket());
        } catch (Throwable th) {
            // Any throwable, including errors, ends the listener here with a log entry instead of
            // escaping to the caller.
            error(th);
        } finally {
            info("Socket listener has finished");
        }
    }

    @Override
    public boolean dataChannelCanBeReachable() {
        // Depends only on the shared result state, not on whether the socket is actually
        // connected.
        return socketProcessResult.isReachable();
    }

    private boolean sendByeMessage() {
        // Starts as true, so a bye message that cannot be prepared or encoded counts as sent; only
        // a failed write returns false.
        boolean result = true;

        Status byeMessage = prepareStatus(transporterProperties.getTransporterId(), transporterProperties.getByeStatusState());
        if (nonNull(byeMessage)) {
            info("Bye message '{}' has been prepared", statusToString(byeMessage));
            byte[] data = encodeToByteArray(byeMessage);
            if (nonNull(data)) {
                result = sendOutputMessage(statusToString(byeMessage), data, false);
            }
        }

        return result;
    }

    private boolean waitWhileSocketWillBeInterrupted() {
        long socketDisconnectingWaitTimeout = socketProperties.getSocketDisconnectingWaitTimeout();
        info("Waiting for {} {} until socket connection will be interrupted...", socketDisconnectingWaitTimeout, TimeUnit.MILLISECONDS);
        // Polls isSocketConnectionInterrupted on this instance for up to the configured time; the
        // outcome becomes the new value of byeMessageWasSent in the listener thread.
        boolean isSocketConnectionInterrupted = waitForTimeUntilPredicateResultBecomesTrue(
            socketDisconnectingWaitTimeout, TimeUnit.MILLISECONDS, this, SocketService::isSocketConnectionInterrupted
        );
        if (isSocketConnectionInterrupted) {
            info("Socket connection has been interrupted");
        } else {
            info("Socket connection has not been interrupted for {} {}", socketDisconnectingWaitTimeout, TimeUnit.MILLISECONDS);
        }
        return isSocketConnectionInterrupted;
    }

    private boolean isSocketConnectionInterrupted() {
        // True once the shared result stops processing or the socket no longer reports a
        // connection.
        return !(needToContinueToProcessSocket() && isSocketConnected(socket));
    }

    private boolean connect(String host, int port) {
        socket = null;

        int socketStartAttemptQuantity = socketProperties.getSocketStartAttemptQuantity();
        // A configured quantity of zero or less still gives one attempt.
        int attemptQuantity = socketStartAttemptQuantity > 0 ? socketStartAttemptQuantity : 1;

        // The loop ends after the first attempt that leaves a usable socket. For example, with 3
        // attempts and a 500 ms pause, three failures give fail, pause, fail, pause, fail, then
        // false.
        for (int i = 0; isNull(socket) && i < attemptQuantity; i++) {
            try {
                socket = new Socket(host, port);
                info("Socket connection established");
            } catch (IOException e) {
                logCannotStartSocketMessage(e);
                debug(e);
            }

            if (nonNull(socket)) {
                long socketInputStreamReadTimeoutInMilliSec = socketProperties.getSocketInputStreamReadTimeout();

                // setSoTimeout takes an int, so larger configured values are clamped; for example,
                // 3,000,000,000 ms becomes Integer.MAX_VALUE.
                if (socketInputStreamReadTimeoutInMilliSec > Integer.MAX_VALUE) {
                    socketInputStreamReadTimeoutInMilliSec = Integer.MAX_VALUE;
                }

                try {
                    socket.setSoTimeout((int) socketInputStreamReadTimeoutInMilliSec);
                } catch (SocketException e) {
                    // A socket whose read timeout cannot be set is closed and dropped, so the next
                    // attempt starts from a fresh connection.
                    closeSockets();
                    socket = null;
                    logCannotStartSocketMessage(e);
                }
            }

            long socketStartAttemptTimeout = socketProperties.getSocketStartAttemptTimeout();
            // The attempt-index check skips the pause after the last attempt, when no further
            // connection follows.
            if (isNull(socket) && socketStartAttemptTimeout > 0 && i < attemptQuantity - 1) {
                try {
                    TimeUnit.MILLISECONDS.sleep(socketStartAttemptTimeout);
                } catch (InterruptedException e) {
                  warn(
                      "The {}-{} sleep before next attempt to starting the socket has been interrupted",
                      e, socketStartAttemptTimeout, TimeUnit.MILLISECONDS
                  );
                }
            }
        }
        return nonNull(socket);
    }

    /**
     * PrintWriter.close reports no IOException, so only closing the reader can fail. Closing these
     * wrappers also closes the socket's streams, and by Socket's contract the socket itself.
     */
    private boolean closeDataExchangers() {
        boolean result = false;

        outputWriter.close();
        try {
            inputReader.close();
            result = true;
        } catch (IOException ex) {
            error("Cannot close input reader", ex);
        }

        return result;
    }

    /**
     * A null argument counts as success; a failed close is logged and reported as false.
     */
    private boolean closeSocket(Closeable closeable) {
        boolean result = true;
        if (nonNull(closeable)) {
            try {
                closeable.close();
            } catch (IOException ex) {
                error("Cannot close socket", ex);
                result = false;
            }
        }
        return result;
    }

    private boolean closeChannel() {
        // NOTE: if closing of all data channels was failed then returns false
        return closeDataExchangers() && closeSockets();
    }

    private boolean closeSockets() {
        // NOTE: if closing of all socket was failed then returns false
        boolean result = isNull(socket) || closeSocket(socket);

        if (result) {
            info("Socket has closed");
        }

        return result;
    }

    private SocketProcessResult interchangeData() {
        // ERROR remains the result when the streams cannot be obtained or the welcome message
        // cannot be sent.
        SocketProcessResult socketProcessResult = ERROR;
        if (initDataExchangers()) {
            try {
                if (sendWelcomeMessage()) {
                    socketProcessResult = exchangeData();
                }
            } finally {
                // Runs after every exchange, including one ended by an exception. A failed close
                // replaces whatever the exchange returned with ERROR.
                if (!closeChannel()) {
                    socketProcessResult = ERROR;
                }
            }
        } else {
            // The wrappers were never created on this path, so only the socket is closed.
            closeSockets();
        }
        return socketProcessResult;
    }

    private boolean initDataExchangers() {
        boolean result = false;

        try {
            inputStream = socket.getInputStream();
            try {
                outputStream = socket.getOutputStream();
                result = true;
            } catch (IOException ex) {
                error("Cannot get socket output stream", ex);
            }
        } catch (IOException ex) {
            error("Cannot get socket input stream", ex);
        }

        // The wrappers are built only when both streams were obtained; the PrintWriter is created
        // with automatic flushing.
        if (result) {
            inputReader = new BufferedReader(new InputStreamReader(inputStream));
            outputWriter = new PrintWriter(outputStream, true);
        }
        return result;
    }

    private boolean sendWelcomeMessage() {
        // The welcome request carries the transporter id, the token and the configured welcome
        // command code; its send result decides whether the exchange starts.
        Request request = prepareRequest(
                transporterProperties.getTransporterId(),
                transporterProperties.getToken(),
                transporterProperties.getWelcomeMessageRequestCommandCode()
        );
        info("Welcome message '{}' has been prepared", requestToString(request));
        byte[] data = encodeToByteArray(request);
        return sendOutputMessage(requestToString(request), data, false);
    }

    private SocketProcessResult exchangeData() {
        // Skips the whole exchange when the shared result already stops processing, returning that
        // result unchanged.
        if (needToContinueToProcessSocket()) {
            info("Data exchange has started");
            reInitLastSocketInputActivityTimeNanoSec();
            reInitLastSocketOutputActivityTimeNanoSec();
            try {
                // One count for each of the three listener threads, set before any of them starts,
                // so a thread that ends at once still counts down this latch.
                reInitAllSocketListenerProcessesCompletionWaiter(3);
                startSocketListenerProcesses();
                try {
                    // Blocks until all three listener tasks have counted down. If this thread is
                    // interrupted, the listener threads are interrupted in turn and finalization
                    // starts without waiting further.
                    countDownLatch.await();
                } catch (InterruptedException e) {
                    socketListenerThreads.forEach(t -> {
                        t.interrupt();
                        info("Thread '{}' has been interrupted", t.getName());
                    });
                }
            } finally {
                // Raised before the processors are stopped, so requests arriving from the
                // still-running reader are rejected instead of being queued into stopping
                // processors.
                dataExchangeFinalizationInProgress = true;
                try {
                    if (!dataExchangeWasFinalized) {
                        queueMessageManager.stopAndShutdownQueueMessageProcessors();
                        dataExchangeWasFinalized = true;
                    }
                } finally {
                    dataExchangeFinalizationInProgress = false;
                }
            }
            info("Data exchange has finished");
        }
        // Returns the shared field, so the result is whatever terminal value a listener task
        // stored, not a local value.
        return socketProcessResult;
    }

    private void reInitAllSocketListenerProcessesCompletionWaiter(int threadCount) {
        countDownLatch = new CountDownLatch(threadCount);
    }

    private void startSocketListenerProcesses() {
        startSocketListenerThread(this::processInputMessage, "Socket reading", "reader");
        // Converted after the reader starts but before the writer, the only task that reads these
        // values; for example, 60000 ms becomes 60,000,000,000 ns.
        emptySocketNanoSecTimeout = TimeUnit.NANOSECONDS.convert(getSocketEmptyTimeout(), TimeUnit.MILLISECONDS);
        socketAliveIndicationNanoSecTimeout = TimeUnit.NANOSECONDS.convert(
            socketProperties.getSocketAliveIndicationTimeout(), TimeUnit.MILLISECONDS
        );
        startSocketListenerThread(this::processOutputMessagesAndIdleCycle, "Socket writing", "writer");
        // Status reporter: each cycle reports request message statuses and then sleeps on the
        // availability-checking sleep. With a timeout of zero or less it repeats without any
        // pause.
        startSocketListenerThread(
            () -> {
                queueMessageManager.reportRequestMessageStatuses();
                long reportingMessageStatusTimeout = socketProperties.getReportingMessageStatusTimeout();
                if (reportingMessageStatusTimeout > 0) {
                    sleepCheckingDataChannelAvailability(MILLISECONDS, reportingMessageStatusTimeout);
                }
                return SocketProcessResult.CONTINUE;
            },
            "Status reporting",
            "reporter"
        );
    }

   /**
    * Walks the cause chain to its root, stopping on a throwable that is its own cause, and
    * classifies only that root. For example, an IOException caused by an EOFException is an
    * expected closure, and so is any root whose message contains the given text.
    */
   private boolean isExpectedStreamClosure(Throwable ex) {

       Throwable throwable = ex;
       while (throwable.getCause() != null && throwable.getCause() != throwable) {
           throwable = throwable.getCause();
       }

       if (throwable instanceof EOFException) {
           return true;
       }

       if (throwable instanceof SocketException) {
           return true;
       }

       if (throwable instanceof ClosedChannelException) {
           return true;
       }

       String msg = throwable.getMessage();
       if (msg != null && msg.contains("not enough bytes in input stream")) {
           return true;
       }

       return false;
   }

    /**
     * Handles one message per call. Read failures that look like a closed stream end the exchange
     * as end of input, and other failures end it as ERROR.
     */
    private SocketProcessResult processInputMessage() {
        SocketProcessResult socketProcessResult = CONTINUE;

        byte[] inputData = null;
        try {
            inputData = read();
        } catch (Exception ex) {
            if (isExpectedStreamClosure(ex)) {
                info("Input stream closed by peer / EOF: {}", ex.toString());
                socketProcessResult = END_OF_INPUT_STREAM_HAS_BEEN_REACHED;
            } else {
                error("Cannot read input socket data", ex);
                socketProcessResult = ERROR;
            }
        }

        // A null result from read is treated as end of input.
        if (nonNull(inputData)) {
            // Decodes and replies only while both the shared result and this call's result still
            // continue processing.
            if (needToContinueToProcessSocket(socketProcessResult)) {
                reInitLastSocketInputActivityTimeNanoSec();

                Request request = decodeToProtobufRequest(inputData);
                info("Input data '{}' has been received", requestToString(request));
                try {
                    // Stop requests are recognised by the request's command field, while the other
                    // checks in this class compare the action code.
                    boolean isStopRequestMessage = Objects.equals(
                        request.getCommand(), transporterProperties.getTransporterStopRequestCommandCode()
                    );
                    // A stop request is answered directly with the good-stop state and never
                    // reaches a message handler.
                    Status response = isStopRequestMessage
                                      ? prepareStatus(request, transporterProperties.getGoodStopResponseStatusState())
                                      : doRequestMessageProcess(request);

                    info(
                        "Response message '{}' has been prepared in response to the request message '{}'",
                        statusToString(response), requestToString(request)
                    );
                    if (nonNull(response)) {
                        byte[] outputData = encodeToByteArray(response);
                        // The response is written only if nothing stopped the exchange meanwhile;
                        // a failed write turns this call's result into ERROR.
                        if (needToContinueToProcessSocket(socketProcessResult) && nonNull(outputData)) {
                            if (sendOutputMessage(statusToString(response), outputData, false)) {
                                socketProcessResult = CONTINUE;
                            } else {
                                socketProcessResult = ERROR;
                            }
                        }
                    }

                    // The stop result is set only after the reply has been sent, and the listener
                    // loop stores it in the shared field when it does not continue processing.
                    if (needToContinueToProcessSocket(socketProcessResult) && isStopRequestMessage) {
                        info("Stop message '{}' has been received", requestToString(request));
                        socketProcessResult = SocketProcessResult.STOP_INPUT_MESSAGE_RECEIVED;
                    }
                } catch (Exception ex) {
                    error("Cannot process input message", ex);
                    socketProcessResult = ERROR;
                }
            }
        } else {
            info("The end of the input stream has been reached");
            socketProcessResult = SocketProcessResult.END_OF_INPUT_STREAM_HAS_BEEN_REACHED;
        }

        return socketProcessResult;
    }

    /**
     * Combines the shared state with a local result; a null local result counts as continuing.
     */
    private boolean needToContinueToProcessSocket(SocketProcessResult socketProcessResult) {
        return needToContinueToProcessSocket()
               && (isNull(socketProcessResult) || socketProcessResult.isContinueProcessSocket());
    }

    /**
     * Submits one listener task through ThreadUtils.waitingForStart. The task renames its thread
     * from the name and the socket address, then calls the callable repeatedly until the shared
     * result stops processing. An exception from the callable is logged and turned into ERROR,
     * which ends all three loops.
     */
    void startSocketListenerThread(Callable<SocketProcessResult> callable, String threadDescriptor, String name) {
        ThreadUtils.waitingForStart(executorService, () -> {
            String host = getHost();
            // Stays 0 when there is no socket, and the address part of the thread name is null
            // when the host is unknown.
            int port = 0;

            if (nonNull(socket)) {
                port = socket.getPort();
            }

            String serviceStringRepresentation = nonNull(host)
                                                 ? String.format("%s:%d", host, port)
                                                 : null;
            renameThread(name, serviceStringRepresentation);

            Thread current = current();
            socketListenerThreads.add(current);
            try {
                info("{} has started", threadDescriptor);
                try {
                    do {
                        try {
                            SocketProcessResult result = callable.call();
                            // Only results that stop processing are stored, so a CONTINUE from one
                            // task can never undo a stop stored by another.
                            if (!result.isContinueProcessSocket()) {
                                socketProcessResult = result;
                                info("Received terminal result '{}'", result);
                            }
                        } catch (Exception ex) {
                            error(ex);
                            socketProcessResult = ERROR;
                        }
                    } while (needToContinueToProcessSocket());
                } finally {
                    info("Data exchange has finished");
                }

                // The bye message is sent at most once per exchange even though every listener
                // thread reaches this check; the check and the send are made under one lock, and
                // the flag only becomes true when sending and the disconnect wait both succeed.
                synchronized (this) {
                    if (socketProcessResult.isManuallyStopped() && !byeMessageWasSent) {
                        byeMessageWasSent = sendByeMessage();
                        if (byeMessageWasSent) {
                            byeMessageWasSent = waitWhileSocketWillBeInterrupted();
                        }
                    }
                }
            } finally {
                socketListenerThreads.remove(current);
                // Counted down last, even if the loop throws, so exchangeData's await returns, and
                // the channel is closed, only after every listener thread has also sent any bye.
                countDownLatch.countDown();
            }
        });
    }

    private SocketProcessResult processOutputMessagesAndIdleCycle() {
        // Drains queued responses first, then checks the alive indication and idleness in that
        // order, each only while processing still continues.
        SocketProcessResult socketProcessResult = processOutputMessages();
        if (needToContinueToProcessSocket(socketProcessResult)) {
            socketProcessResult = CONTINUE;
            long currentTimeNanoSec = getNanoSecTime();
            // For example, with a 30000 ms alive timeout and the last successful write 31 s ago,
            // an alive status is sent; a failed send ends the exchange with ERROR, and a
            // successful one resets the output time.
            if (socketAliveIndicationNanoSecTimeout > 0
                    && (currentTimeNanoSec - lastSocketOutputActivityTimeNanoSec.get())
                        > socketAliveIndicationNanoSecTimeout
                    && !sendSocketAliveIndicationMessage()) {
                        socketProcessResult = ERROR;
                }

            if (needToContinueToProcessSocket(socketProcessResult) && emptySocketNanoSecTimeout > 0) {
                // While requests are still being processed the session never counts as empty, and
                // the time of the last such check is recorded.
                if (queueMessageManager.areRequestMessagesBeingProcessed()) {
                    lastRequestMessagesBeingProcessedTimeNanoSec = getNanoSecTime();
                } else {
                    // NOTE: an activity that is not completed yet counts as current activity,
                    //       so the socket is not considered empty while it lasts
                    long lastActivityTimeNanoSec = max(
                        lastRequestMessagesBeingProcessedTimeNanoSec, lastSocketInputActivityTimeNanoSec.get()
                    );
                    if (!activityService.isCompleted()) {
                        lastActivityTimeNanoSec = getNanoSecTime();
                    }
                    // For example, with the 60000 ms minimum and the later of last processing and
                    // last input 61 s ago, the exchange ends as STOPPED_BECAUSE_SOCKET_IS_EMPTY.
                    if ((currentTimeNanoSec - lastActivityTimeNanoSec) > emptySocketNanoSecTimeout) {
                        info("The socket was empty for {} {}", getSocketEmptyTimeout(), MILLISECONDS);
                        socketProcessResult = SocketProcessResult.STOPPED_BECAUSE_SOCKET_IS_EMPTY;
                    }
                }
            }
        }

        return socketProcessResult;
    }

    private boolean sendSocketAliveIndicationMessage() {
        // Starts as true, so a message that cannot be prepared or encoded does not end the
        // exchange; the send is logged at trace level only.
        boolean result = true;

        Status socketAliveIndicationMessage = prepareStatus(transporterProperties.getTransporterId(), transporterProperties.getSocketAliveIndicationStatusState());
        if (nonNull(socketAliveIndicationMessage)) {
            trace("Socket alive indication message '{}' has been prepared", statusToString(socketAliveIndicationMessage));
            byte[] data = encodeToByteArray(socketAliveIndicationMessage);
            if (nonNull(data)) {
                result = sendOutputMessage(statusToString(socketAliveIndicationMessage), data, true);
            }
        }

        return result;
    }

    private void reInitLastSocketInputActivityTimeNanoSec() {
        lastSocketInputActivityTimeNanoSec.set(getNanoSecTime());
    }

    private void reInitLastSocketOutputActivityTimeNanoSec() {
        lastSocketOutputActivityTimeNanoSec.set(getNanoSecTime());
    }

    /**
     * Called from the reader thread and may run while exchangeData is finalizing; the volatile
     * flag decides between rejecting and queueing.
     */
    private Status doRequestMessageProcess(Request request) {
        if (dataExchangeFinalizationInProgress) {
            warn("The SHUTDOWN process is in progress. All the requests will be rejected");
            return prepareStatus(request, transporterProperties.getDataExchangeFinalizationInProgressState());
        } else {
            return processRequestMessage(new IdentifiableRequest(request));
        }
    }

    private boolean sendOutputMessage(String outputMessageStr, byte[] data, boolean onlyForDebugLoggingLevel) {
        // Nothing is written once the shared state is not reachable, and that case returns false,
        // which callers turn into ERROR.
        boolean result = socketProcessResult.isReachable();
        if (result) {
            try {
                write(data);
                if (onlyForDebugLoggingLevel) {
                    trace(outputMessageStr);
                } else {
                    info(outputMessageStr);
                }
                // The output activity time moves only after a successful write, so the alive check
                // measures the time since the last message actually sent.
                reInitLastSocketOutputActivityTimeNanoSec();
            } catch (Exception ex) {
                error("Cannot write output message", ex);
                result = false;
            }
        }
        return result;
    }

    private SocketProcessResult processOutputMessages() {
        // Stays CONTINUE when the queue is empty or a response cannot be encoded.
        SocketProcessResult outputMessagesProcessingResult = CONTINUE;
        Status response;
        do {
            if (nonNull(response = queueMessageManager.pollNextResponseMessage())) {
                byte[] outputMessage = encodeToByteArray(response);
                if (nonNull(outputMessage)) {
                    outputMessagesProcessingResult = sendOutputMessage(statusToString(response), outputMessage, false)
                                                     ? CONTINUE
                                                     : ERROR;
                }
            }
        } while (nonNull(response) && needToContinueToProcessSocket(outputMessagesProcessingResult));

        return outputMessagesProcessingResult;
    }

    private long getSocketEmptyTimeout() {
        // Read through readLongCommandLineArgument under the JVM_IDLE_TIMEOUT name, with the
        // socket property passed as its second argument.
        long minimalTimeout = 60000; //60 sec.
        Long timeout = CommonUtils.readLongCommandLineArgument(
            CommandLineArgumentNames.ARGUMENT_NAME.JVM_IDLE_TIMEOUT.name(), socketProperties.getSocketEmptyTimeout()
        );
        // Since && binds tighter than ||, null and any nonzero value under 60000 become 60000,
        // while 0 is kept and turns the idle check off. For example, 0 stays 0, 30000 and -5
        // become 60000, and 120000 stays 120000.
        if (isNull(timeout) || timeout != 0 && timeout < minimalTimeout) {
            timeout = minimalTimeout;
        }
        return timeout;
    }
}
