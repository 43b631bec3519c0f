/*
 * Powers off an inventory VM through an online replicator serving the VM's site. The replicator is
 * found by current owner and site, with the admin flag passed to the repo query. The job then
 * starts the power-off on the replicator and hands the returned remote task to nextStep from
 * SuspendableJob.
 */
package com.vmware.h4.manager.job;

import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.exceptions.FailedToDetermineReplicatorException;
import com.vmware.h4.manager.api.inventory.InventoryVm;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.replicator.client.ReplicatorClient;
import com.vmware.task.rest.model.ApiTask;

import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PowerOffVmJob extends SuspendableJob implements Job<Void> {

	private static final Logger log = LoggerFactory.getLogger(PowerOffVmJob.class);
	/**
	 * The static Random is shared by all instances; each job picks one candidate replicator
	 * uniformly at random.
	 */
	private static final Random random = new Random();
	protected final InventoryVm vm;

	public PowerOffVmJob(InventoryVm vm) {
		this.vm = vm;
	}

	@Override
	public Void execute(JobExecution<Void> jobExecution) {
		log.debug("Powering off inventory vm {}", vm);
		final List<ReplicatorInfo> replicators = replicatorRepo.findOnlineReplicatorsByOwnerAndSite(currentOwner(), vm.site,
				isAdmin());
		// With no online replicator for this owner and site, the job fails immediately with an
		// exception naming the site.
		if (replicators.isEmpty()) {
			log.debug("Unable to find suitable replicators from owner {} for site {}", currentOwner(), vm.site);
			throw new FailedToDetermineReplicatorException(vm.site);
		}

		// For example, with three replicators nextInt(3) returns 0, 1 or 2, each equally likely.
		final ReplicatorInfo replicator = replicators.get(random.nextInt(replicators.size()));

		final ApiTask<Void> replicatorTask;
		// The client is closed as soon as the task is issued; only the task and the replicator id
		// are carried into the next step.
		try (final ReplicatorClient client = replicatorConnector.acquire(replicator);) {
			replicatorTask = client.inventoryVmPowerOff(vm.vcId, vm.vmId, true);
		}

		// The completion callback returns null, which matches the Job<Void> result type.
		return nextStep(jobExecution, replicatorTask, replicator.id, 99, (t) -> {
			return null;
		});
	}

	@Override
	public WorkflowInfo getWorkflowInfo() {
		return new WorkflowInfo("powerOffInventoryVm", "inventory", vm.vmId);
	}
}
