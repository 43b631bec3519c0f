/*
 * Describes one VM replication as the cloud API returns it, adding the owning organisation, source
 * and destination details, the parent vApp replication id and a storage-profile display name to
 * the fields inherited from VmReplicationInfo. The constructor hands the shared fields to the
 * superclass and keeps these five extras in its own final fields. sanitized strips private
 * metadata and the vimLocation for callers who are not admins, and withStorageProfile returns an
 * updated copy. toVmReplicationInfo converts the object back to the base type, moving owner and
 * the profile name into the base fields. equals and hashCode combine the superclass result with
 * the five extra fields.
 */
package com.vmware.h4.cloud.api.model.replication.vm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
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

@ApiModel(
      description = "Represents information related to a VM replication."
)
public class SingleVmReplicationInfo extends VmReplicationInfo {

   @ApiModelProperty(
         value = "The organisation that owns the replication",
         example = "org1@site1"
   )
   public final String owner;

   @ApiModelProperty(value = "Information about the source VM")
   public final VmSourceInfo source;

   @ApiModelProperty(value = "Information about the destination")
   public final DestinationInfo destination;

   @ApiModelProperty(
         value = "Id of the corresponding vApp replication",
         example = "C4VAPP-ccbe771e-b685-46c7-8c7a-4ed36915d963"
   )
   public final String vappReplicationId;

   @ApiModelProperty(
         value = "Destination storage profile display name",
         example = "Default"
   )
   public final String storageProfileName;

   /**
    * Jackson maps each JSON key to a parameter by name. The primitive flags (isPaused, isReversed,
    * isMigration) and lastUpdated cannot be null, while sourceVmEncrypted and useRtVm are boxed
    * and may be.
    */
   @JsonCreator
   public SingleVmReplicationInfo(
         @JsonProperty("id") String id,
         @JsonProperty("owner") String owner,
         @JsonProperty("vmId") String vmId,
         @JsonProperty("vmName") String vmName,
         @JsonProperty("source") VmSourceInfo source,
         @JsonProperty("destination") DestinationInfo destination,
         @JsonProperty("storageProfile") String storageProfile,
         @JsonProperty("storageProfileName") String storageProfileName,
         @JsonProperty("placementPolicy") UUID placementPolicy,
         @JsonProperty("placementPolicyName") String placementPolicyName,
         @JsonProperty("sizingPolicy") UUID sizingPolicy,
         @JsonProperty("sizingPolicyName") String sizingPolicyName,
         @JsonProperty("vimLocation") VimLocation vimLocation,
         @JsonProperty("isPaused") boolean isPaused,
         @JsonProperty("settings") VmReplicationSettings settings,
         @JsonProperty("startupInfo") VmStartupInfo startupInfo,
         @JsonProperty("metadata") Map<String, MetadataValue> metadata,
         @JsonProperty("sourceState") SourceStateInfo sourceState,
         @JsonProperty("destinationState") CloudDestinationStateInfo destinationState,
         @JsonProperty("dataConnectionState") DataConnectionState dataConnectionState,
         @JsonProperty("overallHealth") OverallHealth overallHealth,
         @JsonProperty("lastUpdated") long lastUpdated,
         @JsonProperty("isReversed") boolean isReversed,
         @JsonProperty("vappReplicationId") String vappReplicationId,
         @JsonProperty("computerName") String computerName,
         @JsonProperty("vmDescription") String vmDescription,
         @JsonProperty(value = "isMigration") boolean isMigration,
         @JsonProperty("slaProfile") ReplicationSlaProfile slaProfile,
         @JsonProperty("sourceVmEncrypted") Boolean sourceVmEncrypted,
         @JsonProperty("guestCustomization") VmGuestCustomizationSettings guestCustomization,
         @JsonProperty("replicationDisks") List<ReplicationDiskInfo> replicationDisks,
         @JsonProperty("rtVmId") String rtVmId,
         @JsonProperty("useRtVm") Boolean useRtVm
   ) {
      // The second and sixteenth arguments are null. These are the positions that
      // toVmReplicationInfo fills with owner and storageProfileName, so in this class those two
      // values are held only in the subclass fields assigned below.
      super(id, null, vmId, vmName, isPaused, settings, startupInfo, metadata, sourceState,
            destinationState, dataConnectionState, overallHealth, lastUpdated, isReversed,
            storageProfile, null, placementPolicy, placementPolicyName, sizingPolicy,
            sizingPolicyName, vimLocation, computerName, vmDescription, isMigration, slaProfile,
            sourceVmEncrypted, guestCustomization, replicationDisks, rtVmId, useRtVm);

      // These five assignments hold the values equals and hashCode add on top of the superclass
      // comparison.
      this.owner = owner;
      this.source = source;
      this.destination = destination;
      this.vappReplicationId = vappReplicationId;
      this.storageProfileName = storageProfileName;
   }

   /**
    * Returns a copy meant for callers who are not administrators. Metadata entries whose access is
    * PRIVATE are dropped and vimLocation is set to null; every other field is passed through
    * unchanged.
    */
   public SingleVmReplicationInfo sanitized(boolean isAdmin) {
      if (isAdmin) {
         // Admins receive the same instance rather than a copy, so callers must not assume
         // sanitized always returns a new object.
         return this;
      }

      // Rebuilds the map from its values, keying each kept entry by its own key field rather than
      // by the original map key. For example, three entries with one marked PRIVATE produce a
      // two-entry map. Collectors.toMap throws IllegalStateException if two kept entries share a
      // key, and the map is read directly, so metadata must not be null here.
      Map<String, MetadataValue> sanitiziedMetadata = metadata.values().stream()
            .filter(entry -> entry.access != MetadataValue.MetadataAccess.PRIVATE)
            .collect(Collectors.toMap(entry -> entry.key, entry -> entry));

      // The thirteenth argument, vimLocation, is null in this copy, and the filtered metadata
      // takes the place of the original map.
      return new SingleVmReplicationInfo(
            id, owner, vmId, vmName, source, destination, storageProfile, storageProfileName,
            placementPolicy, placementPolicyName, sizingPolicy, sizingPolicyName, null, isPaused,
            settings, startupInfo, sanitiziedMetadata, sourceState, destinationState,
            dataConnectionState, overallHealth, lastUpdated, isReversed, vappReplicationId,
            computerName, vmDescription, isMigration, slaProfile, sourceVmEncrypted,
            guestCustomization, replicationDisks, rtVmId, useRtVm);
   }

   /**
    * Overrides the base method but returns the subclass type, so owner, source, destination and
    * vappReplicationId survive the update. Only storageProfile and storageProfileName change;
    * vimLocation and the full metadata are kept.
    */
   @Override
   public SingleVmReplicationInfo withStorageProfile(String storageProfile,
         String storageProfileName) {
      return new SingleVmReplicationInfo(
            id, owner, vmId, vmName, source, destination,
            storageProfile, storageProfileName, placementPolicy,
            placementPolicyName, sizingPolicy, sizingPolicyName, vimLocation,
            isPaused, settings, startupInfo, metadata, sourceState,
            destinationState, dataConnectionState, overallHealth, lastUpdated,
            isReversed, vappReplicationId, computerName, vmDescription, isMigration, slaProfile,
            sourceVmEncrypted, guestCustomization, replicationDisks, rtVmId, useRtVm);
   }

   /**
    * Builds a plain VmReplicationInfo with owner and storageProfileName placed in the base
    * positions, and drops source, destination and vappReplicationId. Because equals here compares
    * getClass, this object never equals the converted result.
    */
   public VmReplicationInfo toVmReplicationInfo() {
      return new VmReplicationInfo(
            id, owner, vmId, vmName, isPaused, settings, startupInfo, metadata,
            sourceState, destinationState, dataConnectionState, overallHealth,
            lastUpdated, isReversed, storageProfile, storageProfileName,
            placementPolicy, placementPolicyName, sizingPolicy, sizingPolicyName,
            vimLocation, computerName, vmDescription, isMigration, slaProfile,
            sourceVmEncrypted, guestCustomization, replicationDisks, rtVmId, useRtVm);
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      // Checks the exact class before delegating to super.equals, so a VmReplicationInfo of the
      // base type is never equal to this subclass.
      if (!super.equals(o)) return false;
      SingleVmReplicationInfo that = (SingleVmReplicationInfo) o;
      return Objects.equals(owner, that.owner) &&
            Objects.equals(source, that.source) &&
            Objects.equals(destination, that.destination) &&
            Objects.equals(vappReplicationId, that.vappReplicationId) &&
            Objects.equals(storageProfileName, that.storageProfileName);
   }

   @Override
   public int hashCode() {
      // Folds super.hashCode() in with the same five fields that equals compares, which keeps
      // hashing consistent with equality.
      return Objects.hash(super.hashCode(), owner, source, destination, vappReplicationId,
            storageProfileName);
   }

   @Override
   public String toString() {
      // Prints the subclass fields first, then the inherited ones, for logging; null fields appear
      // as the text "null".
      return "SingleVmReplicationInfo{" +
            "owner='" + owner + '\'' +
            ", source=" + source +
            ", destination=" + destination +
            ", vappReplicationId='" + vappReplicationId + '\'' +
            ", storageProfileName='" + storageProfileName + '\'' +
            ", id='" + id + '\'' +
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
            ", useRtVm=" + useRtVm +
            '}';
   }
}
