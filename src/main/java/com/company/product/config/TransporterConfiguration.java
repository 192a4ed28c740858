/*
 * Spring configuration that imports the core and Office 365 module configurations, scans the
 * product package, and defines a shared thread pool and an activity tracker. Once the application
 * is ready, it logs the startup arguments and temporary folder. It then builds a SocketService for
 * the configured host and port and runs it on the shared pool. When configured to, it polls until
 * that task ends and then closes the application. The pool size comes from two command-line thread
 * limits.
 */
package com.company.product.config;

import com.company.core.ApplicationContextProvider;
import com.company.core.CoreConfiguration;
import com.company.office365.groups.GroupsConfiguration;
import com.company.office365.onedrive.OneDriveConfiguration;
import com.company.office365.outlook.OutlookConfiguration;
import com.company.office365.sharepoint.SharePointConfiguration;
import com.company.office365.teams.TeamsConfiguration;
import com.company.product.api.transporter.ActivityService;
import com.company.product.api.transporter.CommandLineArgumentNames;
import com.company.product.properties.SocketProperty;
import com.company.product.properties.TransporterProperty;
import com.company.product.service.SocketService;
import com.company.product.socket.SocketDescriptor;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.TempPathUtils;
import com.company.product.util.ThreadUtils;
import com.company.util.logger.LoggerService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.event.EventListener;

@Import({CoreConfiguration.class, GroupsConfiguration.class, OutlookConfiguration.class,
        OneDriveConfiguration.class, SharePointConfiguration.class, TeamsConfiguration.class})
@ComponentScan("com.company.product")
@Configuration
public class TransporterConfiguration implements LoggerService {
    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private ExecutorService executorService;
    @Autowired
    private SocketProperty socketProperties;
    @Autowired
    private TransporterProperty transporterProperties;

    @EventListener(ApplicationReadyEvent.class)
    public void executeAfterApplicationStartup() {
        info("JVM arguments: {}", Arrays.toString(transporterProperties.getJvmArguments()));
        info("Application arguments: {}", Arrays.toString(transporterProperties.getApplicationArguments()));

        String temporaryFolder = TempPathUtils.getStartupReport();
        if (Objects.nonNull(temporaryFolder)) {
            info("Temporary folder: {}", temporaryFolder);
        }

        // Counts running socket tasks; it is raised inside the task itself, so it reads zero until
        // the task actually begins.
        AtomicInteger aliveCount = new AtomicInteger(0);
        SocketDescriptor socketDescriptor =
                new SocketDescriptor(socketProperties.getSocketHost(), socketProperties.getSocketPort());
        SocketService socketService =
                applicationContext.getBean(SocketService.class, socketDescriptor);

        ThreadUtils.waitingForStart(executorService, () -> {
            // Names the worker thread after the socket so its log lines can be told apart.
            ThreadUtils.renameThread("transporter", socketDescriptor.toString());
            try {
                aliveCount.incrementAndGet();
                socketService.start();
            } finally {
                aliveCount.decrementAndGet();
            }
        });

        if (transporterProperties.isTransporterExitWhenSocketsStopped()) {
            // Wait until the socket service has stopped, then exit the application
            do {
                // The do-while sleeps one second before the first check, which gives the task time
                // to raise the count.
                ThreadUtils.sleep(Constants.MILLIS_IN_SECOND);
            } while (aliveCount.get() > 0);

            // Closing the context also shuts down the executor through its destroy method; 0 is
            // the exit code reported.
            SpringApplication.exit(applicationContext, () -> 0);
        }
    }

    // Spring calls shutdown on the pool when the context closes.
    @Bean(destroyMethod = "shutdown")
    public ExecutorService executorService() {
        int corePoolSize = CommonUtils.readIntegerCommandLineArgument(
                CommandLineArgumentNames.ARGUMENT_NAME.JOB_HANDLER_MAX_THREAD_NUMBER.name(), 10)
                + CommonUtils.readIntegerCommandLineArgument(
                CommandLineArgumentNames.ARGUMENT_NAME.SERVICE_HANDLER_MAX_THREAD_NUMBER.name(), 10);

        // With both arguments absent, the defaults give (10 + 10) * 3 = 60 threads.
        corePoolSize = corePoolSize * 3;
        AtomicInteger index = new AtomicInteger(0);
        ApplicationContextProvider.getDefaultLogger().info("Core thread pool size {}", corePoolSize);
        // Each thread gets its own group and a numbered name: transporter-thread-1,
        // transporter-thread-2, and so on.
        return Executors.newFixedThreadPool(corePoolSize,
                run -> new Thread(new ThreadGroup("transporter-thread"),
                        run, "transporter-thread-" + index.incrementAndGet()));
    }

    @Bean
    public ActivityService activityService() {
        return new ActivityService() {
            private final List<Supplier<Boolean>> activities = new ArrayList<>();

            // Suppliers are only appended and never removed, and each is queried again on every
            // isCompleted call.
            public void addActivity(Supplier<Boolean> supplier) {
                activities.add(supplier);
            }

            @Override
            public boolean isCompleted() {
                // Null answers are ignored, so [TRUE, null] counts as completed and an empty list
                // is completed too. Because streams are lazy, suppliers after the first FALSE are
                // not called.
                return activities.stream()
                        .map(Supplier::get)
                        .filter(Objects::nonNull)
                        .allMatch(value -> Objects.equals(Boolean.TRUE, value));
            }
        };
    }
}
