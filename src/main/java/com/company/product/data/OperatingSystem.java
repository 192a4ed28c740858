package com.company.product.data;

public enum OperatingSystem {
    LINUX,
    WINDOWS,
    MAC_OS,
    OTHER
}
