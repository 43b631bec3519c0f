/*
 * Read model for one vApp replication, listing its child VM replications and a health value
 * derived from them. withChildren swaps in a new child list and recomputes health through
 * getOverallHealth. sanitize gives non-admin callers a copy with PRIVATE descriptor metadata
 * removed and each child replaced by its sanitized form. The constructor stores every reference as
 * given, with no copying and no null checks.
 */
package com.vmware.h4.cloud.api.model.replication.vapp;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.cloud.api.model.replication.VappDescriptor;
import com.vmware.h4.cloud.api.model.replication.vm.DestinationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.SourceInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationInfo;
import com.vmware.h4.manager.api.replication.OverallHealth;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

@ApiModel(description = "Represents information related to a vApp replication.")
public class VappReplicationInfo {
   @ApiModelProperty(value = "The vApp-level replication ID.", example = "C4VAPP-ccbe771e-b685-46c7-8c7a-4ed36915d963")
   public final String id;

   @ApiModelProperty(value = "The organisation that owns the replication.", example = "org1@site2")
   public final String owner;

   @ApiModelProperty("Source vApp info.")
   public final SourceInfo source;

   @ApiModelProperty("Replication destination info.")
   public final DestinationInfo destination;

   @ApiModelProperty("Replicated vApp details.")
   public final VappDescriptor descriptor;

   /**
    * Per the API text, this is the start time of the latest related task; no unit or conversion is
    * applied here.
    */
   @ApiModelProperty("StartTime of the latest task associated with this vApp replication.")
   public final long lastUpdated;

   @ApiModelProperty("True if the VM replication is a migration. Otherwise, it's a protection.")
   public final boolean isMigration;

   /**
    * Stored as passed and may be null. sanitize, however, streams it without a null check.
    */
   @ApiModelProperty("A list of child VM-level replications.")
   public final List<VmReplicationInfo> vmReplications;

   /**
    * Taken as given by the constructor and by sanitize; only withChildren recomputes it from the
    * children.
    */
   @ApiModelProperty(value = "Representation of the replication health suitable for UI purposes.", example = "GREEN")
   public final OverallHealth overallHealth;

   /**
    * The JSON parameter order does not follow the field declaration order: vmReplications comes
    * before lastUpdated and isMigration. Any new call must follow this signature.
    */
   @JsonCreator
   public VappReplicationInfo(
         @JsonProperty(value = "id") final String id,
         @JsonProperty(value = "owner") final String owner,
         @JsonProperty(value = "source") final SourceInfo source,
         @JsonProperty(value = "destination") final DestinationInfo destination,
         @JsonProperty(value = "descriptor") final VappDescriptor descriptor,
         @JsonProperty(value = "vmReplications") final List<VmReplicationInfo> vmReplications,
         @JsonProperty(value = "lastUpdated") final long lastUpdated,
         @JsonProperty(value = "isMigration") final boolean isMigration,
         @JsonProperty(value = "overallHealth") final OverallHealth overallHealth
         ) {
      this.id = id;
      this.owner = owner;
      this.source = source;
      this.destination = destination;
      this.descriptor = descriptor;
      this.lastUpdated = lastUpdated;
      this.isMigration = isMigration;
      this.vmReplications = vmReplications;
      this.overallHealth = overallHealth;
   }

   /**
    * Everything but the children and the health is carried over, and the health is derived from
    * the new list. For example, children with GREEN and YELLOW health give a YELLOW copy, and an
    * empty list gives RED.
    */
   public VappReplicationInfo withChildren(List<VmReplicationInfo> children) {
      return new VappReplicationInfo(
            id,
            owner,
            source,
            destination,
            descriptor,
            children,
            lastUpdated,
            isMigration,
            getOverallHealth(children)
      );
   }

   /**
    * Admins get the same instance back, so no copy is made and nothing is filtered.
    */
   public VappReplicationInfo sanitize(boolean isAdmin) {
      if (isAdmin) {
         return this;
      }

      final Map<String, MetadataValue> filteredData;
      // For non-admins, descriptor must be non-null or this throws NullPointerException. Null or
      // empty metadata is passed through unchanged.
      if (descriptor.metadata != null && !descriptor.metadata.isEmpty()) {
         // Entries whose access is PRIVATE are dropped. The result is re-keyed by each value's own
         // key field, not by the original map key. If two kept values share a key, toMap throws
         // IllegalStateException.
         filteredData = descriptor.metadata.values()
               .stream()
               .filter(entry -> entry.access != MetadataValue.MetadataAccess.PRIVATE)
               .collect(Collectors.toMap(e -> e.key, e -> e));
      } else {
         filteredData = descriptor.metadata;
      }

      // Each child is replaced by its own sanitized() form. The vApp-level overallHealth is kept
      // rather than recomputed.
      final List<VmReplicationInfo> sanitizedReplications = vmReplications.stream()
            .map(vmInfo -> vmInfo.sanitized()).collect(Collectors.toList());
      return new VappReplicationInfo(
            id,
            owner,
            source,
            destination,
            descriptor.withMetadata(filteredData),
            sanitizedReplications,
            lastUpdated,
            isMigration,
            overallHealth
      );
   }

   /**
    * Health is worst-first. A null or empty list is RED, and any RED child returns RED at once.
    * Otherwise any YELLOW child makes the result YELLOW, and other values leave it GREEN. For
    * example, [GREEN, YELLOW, GREEN] gives YELLOW, and [YELLOW, RED] gives RED.
    */
   public static OverallHealth getOverallHealth(List<VmReplicationInfo> vmReplications) {
      if (vmReplications == null || vmReplications.isEmpty()) {
         return OverallHealth.RED;
      }

      OverallHealth vAppOverallHealth = OverallHealth.GREEN;
      for (final VmReplicationInfo vmInfo : vmReplications) {
         if (vmInfo.overallHealth == OverallHealth.RED) {
            return OverallHealth.RED;
         }
         if (vmInfo.overallHealth == OverallHealth.YELLOW) {
            vAppOverallHealth = OverallHealth.YELLOW;
         }
      }
      return vAppOverallHealth;
   }

   @Override
   public String toString() {
      return "VappReplicationInfo" + "{" +
            "vmReplications=" + vmReplications +
            ", overallHealth=" + overallHealth +
            ", id='" + id + '\'' +
            ", owner='" + owner + '\'' +
            ", source=" + source +
            ", destination=" + destination +
            ", descriptor=" + descriptor +
            ", lastUpdated=" + lastUpdated +
            '}';
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      VappReplicationInfo that = (VappReplicationInfo) o;
      // All nine fields take part. The enum and primitive fields use ==, and the references use
      // null-safe Objects.equals, which makes vmReplications order-sensitive as a List.
      return lastUpdated == that.lastUpdated &&
            isMigration == that.isMigration &&
            Objects.equals(id, that.id) &&
            Objects.equals(owner, that.owner) &&
            Objects.equals(source, that.source) &&
            Objects.equals(destination, that.destination) &&
            Objects.equals(descriptor, that.descriptor) &&
            Objects.equals(vmReplications, that.vmReplications) &&
            overallHealth == that.overallHealth;
   }

   @Override
   public int hashCode() {
      return Objects
            .hash(id, owner, source, destination, descriptor, lastUpdated, isMigration, vmReplications, overallHealth);
   }
}
