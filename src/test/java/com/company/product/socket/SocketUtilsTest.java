package com.company.product.socket;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SocketUtilsTest {

    @Test
    void treatsTheNamesOfTheLocalHostAsSynonyms() {
        assertTrue(SocketUtils.areHostsSynonyms("localhost", "127.0.0.1"));
        // Hosts are trimmed and compared case-insensitively before the localhost names are
        // matched.
        assertTrue(SocketUtils.areHostsSynonyms(" LocalHost ", "127.0.0.1"));
        assertTrue(SocketUtils.areHostsSynonyms("controller", " controller "));
        // Two nulls count as synonyms, while null and a host do not.
        assertTrue(SocketUtils.areHostsSynonyms(null, null));
    }

    @Test
    void keepsOtherHostsApart() {
        assertFalse(SocketUtils.areHostsSynonyms("localhost", "controller"));
        assertFalse(SocketUtils.areHostsSynonyms(null, "localhost"));
        // Synonymous hosts with different ports are still not equal.
        assertFalse(SocketUtils.equals("localhost", 8080, "127.0.0.1", 8081));
    }
}
