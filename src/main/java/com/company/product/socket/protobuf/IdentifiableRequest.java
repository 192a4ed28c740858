/*
 * Wraps a protocol request so that equality and hashing rest only on the request id and the action
 * code read from its Java part, not on the whole message.
 */
package com.company.product.socket.protobuf;

import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.Objects;

public class IdentifiableRequest {
    private final PrimaryProtocol.Request request;

    public IdentifiableRequest(final PrimaryProtocol.Request request) {
        this.request = request;
    }

    public String getId() {
        return getRequest().getId();
    }

    public int getCommand() {
        return getRequest().getJava().getAction();
    }

    public PrimaryProtocol.Request getRequest() {
        return request;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final IdentifiableRequest that = (IdentifiableRequest) o;
        // Wrappers around different messages that share an id and an action compare equal.
        // hashCode hashes the same two values, so equal wrappers hash alike.
        return Objects.equals(that.getId(), this.getId()) && Objects.equals(that.getCommand(), this.getCommand());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId(), getCommand());
    }
}
