/*
 * Builds the job engine and the task monitors that work with it. The engine receives a per-user
 * thread count, a task repository, the job thread pool, the names from jobengine.log.truncate and
 * three throttling limits. Right after construction, a periodic touch of queued jobs is scheduled
 * for it on taskPollScheduler. Two task monitor services share the same timeout and poll
 * properties and the same thread configurers; the manager variant also gets a connector, the
 * engine and an ObjectMapper. A task converter and a lock manager complete the setup.
 */
package com.vmware.h4.cloud.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.cloud.client.CloudApiTaskToTaskConverter;
import com.vmware.h4.cloud.converters.TaskToC4ApiTaskConverter;
import com.vmware.h4.cloud.service.ManagerConnector;
import com.vmware.h4.cloud.service.ManagerTaskMonitorService;
import com.vmware.h4.common.error.ApiErrorProvider;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.jobengine.TaskRepository;
import com.vmware.h4.jobengine.WorkflowThrottler;
import com.vmware.h4.jobengine.lock.LockManager;
import com.vmware.task.rest.client.TaskMonitorService;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class JobEngineConfig {

    /**
     * Throttle keys, each paired with a configured limit in jobEngine below.
     */
    public static class ThrottlerConst {
        public static final String GLOBAL = "global";
        public static final String VM_FAILOVER = "vmfailover";
        public static final String RT_VM_HW_UPDATE = "rtVmHardwareUpdate";
    }

    /**
     * Defaults: 10 threads per user, global and VM failover limits of 0, and a runtime VM hardware
     * update limit of 3.
     */
    @Bean
    public JobEngine jobEngine(
                    @Value("${jobengine.threads.per.user:10}") int threadsPerUser,
                               @Value("${task.limit.global:0}") int taskGlobalLimit,
                               @Value("${task.limit.vmfailover:0}") int taskVmFailoverLimit,
                               @Value("${task.limit.rtvmhwupdate:3}") int rtVmHardwareUpdate,
                               @Qualifier("jobThreadPool") ExecutorService jobThreadPool,
                               @Qualifier("taskPollScheduler") ScheduledExecutorService taskPollScheduler,
                               TaskRepository<?> taskRepo,
                               @Value("${jobengine.log.truncate:health,__private_vappSettings,__private_vappSettingsRefresh}") String truncateList
    ) {
        // truncateList is split on commas and blank parts are dropped without trimming, so
        // "health,,a" gives [health, a], while " a" keeps its leading space.
        JobEngine jobEngine = new JobEngine(
                            (TaskRepository) taskRepo, threadsPerUser, jobThreadPool,
                            (List) Arrays.stream(truncateList.split(",")).filter(e -> !e.isBlank()).collect(Collectors.toList()),
                            Arrays.asList(
                                            new WorkflowThrottler.Limit(ThrottlerConst.GLOBAL, taskGlobalLimit),
                                            new WorkflowThrottler.Limit(ThrottlerConst.VM_FAILOVER, taskVmFailoverLimit),
                                            new WorkflowThrottler.Limit(ThrottlerConst.RT_VM_HW_UPDATE, rtVmHardwareUpdate)
                            ),
                            ThreadConfig.THREAD_CONFIGURERS);
        // Fixed delay: the first run is after 50000 ms, then each run starts 50000 ms after the
        // previous one ends, so a slow touchQueued delays the next run instead of overlapping it.
        // Scheduling starts while the bean is still being created.
        taskPollScheduler.scheduleWithFixedDelay(() -> {
            jobEngine.touchQueued();
        }, 50000, 50000, TimeUnit.MILLISECONDS);
        return jobEngine;
    }

    /**
     * Defaults: idle timeout 60000 (1 minute), queued timeout 900000 (15 minutes), poll interval
     * 50. peerTaskMonitorService reads the same keys, so changing a property changes both
     * monitors.
     */
    @Bean
    public ManagerTaskMonitorService taskMonitorService(
                    @Value("${task.idle.timeout:60000}") long taskTimeout,
                               @Value("${task.queued.timeout:900000}") long taskQueuedTimeout,
                               @Value("${task.poll.interval:50}") long taskPollInterval,
                               @Qualifier("taskPollScheduler") ScheduledExecutorService scheduler,
                               ManagerConnector managerConnector, JobEngine jobEngine, ObjectMapper mapper) {
        return new ManagerTaskMonitorService(taskTimeout, taskQueuedTimeout, taskPollInterval,
                            ThreadConfig.THREAD_CONFIGURERS, scheduler,
                            new CloudApiTaskToTaskConverter(),
                            managerConnector, jobEngine, mapper);
    }

    @Bean
    public TaskToC4ApiTaskConverter taskToApiTaskConverter(ApiErrorProvider apiErrorProvider) {
        return new TaskToC4ApiTaskConverter(apiErrorProvider);
    }

    /**
     * Runs on c4Scheduler, not taskPollScheduler.
     */
    @Bean
    public LockManager lockManager(@Qualifier("c4Scheduler") ScheduledExecutorService scheduler) {
        return new LockManager(scheduler);
    }

    /**
     * A plain TaskMonitorService, without the manager connector, engine or converter.
     */
    @Bean
    public TaskMonitorService peerTaskMonitorService(
                    @Value("${task.idle.timeout:60000}") long taskTimeout,
                               @Value("${task.queued.timeout:900000}") long taskQueuedTimeout,
                               @Value("${task.poll.interval:50}") long taskPollInterval,
                               @Qualifier("taskPollScheduler") ScheduledExecutorService scheduler) {
        return new TaskMonitorService(taskTimeout, taskQueuedTimeout, taskPollInterval,
                            ThreadConfig.THREAD_CONFIGURERS, scheduler);
    }

}
