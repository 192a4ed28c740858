package com.company.product.socket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Util class for socket working.
 */
public final class SocketUtils {
    public static final String LOCAL_HOST_HOSTNAME = "localhost";
    public static final String LOCAL_HOST_ADDRESS = "127.0.0.1";

    // Demonstrates synonym of local host defining: all hosts in one list are synonyms of each other, like aliases of the
    // same thing, hosts from the different lists aren't synonyms.
    private static final List<List<String>> SYNONYM_HOSTS_LISTS = Stream.of(
            Stream.of(LOCAL_HOST_ADDRESS, LOCAL_HOST_HOSTNAME).collect(Collectors.toList())
    ).collect(Collectors.toList());

    private SocketUtils() {
    }

    /**
     * Probes reachability by opening a fresh connection to the socket's remote address and port;
     * the given socket itself is left untouched.
     */
    public static boolean isSocketConnected(final Socket socket) {
        boolean isSocketConnected;
        if (Objects.nonNull(socket)) {
            Socket localSocket = new Socket();
            try {
                final SocketAddress socketAddress = new InetSocketAddress(socket.getInetAddress().getHostAddress(), socket.getPort());
                // Any failure, not only IOException, counts as not connected, so a refused or
                // unresolvable address, or a socket that was never connected, yields false rather
                // than throwing.
                localSocket.connect(socketAddress);
                isSocketConnected = true;
            } catch (final Exception e) {
                isSocketConnected = false;
            }
            // The probe socket is closed whatever the answer; a close failure is ignored because
            // the answer is already known.
            try {
                localSocket.close();
            } catch (final IOException e) {
                // suppress exception
            }
        } else {
            isSocketConnected = false;
        }
        return isSocketConnected;
    }

    public static boolean equals(final String firstHost, final int firstPort, final String secondHost, final int secondPort) {
        return areHostsSynonyms(firstHost, secondHost) && Objects.equals(firstPort, secondPort);
    }

    public static boolean areHostsSynonyms(final String firstHost, final String secondHost) {
        // Exact match first, so two nulls count as synonyms while one null and one host never do.
        boolean isSynonymsHosts = Objects.equals(firstHost, secondHost);
        if (isSynonymsHosts) {
            return true;
        } else {
            if (Objects.isNull(firstHost) || Objects.isNull(secondHost)) {
                return false;
            }

            final String clarifiedFirstHost = firstHost.trim();
            final String clarifiedSecondHost = secondHost.trim();
            isSynonymsHosts = Objects.equals(clarifiedFirstHost, clarifiedSecondHost)
                    || SYNONYM_HOSTS_LISTS.stream().anyMatch(synonymList ->
                            synonymList.stream().anyMatch(sl -> sl.equalsIgnoreCase(clarifiedFirstHost))
                                    && synonymList.stream().anyMatch(sl -> sl.equalsIgnoreCase(clarifiedSecondHost)));
        }
        return isSynonymsHosts;
    }

    /**
     * Returns canonical representation of host .
     *
     * @param host input host.
     * @return canonical representation of host.
     */
    public static String getCanonicalHostRepresentation(final String host) {
        String canonicalHostRepresentation = host;
        if (Objects.nonNull(host)) {
            final String clarifiedHost = host.trim();
            final List<String> synonymHostList = SYNONYM_HOSTS_LISTS.stream()
                    .filter(l -> l.stream().anyMatch(h -> h.equalsIgnoreCase(clarifiedHost)))
                    .findFirst()
                    .orElse(null);
            if (Objects.nonNull(synonymHostList) && synonymHostList.size() > 0) {
                canonicalHostRepresentation = synonymHostList.get(0);
            }
        }

        return canonicalHostRepresentation;
    }

}
