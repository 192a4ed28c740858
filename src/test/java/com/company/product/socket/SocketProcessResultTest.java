/*
 * Pins which SocketProcessResult values count as reachable by collecting every constant whose
 * isReachable() is true and requiring exactly CONTINUE, MANUALLY_STOPPED and
 * STOPPED_BECAUSE_SOCKET_IS_EMPTY, so a new constant fails here until its reachability is decided.
 */
package com.company.product.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EnumSet;

import org.junit.jupiter.api.Test;

class SocketProcessResultTest {

    @Test
    void onlyAnOpenOrAStoppingChannelCanBeReached() {
        EnumSet<SocketProcessResult> reachable = EnumSet.noneOf(SocketProcessResult.class);
        for (SocketProcessResult result : SocketProcessResult.values()) {
            if (result.isReachable()) {
                reachable.add(result);
            }
        }
        assertEquals(
            EnumSet.of(
                SocketProcessResult.CONTINUE,
                SocketProcessResult.MANUALLY_STOPPED,
                SocketProcessResult.STOPPED_BECAUSE_SOCKET_IS_EMPTY
            ),
            reachable
        );
    }
}
