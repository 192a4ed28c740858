/*
 * Enumerates the outcomes of processing a socket, each fixing three flags: whether the connection
 * failed, whether processing should go on, and whether it was stopped manually.
 */
package com.company.product.socket;

public enum SocketProcessResult {
    IMPOSSIBLE_TO_INIT_SOCKET(true, true, false),
    END_OF_INPUT_STREAM_HAS_BEEN_REACHED(true, false, false),
    STOP_INPUT_MESSAGE_RECEIVED(false, false, false),
    CONTINUE(false, true, false),
    ERROR(false, false, false),
    MANUALLY_STOPPED(false, false, true),
    STOPPED_BECAUSE_SOCKET_IS_EMPTY(false, false, true);

    private final boolean socketConnectionError;
    private final boolean continueProcessSocket;
    private final boolean manuallyStopped;

    SocketProcessResult(boolean socketConnectionError, boolean continueProcessSocket, boolean manuallyStopped) {
        this.socketConnectionError = socketConnectionError;
        this.continueProcessSocket = continueProcessSocket;
        this.manuallyStopped = manuallyStopped;
    }

    public boolean isSocketConnectionError() {
        return socketConnectionError;
    }

    public boolean isContinueProcessSocket() {
        return continueProcessSocket;
    }

    public boolean isManuallyStopped() { return manuallyStopped; }

    /**
     * CONTINUE is reachable (continue and no connection error), and IMPOSSIBLE_TO_INIT_SOCKET is
     * not, because its connection error cancels its continue flag. MANUALLY_STOPPED and
     * STOPPED_BECAUSE_SOCKET_IS_EMPTY are reachable through the manual-stop flag alone.
     */
    public boolean isReachable() { return (isContinueProcessSocket() && !isSocketConnectionError()) || isManuallyStopped(); }
}
