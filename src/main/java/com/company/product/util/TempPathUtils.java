package com.company.product.util;

import java.io.File;
import java.util.Objects;

public final class TempPathUtils {

    private static volatile String startupReport;

    private TempPathUtils() {
    }

    /**
     * Takes the folder named by tempPath, else the fallback, and creates it when it is missing.
     */
    public static File prepareOnStartup(String tempPath, File fallback) {
        File folder = Objects.nonNull(tempPath) ? new File(tempPath) : fallback;
        folder.mkdirs();
        startupReport = folder.getAbsolutePath();
        return folder;
    }

    /**
     * @return the folder that prepareOnStartup took, null before it ran.
     */
    public static String getStartupReport() {
        return startupReport;
    }
}
