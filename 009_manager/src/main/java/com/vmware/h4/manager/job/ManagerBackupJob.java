/*
 * Collects the per-replicator backups, and in V2V mode a remote tunnel backup, that a manager
 * backup depends on, then hands off to generateBackup. gatherDependentBackups picks the fully
 * paired replicators for the local site, or for all sites. It stops the run if any replicator is
 * too old, or if an unreachable one still has incoming replications, and it skips the other
 * unreachable ones. It then runs one fetch job per remaining replicator as child jobs on the job
 * engine: the failure callback fails the whole execution, and the success callback builds the
 * backup. fetchTunnelBackup waits on a remote tunnel task and downloads its archive into the
 * dependency folder.
 */
package com.vmware.h4.manager.job;

import com.vmware.h4.api.error.GenericServerExceptionProvider;
import com.vmware.h4.api.versioning.ApiVersion;
import com.vmware.h4.common.api.backup.BackupInfo;
import com.vmware.h4.common.api.backup.NewBackupRequest;
import com.vmware.h4.common.backup.BackupJob;
import com.vmware.h4.common.peer.PeerState;
import com.vmware.h4.common.repo.PeerStateRepo;
import com.vmware.h4.common.tunnel.TunnelConnector;
import com.vmware.h4.exceptions.common.FailedToGatherDependentBackupsException;
import com.vmware.h4.exceptions.common.backup.ReplicatorCommunicationException;
import com.vmware.h4.exceptions.common.backup.ReplicatorVersionException;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.api.model.ReplicatorStats;
import com.vmware.h4.manager.config.JobFactory;
import com.vmware.h4.manager.config.RuntimeConfig;
import com.vmware.h4.manager.config.ThreadConfig;
import com.vmware.h4.manager.repo.ReplicationRepo;
import com.vmware.h4.manager.repo.ReplicatorRepo;
import com.vmware.h4.manager.services.ReplicatorConnector;
import com.vmware.task.rest.client.TaskPoller;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.tnexus.client.TNexusClient;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;

public class ManagerBackupJob extends BackupJob {
	private static final Logger log = LoggerFactory.getLogger(ManagerBackupJob.class);

	// Inject all of the dependencies
	protected @Autowired RuntimeConfig runtimeConfig;
	protected @Autowired ReplicatorRepo replicatorRepo;
	protected @Autowired ReplicationRepo replicationRepo;
	protected @Autowired @Qualifier("replicatorStateRepo") PeerStateRepo replicatorStateRepo;
	protected @Autowired
	ReplicatorConnector replicatorConnector;
	protected @Autowired JobFactory jobFactory;
	protected @Autowired JobEngine jobEngine;
    	/**
    	 * Optional bean, so it may be null; gatherDependentBackups reaches fetchTunnelBackup,
    	 * which calls acquire on it, only when runtimeConfig.isV2V() is true.
    	 */
    	protected @Autowired(required = false) TunnelConnector tunnelConnector;
	protected @Autowired GenericServerExceptionProvider genericServerExceptionProvider;

	/**
	 * One poller per job instance, used to wait on the remote tunnel's backup task.
	 */
	private final TaskPoller taskPoller = new TaskPoller();

    	// timeout for tunnel operations( like backup ) in millis
	protected @Value("${tunnel.backup.timeout:1800000}") long timeout;

	public ManagerBackupJob(UUID backupId, String password, boolean isScheduled, boolean isPrivate) {
		super(backupId, password, isScheduled, isPrivate);
	}

	protected void gatherDependentBackups(JobExecution<BackupInfo> jobExecution) {
		// Create backup dependency folder
		File replicatorsBackupFolder = backupService.getDependentBackupFolder(this.backupId, "replicators");

		// If "global" - all replicators will be backed up, if 
		// the host is a 'place' only the site associated with this "place" will be backed up.
		String localSite = runtimeConfig.localSite();

		// A null local site selects every fully paired replicator; otherwise only that site's
		// replicators are selected. The list returned here is changed below by removeAll and
		// removeIf, so it must be mutable.
		List<ReplicatorInfo> replicatorsToBackup = localSite == null
				? replicatorRepo.findAllFullyPairedReplicators()
				: replicatorRepo.findAllFullyPairedReplicatorsBySite(localSite);

		// Runs before the communication check, so one outdated replicator stops the job even if it
		// is also unreachable.
		validateReplicatorVersions(replicatorsToBackup);

		List<ReplicatorInfo> replicatorsWithCommProblems = replicatorsToBackup.stream().filter(this::hasCommunicationProblems).collect(Collectors.toList());
		// Stats are fetched only for the unreachable replicators, in one call that takes their
		// ids.
		List<ReplicatorStats> replicatorDestinationStats = replicatorRepo.replicatorDestinationStatsByIds(
				replicatorsWithCommProblems.stream().map(r -> r.id).collect(Collectors.toList()));

		// Example: replicator A is unreachable with incomingCount 0, so it is only skipped;
		// replicator B is unreachable with incomingCount 3, so it lands in this list and stops the
		// whole backup.
		List<String> rtrsWithReplicationsAndProblems = replicatorDestinationStats.stream()
				.filter(rs -> rs.incomingCount > 0)
				.map(rs -> rs.replicatorId.toString())
				.collect(Collectors.toList());

		if (!rtrsWithReplicationsAndProblems.isEmpty()) {
			log.error("There are replicators with communication errors and destination replications. "
					+ "Replicators: {}", rtrsWithReplicationsAndProblems);
			throw new ReplicatorCommunicationException(rtrsWithReplicationsAndProblems);
		}
		
		// Unreachable replicators that have no incoming replications are left out instead of
		// failing the backup.
		replicatorsToBackup.removeAll(replicatorsWithCommProblems);

		// In V2V mode the tunnel backup is fetched first, and the local replicator instance is
		// then removed, so no child job is made for it.
		if (runtimeConfig.isV2V()) {
			fetchTunnelBackup(jobExecution);
            		UUID localReplicatorInstanceId = UUID.fromString(runtimeConfig.getLocalReplicatorInstanceId());
            		replicatorsToBackup.removeIf(r -> r.id.equals(localReplicatorInstanceId));
		}

        	// When no replicator remains, the method returns before the child-job step, so the
        	// success callback that calls generateBackup does not run from here.
        	if (replicatorsToBackup.isEmpty()) {
            		log.debug("Skipping backup collection for replicators.");

            		return;
        	}

		// Compose the jobs for each replicator
		List<Job<Void>> childJobs = replicatorsToBackup.stream()
				.map(
					r -> jobFactory.mkFetchReplicatorBackupJob(this.backupId, this.password, r, replicatorsBackupFolder, isScheduled)
				).collect(Collectors.toList());

		// The fetch jobs run as children of this execution with the fork and parent thread
		// configurers. The failure callback gets the failed jobs as ft and uses only the first
		// one's error, passed to exceptionConverter together with a new
		// FailedToGatherDependentBackupsException.
		childJobs(
			jobExecution, 20d, 60d,
			childJobs,
			(je, st, ft) -> {
				log.error("Failed to generate backup {} for one or more replicators.", this.backupId);
				jobExecution.onFail(
						exceptionConverter.convert(
							ft.get(0).getError(), 
							new FailedToGatherDependentBackupsException()));
			},
			bundle -> generateBackup(jobExecution),
			jobEngine, ThreadConfig.FORK_THREAD_CONFIGURERS, ThreadConfig.THREAD_CONFIGURERS);
	}

    	/**
    	 * The try-with-resources closes the tunnel client on every exit, including the thrown task
    	 * error. No backup is requested when the acquired tunnel's config id equals the local
    	 * tunnel instance id. Progress 10 is reported in both cases once the block completes
    	 * normally.
    	 */
    	protected void fetchTunnelBackup(JobExecution<BackupInfo> jobExecution) {
        	try (TNexusClient tunnel = tunnelConnector.acquire()) {
			UUID localTunnelInstanceId = UUID.fromString(runtimeConfig.getLocalTunnelInstanceId());
			if (!tunnel.getConfig().id.equals(localTunnelInstanceId)) {
				NewBackupRequest newBackupRequest = new NewBackupRequest(this.password);
                		// isScheduled picks the scheduled or the manual generate call; both use
                		// this job's backupId and password.
                		ApiTask<BackupInfo> task = isScheduled ? tunnel.generateScheduledBackup(backupId, newBackupRequest) :
						tunnel.generateBackup(backupId, newBackupRequest);

                		// jobExecution.touch runs on each poll callback, and it is also passed to
                		// the download below, so the execution is touched through both long waits.
                		task = taskPoller.waitForTask(tunnel.task, task.id, task1 -> jobExecution.touch(), null, BackupInfo.class, 100, timeout);

                		// handle task results
                		if (task.isFailed()) {
                    			log.error("Failed to generate backup for tunnel due to {}", task.getError());
                    			// The thrown exception leaves gatherDependentBackups before any
                    			// replicator child job is started.
                    			throw genericServerExceptionProvider.get(task.getError());
                		}

                		log.debug("Downloading backup for tunnel");

                		// create tunnel folder in dependencies
                		File tunnelBackupFile = new File(backupService.getDependentBackupFolder(this.backupId, "tunnels"), "tunnel-" + this.backupId + ".tar.bz2.enc");

                		// download tunnel file
                		tunnel.downloadBackup(tunnelBackupFile, backupId, jobExecution::touch);

                		log.debug("Downloaded backup for tunnel");
			}
        	}

		jobExecution.onProgress(10);
    	}

	/**
	 * Collects every replicator whose API version is not valid since 4.1 and throws once with all
	 * their ids, so a single error lists every replicator to upgrade. An empty input list passes.
	 */
	protected void validateReplicatorVersions(List<ReplicatorInfo> allReplicators) {
		List<String> oldReplicators = allReplicators.stream()
				.filter(r -> !isBackupSupported(r))
				.map(r -> r.id.toString())
				.collect(Collectors.toList());
		
		if (!oldReplicators.isEmpty()) {
			log.error("Replicators with version older than 4.1 are {}. Upgrade them to at least VCDA 4.1 or "
					+ "newer in order to use the backup functionality.", oldReplicators);

			throw new ReplicatorVersionException(oldReplicators);
		}
	}

	/**
	 * An error recorded in either direction counts as a communication problem.
	 */
	protected boolean hasCommunicationProblems(ReplicatorInfo replicatorInfo) {
		PeerState state = replicatorStateRepo.getState(replicatorInfo.id);
		return state.incomingCommError != null || state.outgoingCommError != null;
	}

	private boolean isBackupSupported(ReplicatorInfo r) {
		return ApiVersion.isValidSince("4.1", r.apiVersion);
	}

	/**
	 * Passes this backup's id, its scheduled flag and false to jobFactory.backupRemovalJob; the
	 * return value is not used here.
	 */
	@Override
	protected void executeBackupRemovalJob() {
		jobFactory.backupRemovalJob(this.backupId, this.isScheduled, false);
	}
}
