/*
 * Creates replication jobs as Spring beans and starts them on the job engine, returning each as an
 * ApiTask. Each public method asks the application context for a job bean, passing the request
 * values that Spring uses when it builds the bean. It then hands the bean to execute, which runs
 * it under the current security principal and converts the engine's task to the API model. The two
 * mk methods return a cleanup job without running it, so a caller can run it itself; their
 * counterparts run the same bean at once. Source and destination jobs are grouped separately but
 * share execute.
 */
package com.vmware.h4.replicator.h4dm;

import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobEngine;
import com.vmware.h4.replicator.api.h4dm.ConfigureH4dmRequest;
import com.vmware.h4.replicator.api.h4dm.DestinationDmRecoverySettings;
import com.vmware.h4.replicator.api.h4dm.DestinationDmReplicationInfo;
import com.vmware.h4.replicator.api.h4dm.DestinationDmReplicationSettings;
import com.vmware.h4.replicator.api.h4dm.ForwardDataSettings;
import com.vmware.h4.replicator.api.h4dm.H4dmInfo;
import com.vmware.h4.replicator.api.h4dm.PrepareSyncDestinationResponse;
import com.vmware.h4.replicator.api.h4dm.PrepareSyncDestinationSettings;
import com.vmware.h4.replicator.api.h4dm.PrepareSyncSourceResponse;
import com.vmware.h4.replicator.api.h4dm.PrepareSyncSourceSettings;
import com.vmware.h4.replicator.api.h4dm.SourceDmReplicationInfo;
import com.vmware.h4.replicator.api.h4dm.SourceDmReplicationSettings;
import com.vmware.h4.replicator.api.inventory.VmInfo;
import com.vmware.h4.replicator.h4dm.job.CleanupSyncDestinationJob;
import com.vmware.h4.replicator.h4dm.job.CleanupSyncSourceJob;
import com.vmware.h4.replicator.h4dm.job.ConfigureH4dmJob;
import com.vmware.h4.replicator.h4dm.job.DestinationDmPlannedMigrationJob;
import com.vmware.h4.replicator.h4dm.job.DestroyDestinationDmReplicationJob;
import com.vmware.h4.replicator.h4dm.job.DestroySourceDmReplicationJob;
import com.vmware.h4.replicator.h4dm.job.ForwardDataJob;
import com.vmware.h4.replicator.h4dm.job.PrepareSyncDestinationJob;
import com.vmware.h4.replicator.h4dm.job.PrepareSyncSourceJob;
import com.vmware.h4.replicator.h4dm.job.SetupDestinationDmReplicationJob;
import com.vmware.h4.replicator.h4dm.job.SetupSourceDmReplicationJob;
import com.vmware.spring.security.SecurityHolder;
import com.vmware.task.rest.converter.TaskToApiTaskConverter;
import com.vmware.task.rest.model.ApiTask;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class DmJobFactory {

	@Autowired
	protected ApplicationContext appCtx;
	
	@Autowired
	protected JobEngine jobEngine;
	
	@Autowired
	protected TaskToApiTaskConverter apiTaskConverter;
	
	@Autowired
	protected SecurityHolder securityHolder;
	
	// H4DM selection =========================================================
	
	public ApiTask<H4dmInfo> configureH4dmJob(ConfigureH4dmRequest request) {
		// The request is given to Spring as the bean's constructor argument rather than set
		// afterwards.
		ConfigureH4dmJob job = appCtx.getBean(ConfigureH4dmJob.class, request); 
		return execute(job);
	}
	
	// SOURCE =================================================================
	
	public ApiTask<VmInfo> setupSourceJob(SourceDmReplicationSettings settings, Optional<String> onPremAuth) {
		// The Optional on-prem auth is passed to the job unchanged, together with the settings.
		SetupSourceDmReplicationJob job = 
				appCtx.getBean(SetupSourceDmReplicationJob.class, settings, onPremAuth);
		return execute(job);
	}

	public ApiTask<Void> destroySourceJob(String replicationId) {
		DestroySourceDmReplicationJob job = 
				appCtx.getBean(DestroySourceDmReplicationJob.class, replicationId);
		return execute(job);
	}


	public ApiTask<PrepareSyncSourceResponse> prepareSyncSource(String replicationId, PrepareSyncSourceSettings settings) {
		PrepareSyncSourceJob job = 
				appCtx.getBean(PrepareSyncSourceJob.class, replicationId, settings);
		return execute(job);
	}

	public ApiTask<SourceDmReplicationInfo> forwardData(String replicationId, ForwardDataSettings settings) {
		ForwardDataJob job = 
				appCtx.getBean(ForwardDataJob.class, replicationId, settings);
		return execute(job);
	}

	/**
	 * Returns a job that has not been started, so the engine neither runs nor tracks it until
	 * someone executes it.
	 */
	public CleanupSyncSourceJob mkCleanupSyncSourceJob(String replicationId) {
		return 
			appCtx.getBean(CleanupSyncSourceJob.class, replicationId);
	}

	public ApiTask<Void> cleanupSyncSource(String replicationId) {
		// Builds the bean through mkCleanupSyncSourceJob, so both paths construct the job the same
		// way, and then starts it.
		CleanupSyncSourceJob job = mkCleanupSyncSourceJob(replicationId);
		return execute(job);
	}

	// DESTINATION ============================================================

	public ApiTask<DestinationDmReplicationInfo> setupDestinationJob(DestinationDmReplicationSettings settings, Optional<String> onPremAuth) {
		SetupDestinationDmReplicationJob job = 
				appCtx.getBean(SetupDestinationDmReplicationJob.class, settings, onPremAuth);
		return execute(job);
	}

	public ApiTask<Void> destroyDestinationJob(String replicationId) {
		DestroyDestinationDmReplicationJob job = 
				appCtx.getBean(DestroyDestinationDmReplicationJob.class, replicationId);
		return execute(job);
	}

	public ApiTask<PrepareSyncDestinationResponse> prepareSyncDestination(String replicationId, PrepareSyncDestinationSettings settings) {
		PrepareSyncDestinationJob job = 
				appCtx.getBean(PrepareSyncDestinationJob.class, replicationId, settings);
		return execute(job);
	}

	public ApiTask<DestinationDmReplicationInfo> destinationPlannedMigration(String replicationId, DestinationDmRecoverySettings settings) {
		DestinationDmPlannedMigrationJob job = 
				appCtx.getBean(DestinationDmPlannedMigrationJob.class, replicationId, settings);
		return execute(job);
	}

	/**
	 * deleteAll is passed to the job bean along with the replication id; the job is returned
	 * unstarted.
	 */
	public CleanupSyncDestinationJob mkCleanupSyncDestinationJob(String replicationId, boolean deleteAll) {
		return 
			appCtx.getBean(CleanupSyncDestinationJob.class, replicationId, deleteAll);
	}

	public ApiTask<Void> cleanupSyncDestination(String replicationId, boolean deleteAll) {
		// Same construction as mkCleanupSyncDestinationJob, followed by immediate execution.
		CleanupSyncDestinationJob job = mkCleanupSyncDestinationJob(replicationId, deleteAll);
		return execute(job);
	}

	protected <R> ApiTask<R> execute(Job<R> job) {
		// The principal is read when execute is called, so each job runs with the identity of the
		// caller that created it. The engine's task is then converted into the ApiTask returned to
		// the caller.
		return apiTaskConverter.toApiTask(
				jobEngine.execute(securityHolder.getPrincipal(), job));
	}



}
