/*
 * Starts the Spring Boot application with several auto-configurations excluded and the transporter
 * configuration imported. Before Spring starts, the static initializer sets JVM-wide state: it
 * captures the local time zone for date formatting, switches the default zone to UTC, chooses the
 * sort algorithm, and prepares the temporary folder. main then runs the application and publishes
 * the resulting context.
 */
package com.company.product.bootstrap;

import com.company.core.ApplicationContextProvider;
import com.company.product.config.TransporterConfiguration;
import com.company.product.data.OperatingSystem;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.SystemUtils;
import com.company.product.util.TempPathUtils;

import java.io.File;
import java.util.Objects;
import java.util.TimeZone;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Import;
import org.springframework.scheduling.annotation.EnableAsync;

@EnableAsync
@EnableAspectJAutoProxy
@EnableConfigurationProperties
@Import({TransporterConfiguration.class})
@SpringBootApplication(excludeName = {"org.springframework.boot.jdbc.autoconfigure.DataSourceAutoConfiguration",
        "org.springframework.boot.liquibase.autoconfigure.LiquibaseAutoConfiguration",
        "org.springframework.boot.autoconfigure.availability.ApplicationAvailabilityAutoConfiguration",
        "org.springframework.boot.autoconfigure.ssl.SslAutoConfiguration",
        "org.springframework.boot.autoconfigure.task.TaskExecutionAutoConfiguration",
        "org.springframework.boot.autoconfigure.task.TaskSchedulingAutoConfiguration",
        "org.springframework.boot.http.converter.autoconfigure.HttpMessageConvertersAutoConfiguration"})
public class Bootstrap {
    static {
        // Date formatting keeps the local zone while the JVM default switches to UTC
        DatetimeUtils.setDateFormatTimezone(TimeZone.getDefault());
        // Makes Arrays.sort on objects use the legacy merge sort instead of TimSort; the JDK reads
        // this flag once, so it must be set before any object sort runs.
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // System.getProperty returns null when -DtempPath is not given; a ./tmp folder under the
        // working directory is passed as well.
        File tmp = TempPathUtils.prepareOnStartup(System.getProperty("tempPath"),
                new File("." + File.separator + "tmp"));
        // Only on Linux does the JVM temp directory move to the prepared folder, and it is set
        // this early because the JDK caches java.io.tmpdir on first temp-file use.
        if (Objects.equals(SystemUtils.getOS(), OperatingSystem.LINUX)) {
            System.setProperty("java.io.tmpdir", tmp.getAbsolutePath());
        }
    }

    public static void main(String[] args) {
        ConfigurableApplicationContext context = SpringApplication.run(Bootstrap.class, args);
        // The context is only handed over after run returns, so code that uses the provider during
        // startup does not get it from this call.
        new ApplicationContextProvider().setApplicationContext(context);
    }
}
