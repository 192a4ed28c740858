package com.nakivo.nbr.controller.remote.protocol;

/**
 * The command codes that travel in PrimaryProtocol messages.
 */
public final class PrimaryProtocolExtender {

    private PrimaryProtocolExtender() {
    }

    public enum Command {
        /**
         * The transporter's welcome request.
         */
        HANDLER_ATTACH(1),
        /**
         * Asks the transporter to stop.
         */
        DETACH_ENDPOINT(2),
        /**
         * The action of a request that cancels the request of the same id.
         */
        CANCEL(3);

        private final int code;

        Command(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
