package com.company.product.exception;

public class CommonException extends RuntimeException {

    public CommonException(Throwable cause) {
        super(cause);
    }

    public static CommonException build(Throwable cause) {
        return new CommonException(cause);
    }
}
