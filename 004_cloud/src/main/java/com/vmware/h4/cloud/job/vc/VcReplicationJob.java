/*
 * Starts replication of one VM from the local cloud site to a paired vCenter site. execute checks
 * the source site, destination type, pairing ownership and the org's outgoing policy, applies SLA
 * settings, then forks a source-details job and hands its first result to createReplication.
 * createReplication stores or reuses a vApp replication record, stores a VM replication record and
 * tags the source, then startManagerReplication and h4StartImpl ask the manager to start
 * replication and persistReplication records its result. The mutable settings, replicationId and
 * vappReplicationId are shared across these steps, and onFail/onSuccess react to the outcome.
 */
package com.vmware.h4.cloud.job.vc;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.cloud.api.exceptions.InvalidOnPremPairingException;
import com.vmware.h4.cloud.api.exceptions.MixedDataEnginesInVappException;
import com.vmware.h4.cloud.api.exceptions.SourceOrgDisabledForMigrationsException;
import com.vmware.h4.cloud.api.exceptions.SourceOrgDisabledForProtectionsException;
import com.vmware.h4.cloud.api.exceptions.VAppTemplateReplicationNotAllowedException;
import com.vmware.h4.cloud.api.model.ReplicationPolicyInfo;
import com.vmware.h4.cloud.api.model.peer.PeerReplicationInfo;
import com.vmware.h4.cloud.api.model.peer.VcenterSiteInfo;
import com.vmware.h4.cloud.api.model.replication.CloudReplicationSettings;
import com.vmware.h4.cloud.api.model.replication.ReplicationSlaProfile;
import com.vmware.h4.cloud.api.model.replication.vm.DestinationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationSettings;
import com.vmware.h4.cloud.jobengine.C4TaskRepo;
import com.vmware.h4.cloud.model.DataEngine;
import com.vmware.h4.cloud.model.SourceVmInfo;
import com.vmware.h4.cloud.model.VappReplication;
import com.vmware.h4.cloud.model.VdcInfo;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.peer.VcSiteRepo;
import com.vmware.h4.cloud.peer.api.SourceVmDetails;
import com.vmware.h4.cloud.peer.client.PeerClient;
import com.vmware.h4.cloud.peer.job.SourceVmDetailsJob;
import com.vmware.h4.cloud.service.SlaProfileService;
import com.vmware.h4.cloud.util.OwnerUtils;
import com.vmware.h4.cloud.vcloud.VcloudDatastoreCache;
import com.vmware.h4.cloud.vcloud.VcloudStorageProfileCache;
import com.vmware.h4.cloud.vcloud.inventory.LocalVcloudInventoryService;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.common.onprem.OnPremTokenSerializer;
import com.vmware.h4.common.onprem.Token;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.manager.api.replication.ReplicationInfo;
import com.vmware.h4.manager.api.replication.StartReplicationSettings;
import com.vmware.h4.manager.client.ManagerClient;
import com.vmware.h4.replicator.api.ReplicationLocation;
import com.vmware.h4.replicator.api.exceptions.ReplicationAlreadyEnabledException;
import com.vmware.h4.replicator.api.exceptions.ReplicationTypeMismatchException;
import com.vmware.h4.replicator.api.exceptions.VirtualMachineNotFoundException;
import com.vmware.rest.client.util.RequestHelper;
import com.vmware.task.rest.model.ApiTask;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminVMRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultVMRecordType;
import com.vmware.vcloud.client.query.QueryFormat;
import com.vmware.vcloud.client.query.QueryType;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.hibernate.exception.ConstraintViolationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataIntegrityViolationException;

/**
 * The same instance both runs the job and receives its success or failure callbacks, so the
 * listener hooks see the replicationId generated here.
 */
public class VcReplicationJob extends VcBaseJob implements
		Job<SingleVmReplicationInfo>, JobListener<SingleVmReplicationInfo> {

	private static final Logger log = LoggerFactory
			.getLogger(VcReplicationJob.class);

	@Autowired
	protected OnPremTokenSerializer tokenSerializer;

	@Autowired
	protected VcSiteRepo vcSiteRepo;

	@Autowired
	protected LocalVcloudInventoryService vcloudInventoryService;

	@Autowired
	protected SlaProfileService slaProfileService;

	// Non-final: replaced with the SLA-applied settings in execute()
	protected CloudReplicationSettings settings;

	/**
	 * Stored on the VM replication record; the constructor that takes a vApp replication id always
	 * sets it to false.
	 */
	protected final boolean isReversed;
	/**
	 * Id given to the vApp record only when a new one is created; if an existing vApp replication
	 * is reused, the VM record points at the loaded record's id instead.
	 */
	protected final String vappReplicationId;

	/**
	 * When present, it is deserialized as a token for the destination replicator and is also
	 * passed unchanged to the manager's start call.
	 */
	protected final Optional<String> onPremAuth;

	/**
	 * Generated once per job instance and reused as the VM replication id, task id, protected VM
	 * id sent to the manager and workflow id.
	 */
	public final String replicationId = "C4-" + UUID.randomUUID();

	/**
	 * Always generates a fresh vApp replication id, so the VM joins an existing vApp replication
	 * only through the duplicate fallback in createReplication.
	 */
	public VcReplicationJob(CloudReplicationSettings settings,
			boolean isReversed, Optional<String> onPremAuth) {
		super();
		this.settings = settings;
		this.isReversed = isReversed;
		this.vappReplicationId = "C4VAPP-" + UUID.randomUUID();
		this.onPremAuth = onPremAuth;
	}

	public VcReplicationJob(CloudReplicationSettings settings,
			String vappReplicationId, Optional<String> onPremAuth) {
		super();
		this.settings = settings;
		// A null, empty or whitespace-only id is replaced by a generated one.
		this.vappReplicationId = StringUtils.isBlank(vappReplicationId) ? "C4VAPP-"
				+ UUID.randomUUID() : vappReplicationId;
		this.isReversed = false;
		this.onPremAuth = onPremAuth;
	}

	@Override
	public SingleVmReplicationInfo execute(
			JobExecution<SingleVmReplicationInfo> jobExecution) {
		log.debug("Starting vc replication for {}", settings);
		jobExecution.onProgress(0);

		String thisSite = runtimeConfig.localSite();
		// Only VMs on the local site can be replicated from here.
		if (!settings.source.asVm().site.equals(thisSite)) {
			throw new BadUserInput("settings.source.site",
					settings.source.asVm().site);
		}
		if (!settings.destination.isVcDestination()) {
			throw new BadUserInput("settings.destination.type", "");
		}

		jobExecution.onProgress(1);
		// sourceVdcId throws VirtualMachineNotFoundException when the VM query finds nothing, so
		// this step also checks that the VM exists.
		VdcInfo vdcInfo = getVdcInfo(sourceVdcId(), /* isSystemAdmin */false,
				/* runAsCurrentUser */true);

		VcenterSiteInfo destinationSite = vcSiteRepo
				.site(settings.destination.asVc().site);

		// The destination vCenter pairing must be owned by the org of the source VDC; names are
		// compared without regard to case.
		if (!destinationSite.owner.equalsIgnoreCase(vdcInfo.orgName)) {
			throw new InvalidOnPremPairingException(vdcInfo.orgName,
					destinationSite.site);
		}

		jobExecution.onProgress(2);
		ReplicationPolicyInfo policy = policyRepo
				.getAssignedOrDefault(vdcInfo.orgName);

		// This runs on the settings as given, before SLA defaults are applied, so isMigration here
		// is the caller's value.
		validateAllowedOutgoing(policy, thisSite);

		jobExecution.onProgress(3);

		// From here on every step reads the SLA-applied settings returned by the service.
		settings = slaProfileService.validateAndApplyCreateSettings(settings,
				policy, vdcInfo.orgName);
		
		jobExecution.onProgress(4);

		SourceVmDetailsJob job = jobFactory.mkSourceVmDetailsJob(settings.source.asVm().vmId);


		// Only the first details entry is used, because the job was built for a single VM id; an
		// empty result list would throw.
		return fork(jobExecution, 5d, 10d, job,
				(List<SourceVmDetails> result) -> createReplication(
						jobExecution, result.get(0), vdcInfo.orgName));
	}

	protected SingleVmReplicationInfo createReplication(
			JobExecution<SingleVmReplicationInfo> execution,
			SourceVmDetails sourceVmDetails, String destinationOrg) {
		log.debug("sourceVmDetails {}", sourceVmDetails);

		// VMs that are part of a vApp template are rejected before any record is written.
		if (sourceVmDetails.sourceVmInfo.template) {
			throw new VAppTemplateReplicationNotAllowedException(
					sourceVmDetails.sourceInfo.vappId);
		}

		execution.onProgress(6);
		// Only the destination site is known at this point; because org is null, the task info
		// updates below pass a null destination org.
		DestinationInfo destinationInfo = new DestinationInfo(
				settings.destination.asVc().site, /* destinationVcenterUuid */
				null, /* org */
				null, /* vdc */
				null, /* vmId */
				null, /* vcId */
				null, /* datastoreId */
				null/* datastoreName */);

		((C4TaskRepo) taskRepo)
				.updateTaskInfo(replicationId,
						settings.destination.asVc().site,
						sourceVmDetails.sourceInfo.org, destinationInfo.org);

		VappReplication vappReplication;
		boolean isNewVappReplication = true;
		String replicationOwner = OwnerUtils.determineOwner(securityHolder,
				runtimeConfig, destinationOrg);

		// A DataIntegrityViolationException here is treated as a vApp replication for the same
		// source vApp already existing; it is looked up by vApp id, site and owner and reused, and
		// isNewVappReplication becomes false so the vApp is not tagged again.
		try {
			vappReplication = vappReplicationRepo.add(vappReplicationId,
					replicationOwner, securityHolder.isAdmin(),
					sourceVmDetails.sourceInfo, destinationInfo,
					sourceVmDetails.vappDescriptor, settings.isMigration,
					Collections.emptyList(), getDataEngine());
		} catch (DataIntegrityViolationException e) {
			Optional<VappReplication> replicationOpt = vappReplicationRepo
					.findBySourceVApp(sourceVmDetails.sourceInfo.vappId,
							sourceVmDetails.sourceInfo.site, replicationOwner,
							securityHolder.isAdmin());
			if (!replicationOpt.isPresent()) {
				log.info("Could not create vApp replication and did not find "
						+ "one with site {} and source vapp id  {}",
						sourceVmDetails.sourceInfo.site,
						sourceVmDetails.sourceInfo.vappId, e);

				throw new RuntimeException(
						"Could not create vapp replication", e);
			} else {
				log.debug("Loaded vApp replication {} as it already existed",
						vappReplicationId);
				vappReplication = replicationOpt.get();
				isNewVappReplication = false;
			}
		}

		// All VMs in a vApp replication must use the same data engine as this job's getDataEngine
		// result.
		if (getDataEngine() != vappReplication.dataEngine) {
			throw new MixedDataEnginesInVappException();
		}
		
		// Trying to create a replication for a vApp
		// that already has 1 or more protections
		// to a different site
		if (!vappReplication.destination.site.equals(settings.destination
				.getSite())) {
			log.error(
					"Cannot use the provided destination site {}, as vApp {} "
							+ "({}) already has at least 1 VM protected to site {}.",
					settings.destination.getSite(),
					sourceVmDetails.sourceVmInfo.vappName,
					sourceVmDetails.sourceVmInfo.vappId,
					vappReplication.destination.site);
			throw new BadUserInput("settings.destination.site",
					settings.destination.getSite());
		}
		// A vApp cannot mix migrations and protections, so a reused record must match the
		// requested type.
		if (vappReplication.isMigration != settings.isMigration) {
			throw new ReplicationTypeMismatchException();
		}

		((C4TaskRepo) taskRepo).updateTaskInfo(vappReplicationId,
				sourceVmDetails.sourceInfo.site,
				sourceVmDetails.sourceInfo.org, destinationInfo.org);
		
		// This is the vCloud VM id from the settings, distinct from the vCenter vmId in
		// sourceVmInfo that is used for srcVmId.
		String sourceVmVcdId = settings.source.asVm().vmId;
		
		// managerReplicationId starts null and is filled in by persistReplication once the manager
		// returns; an SLA profile is attached only when an id is set, with no version.
		VmReplication vmReplication = new VmReplication(
				replicationId, /* id */
				null, /* managerReplicationId */
				replicationOwner,
				sourceVmVcdId,
				sourceVmDetails.sourceVmInfo.vmName,
				sourceVmDetails.sourceVmInfo.vmDescription,
				vappReplication.id,
				sourceVmDetails.vmStartupInfo,
				sourceVmDetails.vmMetadata,
				null, /* networkOptions */
				null,
				null,
				null,
				null,
				null, /* replicatedVmId */
				null, /* failbackDestination */
				sourceVmDetails.sourceVmInfo.vcId, /* srcVcId */
				sourceVmDetails.sourceVmInfo.vmId, /* srcVmId */
				null, /* recoveredVmName */
				null, /* recoveryOrg */
				null, /* recoveryVdc */
				null, /* recoveryUser */
				RecoveryState.NOT_STARTED, /* recoveryState */
				null, /* recoveredPlacement */
				sourceVmDetails.sourceInfo, destinationInfo,
				execution.task.startTime, this.isReversed,
				settings.isMigration, null, /* syncProgress */
				null, /* lastSuccessfulBackup */
				null, /* preferredManagerId */
				null, /* uploadInfo */
				null,
				System.currentTimeMillis(), /* lastStatusTimestamp */
				VmReplication.ReplicationType.C2V,
				settings.slaProfileId != null ? new ReplicationSlaProfile(
						settings.slaProfileId, null /* version */) : null,
				false, /* pausedByRetentionPolicy */
				DataEngine.HBRSRV, null, null, null, null, null, null, null, false // protectedOverhead
		);
		// A violation of the uk_vmreplication_vmid unique constraint means the VM already has a
		// replication and is reported as ReplicationAlreadyEnabledException; every other integrity
		// failure is rethrown as is.
		try {
			this.vmReplicationRepo.add(vmReplication);
		} catch (DataIntegrityViolationException e) {
			if (e.getCause() instanceof ConstraintViolationException) {
				log.warn("Could not persist new VmReplication: "
						+ vmReplication, e);
				if ("uk_vmreplication_vmid".equals(((ConstraintViolationException) e
						.getCause()).getConstraintName())) {
					throw new ReplicationAlreadyEnabledException();
				}
			}
			throw e;
		}

		taskRepo.updateWorkflowResourceName(replicationId,
				sourceVmDetails.sourceVmInfo.vmName);

		execution.onProgress(12);

		// Tagging runs only after both records are stored; tagging failures are logged and do not
		// stop the replication.
		tagSourceAsProtected(sourceVmVcdId, sourceVmDetails.sourceInfo.vappId,
				isNewVappReplication);

		return startManagerReplication(execution,
				sourceVmDetails.sourceVmInfo, destinationOrg);
	}

	protected void tagSourceAsProtected(String vmId, String vappId,
			boolean isNewVappReplication) {
		// Any exception, including failing to acquire the peer client, is logged and swallowed, so
		// the VM or vApp may stay untagged.
		try (PeerClient client = peerConnector
				.acquire(settings.source.site)) {
			client.tagVm(vmId, true);

			if (isNewVappReplication) {
				client.tagVapp(vappId, true);
			}
		} catch (Exception e) {
			log.warn("Unable to tag VM/VApp", e);
		}
	}

	protected SingleVmReplicationInfo startManagerReplication(
			JobExecution<SingleVmReplicationInfo> execution,
			SourceVmInfo sourceVmInfo, String destinationOrg) {

		// Stays null when no on-prem token is supplied, leaving the destination location without a
		// replicator id.
		UUID dstReplicatorId = null;
		if (onPremAuth.isPresent()) {
			Token token = tokenSerializer.deserialize(onPremAuth.get());
			// Only destination-type tokens are accepted; any other type aborts the job.
			if (token.type != Token.TokenType.DST) {
				throw new RuntimeException("Unknown token type");
			}
			dstReplicatorId = token.replicatorId;
		}

		ReplicationLocation sourceLocation = new ReplicationLocation(
				runtimeConfig.localSite(), null);
		ReplicationLocation destinationLocation = new ReplicationLocation(
				settings.destination.asVc().site, dstReplicatorId);

		execution.onProgress(70);

		// The manager owner is built from the destination org and local site, unlike
		// replicationOwner used for the stored records.
		String mgrReplicationOwner = OwnerUtils.buildOwner(destinationOrg,
				runtimeConfig.localSite());

		return h4StartImpl(execution, mgrReplicationOwner, sourceLocation,
				destinationLocation, sourceVmInfo);
	}

	protected SingleVmReplicationInfo h4StartImpl(
			JobExecution<SingleVmReplicationInfo> execution,
			String mgrReplicationOwner, ReplicationLocation sourceLocation,
			ReplicationLocation destinationLocation, SourceVmInfo sourceVmInfo) {

		// Paused start happens only for a positive initialSyncTime in the future: 0 starts at
		// once, a time one hour ahead starts paused until then.
		boolean startPaused = settings.initialSyncTime > 0
				&& settings.initialSyncTime > System.currentTimeMillis();

		// A seed VM is sent only when the destination is a vCenter VM destination; otherwise null.
		StartReplicationSettings managerReplicationSettings = new StartReplicationSettings(
				sourceVmInfo.vcId, sourceVmInfo.vmId, settings.description,
				replicationId, /* protectedVmId */
				settings.source.asVm().excludedDisks, settings.rpo,
				settings.dataConnectionType, settings.quiesced, sourceLocation,
				destinationLocation, null, /* failbackLocation */
				settings.retentionPolicy, false, /* stateKeeper */
				settings.targetDiskType, null, /* overrideInvalidVersion */
				startPaused, settings.initialSyncTime, settings.isMigration,
				settings.destination.isVcVmDestination() ? settings.destination
						.asVcVm().seedVm : null,
				null, null);

		log.debug("H4 Manager replicationSettings {}",
				managerReplicationSettings);

		execution.onProgress(70);

		// The manager client is closed when nextStep returns.
		try (ManagerClient manager = managerConnector
				.acquire(mgrReplicationOwner)) {

			ApiTask<ReplicationInfo> task = manager.startReplication(
					managerReplicationSettings, this.onPremAuth.orElse(null));

			log.debug("Waiting for H4 Manager start replication task {}", task);
			// The manager task's result is handed to persistReplication, which produces this job's
			// final result.
			return nextStep(execution, task, 90,
					taskResult -> persistReplication(taskResult));

		}
	}

	protected SingleVmReplicationInfo persistReplication(ReplicationInfo info) {
		log.debug("H4 manager task result: {}", info);

		// Links the stored record to the manager's replication id and returns the updated record
		// used for the rest of the method.
		VmReplication vmReplication = vmReplicationRepo
				.updateManagerReplicationId(replicationId, info.id);

		VcloudStorageProfileCache.ReplicationStoragePolicyNames policyNames = storageProfileCache
				.getReplicationStoragePolicyNames(vmReplication);

		VcloudDatastoreCache.ReplicationDatastoreLocation replicationDsLocations = datastoreCache
				.getReplicationDatastoreLocation(vmReplication);

		SingleVmReplicationInfo result = vmReplication
				.toVmReplicationInfo(false /* includeProtectionSettings */,
						new VmReplicationSettings(info.settings, null),
						info.sourceState, info.destinationState,
						info.dataConnectionState, info.overallHealth, null,
						policyNames.idToName, computePolicyCache
								.getPlacementPolicyName(vmReplication.placementPolicy),
						computePolicyCache.getSizingPolicyName(vmReplication.sizingPolicy),
						replicationDsLocations.moIdToLocation);

		// Stores the vCenter and datastore of the replication placement chosen by the manager on
		// the VM replication record.
		vmReplicationRepo.updateDatastore(null,
				info.settings.replicationPlacement.vcId, null,
				info.settings.replicationPlacement.datastoreId, null, null,
				null, replicationId, Collections.emptyList());

		// The result is sanitized according to whether the caller is an admin.
		return complete(result);
	}

	protected void validateAllowedOutgoing(ReplicationPolicyInfo policy,
			String thisSite) {
		// Exactly one of these two checks applies, depending on isMigration.
		if (settings.isMigration && !policy.allowOutgoingOnpremMigrations) {
			throw new SourceOrgDisabledForMigrationsException(thisSite,
					policy.displayName, policy.id);
		}

		if (!settings.isMigration && !policy.allowOutgoingOnpremProtections) {
			throw new SourceOrgDisabledForProtectionsException(thisSite,
					policy.displayName, policy.id);
		}
	}

	protected SingleVmReplicationInfo complete(SingleVmReplicationInfo result) {
		result = result.sanitized(securityHolder.isAdmin());
		return result;
	}

	/**
	 * Admins query the admin VM view and others the user VM view, both filtered by the URL-encoded
	 * VM id; the VDC URN of the first match is converted to a UUID, and no match throws
	 * VirtualMachineNotFoundException.
	 */
	protected UUID sourceVdcId() {
		String srcVmId = settings.source.asVm().vmId;
		Optional<String> vdcUrn;
		if (securityHolder.isAdmin()) {
			vdcUrn = vcloudInventoryService
					.findFirstAdmin(QueryType.ADMIN_VM, QueryFormat.IDRECORDS,
							"id==" + RequestHelper.encode(srcVmId))
					.map(record -> ((QueryResultAdminVMRecordType)record).getVdc());
		} else {
			vdcUrn = vcloudInventoryService
					.findFirst(QueryType.VM, QueryFormat.IDRECORDS,
							"id==" + RequestHelper.encode(srcVmId))
					.map(record -> ((QueryResultVMRecordType)record).getVdc());
		}
		return vdcUrn
				.map(urn -> UUID.fromString(VcdApiUtil.urn2id(urn)))
				.orElseThrow(() -> new VirtualMachineNotFoundException(srcVmId));
	}

	/**
	 * Used when creating the vApp replication and in the mixed-engine check; protected, so
	 * subclasses can return another engine.
	 */
	protected DataEngine getDataEngine() {
		return DataEngine.HBRSRV;
	}

	/**
	 * Hands the replication id to the job factory's auto-stop job after a failed run.
	 */
	public void onFail(Exception e) {
		jobFactory.autoStopVcReplicationJob(replicationId);
	}

	@Override
	public void onSuccess(SingleVmReplicationInfo result) {
		// Peer notification failures are logged only, so the completed replication is not
		// affected.
		try {
			log.info("Updating peer for the new replication.");
			updateSourcePeer(result, PeerReplicationInfo.UpdateType.partialAdd);
		} catch (Exception e) {
			log.warn("Could not notify source peer for the new replication.", e);
		}
	}

	@Override
	public WorkflowInfo getWorkflowInfo() {
		// Identifies this workflow as starting a VM replication, keyed by replicationId.
		return new WorkflowInfo("start", "vmReplication",
				replicationId, null);
	}

}
