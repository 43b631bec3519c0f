/*
 * Carries a snapshot of one VM replication as returned by the cloud API. It holds identity and
 * owner, VM details, settings, source and destination state, connection and overall health,
 * destination storage and compute policies, the vCenter Server location and guest customization.
 * Instances are immutable: the JSON constructor sets every field directly, and each derived view
 * (withStates, withStorageProfile, sanitized) calls that same constructor, copying every field
 * except the ones it replaces. A new field therefore has to be threaded through the constructor
 * and all three derived calls in the same position. It also has to be added to equals, hashCode
 * and toString, which list the fields by hand.
 */
package com.vmware.h4.cloud.api.model.replication.vm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.cloud.api.model.replication.ReplicationSlaProfile;
import com.vmware.h4.cloud.api.model.replication.vapp.MetadataValue;
import com.vmware.h4.cloud.api.model.replication.vapp.VmStartupInfo;
import com.vmware.h4.manager.api.replication.DataConnectionState;
import com.vmware.h4.manager.api.replication.OverallHealth;
import com.vmware.h4.replicator.api.replication.source.SourceStateInfo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

@ApiModel(description = "Represents information related a VM replication.")
public class VmReplicationInfo {

    /**
     * Replication-level identifier; equals compares it like any other field, so two snapshots of
     * the same replication differ when any other field differs.
     */
    @ApiModelProperty(value = "The VM-level replication ID.", example = "C4-11111111-af9d-446a-8599-5b693842c4a3")
    public final String id;

    @Since("4.3")
    @ApiModelProperty(value = "The organisation that owns the replication", example = "org1@site1")
    public final String owner;

    @ApiModelProperty(value = "VMware Cloud Director VM ID.", example = "d1d9739f-9e3b-4c24-9cbb-3a9fdddaf47c")
    public final String vmId;

    @ApiModelProperty(value = "VMware Cloud Director VM name.", example = "my vm 1")
    public final String vmName;

    /**
     * Primitive; withStates is the only method here that replaces it.
     */
    @ApiModelProperty(value = "Indicates whether the underlying VM replication is paused.", example = "false")
    public final boolean isPaused;

    @ApiModelProperty(value = "VM-level replication settings.")
    public final VmReplicationSettings settings;

    @ApiModelProperty(value = "VMware Cloud Director startupInfo for the VM.")
    public final VmStartupInfo startupInfo;

    /**
     * The constructor accepts any map, even null. sanitized, however, needs it non-null and
     * rebuilds it keyed by each value's own key field rather than by the original map keys.
     */
    @ApiModelProperty(value = "VMware Cloud Director metadata for the VM.", example = "{ }")
    public final Map<String, MetadataValue> metadata;

    @ApiModelProperty(value = "State of the replication on the source site.")
    public final SourceStateInfo sourceState;

    @ApiModelProperty(value = "State of the replication on the destination site.")
    public final CloudDestinationStateInfo destinationState;

    @ApiModelProperty(value = "Shows the replication traffic (data) connection health. Possible values: [SYNCING, INITIAL_SYNCING, OK, PAUSED, POWERED_OFF, PRUNING, FINISHED, UNKNOWN, ERROR]", example = "SYNCING")
    public final DataConnectionState dataConnectionState;

    @ApiModelProperty(value = "Representation of the replication health suitable for UI purposes.", example = "GREEN")
    public final OverallHealth overallHealth;

    /**
     * Primitive long compared with == in equals, so two snapshots with different task start times
     * are never equal even if everything else matches.
     */
    @ApiModelProperty(value = "The startTime of the latest task associated with this vm replication.", example = "618094800000")
    public final long lastUpdated;

    @ApiModelProperty(value = "Whether the replication is reversed. Note this flag gets inverted on each reverse, so only the odd reversed replication will show 'true'.", example = "false")
    public final boolean isReversed;

    /**
     * Kept as a String, while placementPolicy and sizingPolicy are UUIDs. withStorageProfile
     * replaces this and storageProfileName together.
     */
    @ApiModelProperty(value = "Destination storage profile.", example = "ecde053f-1aed-4547-b73a-52b9f7c48298")
    public final String storageProfile;

    @Since("4")
    @ApiModelProperty(value = "Destination storage profile name.", example = "*")
    public final String storageProfileName;

    /**
     * Typed as UUID, so JSON must hold a well-formed UUID string here or Jackson binding fails;
     * the same holds for sizingPolicy.
     */
    @Since("4.3")
    @ApiModelProperty(value = "Destination compute placement policy ID.", example = "ecde053f-1aed-4547-b73a-52b9f7c48298")
    public final UUID placementPolicy;

    @Since("4.3")
    @ApiModelProperty(value = "Destination compute placement policy name.", example = "Gold")
    public final String placementPolicyName;

    @Since("4.5")
    @ApiModelProperty(value = "Destination compute sizing policy ID.", example = "ecde053f-1aed-4547-b73a-52b9f7c48298")
    public final UUID sizingPolicy;

    @Since("4.5")
    @ApiModelProperty(value = "Destination compute sizing policy name.", example = "SizingPolicy1")
    public final String sizingPolicyName;

    /**
     * The only field that sanitized clears to null; withStates and withStorageProfile keep it.
     */
    @ApiModelProperty(value = "Provides vCenter Server coordinates for an ongoing destination replication to admin users.")
    public final VimLocation vimLocation;

    @ApiModelProperty(value = "VMware Cloud Director VM computer name.", example = "computerName")
    public final String computerName;

    @ApiModelProperty(value = "VMware Cloud Director VM description.", example = "description")
    public final String vmDescription;

    @ApiModelProperty(value = "True if the VM replication is a migration. Otherwise, it's a protection.", example = "true")
    public final boolean isMigration;

    @Since("4")
    @ApiModelProperty(value = "The SLA profile used by the replication.")
    public final ReplicationSlaProfile slaProfile;

    /**
     * Boxed, so it may be null as well as true or false; Objects.equals in equals matches null
     * only with null.
     */
    @Since("4.4")
    @ApiModelProperty(value = "Whether the replicated VM is encrypted.", example = "false")
    public final Boolean sourceVmEncrypted;

    @Since("4.5")
    @ApiModelProperty(value = "VMware Cloud Director VM guest customization settings.")
    public final VmGuestCustomizationSettings guestCustomization;

    /**
     * Stored by reference and passed unchanged to every derived view, so all views made from one
     * instance share the same list.
     */
    @Since("4.6")
    @ApiModelProperty(value = "Details for the replicated disks.", hidden = true)
    public final List<ReplicationDiskInfo> replicationDisks;

    @Since("4.7")
    @ApiModelProperty(value = "The replication tracking VM id.", hidden = true)
    public final String rtVmId;

    /**
     * Boxed like sourceVmEncrypted, so null is a third possible value besides true and false.
     */
    @Since("4.7")
    @ApiModelProperty(value = "Whether the replication uses replication tracking VM.", hidden = true)
    public final Boolean useRtVm;

    /**
     * Stores every argument as given, with no null checks and no copies, so maps and lists stay
     * shared with the caller.
     */
    @JsonCreator
    public VmReplicationInfo(@JsonProperty("id") final String id,
                             @JsonProperty("owner") final String owner,
                             @JsonProperty("vmId") final String vmId,
                             @JsonProperty("vmName") final String vmName,
                             @JsonProperty("isPaused") final boolean isPaused,
                             @JsonProperty("settings") final VmReplicationSettings settings,
                             @JsonProperty("startupInfo") final VmStartupInfo startupInfo,
                             @JsonProperty("metadata") final Map<String, MetadataValue> metadata,
                             @JsonProperty("sourceState") final SourceStateInfo sourceState,
                             @JsonProperty("destinationState") final CloudDestinationStateInfo destinationState,
                             @JsonProperty("dataConnectionState") final DataConnectionState dataConnectionState,
                             @JsonProperty("overallHealth") final OverallHealth overallHealth,
                             @JsonProperty("lastUpdated") final long lastUpdated,
                             @JsonProperty("isReversed") final boolean isReversed,
                             @JsonProperty("storageProfile") final String storageProfile,
                             @JsonProperty("storageProfileName") final String storageProfileName,
                             @JsonProperty("placementPolicy") final UUID placementPolicy,
                             @JsonProperty("placementPolicyName") final String placementPolicyName,
                             @JsonProperty("sizingPolicy") final UUID sizingPolicy,
                             @JsonProperty("sizingPolicyName") final String sizingPolicyName,
                             @JsonProperty("vimLocation") final VimLocation vimLocation,
                             @JsonProperty("computerName") final String computerName,
                             @JsonProperty("vmDescription") final String vmDescription,
                             @JsonProperty("isMigration") final boolean isMigration,
                             @JsonProperty("slaProfile") final ReplicationSlaProfile slaProfile,
                             @JsonProperty("sourceVmEncrypted") final Boolean sourceVmEncrypted,
                             @JsonProperty("guestCustomization") final VmGuestCustomizationSettings guestCustomization,
                             @JsonProperty("replicationDisks") final List<ReplicationDiskInfo> replicationDisks,
                             @JsonProperty("rtVmId") final String rtVmId,
                             @JsonProperty("useRtVm") final Boolean useRtVm) {
        this.id = id;
        this.owner = owner;
        this.vmId = vmId;
        this.vmName = vmName;
        this.isPaused = isPaused;
        this.settings = settings;
        this.startupInfo = startupInfo;
        this.metadata = metadata;
        this.sourceState = sourceState;
        this.destinationState = destinationState;
        this.dataConnectionState = dataConnectionState;
        this.overallHealth = overallHealth;
        this.lastUpdated = lastUpdated;
        this.isReversed = isReversed;
        this.storageProfile = storageProfile;
        this.storageProfileName = storageProfileName;
        this.placementPolicy = placementPolicy;
        this.placementPolicyName = placementPolicyName;
        this.sizingPolicy = sizingPolicy;
        this.sizingPolicyName = sizingPolicyName;
        this.vimLocation = vimLocation;
        this.computerName = computerName;
        this.vmDescription = vmDescription;
        this.isMigration = isMigration;
        this.slaProfile = slaProfile;
        this.sourceVmEncrypted = sourceVmEncrypted;
        this.guestCustomization = guestCustomization;
        this.replicationDisks = replicationDisks;
        this.rtVmId = rtVmId;
        this.useRtVm = useRtVm;
    }

    /**
     * Replaces the paused flag, settings and both state objects in one step. dataConnectionState,
     * overallHealth and lastUpdated are copied from this instance, so a caller needing those
     * refreshed must build the object another way.
     */
    public VmReplicationInfo withStates(final boolean isPaused, final VmReplicationSettings settings, final SourceStateInfo sourceState, final CloudDestinationStateInfo destinationState) {
        return new VmReplicationInfo(id, owner, vmId, vmName, isPaused, settings, startupInfo, metadata, sourceState, destinationState,
                dataConnectionState, overallHealth, lastUpdated, isReversed, storageProfile, storageProfileName, placementPolicy, placementPolicyName,
                sizingPolicy, sizingPolicyName, vimLocation, computerName, vmDescription, isMigration, slaProfile, sourceVmEncrypted, guestCustomization, replicationDisks,
                rtVmId, useRtVm);
    }

    /**
     * Only the destination storage profile id and name change; a null argument is stored as null.
     */
    public VmReplicationInfo withStorageProfile(final String storageProfile, final String storageProfileName) {
        return new VmReplicationInfo(id, owner, vmId, vmName, isPaused, settings, startupInfo, metadata, sourceState, destinationState,
                dataConnectionState, overallHealth, lastUpdated, isReversed, storageProfile, storageProfileName, placementPolicy, placementPolicyName, sizingPolicy, sizingPolicyName, vimLocation, computerName, vmDescription, isMigration, slaProfile, sourceVmEncrypted, guestCustomization, replicationDisks,
                rtVmId, useRtVm);
    }

    // Drops private metadata and the vCenter Server location.
    public VmReplicationInfo sanitized() {
        // Throws NullPointerException if metadata is null. Values with PRIVATE access are dropped
        // and the rest are re-keyed by MetadataValue.key; for example, three values of which one
        // is PRIVATE give a map of two. If two kept values share a key, Collectors.toMap throws
        // IllegalStateException.
        final Map<String, MetadataValue> sanitizedMetadata =
                metadata.values().stream().filter(v -> v.access != MetadataValue.MetadataAccess.PRIVATE).collect(Collectors.toMap(v -> v.key, v -> v));

        // Every other field passes through by reference, settings and guestCustomization included.
        // The null argument is in the vimLocation slot, the twenty-first parameter.
        return new VmReplicationInfo(id, owner, vmId, vmName, isPaused, settings, startupInfo, sanitizedMetadata, sourceState, destinationState,
                dataConnectionState, overallHealth, lastUpdated, isReversed, storageProfile, storageProfileName, placementPolicy, placementPolicyName,
                sizingPolicy, sizingPolicyName, null, computerName, vmDescription, isMigration, slaProfile, sourceVmEncrypted, guestCustomization, replicationDisks, rtVmId, useRtVm);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        final VmReplicationInfo that = (VmReplicationInfo) o;
        // Checks all thirty fields. Primitives and the two state values dataConnectionState and
        // overallHealth use ==, the rest use Objects.equals, and metadata and replicationDisks
        // compare by content. Because vimLocation is included, a sanitized copy is not equal to
        // its source when the location was set.
        return isPaused == that.isPaused && lastUpdated == that.lastUpdated && isReversed == that.isReversed
                && isMigration == that.isMigration && Objects.equals(id, that.id) && Objects.equals(owner, that.owner)
                && Objects.equals(vmId, that.vmId) && Objects.equals(vmName, that.vmName) && Objects.equals(settings, that.settings)
                && Objects.equals(startupInfo, that.startupInfo) && Objects.equals(metadata, that.metadata) && Objects.equals(sourceState, that.sourceState)
                && Objects.equals(destinationState, that.destinationState) && dataConnectionState == that.dataConnectionState
                && overallHealth == that.overallHealth && Objects.equals(storageProfile, that.storageProfile) && Objects.equals(storageProfileName, that.storageProfileName)
                && Objects.equals(placementPolicy, that.placementPolicy) && Objects.equals(placementPolicyName, that.placementPolicyName) &&
                Objects.equals(sizingPolicy, that.sizingPolicy) && Objects.equals(sizingPolicyName, that.sizingPolicyName)
                && Objects.equals(vimLocation, that.vimLocation) && Objects.equals(computerName, that.computerName)
                && Objects.equals(vmDescription, that.vmDescription) && Objects.equals(slaProfile, that.slaProfile) && Objects.equals(sourceVmEncrypted, that.sourceVmEncrypted) && Objects.equals(guestCustomization, that.guestCustomization)
                && Objects.equals(replicationDisks, that.replicationDisks) && Objects.equals(rtVmId, that.rtVmId) && Objects.equals(useRtVm, that.useRtVm);
    }

    @Override
    public int hashCode() {
        // Hashes the same thirty fields that equals compares, so equal objects get equal hashes;
        // the two field lists must stay in step.
        return Objects.hash(id, owner, vmId, vmName, isPaused, settings, startupInfo, metadata, sourceState, destinationState,
                dataConnectionState, overallHealth, lastUpdated, isReversed, storageProfile, storageProfileName, placementPolicy, placementPolicyName, sizingPolicy, sizingPolicyName, vimLocation, computerName, vmDescription, isMigration, slaProfile, sourceVmEncrypted, guestCustomization, replicationDisks, rtVmId, useRtVm);
    }

    @Override
    public String toString() {
        // Prints vimLocation and every metadata value, private ones included, so call sanitized
        // first for a string without them. useRtVm is quoted although it is a Boolean.
        return "VmReplicationInfo{" +
                "id='" + id + '\'' +
                ", owner='" + owner + '\'' +
                ", vmId='" + vmId + '\'' +
                ", vmName='" + vmName + '\'' +
                ", isPaused=" + isPaused +
                ", settings=" + settings +
                ", startupInfo=" + startupInfo +
                ", metadata=" + metadata +
                ", sourceState=" + sourceState +
                ", destinationState=" + destinationState +
                ", dataConnectionState=" + dataConnectionState +
                ", overallHealth=" + overallHealth +
                ", lastUpdated=" + lastUpdated +
                ", isReversed=" + isReversed +
                ", storageProfile='" + storageProfile + '\'' +
                ", storageProfileName='" + storageProfileName + '\'' +
                ", placementPolicy=" + placementPolicy +
                ", placementPolicyName='" + placementPolicyName + '\'' +
                ", sizingPolicy=" + sizingPolicy +
                ", sizingPolicyName='" + sizingPolicyName + '\'' +
                ", vimLocation=" + vimLocation +
                ", computerName='" + computerName + '\'' +
                ", vmDescription='" + vmDescription + '\'' +
                ", isMigration=" + isMigration +
                ", slaProfile=" + slaProfile +
                ", sourceVmEncrypted=" + sourceVmEncrypted +
                ", guestCustomization=" + guestCustomization +
                ", replicationDisks=" + replicationDisks +
                ", rtVmId='" + rtVmId + '\'' +
                ", useRtVm='" + useRtVm + '\'' +
                '}';
    }

}
