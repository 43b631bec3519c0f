/*
 * Shared base for the manager's recovery plan steps; it turns a step's replications into one
 * wrapped recovery job each. Subclasses supply prepareJob for their operation.
 * prepareReplicationJobs loads all of the step's replications in one bulk call, under the current
 * owner and admin flag, and builds each job with prepareJob. It then wraps each job through
 * jobFactory with the step's execution id. The class also supplies the h4Scheduler executor and
 * the fork and parent thread configurer lists.
 */
package com.vmware.h4.manager.job;

import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.ThreadConfigurer;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.config.JobFactory;
import com.vmware.h4.manager.config.ThreadConfig;
import com.vmware.h4.manager.repo.ReplicationRepo;
import com.vmware.h4.manager.services.ReplicationService;
import com.vmware.h4.recoveryplan.job.RecoveryPlanBaseJob;
import com.vmware.h4.replicator.api.replication.destination.RecoverySettings;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/** 
 * Base job for all operations related to the recovery plan execution
 * groups ReplicationRecovery logic per specific operation.
 */
public abstract class ManagerRecoveryPlanBaseJob<R> extends RecoveryPlanBaseJob {
	private static final Logger log = LoggerFactory.getLogger(ManagerRecoveryPlanBaseJob.class);

	protected @Autowired JobFactory jobFactory; 
	protected @Autowired @Qualifier("h4Scheduler") ScheduledExecutorService h4Scheduler;
	protected @Autowired ReplicationRepo replicationRepo;
	protected @Autowired ReplicationService replicationService;

	public ManagerRecoveryPlanBaseJob(UUID recoveryPlanId, UUID stepOnPrompt, UUID executionId) {
		super(recoveryPlanId, stepOnPrompt, executionId);
	}

	/**
	 * Builds the operation-specific job for one replication; it is called once for each
	 * replication the bulk lookup returns.
	 */
	protected abstract Job<R> prepareJob(ReplicationInfo replication);

	protected List<Class<? extends ThreadConfigurer<?>>> threadConfigurers() {
		return ThreadConfig.FORK_THREAD_CONFIGURERS;
	}

	protected List<Class<? extends ThreadConfigurer<?>>> parentThreadConfigurers() {
		return ThreadConfig.THREAD_CONFIGURERS;
	}

	@Override
	protected ScheduledExecutorService getScheduledExecutor() {
		return h4Scheduler;
	}

	/**
	 * Replication ids are collected into a set, so a replication listed twice in the step yields
	 * one job. The job count, which the debug log reports, follows what bulkGetReplications
	 * returns, not the length of the step's list.
	 */
	@Override
	protected List<Job<?>> prepareReplicationJobs(ExecutedStep step) {
		// Please be noted that we are NOT querying the repository per each replication
		// but rather query all that we need in one shot.
		List<Job<?>> jobs = 
			replicationService
				.bulkGetReplications(
					step.info.replications.stream().map(rr -> rr.replicationId).collect(Collectors.toSet()),
					currentOwner(),
					isAdmin())
			.stream()
			// Create and wrap the job via decorator
			.map(ri -> 
				jobFactory.wrapReplicationRecoveryJob(
					prepareJob(ri), step.executionId.get(), ri))
			.collect(Collectors.toList());

		log.debug("Prepared execution of {} for {} replications within step {}", getOperation(), jobs.size(), step.info.id);
		
		return jobs;
	}

	/**
	 * Logs the failing replication id, then rethrows the same exception unchanged.
	 */
	protected RecoverySettings getRecoverySettings(ReplicationInfo replication) {
		try {
			return replicationService.getRecoverySettings(replication);
		} catch (Exception ex) {
			log.error("Failed to get the recovery setting for replication {}", replication.id, ex);
			throw ex;
		}			
	}
}
