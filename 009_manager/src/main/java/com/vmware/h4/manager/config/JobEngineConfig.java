/*
 * Builds the job engine and the beans that track and lock its tasks. These beans draw on executors
 * and an error provider supplied by other configuration. jobEngine runs jobs on the jobThreadPool
 * executor, while taskMonitorService and lockManager both use the taskPollScheduler executor held
 * in the scheduler field. Spring injects the three autowired fields into this configuration object
 * before calling its bean methods, so those methods can read the fields directly.
 */
package com.vmware.h4.manager.config;

import com.vmware.h4.common.error.ApiErrorProvider;
import com.vmware.h4.common.thread.MDCThreadConfigurer;
import com.vmware.h4.common.thread.SpringSecurityConfigurer;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.jobengine.TaskRepository;
import com.vmware.h4.jobengine.lock.LockManager;
import com.vmware.h4.manager.converters.TaskToH4ApiTaskConverter;
import com.vmware.task.rest.client.TaskMonitorService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Provides a pre-configured JobEngine instance
 * to the Application context
 */
@Configuration
public class JobEngineConfig {

    /**
     * Worker pool that is handed to the JobEngine constructor.
     */
    @Autowired @Qualifier("jobThreadPool")
    protected ExecutorService jobThreadPool;

    /**
     * One scheduler shared by taskMonitorService and lockManager.
     */
    @Autowired @Qualifier("taskPollScheduler")
    protected ScheduledExecutorService scheduler;

    @Autowired
    protected ApiErrorProvider provider;

    /**
     * This method configures the JobEngine which
     * is used to run Jobs within the application.
     *
     * @param threadsPerUser Number of threads per user
     * @param taskRepo  TaskRepo implementation which listens to Task updates
     * @param truncateList  Comma-delimited list of job types to truncate updates
     *
     * @return  the JobEngine bean
     */
    @Bean
    public JobEngine jobEngine(@Value("${jobengine.threads.per.user:10}") int threadsPerUser,
                               TaskRepository<?> taskRepo,
                               @Value("${jobengine.log.truncate:health}") String truncateList) {

        // Splits jobengine.log.truncate on commas and drops blank pieces: "health,,upgrade" gives
        // [health, upgrade], and an empty value gives an empty list. Pieces are not trimmed, so "
        // upgrade" keeps its space. The raw casts on the repository and the list let the wildcard
        // types fit the constructor.
        return new JobEngine((TaskRepository)taskRepo, threadsPerUser, jobThreadPool,
                (List) Arrays.stream(truncateList.split(",")).filter(e -> !e.isBlank())
                        .collect(Collectors.toList()),
                Collections.emptyList(),
                ThreadConfig.THREAD_CONFIGURERS);
    }

    @Bean
    public TaskMonitorService taskMonitorService(@Value("${task.idle.timeout:60000}") long taskTimeout,
                                                 @Value("${task.queued.timeout:900000}") long taskQueuedTimeout,
                                                 @Value("${task.poll.interval:50}") long taskPollInterval) {
        // Defaults are task.idle.timeout 60000, task.queued.timeout 900000 and task.poll.interval
        // 50. The two configurer classes set up security and MDC context on the threads the
        // monitor uses.
        return new TaskMonitorService(taskTimeout, taskQueuedTimeout, taskPollInterval,
                Arrays.asList(SpringSecurityConfigurer.class, MDCThreadConfigurer.class), scheduler);
    }

    @Bean
    public TaskToH4ApiTaskConverter taskToApiTaskConverter() {
        // Wraps the autowired ApiErrorProvider. Other configuration classes take this converter by
        // the bean name taskToApiTaskConverter.
        return new TaskToH4ApiTaskConverter(provider);
    }

    @Bean
    public LockManager lockManager() {
        return new LockManager(scheduler);
    }
}
