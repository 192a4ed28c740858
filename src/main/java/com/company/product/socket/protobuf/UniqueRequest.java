package com.company.product.socket.protobuf;

/**
 * Equal only to itself, unlike the request that it holds, so two equal requests being processed
 * are both kept.
 */
public class UniqueRequest {
    private final IdentifiableRequest request;

    public UniqueRequest(IdentifiableRequest request) {
        this.request = request;
    }

    public IdentifiableRequest getRequest() {
        return request;
    }
}
