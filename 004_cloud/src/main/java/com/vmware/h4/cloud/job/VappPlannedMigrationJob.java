package com.vmware.h4.cloud.job;

import com.vmware.h4.api.error.exceptions.BadUserInput;
import com.vmware.h4.cloud.api.exceptions.CatalogNotFoundException;
import com.vmware.h4.cloud.api.exceptions.FailedToCaptureVappException;
import com.vmware.h4.cloud.api.exceptions.FailedToDeleteVappException;
import com.vmware.h4.cloud.api.exceptions.FailedToPowerOffVappException;
import com.vmware.h4.cloud.api.exceptions.VAppReplicationNotFoundException;
import com.vmware.h4.cloud.api.exceptions.VAppTemplateAlreadyMigratedException;
import com.vmware.h4.cloud.api.exceptions.VAppTemplateMigrationSettingsIncompatibility;
import com.vmware.h4.cloud.api.exceptions.VappLockedException;
import com.vmware.h4.cloud.api.exceptions.VappNotFoundException;
import com.vmware.h4.cloud.api.model.C4ApiTask;
import com.vmware.h4.cloud.api.model.VmTemplateRecoveryInfo;
import com.vmware.h4.cloud.api.model.replication.TemplateSettings;
import com.vmware.h4.cloud.api.model.replication.VappReplicationPlannedMigrationSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VappPlannedMigrationSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VappReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vapp.VappTemplatePlannedMigrationSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VcVappPlannedMigrationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VcPlannedMigrationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmPlannedMigrationSettings;
import com.vmware.h4.cloud.config.ThreadConfig;
import com.vmware.h4.cloud.h4dm.job.DmVmPlannedMigrationJob;
import com.vmware.h4.cloud.job.vc.VcPlannedMigrationJob;
import com.vmware.h4.cloud.model.VmReplication;
import com.vmware.h4.cloud.peer.client.PeerClient;
import com.vmware.h4.cloud.replication.VappReplicationService;
import com.vmware.h4.cloud.vcloud.VcloudExtensionsHelper;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.jobengine.JobListener;
import com.vmware.h4.jobengine.Task;
import com.vmware.h4.jobengine.WorkflowInfo;
import com.vmware.h4.jobengine.lock.JobLock;
import com.vmware.rest.client.util.RequestHelper;
import com.vmware.vcloud.api.rest.schema.ovf.MsgType;
import com.vmware.vcloud.api.rest.schema_v1_5.CaptureVAppParamsType;
import com.vmware.vcloud.api.rest.schema_v1_5.CustomizationSectionType;
import com.vmware.vcloud.api.rest.schema_v1_5.LinkType;
import com.vmware.vcloud.api.rest.schema_v1_5.ObjectFactory;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminCatalogItemRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminCatalogRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminVAppRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultCatalogItemRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultRecordType;
import com.vmware.vcloud.api.rest.schema_v1_5.ReferenceType;
import com.vmware.vcloud.api.rest.schema_v1_5.TaskType;
import com.vmware.vcloud.api.rest.schema_v1_5.VAppTemplateType;
import com.vmware.vcloud.api.rest.schema_v1_5.VAppType;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.exception.VcloudException;
import com.vmware.vcloud.client.query.QueryFormat;
import com.vmware.vcloud.client.query.QueryType;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBElement;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * vApp planned migration job. The job forks migration jobs for all VM replications. Depending on the selected
 * migration settings, it then powers on the migrated vApp or captures it as a vApp template.
 */
public class VappPlannedMigrationJob extends C4BaseVappReplicationJob implements Job<VappReplicationInfo>, JobListener<SingleVmReplicationInfo> {
	private static final Logger log = LoggerFactory.getLogger(VappPlannedMigrationJob.class);

	/**
	 * The job that locks the vApp for power on.
	 */
	protected JobLock vappLocker;

	protected final VappReplicationPlannedMigrationSettings migrationSettings;

	// Converter applied to each forked VM migration job.
	protected final Function<Job<SingleVmReplicationInfo>,Job<SingleVmReplicationInfo>> vmJobConverter;

	/**
	 * The vApp replication service.
	 */
	@Autowired
	protected VappReplicationService vappReplicationService;

	protected boolean isAutomaticallyTriggered;

	/**
	 * @see #VappPlannedMigrationJob(String, boolean, VappReplicationPlannedMigrationSettings, Function)
	 */
	public VappPlannedMigrationJob(String replicationId,
			                       VappReplicationPlannedMigrationSettings migrationSettings,
			                       Function<Job<SingleVmReplicationInfo>, Job<SingleVmReplicationInfo>> vmJobConverter) {
		this(replicationId, false, migrationSettings, vmJobConverter);
	}

	/**
	 * Constructor.
	 *
	 * @param replicationId replication ID.
	 * @param migrationSettings migration settings.
	 * @param isAutomaticallyTriggered <code>true</code>  if replication should skip the remote session check.
	 * @param vmJobConverter given vm migration job converter.
	 */
	public VappPlannedMigrationJob(String replicationId, boolean isAutomaticallyTriggered,
			VappReplicationPlannedMigrationSettings migrationSettings, Function<Job<SingleVmReplicationInfo>,
			Job<SingleVmReplicationInfo>> vmJobConverter) {
		super(replicationId);
		this.migrationSettings = migrationSettings;
		// A null converter becomes identity, so the stream map in execute always has a function to
		// apply.
		this.vmJobConverter = vmJobConverter == null ? Function.identity() : vmJobConverter;
		this.isAutomaticallyTriggered = isAutomaticallyTriggered;
	}

	/**
	 * Fork migrations of all child VMs and reconfigure when necessary.
	 *
	 * @param jobExecution Job execution context.
	 */
	@Override
	public VappReplicationInfo execute(JobExecution<VappReplicationInfo> jobExecution) {
		log.debug("Migrating vApp replication {} with settings {}", replicationId, migrationSettings);

		// A new lock helper is created on each execution. onCompleted releases through this
		// instance.
		vappLocker = new JobLock(jobEngine, lockManager, ThreadConfig.THREAD_CONFIGURERS);
		jobExecution.onProgress(0);

		// Check if any VMs exist under vApp
		// Collect parameters for all children, run the migration jobs, collect the results and continue
		// with the next step after they complete
		List<VmReplication> vmReplications = vmReplicationRepo.findByVappReplicationId(replicationId,
				currentOwner(), securityHolder.isAdmin());

		// The query is scoped to the current owner unless the caller is an admin. A vApp the
		// caller may not see is therefore reported the same way as a missing one.
		if (vmReplications.isEmpty()) {
			log.warn("vApp doesn't exist or has no children: {}", replicationId);
			throw new VAppReplicationNotFoundException(replicationId);
		}

		// Only the first VM decides whether the source is a template. Template settings with a
		// non-template source, or the reverse, are rejected before any job is forked.
		if(migrationSettings.isVappTemplateSettings() != vmReplications.get(0).sourceInfo.isTemplate) {
			throw new VAppTemplateMigrationSettingsIncompatibility(replicationId);
		}

		if(migrationSettings.isVappTemplateSettings()) {
			String catalogId = migrationSettings.asVappTemplateSettings().catalogId;

			// The catalog ID is required and checked before any VM migration is forked, so a bad
			// catalog fails fast.
			if(catalogId == null || catalogId.isEmpty()) {
				throw new BadUserInput("catalogId", catalogId);
			}

			String destinationOrgName = vmReplications.get(0).destinationInfo.org;

			// check if there were no organization or catalog changes
			log.debug("Verifying that the destination catalog is accessible and writable: " +
					"Catalog ID = {}, Destination org name = {}", catalogId, destinationOrgName);
			vcloudInventoryService.verifyCatalogIsWritable(catalogId, destinationOrgName);
		}

		Function<VmReplication, Job<SingleVmReplicationInfo>> jobFromReplication;
		// Settings that are neither vCloud vApp nor template settings take the vCenter path. The
		// remote session check runs only on the other path.
		if (!migrationSettings.isVcloudVappSettings() && !migrationSettings.isVappTemplateSettings()) {
			jobFromReplication = rep -> dmReplicationHelper.isDmBased(rep) ? mkDmVcPlannedMigrationJob(rep)
					: mkVcPlannedMigrationJob(rep);
		} else {
			// Automatically triggered migrations skip the check, as the constructor contract says.
			if(! isAutomaticallyTriggered) {
				// Check if replication site remote session is alive.
				validateRemoteSession(vmReplications.get(0).sourceInfo.site);
			}
			jobFromReplication = rep -> dmReplicationHelper.isDmBased(rep) ? mkDmVmPlannedMigrationJob(rep)
					: mkVmPlannedMigrationJob(rep);
		}
		// The converter wraps each job after it is built from its replication, and it wraps
		// DM-based and plain jobs alike.
		List<Job<SingleVmReplicationInfo>> childJobs = vmReplications.stream().map(vmReplication -> jobFromReplication.apply(vmReplication))
				.map(vmJobConverter).collect(Collectors.toList());

		// For vApp template migrations, check whether the VM templates have already been migrated and
		// the vApp template has already been recovered.
		if(migrationSettings.isVappTemplateSettings()) {
			// When any VM already carries a recovered VM template ID and the vApp template was
			// recorded as recovered, no VM jobs are forked. The job warns and goes straight to
			// removing the recovered vApp of the first such VM, passing empty results.
			Optional<VmReplication> vmTemplateReplication = vmReplications.stream()
					.filter(vm -> StringUtils.isNotBlank(vm.recoveredVmTemplateId)).findFirst();
			if(vmTemplateReplication.isPresent()) {
				// check whether the vApp Template has been migrated in the past
				String recoveredVappTemplateId = vappReplicationRepo.findRecoveredVappTemplateId(replicationId);
				if(StringUtils.isNotBlank(recoveredVappTemplateId)) {
					log.warn("vApp template {} has already been recovered as VCD vApp template {}",
							vmTemplateReplication.get().sourceInfo.vappId , recoveredVappTemplateId);
					jobExecution.onWarning(new VAppTemplateAlreadyMigratedException(replicationId,
							recoveredVappTemplateId), null);
					return removeVappAfterTemplateCreation(vmTemplateReplication.get().destinationInfo.recoveredVappId,
							jobExecution, Collections.emptyList());
				}
			}
		}

		// Child jobs report progress between 10 and 85. finishMigration runs once, with all child
		// results, after every child completes.
		return fork(jobExecution, 10, 85, childJobs,
				results -> finishMigration(jobExecution, results)
		);
	}

	private VmPlannedMigrationJob mkVmPlannedMigrationJob(VmReplication vmReplication) {
		VmPlannedMigrationSettings vmMigrationSettings = migrationSettings.isVappTemplateSettings() ?
				vappTemplateToVmPlannedMigrationSettings(vmReplication.vmId, migrationSettings.asVappTemplateSettings()) :
				vappToVmPlannedMigrationSettings(vmReplication.vmId, migrationSettings.asVcloudVappSettings());
		return jobFactory.mkVmPlannedMigrationJob(
				vmReplication.id,
				vmMigrationSettings,
				isAutomaticallyTriggered);
	}

	private DmVmPlannedMigrationJob mkDmVmPlannedMigrationJob(VmReplication vmReplication) {
		VmPlannedMigrationSettings vmMigrationSettings = migrationSettings.isVappTemplateSettings() ?
				vappTemplateToVmPlannedMigrationSettings(vmReplication.vmId, migrationSettings.asVappTemplateSettings()) :
				vappToVmPlannedMigrationSettings(vmReplication.vmId, migrationSettings.asVcloudVappSettings());
		return jobFactory.mkDmVmPlannedMigrationJob(
				vmReplication.id,
				vmMigrationSettings);
	}

	/**
	 * Per-VM network settings are looked up by the VM ID. A VM without an entry gets null network
	 * settings.
	 */
	private VmPlannedMigrationSettings vappToVmPlannedMigrationSettings(String vmId,
			VappPlannedMigrationSettings vappMigrationSettings) {
		return new VmPlannedMigrationSettings(
				false,
				vappMigrationSettings.consolidate,
				vappMigrationSettings.placementPolicy,
				vappMigrationSettings.sizingPolicy,
				vappMigrationSettings.copySecurityTags,
				vappMigrationSettings.vAppNetworkSettings,
				vappMigrationSettings.vmNetworkSettings.get(vmId),
				null
				);
	}

	/**
	 * Template migrations never consolidate and carry no placement or sizing policy. A null VM
	 * network map is tolerated here, unlike in the vApp variant.
	 */
	private VmPlannedMigrationSettings vappTemplateToVmPlannedMigrationSettings(String vmId,
			VappTemplatePlannedMigrationSettings vappTemplatePlannedMigrationSettings) {
		return new VmPlannedMigrationSettings(
				false,
				false,
				null,
				null,
				vappTemplatePlannedMigrationSettings.copySecurityTags,
				vappTemplatePlannedMigrationSettings.vAppNetworkSettings,
				vappTemplatePlannedMigrationSettings.vmNetworkSettings != null ?
						vappTemplatePlannedMigrationSettings.vmNetworkSettings.get(vmId) : null,
				null
				);
	}

	/**
	 * The custom hardware map is keyed by the VM replication ID, not the VM ID.
	 */
	private VcPlannedMigrationJob mkVcPlannedMigrationJob(VmReplication vmReplication) {
		VcVappPlannedMigrationSettings vcVappMigrationSettings = migrationSettings.asVcVappSettings();
		VcPlannedMigrationSettings settings = new VcPlannedMigrationSettings(
				vcVappMigrationSettings.powerOn,
				vcVappMigrationSettings.snapshotOptions,
				vcVappMigrationSettings.customVirtualHardwareMap.get(vmReplication.id)
		);
		return jobFactory.mkVcPlannedMigrationJob(vmReplication.id, settings);
	}

	private VcPlannedMigrationJob mkDmVcPlannedMigrationJob(VmReplication vmReplication) {
		VcVappPlannedMigrationSettings vcVappMigrationSettings = migrationSettings.asVcVappSettings();
		VcPlannedMigrationSettings settings = new VcPlannedMigrationSettings(
				vcVappMigrationSettings.powerOn,
				vcVappMigrationSettings.snapshotOptions,
				vcVappMigrationSettings.customVirtualHardwareMap.get(vmReplication.id)
		);
		return jobFactory.mkDmVcPlannedMigrationJob(vmReplication.id, settings);
	}

	/**
	 * Finishes the migration after all VM migration jobs complete. For vApp template settings the recovered
	 * vApp is captured as a template. Otherwise, unless the source site is a known vCenter site, the source vApp
	 * is undeployed at the peer site, and then the vApp is powered on or the job completes.
	 *
	 * @param jobExecution job execution
	 * @param results results of VM migration jobs
	 * @return updated replication info
	 */
	protected VappReplicationInfo finishMigration(JobExecution<VappReplicationInfo> jobExecution,
			List<SingleVmReplicationInfo> results) {

		VappReplicationInfo vappReplication = replicationService.replication(this.replicationId);

		if (migrationSettings.isVappTemplateSettings()) {
			return captureVappAsTemplate(jobExecution, results);
		} else {

			// Power on can only be requested through vCloud vApp settings. vCenter settings always
			// continue without the vApp lock.
			boolean powerOn = migrationSettings.isVcloudVappSettings() ?
					migrationSettings.asVcloudVappSettings().powerOn : false;

			BiFunction<JobExecution<VappReplicationInfo>, List<SingleVmReplicationInfo>, VappReplicationInfo> nextStep = (exec, res) -> powerOn ?
					obtainVappLock(replicationId, exec, res) : onSuccess(exec, res);

			// skip the peer undeploy when the source site is a vCenter site
			if (vcSiteRepo.exists(vappReplication.source.site)) {

				return nextStep.apply(jobExecution, results);
			}

			// This is built once so that both the immediate failure path and the peer task failure
			// path report the same exception.
			final FailedToPowerOffVappException error = new FailedToPowerOffVappException(
					vappReplication.source.vappId, vappReplication.source.site);
			final C4ApiTask<Void> undeployTask;

			// Failing to reach the peer or to start the undeploy only raises a warning. The
			// migration still continues with the next step.
			try (PeerClient peer = peerConnector.acquire(vappReplication.source.site)) {

				undeployTask = peer.peer.undeployVapp(vappReplication.source.vappId, true);
			} catch (Exception e) {

				jobExecution.onWarning(error, e);
				return nextStep.apply(jobExecution, results);
			}

			// The undeploy task reports progress at 90.
			return peerStep(jobExecution,
					vappReplication.source.site,
					undeployTask,
					90,
					given -> nextStep.apply(jobExecution, results),
					taskError -> {

						// The error callback returns nothing, so the next step is handed back to
						// the job engine. An undeploy failure therefore never fails the job.
						jobExecution.onWarning(error, taskError);
						jobEngine.resume(jobExecution, unused -> nextStep.apply(jobExecution, results));
					}
			);
		}
	}

	/**
	 * Captures recovered vApp as vApp Template at recovery site using the recovered vApp ID and destination catalog.
	 * On success continues to update captured vApp template info. On failure to capture the job fails.
	 *
	 * @param jobExecution job execution
	 * @param results results of VM migration jobs
	 *
	 * @return updated replication info provided from
	 * {@link #updateCapturedVappTemplateInfo(String, String, JobExecution, List)}.
	 */
	protected VappReplicationInfo captureVappAsTemplate(JobExecution<VappReplicationInfo> jobExecution, List<SingleVmReplicationInfo> results) {
		try (VcloudClient client = vcloudConnector.acquire())  {
			CaptureVAppParamsType params = new CaptureVAppParamsType();

			VappReplicationInfo vappReplication = replicationService.replication(this.replicationId);

			String recoveredVappId = vappReplication.destination.recoveredVappId;

			// Without a recovered vApp there is nothing to capture, so the job stops here.
			if (recoveredVappId == null) {
				throw new RuntimeException(
						"Could not acquire recovered vApp ID for replication: " + replicationId);
			}

			log.debug("Source template {} was recovered to vApp {}.", vappReplication.source.vappId, recoveredVappId);

			String catalogId = migrationSettings.asVappTemplateSettings().catalogId;

			// resolve catalog item name
			String resolvedTemplateName = resolveVAppTemplateName(catalogId, vappReplication.descriptor.name);



			ReferenceType vAppReferenceType = new ReferenceType();
			// Example: recovered ID "abc" gives the href baseURI + "/vApp/vapp-abc".
			vAppReferenceType.setHref(client.baseURI + "/vApp/vapp-" + recoveredVappId);

			params.setSource(vAppReferenceType);
			params.setName(resolvedTemplateName);
			params.setDescription(vappReplication.descriptor.description);

			// find the destination catalog ID used by an earlier replication of the same source catalog item
			String destCatalogIdForOldReplication = findDestCatalogIdBySourceCatItemId(vappReplication.source.site,
					vappReplication.descriptor.sourceCatalogItemId, vappReplication.owner, securityHolder.isAdmin());


			// Only the first VM result's template settings decide whether to overwrite.
			TemplateSettings vmReplicationTemplateSettings = results.get(0).settings.templateSettings;

			final String destinationCatalogItemId = vappReplication.destination.destinationCatalogItemId;

			// The existing catalog item is overwritten only when all of these hold: the target
			// catalog is the one an earlier replication of the same source item used, overwriting
			// is explicitly TRUE, and an item ID is known. A null overwrite flag counts as false.
			// catalogId is non-null here because execute rejects a blank one.
			if(catalogId.equals(destCatalogIdForOldReplication)
					&& vmReplicationTemplateSettings != null
					&& Boolean.TRUE.equals(vmReplicationTemplateSettings.overwriteDestinationTemplate)
					&& destinationCatalogItemId != null) {

				boolean destinationCatalogItemExists =
						destinationCatalogItemExists(destinationCatalogItemId, catalogId);

				// If the recorded item is gone from the catalog, no target item is set and the
				// capture creates a new catalog item.
				if(destinationCatalogItemExists) {
					// Overwriting existing catalog item
					ReferenceType catalogItemReferenceType = new ReferenceType();
					catalogItemReferenceType.setHref(client.baseURI + "/catalogItem/" + destinationCatalogItemId);
					params.setTargetCatalogItem(catalogItemReferenceType);
				}
				else {
					log.debug("Selected destination catalog item {} was not found. ", destinationCatalogItemId);
					log.debug("Cannot overwrite destination template. Creating a new destination template.");
				}
			}

			// set customization settings from the replication descriptor
			CustomizationSectionType customizationSection = new CustomizationSectionType();

			customizationSection.setGoldMaster(vappReplication.descriptor.isGolden);
			// A null customization flag is treated as false.
			customizationSection.setCustomizeOnInstantiate(Boolean.TRUE.equals(vappReplication.descriptor.enabledTemplateCustomization));
			customizationSection.setType("application/vnd.vmware.vcloud.customizationSection+xml");

			MsgType info = new MsgType();
			info.setValue("CustomizeOnInstantiate Settings");

			customizationSection.setInfo(info);

			ObjectFactory objectFactory = client.vcloudObjectFactory;

			JAXBElement<CustomizationSectionType> customizationSectionJAXB =
					objectFactory.createCustomizationSection(customizationSection);

			params.getSection().add(customizationSectionJAXB);

			final TaskType templateCreation;
			try {
				log.debug("Attempting to capture vApp {} as a template to destination catalog {}.",
						recoveredVappId, catalogId);
				templateCreation = client.captureVAppAsTemplate(catalogId, params);
			} catch (VcloudException e) {
				log.error("Capture vApp to template task failed", e);
				throw new FailedToCaptureVappException(vappReplication.descriptor.name, catalogId, recoveredVappId);
			}

			// The capture task reports progress at 92. On success the created template ID is
			// passed to the update step.
			return nextStep(jobExecution, templateCreation.getId(), 92, (vappTemplateId, taskId) -> {
						log.debug("Captured vApp {}", recoveredVappId);
						return updateCapturedVappTemplateInfo(vappTemplateId, recoveredVappId, jobExecution, results);
					},

					(debugInfo, details, taskId, cause) -> {
						log.debug("Failed to capture vapp as template." +
										"DebugInfo = {}, details = {}, taskId = {}",
								debugInfo, details, taskId);

						log.warn("Failed to capture vapp {}.", recoveredVappId);

						// A failed capture task fails the whole job, unlike a failed undeploy or
						// delete, which only warns.
						jobExecution.onFail(new FailedToCaptureVappException(vappReplication.descriptor.name,
								catalogId, recoveredVappId));
					}
			);
		}
	}

	/**
	 * Update vApp template info after vApp is captured to template using
	 * migrated vApp template ID as replication recovered vApp template ID in the database. If vApp template has VMs
	 * inside, matches them with replications so that each of them can be updated with the recovered VM template ID.
	 * Each updated VM replication contains exact VCD vm ID from the recovered vApp Template (different from
	 * the vm ID inside the recovered vApp) and the appropriate MoRef ID.
	 *
	 * @param recoveredVappTemplateId ID of the captured vApp Template
	 * @param recoveredVappId id of the recovered vApp
	 * @param jobExecution job execution
	 * @param results results of VM migration jobs
	 * @return replication info provided by
	 * {@link #removeVappAfterTemplateCreation(String, JobExecution, List)}
	 */
	protected VappReplicationInfo updateCapturedVappTemplateInfo(String recoveredVappTemplateId,
			String recoveredVappId,
			JobExecution<VappReplicationInfo> jobExecution,
			List<SingleVmReplicationInfo> results) {
		// The task may return a URN, so it is normalised to a plain ID before lookups and storage.
		recoveredVappTemplateId = VcdApiUtil.urn2id(recoveredVappTemplateId);

		log.debug("Created vApp Template {} from vApp {} for vApp template replication {}.",
				recoveredVappTemplateId, recoveredVappId, replicationId);

		try (VcloudClient client = vcloudConnector.acquireAdmin()) {

			VAppType recoveredVApp = client.getVapp(recoveredVappId);

			// Recovered VMs are keyed by name, so template VMs can only be matched when names are
			// unique. Collectors.toMap throws IllegalStateException if two VMs in the recovered
			// vApp share a name.
			Map<String, String> recoveredVmNameToIdMap =
				recoveredVApp.getChildren().getVm().stream()
							 .collect(Collectors.toMap(vm -> vm.getName(), vm -> VcdApiUtil.urn2id(vm.getId())));


			VAppTemplateType template = client.getVAppTemplate(recoveredVappTemplateId);

			Map<String, List<String>> vmReplicationIdToRecoveryIds = new HashMap<>();

			// match each VM template with its VM replication

			for (VAppTemplateType vmTemplate : template.getChildren().getVm()) {
				String recoveredVmId = recoveredVmNameToIdMap.get(vmTemplate.getName());

				if (recoveredVmId != null) {

					// Every result's recoveryInfo must be a VmTemplateRecoveryInfo, or the cast
					// fails. A template VM with no matching recovered VM or result is skipped and
					// gets no recovery IDs stored.
					Optional<SingleVmReplicationInfo> vmReplication = results.stream()
							.filter(vm -> recoveredVmId.equals(((VmTemplateRecoveryInfo) vm.destinationState.recoveryInfo).vcdVmId))
							.findFirst();

					if(vmReplication.isPresent()) {
						// find the corresponding Vm template moId
						String vmMoId = VcloudExtensionsHelper.getVmMoRefId(vmTemplate.getVCloudExtension());

						// A template VM without a MoRef ID aborts the step before anything is
						// written to the repository.
						if (vmMoId == null) {
							throw new RuntimeException("Could not find MoId for VCD vApp Template VM " +
									VcdApiUtil.urn2id(vmTemplate.getId()));
						}

						log.debug("Collecting recovered VM template ID and MoId for VM replication to be updated. " +
								"Replication ID = {}, recovered VM template ID = {}, MoId = {}",
								vmReplication.get().id, VcdApiUtil.urn2id(vmTemplate.getId()), vmMoId);
						// The pair order is fixed: index 0 is the template VM ID and index 1 is
						// the MoRef ID.
						List<String> vmTemplateIdMoIdPair = new ArrayList<>();

						vmTemplateIdMoIdPair.add(VcdApiUtil.urn2id(vmTemplate.getId()));
						vmTemplateIdMoIdPair.add(vmMoId);

						vmReplicationIdToRecoveryIds.put(vmReplication.get().id, vmTemplateIdMoIdPair);
					}
				}
			}

			// collect catalog info
			log.debug("Collecting destination catalog info for recovered vApp template {} from replication {}",
					recoveredVappTemplateId, replicationId);

			String catalogId = migrationSettings.asVappTemplateSettings().catalogId;
			String catalogName = null;
			List<QueryResultAdminCatalogRecordType> catalogsList = vcloudInventoryService.queryAdmin(QueryType.ADMIN_CATALOG, QueryFormat.RECORDS,
					"id==" + catalogId);

			// A missing catalog only warns, and a null catalog name is stored.
			if(catalogsList.isEmpty()) {
				jobExecution.onWarning(new CatalogNotFoundException(catalogId), null);
			} else {
				catalogName = catalogsList.get(0).getName();
			}

			// get the created catalog item ID from the vApp template's catalog item link
			LinkType destinationCatalogItemLink =
					VcdApiUtil.findByRel("catalogItem", template.getLink()).orElse(null);

			// Without a catalogItem link, a null destination item ID is stored.
			String destinationCatalogItemId = destinationCatalogItemLink != null ?
					VcdApiUtil.href2id(destinationCatalogItemLink.getHref()) : null;

			// store the recovered vApp template and VM template info
			log.debug("Updating recovered vApp template ID {} for vApp replication {}.",
					recoveredVappTemplateId, replicationId);
			// Template info is persisted before the recovered vApp is deleted. A later delete
			// failure does not lose it.
			vappReplicationRepo.updateRecoveredVAppTemplateInfo(replicationId, recoveredVappTemplateId, catalogId,
					catalogName, destinationCatalogItemId, vmReplicationIdToRecoveryIds);
		}

		return removeVappAfterTemplateCreation(recoveredVappId, jobExecution, results);
	}

	/**
	 * Removes the recovered vApp after it's been captured to a vApp template.
	 *
	 * @param vappId id of recovered vApp
	 * @param jobExecution job execution
	 * @param results results of VM migration jobs
	 * @return replication info updated successfully provided by {@link #onSuccess(JobExecution, List)}
	 */
	protected VappReplicationInfo removeVappAfterTemplateCreation(String vappId,
			JobExecution<VappReplicationInfo> jobExecution,
			List<SingleVmReplicationInfo> results) {
		log.debug("Attempting to remove vApp {} after it's been captured to template for replication {}.", vappId, replicationId);

		// check if recovered vapp still exists. If yes remove. If failed to remove send warning
		List<QueryResultAdminVAppRecordType> vappRecordList =
				vcloudInventoryService.queryAdmin(QueryType.ADMIN_VAPP, QueryFormat.RECORDS, "id==" + vappId);

		// A vApp that is already gone counts as success with a warning.
		if(vappRecordList.isEmpty()) {
			log.warn("Failed to find vapp {}", vappId);
			jobExecution.onWarning(new VappNotFoundException(vappId), null);
			return onSuccess(jobExecution, results);
		} else {
			try (VcloudClient client = vcloudConnector.acquire()) {

				final TaskType deleteVappTask;
				try {
					deleteVappTask = client._deleteVApp(vappId);
				} catch (Exception e) {
					Exception error = new FailedToDeleteVappException(vappId);
					log.warn("Failed to remove vapp {}", vappId);
					jobExecution.onWarning(error, e);
					return onSuccess(jobExecution, results);
				}

				// The delete task reports progress at 93. Delete failures, whether synchronous or
				// from the task, only warn and then complete the job.
				return nextStep(jobExecution, deleteVappTask.getId(), 93,

						(ignored, taskId) -> {
							log.debug("Removed vApp {}", vappId);
							return onSuccess(jobExecution, results);
						},

						(debugInfo, details, taskId, cause) -> {

							log.debug("Failed to delete vApp after template was created." +
											"DebugInfo = {}, details = {}, taskId = {}",
									debugInfo, details, taskId);

							log.warn("Failed to remove vapp {}", vappId);
							Exception error = new FailedToDeleteVappException(vappId);

							jobExecution.onWarning(error, cause);
							// The error callback returns nothing, so completion is handed back to
							// the job engine.
							jobEngine.resume(jobExecution, j -> onSuccess(jobExecution, results));
						}
				);
			}
		}
	}

	/**
	 * Locks the replicated vApp and powers it on once the lock is obtained. Fails the job if the vApp is locked.
	 *
	 * @return The new vApp replication information.
	 */
	protected VappReplicationInfo obtainVappLock(String vappReplicationId, JobExecution<VappReplicationInfo> jobExecution,
                                                 List<SingleVmReplicationInfo> results) {
		// Example: replication "r1" locks "vapp_r1". The same ID serialises power-on across jobs
		// for one vApp.
		String lockId = "vapp_" + vappReplicationId;
		log.debug("Obtaining lock: {}", lockId);

		// The lock is owned by this task's ID. If it cannot be obtained, the job fails with
		// VappLockedException and no power-on happens.
		return vappLocker.lock(lockId, defaultLockTimeout, jobExecution.task.id.toString(), jobExecution,
				                   unused -> powerOn(jobExecution, results),
				() -> jobExecution.onFail(new VappLockedException(vappReplicationId))
		);
	}

	/**
	 * Finds a free vApp template name in the given catalog. Collects the catalog items in the given catalog whose
	 * names start with the requested {@code sourceName} and either returns it, if no item has this name, or returns
	 * a name of kind {@code sourceName (<Number>)} where {@code <Number>} is a number from 1 to 19. If no such name
	 * is free, then returns a name of kind {@code sourceName-<randomUUID>}.
	 *
	 * @param destinationCatalogId destination catalog ID
	 * @param sourceName source name of the template
	 *
	 * @return a valid vAppTemplate name
	 */
	protected String resolveVAppTemplateName(String destinationCatalogId, String sourceName) {
		// The trailing "*" makes this a prefix query, so the result is a superset of the exact
		// candidate names. Only sourceName is encoded. Example: with "Web" and "Web (1)" taken,
		// the method returns "Web (2)".
		String filter = "name==" + RequestHelper.encode(sourceName) + "*;catalog==" + destinationCatalogId;

		final Collection<String> queryTemplates =
				(securityHolder.isAdmin() ? queryVcdVappTemplateNamesAdmin(filter) :
						queryVcdVappTemplateNamesUser(filter));

		if(!queryTemplates.contains(sourceName)) {
			return sourceName;
		}

		// Only suffixes 1 to 19 are tried. If all are taken, the name falls back to a random UUID
		// suffix.
		for(int i = 1; i < 20; i++) {
			String recoveredName = sourceName + " (" + i + ")";
			if(!queryTemplates.contains(recoveredName)) {
				return recoveredName;
			}
		}

		return sourceName + "-" + UUID.randomUUID().toString();
	}

	private List<QueryResultAdminCatalogItemRecordType> queryVcdCatalogItemsAdmin(String filter) {
		return vcloudInventoryService.queryAdmin(QueryType.ADMIN_CATALOG_ITEM, QueryFormat.RECORDS, filter);
	}

	private List<QueryResultCatalogItemRecordType> queryVcdCatalogItemsUser(String filter) {
		return vcloudInventoryService.query(QueryType.CATALOG_ITEM, QueryFormat.RECORDS, filter);
	}

	private Collection<String> queryVcdVappTemplateNamesAdmin(String filter) {
		return queryVcdCatalogItemsAdmin(filter).stream()
				.map(QueryResultAdminCatalogItemRecordType::getName)
				.collect(Collectors.toSet());
	}

	private Collection<String> queryVcdVappTemplateNamesUser(String filter) {
		return queryVcdCatalogItemsUser(filter).stream()
				.map(QueryResultCatalogItemRecordType::getName)
				.collect(Collectors.toSet());
	}

	/**
	 * Checks if a catalog item with the given ID is present in the given destination catalog ID.
	 *
	 * @param catalogItemId catalog item ID to check.
	 * @param destinationCatalogId destination catalog ID to check against.
	 * @return {@code true} if a catalog item with the given ID is found in the given catalog,
	 * 	{@code false} otherwise.
	 */
	private boolean destinationCatalogItemExists(String catalogItemId, String destinationCatalogId) {
		// The item ID is encoded for the filter, and the catalog ID is passed as given.
		String filter = "id==" + RequestHelper.encode(catalogItemId) + ";catalog==" + destinationCatalogId;
		final List<? extends QueryResultRecordType> catalogItemList =
				securityHolder.isAdmin() ? queryVcdCatalogItemsAdmin(filter) : queryVcdCatalogItemsUser(filter);


		return !catalogItemList.isEmpty();
	}

	private String findDestCatalogIdBySourceCatItemId(String sourceSite, String sourceCatalogItemId,
													  String replicationOwner, boolean isAdmin) {
		if(sourceCatalogItemId != null) {
			List<String> destinationCatalogIdList = vappReplicationRepo.findDestCatalogIdBySourceSiteAndSourceCatItemId(
					sourceSite, sourceCatalogItemId, replicationOwner, isAdmin);
			// When several earlier replications match, only the first returned catalog ID is used.
			return destinationCatalogIdList.isEmpty() ? null : destinationCatalogIdList.get(0);
		}

		return null;
	}

	/**
	 * Schedules the recovered vApp storage profile job when a storage profile is selected in the
	 * vCloud vApp migration settings, then completes the job.
	 */
	@Override
    protected VappReplicationInfo onSuccess(JobExecution<VappReplicationInfo> jobExecution, List<?> results) {

	    // The storage profile job is scheduled only for vCloud vApp settings with a profile
	    // selected. It is never scheduled for template or vCenter migrations, and it is scheduled
	    // before the base completion runs.
	    if (migrationSettings.isVcloudVappSettings()) {
            VappPlannedMigrationSettings settings = migrationSettings.asVcloudVappSettings();
            if (settings.storageProfileId != null) {
                jobFactory.recoveredVappStorageProfileJob(replicationId, settings.storageProfileId);
            }
        }

        return super.onSuccess(jobExecution, results);
    }

    /**
	 * Unlock the locked vApp.
	 *
	 * @see JobListener#onCompleted(Task)
	 */
	@Override
	public void onCompleted(Task<SingleVmReplicationInfo> completedTask) {
		vappLocker.releaseLock();
	}

	/**
	 * Returns a descriptor for a task, that will be displayed in the UI.
	 */
	@Override
	public WorkflowInfo getWorkflowInfo() {
		return new WorkflowInfo("migrate", "vappReplication", replicationId);
	}
}
