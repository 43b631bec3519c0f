package com.vmware.h4.replicator.h4dm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.h4.common.monitoring.ReplicationListener;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.h4.replicator.config.ThreadConfig;
import com.vmware.h4dm.client.DataMoverApiTaskToTaskConverter;
import com.vmware.h4dm.client.DataMoverClient;
import com.vmware.task.rest.client.ChildTaskManager;
import com.vmware.task.rest.client.TaskMonitor;
import com.vmware.task.rest.converter.ApiTaskToTaskConverter;
import com.vmware.task.rest.model.ApiTask;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Connects local jobs to tasks running on the data mover: a single TaskMonitor tracks remote task
 * ids, and a scheduled loop polls them through the refresher.
 */
@Component
public class DataMoverTaskMonitorService {

	private static final Logger log = LoggerFactory.getLogger(DataMoverTaskMonitorService.class);

	protected final ScheduledExecutorService scheduler;
	protected final long taskTimeout;
	protected final long pollInterval;
	protected final List<Class<? extends ThreadConfigurer<?>>> configurerClasses;
	protected final DataMoverConnector dataMoverConnector;
	protected final ApiTaskToTaskConverter converter;
	protected final JobEngine jobEngine;
	protected final TaskMonitor taskMonitor;
	protected final ObjectMapper mapper;
	
	/**
	 * All timeouts and the poll interval are in milliseconds. taskQueuedTimeout is not kept in a
	 * field; it is only handed to TaskMonitor.
	 */
	public DataMoverTaskMonitorService(
			@Value("${h4dm.task.idle.timeout:60000}") long taskTimeout, // 60 secs
			@Value("${task.queued.timeout:900000}") long taskQueuedTimeout, // task queued timeout 15 min
			@Value("${h4dm.task.poll.interval:50}") long pollInterval, // 50ms
			@Qualifier("taskMonitorPollScheduler") ScheduledExecutorService scheduler,
			DataMoverConnector dataMoverConnector,
			JobEngine jobEngine, 
			ObjectMapper mapper) {
		this.taskTimeout = taskTimeout;
		this.pollInterval = pollInterval;
		// configurerClasses and converter are read by the TaskMonitor constructor below, so they
		// must be assigned before it.
		this.configurerClasses = ThreadConfig.THREAD_CONFIGURERS;
		this.scheduler = scheduler;
		this.converter = new DataMoverApiTaskToTaskConverter();
		this.dataMoverConnector = dataMoverConnector;
		this.jobEngine = jobEngine;
		this.mapper = mapper;
		
		// important: create TaskMonitor at the end!
		taskMonitor = new TaskMonitor(refresher(), configurerClasses ,converter ,taskTimeout, taskQueuedTimeout, mapper);
	}

	@EventListener(ContextRefreshedEvent.class)
	public void init() {
		// The first poll runs at once. With a fixed delay, the next poll starts pollInterval ms
		// after work() returns, so a slow poll never overlaps the next one.
		scheduler.scheduleWithFixedDelay(() -> taskMonitor.work(), 0, pollInterval, TimeUnit.MILLISECONDS);
	}

	/**
	 * Register a single task with TaskMonitor.
	 * @param replicationJob the job waiting for the remote task
	 * @param remoteTask task from the data mover
	 * @param onSuccess next step once the remote task succeeds
	 * @param onError called when the remote task fails
	 * @param progressTo progress of the job once the remote task completes
	 */
	public <R, RT> void registerTask(
			JobExecution<R> replicationJob, ApiTask<RT> remoteTask, ReplicationListener.NextStep<R, RT> onSuccess, ReplicationListener.OnError onError, int progressTo) {
		// The job's current progress is used as the start, so the listener moves progress from
		// there up to progressTo when the remote task completes.
		taskMonitor.register(remoteTask.id, 
				new ReplicationListener(replicationJob, jobEngine, onSuccess, onError, replicationJob.getProgress(), progressTo));
	}

	/** 
	 * Register a group of essentially identical tasks.
	 * Calls onError when at least one tasks fails.
	 * Progress for the orchestrator job is calculated automatically.
	 * @param jobExecution the job waiting for the remote tasks
	 * @param tasks list of tasks to monitor
	 * @param timeout timeout for a child task, in case when no progress was made
	 * @param progressTo progress of the job once all tasks complete
	 * @param onSuccess should accept a list of task results and return result of the job. Terminates the managed job with success
	 * @param onError should fail this job (managed job)
	 */
	public <R, RT> void registerTasks(JobExecution<R> jobExecution, List<UUID> tasks, 
			long timeout, int progressTo, 
			Function<List<RT>, R> onSuccess, BiConsumer<List<Task<RT>>, List<Task<RT>>> onError) {
		int progressStart = jobExecution.getProgress();
		// A negative range is not rejected; if progressTo is below the current progress, progress
		// goes down.
		int progressRange = progressTo - progressStart;
		ChildTaskManager<RT> mgr = new ChildTaskManager<>(
				Map.of(taskMonitor, tasks),
				totalProgress -> {
					// Maps 0..100 of child progress onto the job's remaining range. For example,
					// start 20 and progressTo 80 give a range of 60; children at 50 give 20 + 0.5
					// * 60 = 50.
					double parentProgress = progressStart + (totalProgress/100.0) * progressRange;
					jobExecution.onProgress(parentProgress);
				},
				succeeded -> {
                    // Warnings are recorded on the job before it is resumed, so they are in place
                    // when onSuccess finishes it.
                    succeeded.stream()
                            .flatMap(t -> t.warnings.stream())
                            .forEach(jobExecution::onWarning);
					// Results are passed to onSuccess in the order of the succeeded list.
					jobEngine.resume(jobExecution, 
							je -> onSuccess.apply(
									succeeded.stream()
									.map(Task::getResult)
									.collect(Collectors.toList())));
				},
				// onError
				(succeeded, failed) -> {
                    log.warn("Remote task failures {}", failed);
					// Warnings from both succeeded and failed tasks are recorded before onError,
					// which is expected to fail the job.
					succeeded.stream()
					.flatMap(t -> t.warnings.stream())
					.forEach(jobExecution::onWarning);
					failed.stream()
					.flatMap(t -> t.warnings.stream())
					.forEach(jobExecution::onWarning);
					onError.accept(succeeded, failed);
				})
				;
		mgr.startMonitoring(timeout);
	}

	/**
	 * Every poll acquires its own client, and try-with-resources closes it even if pollTasks
	 * throws. The exception itself still reaches TaskMonitor.
	 */
	private TaskMonitor.TaskRefresher refresher() {
		return taskIds -> {
			try(DataMoverClient client = dataMoverConnector.acquire()) {
				return client.task.pollTasks(taskIds);
			}
		};
	}

}
