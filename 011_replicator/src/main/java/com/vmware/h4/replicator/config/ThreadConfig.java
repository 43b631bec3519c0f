/*
 * Defines the replicator's thread pools as Spring beans: one fixed job pool and several scheduled
 * pools for health checks, pollers, job retries, telemetry and backups. Every pool is built by
 * mkScheduler or mkJobThreadPool, which name threads from a label plus a counter owned by that
 * pool and wrap the executor in an MDC-wrapping decorator. Scheduler sizes come from properties;
 * the job pool is fixed at 100 threads.
 */
package com.vmware.h4.replicator.config;

import com.vmware.h4.common.mdc.MDCWrappingExecutorService;
import com.vmware.h4.common.mdc.MDCWrappingScheduledExecutorService;
import com.vmware.h4.common.thread.MDCThreadConfigurer;
import com.vmware.h4.common.thread.ModifyingMDCThreadConfigurer;
import com.vmware.h4.common.thread.SpringSecurityConfigurer;
import com.vmware.h4.jobengine.ThreadConfigurer;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
public class ThreadConfig {

    private static final Logger log = LoggerFactory.getLogger(ThreadConfig.class);

    /**
     * Both configurer lists apply the Spring Security configurer. They differ only in the MDC
     * configurer: the fork list uses the modifying variant.
     */
    public static final List<Class<? extends ThreadConfigurer<?>>> THREAD_CONFIGURERS = Arrays.asList(
            SpringSecurityConfigurer.class, MDCThreadConfigurer.class);

    public static final List<Class<? extends ThreadConfigurer<?>>> FORK_THREAD_CONFIGURERS = Arrays.asList(
            SpringSecurityConfigurer.class, ModifyingMDCThreadConfigurer.class);

    @Bean
    public ScheduledExecutorService healthCheckScheduler(
            @Value("${health.scheduler.thread.count:5}") int threadCount
    ) {
        return mkScheduler("health-check-", threadCount);
    }

    @Bean
    public ExecutorService jobThreadPool() {
        return mkJobThreadPool();
    }

    @Bean
    public ScheduledExecutorService taskMonitorPollScheduler(@Value("${pc.task.monitor.scheduler.thread.count:5}") int threadCount) {
        return mkScheduler("pc-task-monitor-", threadCount);
    }

    @Bean
    public ScheduledExecutorService jobRetryScheduler(@Value("${job.retry.pool.count:1}") int threadCount) {
        return mkScheduler("job-retry-", threadCount);
    }

    @Bean
    public ScheduledExecutorService vmMonitorPollScheduler(@Value("${pc.vm.monitor.scheduler.thread.count:5}") int threadCount) {
        return mkScheduler("pc-vm-monitor-", threadCount);
    }

    @Bean
    public ScheduledExecutorService hbrPollScheduler(@Value("${hbr.poller.scheduler.thread.count:3}") int threadCount) {
        // The label has no trailing dash, so threads are named hbr-poller1, hbr-poller2 and so on.
        return mkScheduler("hbr-poller", threadCount);
    }
    @Bean
    public ScheduledExecutorService hostMonitorPollScheduler(@Value("${pc.host.monitor.scheduler.thread.count:5}") int threadCount) {
        return mkScheduler("pc-host-monitor-", threadCount);
    }

    /**
     * Exists only under the onprem profile, like TelemetryConfig.
     */
    @Profile("onprem")
    @Bean
    public ScheduledExecutorService telemetryScheduler(@Value("${telemetry.scheduler.thread.count:1}") int threadCount) {
        return mkScheduler("telemetry-", threadCount);
    }

    @Bean
    public ScheduledExecutorService backupScheduler(@Value("${backup.scheduler.thread.count:2}") int threadCount) {
        return mkScheduler("backup-scheduler-", threadCount);
    }

    // Common *********************************************************************************************************

    protected ExecutorService mkJobThreadPool() {
        // The counter belongs to this pool alone, so threads are named job-1 to job-100 as the
        // fixed pool creates them. A thread that replaces a dead one gets the next number, such as
        // job-101.
        AtomicLong counter = new AtomicLong(0L);
        return new MDCWrappingExecutorService(Executors.newFixedThreadPool(100, r -> new Thread(r, "job-" + counter.incrementAndGet())));
    }

    protected ScheduledExecutorService mkScheduler(String label, int corePoolSize) {
        // Each scheduler gets its own counter, so health-check-1 and backup-scheduler-1 exist side
        // by side. corePoolSize is the property value or its default, for example 5 for health
        // checks or 1 for job retries.
        AtomicLong counter = new AtomicLong(0L);
        return new MDCWrappingScheduledExecutorService(
                Executors.newScheduledThreadPool(corePoolSize, r -> new Thread(r, label + counter.incrementAndGet())));
    }
}
