/*
 * Removes what a manager backup depends on: the remote tunnel's copy in V2V mode, and each fully
 * paired replicator's copy. deleteDependentBackups first removes the tunnel backup, then runs one
 * removal child job per selected replicator. It continues to finishCleanup whether those jobs
 * succeed or fail. Failures on either side become warnings on the execution instead of failing it.
 */
package com.vmware.h4.manager.job;

import com.vmware.h4.common.backup.BackupRemovalJob;
import com.vmware.h4.common.tunnel.TunnelConnector;
import com.vmware.h4.exceptions.common.FailedToDeleteDependentBackupException;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.config.JobFactory;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.config.ThreadConfig;
import com.vmware.h4.manager.repo.ReplicatorRepo;
import com.vmware.h4.manager.services.ReplicatorConnector;
import com.vmware.task.rest.client.TaskPoller;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.tnexus.client.TNexusClient;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class ManagerBackupRemovalJob extends BackupRemovalJob {

	private static final Logger log = LoggerFactory.getLogger(ManagerBackupRemovalJob.class);

	private final TaskPoller taskPoller = new TaskPoller();

	protected @Autowired RuntimeConfig runtimeConfig;
	protected @Autowired ReplicatorRepo replicatorRepo;
	protected @Autowired ReplicatorConnector replicatorConnector;
	protected @Autowired JobFactory jobFactory;
	protected @Autowired JobEngine jobEngine;
    	protected @Autowired TunnelConnector tunnelConnector;

    // timeout for tunnel operations( like backup ) in millis
    protected @Value("${tunnel.backup.timeout:1800000}") long timeout;

	public ManagerBackupRemovalJob(UUID backupId, boolean isPrivate, boolean keepDbRecord) {
		super(backupId, isPrivate, keepDbRecord);
	}

	@Override
	protected void deleteDependentBackups(JobExecution<Void> jobExecution) {
        // Tunnel removal runs before the replicator jobs and catches every Exception, so a tunnel
        // failure cannot stop the replicator cleanup.
        if (runtimeConfig.isV2V()) {
            removeTunnelBackup(jobExecution);
        }

		String localSite = runtimeConfig.localSite();

		// Same selection as the backup job, but with no version or communication filtering, so
		// unreachable replicators still get a removal job.
		List<ReplicatorInfo> allReplicators = localSite == null
				? replicatorRepo.findAllFullyPairedReplicators()
				: replicatorRepo.findAllFullyPairedReplicatorsBySite(localSite);

		// In V2V mode the local replicator instance is skipped, comparing ids as strings and
		// ignoring case; outside V2V every selected replicator gets a job.
		List<Job<Void>> childJobs = allReplicators.stream()
                    .filter(r -> !runtimeConfig.isV2V() || !runtimeConfig.getLocalReplicatorInstanceId().equalsIgnoreCase(r.id.toString()))
                    .map(
						r -> jobFactory.mkRemoveReplicatorBackupJob(this.backupId, r)
					).collect(Collectors.toList());

		// Returns without calling finishCleanup from here.
		if (childJobs.isEmpty()) {
			// finish immediately
			return;
        	}

		// A failure does not fail the execution: a warning is added and the engine is resumed into
		// finishCleanup, the same step the success path takes.
		childJobs(
			jobExecution, 10d, 80d,
			childJobs,
			(je, st, ft) -> {
				log.warn("Failed to remove backup {} for one or more replicators.", this.backupId);
				jobExecution.onWarning(new FailedToDeleteDependentBackupException(), null);

				// flows the rest of the logic
				jobEngine.resume(jobExecution, unused -> finishCleanup(jobExecution));
			},
			bundle -> {
				return finishCleanup(jobExecution);
			},
			jobEngine, ThreadConfig.FORK_THREAD_CONFIGURERS, ThreadConfig.THREAD_CONFIGURERS);
    	}

    protected void removeTunnelBackup(JobExecution<Void> jobExecution) {
        	// Does nothing unless tunneling is enabled.
        	if (runtimeConfig.isTunnelingEnabled()) {
            	// The catch below covers failures in acquire, about, deleteBackup and polling
            	// alike. Each becomes a warning carrying the exception as its cause, and the
            	// client is closed by try-with-resources.
            	try (TNexusClient tunnel = tunnelConnector.acquire()) {
                	// avoid removing the backup if it is a sibling Tunnel
                	if (runtimeConfig.getLocalTunnelInstanceId().equalsIgnoreCase(tunnel.about().instanceId)) {
                    		// The instance ids are compared ignoring case.
                    		return;
                	}

                	// delete the tunnel backup
                	ApiTask<Void> task = tunnel.deleteBackup(backupId);
                	// Waits up to timeout ms (default 30 minutes) and touches the execution on
                	// each callback.
                	task = taskPoller.waitForTask(tunnel.task, task.id, task1 -> jobExecution.touch(), null, Void.class, 100, timeout);

                	// A failed task adds only a warning, with no cause attached, and the method
                	// returns normally.
                	if (task.isFailed()) {
                   	 	log.warn("Failed to delete backup from tunnel due to {}", task.getError());
                    		jobExecution.onWarning(new FailedToDeleteDependentBackupException(), null);
                	}
            	} catch (Exception e) {
                	log.warn("Could not delete backup from tunnel", e);
                	jobExecution.onWarning(new FailedToDeleteDependentBackupException(), e);
            	}
        	}
    	}
}
