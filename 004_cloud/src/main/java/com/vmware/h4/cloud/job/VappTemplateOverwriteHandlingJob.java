/*
 * Replaces a template replication whose source vApp template was overwritten by a new template. It
 * starts a new replication from the new template with settings copied from the old one, then gives
 * it the old owner and carries over per-VM guest customization and network settings, matching VMs
 * by name. Next it migrates the new replication into the old destination catalog, gives the new
 * destination template the old template's owner, and stops the old replication. The steps chain
 * through fork callbacks, each child job's first result feeding the next protected method, and all
 * of them read the two constructor fields. The old replication's first VM replication supplies the
 * destination, policy, RPO and catalog data, so the old replication needs at least one VM
 * replication.
 */
package com.vmware.h4.cloud.job;

import com.vmware.h4.cloud.api.model.VmTemplateRecoveryInfo;
import com.vmware.h4.cloud.api.model.replication.CloudReplicationSettings;
import com.vmware.h4.cloud.api.model.replication.ReplicationDestination;
import com.vmware.h4.cloud.api.model.replication.ReplicationSource;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppReplicationNetworkSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VappReplicationGuestCustomizationSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VappReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vapp.VappTemplatePlannedMigrationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.StorageProfileSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmDiskSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmNetworkSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationGuestCustomizationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationInfo;
import com.vmware.h4.cloud.model.DataEngine;
import com.vmware.h4.cloud.replication.LocalVappReplicationService;
import com.vmware.h4.cloud.repo.VappReplicationRepo;
import com.vmware.h4.cloud.vcloud.inventory.LocalVcloudInventoryService;
import com.vmware.h4.jobengine.Job;
import com.vmware.h4.jobengine.JobExecution;
import com.vmware.h4.manager.api.replication.reconfigure.ChownSettings;
import com.vmware.rest.client.util.RequestHelper;
import com.vmware.vcloud.api.rest.schema_v1_5.QueryResultAdminCatalogItemRecordType;
import com.vmware.vcloud.client.VcloudClient;
import com.vmware.vcloud.client.query.QueryFormat;
import com.vmware.vcloud.client.query.QueryType;
import com.vmware.vcloud.client.util.VcdApiUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class VappTemplateOverwriteHandlingJob extends C4BaseJob implements Job<VappReplicationInfo> {

    private static final Logger log = LoggerFactory.getLogger(VappTemplateOverwriteHandlingJob.class);

    @Autowired
    protected LocalVappReplicationService replicationService;
    @Autowired
    protected VappReplicationRepo vappReplicationRepo;
    @Autowired
    protected LocalVcloudInventoryService vcloudInventoryService;

    /**
     * Id of the template that replaced the old source; it becomes the source of the new
     * replication.
     */
    protected String newSourceTemplateId;
    /**
     * Old replication whose settings, owner, destination catalog and VM list are copied from, and
     * which is stopped in the last step.
     */
    protected VappReplicationInfo existingTemplateReplication;

    public VappTemplateOverwriteHandlingJob(String newSourceTemplateId, VappReplicationInfo
            existingTemplateReplication) {
        this.newSourceTemplateId = newSourceTemplateId;
        this.existingTemplateReplication = existingTemplateReplication;
    }

    /**
     * Builds the new replication's settings from the old one, then starts the chain that runs
     * every later step and returns the new replication.
     */
    @Override
    public VappReplicationInfo execute(JobExecution<VappReplicationInfo> jobExecution) {
        log.info("Source template {} for replication {} has been overwritten by template {}",
                existingTemplateReplication.source.vappId, existingTemplateReplication.id, newSourceTemplateId);

        CloudReplicationSettings replicationSettings = createCloudReplicationSettings();

        return startReplicationWithUpdatedTemplate(jobExecution, replicationSettings);
    }

    protected VappReplicationInfo startReplicationWithUpdatedTemplate(JobExecution<VappReplicationInfo> jobExecution,
            CloudReplicationSettings replicationSettings) {
        ReplicationSource.VcloudSourceVappTemplate sourceInfo = replicationSettings.source.asVappTemplate();
        log.info("Starting a new replication for template {} with active replication {}", sourceInfo.vappTemplateId,
                existingTemplateReplication.id);
        VappReplicationJob vappReplicationJob = jobFactory.mkStartVappReplicationJob(replicationSettings,
                DataEngine.HBRSRV, Optional.empty());

        // The start job reports progress in the 0–30 range. Its callback takes the first result,
        // which is the new replication, and gives it the old replication's owner.
        return fork(jobExecution, 0, 30, vappReplicationJob, results -> changeReplicationOwner(jobExecution,
                results.get(0), existingTemplateReplication.owner));
    }

    protected VappReplicationInfo changeReplicationOwner(JobExecution<VappReplicationInfo> jobExecution, VappReplicationInfo
            newVappReplication, String owner) {
        ChownSettings settings = new ChownSettings(owner);
        // Reassigned to the returned info so that later steps work on the post-chown state.
        newVappReplication = replicationService.vappChown(newVappReplication.id, settings);

        jobExecution.onProgress(30);
        return mapRecoverySettings(jobExecution, newVappReplication);
    }

    protected VappReplicationInfo mapRecoverySettings(JobExecution<VappReplicationInfo> jobExecution,
            VappReplicationInfo newVappReplication) {
        // VMs are matched by name because the new template's VMs have new ids. For example, new
        // VMs web→x and app→y give {web:x, app:y}. Collectors.toMap throws IllegalStateException
        // if two new VMs share a name.
        Map<String, String> newVmNameToVmIdMap = newVappReplication.vmReplications.stream()
                .collect(Collectors.toMap(vmReplicationInfo -> vmReplicationInfo.vmName, vmReplicationInfo -> vmReplicationInfo.vmId));
        // Keeps only old VM replications whose name still exists in the new template. In the
        // example, old VMs web and db leave only web.
        List<VmReplicationInfo> existingVmReplications = existingTemplateReplication.vmReplications.stream()
                .filter(vmReplication -> newVmNameToVmIdMap.containsKey(vmReplication.vmName))
                .collect(Collectors.toList());

        replaceGuestCustomizationSettings(newVappReplication.id, newVmNameToVmIdMap, existingVmReplications);

        jobExecution.onProgress(30);
        return replaceVappNetworkSettings(jobExecution, newVappReplication, newVmNameToVmIdMap, existingVmReplications);
    }

    protected VappReplicationInfo replaceVappNetworkSettings(JobExecution<VappReplicationInfo> jobExecution,
            VappReplicationInfo newVappReplication, Map<String, String> newVmNameToVmIdMap, List<VmReplicationInfo> existingVmReplications) {
        // The old failover settings are reused as a whole, and only their per-VM map is re-keyed
        // to the new VM ids. The second constructor argument is passed as null.
        VAppReplicationNetworkSettings existingVappReplicationNetworkSettings = vappReplicationRepo
                .getNetworkSettings(existingTemplateReplication.id);
        Map<String, VmNetworkSettings> newVmNetworkSettings = getMappedVmNetworkSettings(newVmNameToVmIdMap,
                existingVmReplications, existingVappReplicationNetworkSettings.failoverSettings.vmNetworkSettings);
        VAppReplicationNetworkSettings newVappReplicationNetworkSettings = new VAppReplicationNetworkSettings(
                existingVappReplicationNetworkSettings.failoverSettings.withVmNetworkSettingsMap(newVmNetworkSettings), null);

        VappUpdateNetworkSettingsJob vAppUpdateNetworkSettingsJob = jobFactory
                .mkUpdateVappNetworkSettingsJob(newVappReplication.id, newVappReplicationNetworkSettings);
        // Runs in the 30–35 progress range. The first result holds the network settings as stored
        // for the new replication, and these feed the migration settings.
        return fork(jobExecution, 30, 35, vAppUpdateNetworkSettingsJob,
                results -> migrateTemplateReplication(jobExecution, newVappReplication, results.get(0)));
    }

    protected VappReplicationInfo migrateTemplateReplication(JobExecution<VappReplicationInfo> jobExecution,
            VappReplicationInfo newVappReplication, VAppReplicationNetworkSettings updatedNetworkSettings) {
        VappTemplatePlannedMigrationSettings migrationSettings = createMigrationSettings(
                updatedNetworkSettings.failoverSettings.vAppNetworkSettings,
                updatedNetworkSettings.failoverSettings.vmNetworkSettings);
        // Without a destination catalog there is nowhere to migrate to, so the migration and owner
        // change are skipped and the chain goes straight to stopping the old replication.
        if (migrationSettings.catalogId == null) {
            log.warn("Could not acquire destination catalog id for template "
                            + "replication '{}'. Template '{}' will not be automatically migrated.", newVappReplication.id,
                    newVappReplication.source.vappId);
            return stopOldReplication(jobExecution, newVappReplication);
        }

        // Read before forking so that the migration callback can capture the value.
        String ownerOfOldTemplateId = getOldDestinationTemplateOwner();
        log.info("Attempting an automatic migration for template replication '{}', to destination catalog '{}', on site '{}'",
                newVappReplication.id, migrationSettings.catalogId, newVappReplication.destination.site);
        VappPlannedMigrationJob vAppPlannedMigrationJob = jobFactory.mkVappPlannedMigrationJob(newVappReplication.id,
                true, migrationSettings, null);
        // Migration takes the largest progress range, 35–85. Its result is the new replication
        // with the migrated destination state.
        return fork(jobExecution, 35, 85, vAppPlannedMigrationJob,
                results -> changeDestinationTemplateOwner(jobExecution, results.get(0), ownerOfOldTemplateId));
    }

    protected VappReplicationInfo changeDestinationTemplateOwner(JobExecution<VappReplicationInfo> jobExecution,
            VappReplicationInfo newVappReplication, String ownerOfOldTemplateId) {
        // Reads the migrated template id from the first VM replication's recovery info. This
        // assumes the info is a VmTemplateRecoveryInfo and that the list is not empty.
        String newDestinationVAppTemplateId = ((VmTemplateRecoveryInfo) newVappReplication.vmReplications
                .get(0).destinationState.recoveryInfo).vAppTemplateId;
        // A null owner means the old catalog item could not be found, so the new template keeps
        // its current owner.
        if (ownerOfOldTemplateId != null) {
            try (VcloudClient vcd = vcloudConnector.acquireAdmin()) {
                vcd.changeVAppTemplateOwner(newDestinationVAppTemplateId, ownerOfOldTemplateId);
                log.info("Successfully changed the owner of vApp template {} to match"
                        + " previous destination vApp template's owner ({}).", newDestinationVAppTemplateId, ownerOfOldTemplateId);
            } catch (Exception e) {
                log.warn("Unable to update the recovered vApp template ({}) owner to {}. Leaving owner to be System.",
                        newDestinationVAppTemplateId, ownerOfOldTemplateId, e);
            }
        }
        jobExecution.onProgress(90);
        return stopOldReplication(jobExecution, newVappReplication);
    }

    protected VappReplicationInfo stopOldReplication(JobExecution<VappReplicationInfo> jobExecution,
            VappReplicationInfo newVAppReplication) {
        log.info("Attempting to stop the old replication '{}', with the outdated template '{}' as source.",
                existingTemplateReplication.id, existingTemplateReplication.source.vappId);
        VappStopJob stopReplicationJob = jobFactory.mkStopVappReplicationJob(existingTemplateReplication.id);
        // The stop job's result is ignored. The whole workflow returns the new replication.
        return fork(jobExecution, 90, 100, stopReplicationJob,
                unused -> newVAppReplication);
    }

    /**
     * Copies the old replication's destination site, VDC, policies and per-VM disk storage
     * profiles. Only the source template id changes, to the new template. The storage map is keyed
     * by the old replications' VM ids, and toMap throws if two of them share an id.
     */
    protected CloudReplicationSettings createCloudReplicationSettings() {
        VmReplicationInfo vmReplicationInfo = getExistingVmReplication();
        Map<String, StorageProfileSettings> vmDiskSettings = existingTemplateReplication.vmReplications.stream()
                .collect(Collectors.toMap(k -> k.vmId, v -> new StorageProfileSettings(v.storageProfile,
                v.replicationDisks.stream().map(d -> new VmDiskSettings(d.diskKey, d.storageProfile)).collect(Collectors.toList()))));

        return new CloudReplicationSettings(
                new ReplicationSource.VcloudSourceVappTemplate(existingTemplateReplication.source.site, newSourceTemplateId),
                new ReplicationDestination.VcloudDestination(existingTemplateReplication.destination.site, existingTemplateReplication.destination.vdcId,
                        vmReplicationInfo.storageProfile, vmReplicationInfo.placementPolicy, vmReplicationInfo.sizingPolicy,
                        vmDiskSettings),
                "Automatically created replication, because of overwritten source template.",
                vmReplicationInfo.settings.rpo, vmReplicationInfo.settings.dataConnectionType, vmReplicationInfo.settings.quiesced,
                null, vmReplicationInfo.settings.targetDiskType, vmReplicationInfo.settings.initialSyncTime, false,
                vmReplicationInfo.slaProfile == null ? null : vmReplicationInfo.slaProfile.id,
                vmReplicationInfo.settings.templateSettings);
    }

    protected VappTemplatePlannedMigrationSettings createMigrationSettings(VAppNetworkSettings vAppNetworkSettings,
            Map<String, VmNetworkSettings> vmNetworkSettingsMap) {
        // Targets the catalog that held the old replication's recovered template, taken from its
        // first VM replication. The copySecurityTags flag is also taken from that VM replication.
        String destinationCatalogId = ((VmTemplateRecoveryInfo) getExistingVmReplication().destinationState.recoveryInfo).catalogId;
        Boolean copySecurityTags = getExistingVmReplication().settings.templateSettings.copySecurityTags;
        return new VappTemplatePlannedMigrationSettings(destinationCatalogId, vAppNetworkSettings, vmNetworkSettingsMap,
                copySecurityTags);
    }

    /**
     * Builds a full GC map for the new VMs. Matched VMs keep their old settings and all other VMs
     * get defaults. For example, old {web:a, db:b} with settings {a:S} and new {web:x, app:y}
     * gives {x:S, y:DEFAULT}. If no old VM name matches, nothing is replaced at all.
     */
    protected void replaceGuestCustomizationSettings(String vAppTemplateReplicationId,
            Map<String, String> newVmNameToVmIdMap, List<VmReplicationInfo> existingVmReplications) {
        if (!existingVmReplications.isEmpty()) {
            VappReplicationGuestCustomizationSettings existingVappReplicationGCSettings = replicationService
                    .getEffectiveGuestCustomization(existingTemplateReplication.id);
            Map<String, VmReplicationGuestCustomizationSettings> existingVmReplicationGCMap
                    = existingVappReplicationGCSettings.vmGuestCustomizationSettings;
            Map<String, VmReplicationGuestCustomizationSettings> updatedVmGCSettings = new HashMap<>();
            // If the old replication has no per-VM GC settings, this block is skipped and every
            // new VM gets the defaults from the loop below.
            if (existingVmReplicationGCMap != null && !existingVmReplicationGCMap.isEmpty()) {
                //Add the existing vm-id guest customization settings mapped with new vm-id
                existingVmReplications.forEach(vmReplication -> {
                    VmReplicationGuestCustomizationSettings vmGCSettings
                            = VmReplicationGuestCustomizationSettings.DEFAULT_VM_REPLICATION_GC_SETTINGS;
                    if (existingVmReplicationGCMap.containsKey(vmReplication.vmId)) {
                        vmGCSettings = existingVmReplicationGCMap.get(vmReplication.vmId);
                    }
                    // The name lookup always succeeds, because existingVmReplications was filtered
                    // to names present in the map.
                    updatedVmGCSettings.put(newVmNameToVmIdMap.get(vmReplication.vmName), vmGCSettings);
                });
            }
            //add missing vms
            newVmNameToVmIdMap.forEach((vmName, vmId) -> {
                if (!updatedVmGCSettings.containsKey(vmId)) {
                    updatedVmGCSettings.put(vmId,
                            VmReplicationGuestCustomizationSettings.DEFAULT_VM_REPLICATION_GC_SETTINGS);
                }
            });

            replicationService.replaceGuestCustomizationSettings(vAppTemplateReplicationId,
                    new VappReplicationGuestCustomizationSettings(updatedVmGCSettings));
        }
    }

    /**
     * Same re-keying as for guest customization, from old VM id to new VM id via the VM name, with
     * defaults for unmatched VMs. Unlike that method, it always returns an entry for every new VM,
     * even when no old VM matches.
     */
    protected Map<String, VmNetworkSettings> getMappedVmNetworkSettings(Map<String, String> newVmNameToVmIdMap,
            List<VmReplicationInfo> existingVmReplications, Map<String, VmNetworkSettings> vmNetworkSettingsMap) {
        Map<String, VmNetworkSettings> updatedVmNetworkSettings = new HashMap<>();
        if (vmNetworkSettingsMap != null && !vmNetworkSettingsMap.isEmpty()) {
            //Add the existing vm-id network settings mapped with new vm-id
            existingVmReplications.forEach(vmReplication -> {
                VmNetworkSettings vmNetworkSettings;
                if (vmNetworkSettingsMap.containsKey(vmReplication.vmId)) {
                    vmNetworkSettings = vmNetworkSettingsMap.get(vmReplication.vmId);
                } else {
                    vmNetworkSettings = VmNetworkSettings.DEFAULT_VM_NETWORK_SETTINGS;
                }
                updatedVmNetworkSettings.put(newVmNameToVmIdMap.get(vmReplication.vmName), vmNetworkSettings);
            });
        }
        //add missing vm-ids
        newVmNameToVmIdMap.forEach((vmName, vmId) -> {
            if (!updatedVmNetworkSettings.containsKey(vmId)) {
                updatedVmNetworkSettings.put(vmId, VmNetworkSettings.DEFAULT_VM_NETWORK_SETTINGS);
            }
        });
        return updatedVmNetworkSettings;
    }

    /**
     * Throws IndexOutOfBoundsException if the old replication has no VM replications.
     */
    protected VmReplicationInfo getExistingVmReplication() {
        return existingTemplateReplication.vmReplications.get(0);
    }

    /**
     * Looks up the owner of the old destination catalog item through an admin catalog-item query.
     * It returns null if the item id or catalog id is missing or if no record matches.
     */
    protected String getOldDestinationTemplateOwner() {
        String oldDestTemplateOwnerId = null;
        String destinationCatalogItemId = existingTemplateReplication.destination.destinationCatalogItemId;
        String destinationCatalogId = ((VmTemplateRecoveryInfo) getExistingVmReplication().destinationState.recoveryInfo).catalogId;
        if (destinationCatalogItemId != null && destinationCatalogId != null) {
            String filter = "id==" + RequestHelper.encode(destinationCatalogItemId)
                    + ";catalog==" + destinationCatalogId;
            List<QueryResultAdminCatalogItemRecordType> destinationCatalogItemList = vcloudInventoryService.queryAdmin(
                    QueryType.ADMIN_CATALOG_ITEM, QueryFormat.RECORDS, filter);
            if (!destinationCatalogItemList.isEmpty()) {
                // Only the first matching record is used, and its owner href is turned into an id.
                oldDestTemplateOwnerId = VcdApiUtil.href2id(destinationCatalogItemList.get(0).getOwner());
            }
        }
        return oldDestTemplateOwnerId;
    }
}
