package com.company.product.util;

import com.company.product.data.OperatingSystem;

import java.util.Locale;

public final class SystemUtils {

    private SystemUtils() {
    }

    public static OperatingSystem getOS() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.contains("linux")) {
            return OperatingSystem.LINUX;
        } else if (name.contains("windows")) {
            return OperatingSystem.WINDOWS;
        } else if (name.contains("mac")) {
            return OperatingSystem.MAC_OS;
        }
        return OperatingSystem.OTHER;
    }
}
