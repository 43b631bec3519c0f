/*
 * Runs the manager health check synchronously. getHealth starts a health-info job and waits on its
 * task through TaskPoller. It then returns the job's result, or throws the task's error as a
 * server exception.
 */
package com.vmware.h4.manager.services;

import com.vmware.h4.api.error.GenericServerExceptionProvider;
import com.vmware.h4.common.security.H4SecurityHolder;
import com.vmware.h4.manager.ManagerHealthInfo;
import com.vmware.h4.manager.config.JobFactory;
import com.vmware.h4.manager.converters.TaskToH4ApiTaskConverter;
import com.vmware.h4.manager.jobengine.ManagerTaskRepo;
import com.vmware.task.rest.client.TaskPoller;
import com.vmware.task.rest.model.ApiTask;

import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ManagerHealthInfoService {

	@Autowired
	private H4SecurityHolder securityHolder;

	@Autowired
	protected JobFactory jobFactory;

	@Autowired
	protected TaskToH4ApiTaskConverter taskToApiTaskConverter;

	@Autowired
	protected ManagerTaskRepo taskRepo;

	@Autowired
	protected GenericServerExceptionProvider exceptionProvider;

	/**
	 * Interval and timeout are configurable; by default the timeout spans forty poll intervals.
	 */
	@Value("${synchronous.healthinfojob.poll.interval:3000}")
	protected long synchronousHealthInfoJobPollInterval;

	@Value("${synchronous.healthinfojob.poll.timeout:120000}")
	protected long synchronousHealthInfoJobPollTimeout;

	public ManagerHealthInfo getHealth() {
		final ApiTask<ManagerHealthInfo> task = jobFactory.managerHealthInfoJob();

		TaskPoller taskPoller = new TaskPoller();
		// Each poll re-reads the task from the repo, keyed by the current principal and the job's
		// task id, and converts it to an ApiTask.
		Supplier<ApiTask<ManagerHealthInfo>> taskSupplier =
				() -> taskToApiTaskConverter.toApiTask(taskRepo.find(securityHolder.getPrincipal(), task.id));
		ApiTask<ManagerHealthInfo> completedTask =
				taskPoller.waitForTask(taskSupplier, synchronousHealthInfoJobPollInterval, synchronousHealthInfoJobPollTimeout);

		// Failure is reported as an exception built by the provider from the task's error, not as
		// a null result.
		if (completedTask.isFailed()) {
			throw exceptionProvider.get(completedTask.getError());
		} else {
			return completedTask.getResult();
		}
	}
}
