package com.company.product.util;

public final class Constants {

    public static final long MILLIS_IN_SECOND = 1_000L;

    private Constants() {
    }
}
