package com.company.product.properties;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.core.env.Environment;

/**
 * Base for property classes, giving access to the Spring environment, the raw program arguments
 * and the JVM options.
 */
public class ApplicationProperty implements EnvironmentPropertyProvider {

    @Autowired
    private Environment environment;

    @Autowired
    private ApplicationArguments applicationArguments;

    @Override
    public Environment getEnvironment() {
        return environment;
    }

    public String[] getApplicationArguments() {
        return applicationArguments.getSourceArgs();
    }

    public String[] getJvmArguments() {
        // These are the JVM options such as -D and -X flags, not the program arguments passed
        // after the main class.
        RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
        List<String> arguments = runtimeMxBean.getInputArguments();
        return arguments.toArray(new String[0]);
    }

    /**
     * Returns application argument by index, else returns null if argument doesn't exist.
     *
     * @param applicationArgumentIndex - the index of argument.
     * @return application argument by index if it exists, else returns null.
     */
    public String getApplicationArgument(int applicationArgumentIndex) {
        String[] sourceArgs = applicationArguments.getSourceArgs();
        // A negative index passes the length check and throws ArrayIndexOutOfBoundsException, so
        // callers must pass an index of zero or more.
        return Objects.nonNull(sourceArgs)
            && sourceArgs.length > applicationArgumentIndex
                ? sourceArgs[applicationArgumentIndex]
                : null;
    }

}
