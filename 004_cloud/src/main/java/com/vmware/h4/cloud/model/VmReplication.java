/*
 * Holds the stored state of one VM replication as public final fields and turns it into API views.
 * toVmReplicationInfo resolves datastore, cluster and storage profile names itself from lookup
 * maps, including the names for each disk. toBaseVmInfo takes those names already resolved and
 * passes the disks through unchanged. Both build the same recovery info: a vCenter form for C2V, a
 * template form when the source is a template, and a plain VM form otherwise. Both also compute
 * health through determineHealth except for C2V, and equals, hashCode and toString share one field
 * set that leaves out four fields.
 */
package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.AbstractRecoveryInfo;
import com.vmware.h4.cloud.api.model.VcRecoveryInfo;
import com.vmware.h4.cloud.api.model.VmRecoveryInfo;
import com.vmware.h4.cloud.api.model.VmTemplateRecoveryInfo;
import com.vmware.h4.cloud.api.model.replication.ReplicationSlaProfile;
import com.vmware.h4.cloud.api.model.replication.TemplateSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.MetadataValue;
import com.vmware.h4.cloud.api.model.replication.vapp.VmStartupInfo;
import com.vmware.h4.cloud.api.model.replication.vm.CloudDestinationStateInfo;
import com.vmware.h4.cloud.api.model.replication.vm.DestinationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.OvfSection;
import com.vmware.h4.cloud.api.model.replication.vm.ReplicationDiskInfo;
import com.vmware.h4.cloud.api.model.replication.vm.SingleVmReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VimLocation;
import com.vmware.h4.cloud.api.model.replication.vm.VmGuestCustomizationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmNicDescriptor;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmSecurityTag;
import com.vmware.h4.cloud.api.model.replication.vm.VmSourceInfo;
import com.vmware.h4.cloud.vcloud.DatastoreLocation;
import com.vmware.h4.common.api.RecoveryState;
import com.vmware.h4.manager.api.replication.DataConnectionState;
import com.vmware.h4.manager.api.replication.OverallHealth;
import com.vmware.h4.replicator.api.replication.destination.DestinationStateInfo;
import com.vmware.h4.replicator.api.replication.source.SourceStateInfo;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Fields are assigned once in the constructor and never changed here, but lists and the map are
 * kept as the references passed in. If a caller mutates them afterwards, both this object's
 * contents and its hash change.
 */
public class VmReplication {
    public final String id;
    public final String managerReplicationId;
    public final String owner;
    public final String vmId;
    public final String vmName;
    public final String vmDescription;
    public final String vappReplicationId;
    public final String datastore;
    public final String datastoreMoref;
    public final String independentDiskVmMoref;
    public final String rtVmId;
    public final String storageProfile;
    /**
     * Only the policy UUIDs are stored; their display names come from the caller of either view
     * method.
     */
    public final UUID placementPolicy;
    public final UUID sizingPolicy;
    public final String vimServer;
    public final String vimServerUuid;
    public final String sourceVimServerUuid;
    public final String sourceVmMoref;
    public final VmStartupInfo startupInfo;
    public final Map<String, MetadataValue> metadata;
    public final String recoveredVmId;
    public final String recoveredVmMoref;
    public final RecoveryState recoveryState;
    public final String recoveredStorageProfile;
    public final VmSourceInfo sourceInfo;
    public final DestinationInfo destinationInfo;
    /**
     * lastUpdated and createdAt take part in equals, so two snapshots that differ only in these
     * timestamps compare unequal.
     */
    public final long lastUpdated;
    public final boolean isReversed;
    public final boolean isMigration;
    public final VmGuestCustomizationSettings vmGuestCustomizationSettings;
    public final List<OvfSection> vmOvfSections;
    public final List<VmSecurityTag> vmSecurityTags;
    /**
     * Boxed, so null is a possible value; equals compares it with Objects.equals.
     */
    public final Integer primaryNicIndex;
    public final List<VmNicDescriptor> nics;
    public final long createdAt;
    /**
     * C2V is the only value that changes behavior in this class: it selects VcRecoveryInfo and
     * skips determineHealth.
     */
    public final ReplicationType type;
    public final ReplicationSlaProfile slaProfile;
    public final boolean encryptedSourceVm;
    public final DataEngine dataEngine;
    public final String sourceVmTemplateId;
    public final String recoveredVmTemplateId;
    public final String recoveredVappTemplateId;
    public final String catalogId;
    public final String catalogName;
    public final TemplateSettings templateSettings;
    /**
     * Must be non-null when toVmReplicationInfo runs, since that method streams it; toBaseVmInfo
     * passes it on as it is.
     */
    public final List<ReplicationDiskInfo> replicationDisks;
    /**
     * Read together with rtVmId by determineHealth, where a non-null rtVmId with useRtVm false
     * forces RED.
     */
    public final boolean useRtVm;

    /**
     * Stores every argument as given except nics, and validates nothing. A null sourceInfo or
     * replicationDisks therefore fails only later, when a view method dereferences it.
     */
    public VmReplication(String id,
                         String managerReplicationId,
                         String owner,
                         String vmId,
                         String vmName,
                         String vmDescription,
                         String vappReplicationId,
                         VmStartupInfo startupInfo,
                         Map<String, MetadataValue> metadata,
                         String datastore,
                         String datastoreMoref,
                         String independentDiskVmMoref,
                         String rtVmId,
                         String storageProfile,
                         UUID placementPolicy,
                         UUID sizingPolicy,
                         String sourceVimServerUuid,
                         String sourceVmMoref,
                         String vimServer,
                         String vimServerUuid,
                         String recoveredVmId,
                         String recoveredVmMoref,
                         RecoveryState recoveryState,
                         String recoveredStorageProfile,
                         VmSourceInfo sourceInfo,
                         DestinationInfo destinationInfo,
                         long lastUpdated,
                         boolean isReversed,
                         boolean isMigration,
                         VmGuestCustomizationSettings vmGuestCustomizationSettings,
                         List<OvfSection> vmOvfSections,
                         List<VmSecurityTag> vmSecurityTags,
                         Integer primaryNicIndex,
                         List<VmNicDescriptor> nics,
                         long createdAt,
                         ReplicationType type,
                         ReplicationSlaProfile slaProfile,
                         boolean encryptedSourceVm,
                         DataEngine dataEngine,
                         String sourceVmTemplateId,
                         String recoveredVmTemplateId,
                         String recoveredVappTemplateId,
                         String catalogId,
                         String catalogName,
                         TemplateSettings templateSettings,
                         List<ReplicationDiskInfo> replicationDisks,
                         boolean useRtVm) {
        this.id = id;
        this.managerReplicationId = managerReplicationId;
        this.owner = owner;
        this.vmId = vmId;
        this.vmName = vmName;
        this.vmDescription = vmDescription;
        this.vappReplicationId = vappReplicationId;
        this.startupInfo = startupInfo;
        this.metadata = metadata;
        this.datastore = datastore;
        this.datastoreMoref = datastoreMoref;
        this.independentDiskVmMoref = independentDiskVmMoref;
        this.rtVmId = rtVmId;
        this.storageProfile = storageProfile;
        this.placementPolicy = placementPolicy;
        this.sizingPolicy = sizingPolicy;
        this.sourceVimServerUuid = sourceVimServerUuid;
        this.sourceVmMoref = sourceVmMoref;
        this.vimServer = vimServer;
        this.vimServerUuid = vimServerUuid;
        this.recoveredVmId = recoveredVmId;
        this.recoveredVmMoref = recoveredVmMoref;
        this.recoveryState = recoveryState;
        this.recoveredStorageProfile = recoveredStorageProfile;
        this.sourceInfo = sourceInfo;
        this.destinationInfo = destinationInfo;
        this.lastUpdated = lastUpdated;
        this.isReversed = isReversed;
        this.isMigration = isMigration;
        this.vmGuestCustomizationSettings = vmGuestCustomizationSettings;
        this.vmOvfSections = vmOvfSections;
        this.vmSecurityTags = vmSecurityTags;
        this.primaryNicIndex = primaryNicIndex;
        // A null nics becomes an empty list, so nics is never null. No other list or map parameter
        // gets this treatment, so vmOvfSections, vmSecurityTags, metadata and replicationDisks may
        // be null.
        this.nics = (nics != null) ? nics : Collections.emptyList();
        this.createdAt = createdAt;
        this.type = type;
        this.slaProfile = slaProfile;
        this.encryptedSourceVm = encryptedSourceVm;
        this.dataEngine = dataEngine;
        this.sourceVmTemplateId = sourceVmTemplateId;
        this.recoveredVmTemplateId = recoveredVmTemplateId;
        this.recoveredVappTemplateId = recoveredVappTemplateId;
        this.catalogId = catalogId;
        this.catalogName = catalogName;
        this.templateSettings = templateSettings;
        this.replicationDisks = replicationDisks;
        this.useRtVm = useRtVm;
    }

    /**
     * Returns null when there is no destination state or it carries no recovery info, and
     * otherwise forwards destinationState.recoveryInfo.optimizeUntil. Each recovery info built
     * below can therefore receive a null optimizeUntil.
     */
    protected Long getOptimizeUntil(DestinationStateInfo destinationState) {
        return destinationState != null && destinationState.recoveryInfo != null ? destinationState.recoveryInfo.optimizeUntil : null;
    }

    /**
     * Builds the full API view. storageProfileIdToName and datastoreMorefToDetails must be
     * non-null because they are dereferenced, while missing keys are allowed and yield null names.
     * sourceInfo must be non-null unless type is C2V, since its isTemplate flag both chooses the
     * recovery info and feeds determineHealth.
     */
    public SingleVmReplicationInfo toVmReplicationInfo(boolean isPaused,
                                                       VmReplicationSettings replicationSettings,
                                                       SourceStateInfo sourceState,
                                                       DestinationStateInfo destinationState,
                                                       DataConnectionState dataConnectionState,
                                                       OverallHealth overallHealth,
                                                       String recoveredVappId,
                                                       Map<String, String> storageProfileIdToName,
                                                       String placementPolicyName,
                                                       String sizingPolicyName,
                                                       Map<String, DatastoreLocation> datastoreMorefToDetails) {
        // Details for the config-files datastore. When this moref has no entry, the VimLocation
        // gets a null datastore name, cluster moref and cluster name instead of failing.
        DatastoreLocation configFilesDsDetails = datastoreMorefToDetails.get(this.datastoreMoref);
        // For recovery info, C2V gives VcRecoveryInfo with vimServerUuid and recoveredVmMoref.
        // Otherwise isTemplate true gives VmTemplateRecoveryInfo with the vApp template, VM
        // template and catalog ids, and false gives VmRecoveryInfo with recoveredStorageProfile
        // and its name from storageProfileIdToName. A null destinationState leaves the destination
        // state null. Replication settings get this object's templateSettings attached, and guest
        // customization goes out as its computerName plus the result of sanitize().
        return new SingleVmReplicationInfo(id, owner,
                vmId, vmName,
                sourceInfo,
                destinationInfo,
                storageProfile,
                storageProfileIdToName.get(storageProfile),
                placementPolicy,
                placementPolicyName,
                sizingPolicy,
                sizingPolicyName,
                new VimLocation(vimServer, vimServerUuid, datastore, datastoreMoref,
                        configFilesDsDetails != null ? configFilesDsDetails.dsName : null,
                        configFilesDsDetails != null ? configFilesDsDetails.dsClusterMoref : null,
                        configFilesDsDetails != null ? configFilesDsDetails.dsClusterName : null),
                isPaused,
                replicationSettings == null ? null : replicationSettings.withTemplateSettings(this.templateSettings),
                startupInfo,
                metadata,
                sourceState,
                destinationState == null ? null : new CloudDestinationStateInfo(destinationState,
                        type == ReplicationType.C2V ?
                                (AbstractRecoveryInfo) new VcRecoveryInfo(vimServerUuid, recoveredVmMoref, recoveryState, getOptimizeUntil(destinationState)) :
                                sourceInfo.isTemplate ?
                                        (AbstractRecoveryInfo) new VmTemplateRecoveryInfo(recoveredVappId, recoveredVappTemplateId, recoveredVmId, recoveredVmTemplateId, catalogId, catalogName,
                                                recoveryState, getOptimizeUntil(destinationState)) :
                                        (AbstractRecoveryInfo) new VmRecoveryInfo(recoveredVappId, recoveredVmId, recoveryState, recoveredStorageProfile,
                                                storageProfileIdToName.get(recoveredStorageProfile), getOptimizeUntil(destinationState))),
                dataConnectionState,
                type == ReplicationType.C2V ? overallHealth :
                        determineHealth(overallHealth, dataConnectionState, recoveryState, sourceInfo.isTemplate, isPaused),
                lastUpdated,
                isReversed,
                vappReplicationId,
                (vmGuestCustomizationSettings != null) ? vmGuestCustomizationSettings.computerName : null,
                vmDescription,
                isMigration,
                slaProfile,
                encryptedSourceVm,
                vmGuestCustomizationSettings != null ? vmGuestCustomizationSettings.sanitize() : null,
                replicationDisks.stream().map(d -> {
                    // Each disk is looked up by its own datastoreMoref, which can differ from the
                    // config-files datastore used for the VimLocation.
                    DatastoreLocation details = datastoreMorefToDetails.get(d.datastoreMoref);
                    // Without details the disk record is reused as it is; with details, three
                    // with-calls add the datastore name, cluster moref and cluster name.
                    ReplicationDiskInfo diskInfo = details == null ? d :
                            d.withDatastoreName(details.dsName)
                                    .withDsClusterMoref(details.dsClusterMoref)
                                    .withDsClusterName(details.dsClusterName);
                    // The storage profile name is applied in both branches and keyed by the disk's
                    // storageProfile, so an id absent from the map gives a null name.
                    return diskInfo.withStorageProfileName(storageProfileIdToName.get(d.storageProfile));
                }).collect(Collectors.toList()),
                rtVmId,
                useRtVm);
    }

    /**
     * Produces the same view as toVmReplicationInfo, but the caller passes in every display name,
     * so no map lookups happen here. replicationDisks go out without datastore or storage profile
     * names added. The recovered storage profile name comes from recoveredStorageProfileName
     * instead of a lookup.
     */
    public VmReplicationInfo toBaseVmInfo(boolean isPaused,
                                          VmReplicationSettings replicationSettings,
                                          SourceStateInfo sourceState,
                                          DestinationStateInfo destinationState,
                                          DataConnectionState dataConnectionState,
                                          OverallHealth overallHealth,
                                          String recoveredVappId,
                                          String datastoreName,
                                          String dsClusterMoref,
                                          String dsClusterName,
                                          String storageProfileName,
                                          String placementPolicyName,
                                          String sizingPolicyName,
                                          String recoveredStorageProfileName) {
        // The recovery info choice and the health choice repeat those in toVmReplicationInfo. A
        // change to either branch needs the same change in the other method, or the two views will
        // disagree.
        return new VmReplicationInfo(id, owner,
                vmId, vmName,
                isPaused,
                replicationSettings == null ? null : replicationSettings.withTemplateSettings(templateSettings),
                startupInfo,
                metadata,
                sourceState,
                destinationState == null ? null : new CloudDestinationStateInfo(destinationState,
                        type == ReplicationType.C2V ?
                                (AbstractRecoveryInfo) new VcRecoveryInfo(vimServerUuid, recoveredVmMoref, recoveryState, getOptimizeUntil(destinationState)) :
                                sourceInfo.isTemplate ?
                                        (AbstractRecoveryInfo) new VmTemplateRecoveryInfo(recoveredVappId, recoveredVappTemplateId, recoveredVmId, recoveredVmTemplateId, catalogId, catalogName,
                                                recoveryState, getOptimizeUntil(destinationState)) :
                                        (AbstractRecoveryInfo) new VmRecoveryInfo(recoveredVappId, recoveredVmId, recoveryState, recoveredStorageProfile,
                                                recoveredStorageProfileName, getOptimizeUntil(destinationState))
                ),
                dataConnectionState,
                type == ReplicationType.C2V ? overallHealth :
                        determineHealth(overallHealth, dataConnectionState, recoveryState, sourceInfo.isTemplate, isPaused),
                lastUpdated,
                isReversed,
                storageProfile,
                storageProfileName,
                placementPolicy,
                placementPolicyName,
                sizingPolicy,
                sizingPolicyName,
                new VimLocation(vimServer, vimServerUuid, datastore, datastoreMoref, datastoreName, dsClusterMoref, dsClusterName),
                (vmGuestCustomizationSettings != null) ? vmGuestCustomizationSettings.computerName : null,
                vmDescription,
                isMigration,
                slaProfile,
                encryptedSourceVm,
                vmGuestCustomizationSettings != null ? vmGuestCustomizationSettings.sanitize() : null,
                replicationDisks,
                rtVmId,
                useRtVm);
    }

    /**
     * Adjusts the manager-reported health for non-C2V replications. Example: a template source,
     * not paused, with POWERED_OFF, YELLOW and a null rtVmId gives GREEN. The same inputs with
     * rtVmId set and useRtVm false give RED.
     */
    protected OverallHealth determineHealth(OverallHealth h4Health, DataConnectionState dataConnectionState, RecoveryState recoveryState, boolean isTemplate, boolean isPaused) {
        // True when the data connection is FINISHED while recovery is still NOT_STARTED.
        boolean incompleteVcdRecovery = recoveryState == RecoveryState.NOT_STARTED && dataConnectionState == DataConnectionState.FINISHED;
        // True when rtVmId is present but useRtVm is false; this flag or the one above makes the
        // result RED.
        boolean incompleteUpgradeToRtVm = rtVmId != null && !useRtVm;
        // Only YELLOW is raised to GREEN, and only for an unpaused template whose data connection
        // is POWERED_OFF; a paused template keeps YELLOW.
        if (isTemplate && !isPaused && dataConnectionState == DataConnectionState.POWERED_OFF && h4Health == OverallHealth.YELLOW) {
            h4Health = OverallHealth.GREEN;
        }
        // RED from either flag wins over any h4Health, including one just raised to GREEN.
        return incompleteVcdRecovery || incompleteUpgradeToRtVm ? OverallHealth.RED : h4Health;
    }

    /**
     * Only C2V is singled out in this class; V2C and C2C share the template or VM recovery info
     * and the determineHealth path.
     */
    public enum ReplicationType {
        C2V,
        V2C,
        C2C
    }

    /**
     * Prints every field except vmSecurityTags, sourceVmTemplateId, recoveredStorageProfile and
     * useRtVm, which are the same fields equals ignores.
     */
    @Override
    public String toString() {
        return "VmReplication{" +
                "id='" + id + '\'' +
                ", managerReplicationId='" + managerReplicationId + '\'' +
                ", owner='" + owner + '\'' +
                ", vmId='" + vmId + '\'' +
                ", vmName='" + vmName + '\'' +
                ", vmDescription='" + vmDescription + '\'' +
                ", vappReplicationId='" + vappReplicationId + '\'' +
                ", datastore='" + datastore + '\'' +
                ", datastoreMoref='" + datastoreMoref + '\'' +
                ", independentDiskVmMoref='" + independentDiskVmMoref + '\'' +
                ", rtVmId='" + rtVmId + '\'' +
                ", storageProfile='" + storageProfile + '\'' +
                ", placementPolicy=" + placementPolicy +
                ", sizingPolicy=" + sizingPolicy +
                ", vimServer='" + vimServer + '\'' +
                ", vimServerUuid='" + vimServerUuid + '\'' +
                ", sourceVimServerUuid='" + sourceVimServerUuid + '\'' +
                ", sourceVmMoref='" + sourceVmMoref + '\'' +
                ", startupInfo=" + startupInfo +
                ", metadata=" + metadata +
                ", recoveredVmId='" + recoveredVmId + '\'' +
                ", recoveredVmMoref='" + recoveredVmMoref + '\'' +
                ", recoveryState=" + recoveryState +
                ", sourceInfo=" + sourceInfo +
                ", destinationInfo=" + destinationInfo +
                ", lastUpdated=" + lastUpdated +
                ", isReversed=" + isReversed +
                ", isMigration=" + isMigration +
                ", vmGuestCustomizationSettings=" + vmGuestCustomizationSettings +
                ", vmOvfSections=" + vmOvfSections +
                ", primaryNicIndex=" + primaryNicIndex +
                ", nics=" + nics +
                ", createdAt=" + createdAt +
                ", type=" + type +
                ", slaProfile=" + slaProfile +
                ", encryptedSourceVm=" + encryptedSourceVm +
                ", dataEngine=" + dataEngine +
                ", recoveredVmTemplateId='" + recoveredVmTemplateId + '\'' +
                ", recoveredVappTemplateId='" + recoveredVappTemplateId + '\'' +
                ", catalogId='" + catalogId + '\'' +
                ", catalogName='" + catalogName + '\'' +
                ", templateSettings=" + templateSettings +
                ", replicationDisks=" + replicationDisks +
                '}';
    }

    /**
     * Uses getClass, so a subclass instance never equals a plain VmReplication. vmSecurityTags,
     * sourceVmTemplateId, recoveredStorageProfile and useRtVm are not compared, so objects that
     * differ only in those fields are equal. Enum fields are compared with ==.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VmReplication that = (VmReplication) o;
        return lastUpdated == that.lastUpdated &&
                isReversed == that.isReversed &&
                isMigration == that.isMigration &&
                createdAt == that.createdAt &&
                encryptedSourceVm == that.encryptedSourceVm &&
                Objects.equals(id, that.id) &&
                Objects.equals(managerReplicationId, that.managerReplicationId) &&
                Objects.equals(owner, that.owner) &&
                Objects.equals(vmId, that.vmId) &&
                Objects.equals(vmName, that.vmName) &&
                Objects.equals(vmDescription, that.vmDescription) &&
                Objects.equals(vappReplicationId, that.vappReplicationId) &&
                Objects.equals(datastore, that.datastore) &&
                Objects.equals(datastoreMoref, that.datastoreMoref) &&
                Objects.equals(independentDiskVmMoref, that.independentDiskVmMoref) &&
                Objects.equals(rtVmId, that.rtVmId) &&
                Objects.equals(storageProfile, that.storageProfile) &&
                Objects.equals(placementPolicy, that.placementPolicy) &&
                Objects.equals(sizingPolicy, that.sizingPolicy) &&
                Objects.equals(vimServer, that.vimServer) &&
                Objects.equals(vimServerUuid, that.vimServerUuid) &&
                Objects.equals(sourceVimServerUuid, that.sourceVimServerUuid) &&
                Objects.equals(sourceVmMoref, that.sourceVmMoref) &&
                Objects.equals(startupInfo, that.startupInfo) &&
                Objects.equals(metadata, that.metadata) &&
                Objects.equals(recoveredVmId, that.recoveredVmId) &&
                Objects.equals(recoveredVmMoref, that.recoveredVmMoref) &&
                recoveryState == that.recoveryState &&
                Objects.equals(sourceInfo, that.sourceInfo) &&
                Objects.equals(destinationInfo, that.destinationInfo) &&
                Objects.equals(vmGuestCustomizationSettings, that.vmGuestCustomizationSettings) &&
                Objects.equals(vmOvfSections, that.vmOvfSections) &&
                Objects.equals(primaryNicIndex, that.primaryNicIndex) &&
                Objects.equals(nics, that.nics) &&
                type == that.type &&
                Objects.equals(slaProfile, that.slaProfile) &&
                dataEngine == that.dataEngine &&
                Objects.equals(recoveredVmTemplateId, that.recoveredVmTemplateId) &&
                Objects.equals(recoveredVappTemplateId, that.recoveredVappTemplateId) &&
                Objects.equals(catalogId, that.catalogId) &&
                Objects.equals(catalogName, that.catalogName) &&
                Objects.equals(templateSettings, that.templateSettings) &&
                Objects.equals(replicationDisks, that.replicationDisks);
    }

    /**
     * Hashes exactly the fields that equals compares, so equal objects always share a hash code.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, managerReplicationId, owner, vmId, vmName, vmDescription, vappReplicationId, datastore,
                datastoreMoref, independentDiskVmMoref, rtVmId, storageProfile, placementPolicy, sizingPolicy, vimServer, vimServerUuid,
                sourceVimServerUuid, sourceVmMoref, startupInfo, metadata, recoveredVmId, recoveredVmMoref, recoveryState, sourceInfo, destinationInfo,
                lastUpdated, isReversed, isMigration, vmGuestCustomizationSettings, vmOvfSections, primaryNicIndex, nics, createdAt, type,
                slaProfile, encryptedSourceVm, dataEngine, recoveredVmTemplateId, recoveredVappTemplateId, catalogId, catalogName, templateSettings, replicationDisks);
    }
}
