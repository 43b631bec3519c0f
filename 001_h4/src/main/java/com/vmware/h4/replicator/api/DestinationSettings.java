/*
 * Describes how a replication is set up at the destination: the VM, RPO, source Lwd settings,
 * replication and failover placement, data connection type, excluded disks, retention, target disk
 * type, archive options, pause state and a shadow VM id. Jackson creates instances through the
 * annotated constructor, which stores every argument unchanged. The validation annotations take
 * effect only when a bean validator is run. The two derived accessors read compression and
 * encryption from the connection type, and equals and hashCode cover all fourteen fields, so
 * settings compare by value.
 */
package com.vmware.h4.replicator.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.common.LwdConnectionType;
import com.vmware.h4.manager.api.replication.RetentionPolicy;
import com.vmware.h4.manager.api.replication.TargetDiskType;
import com.vmware.h4.replicator.api.inventory.VmInfo;
import com.vmware.h4.replicator.api.lwd.LwdSettings;
import com.vmware.h4.replicator.api.replication.destination.FailoverPlacement;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

public class DestinationSettings {

   public final String gid;
   public final VmInfo vm;
   /**
    * Primitive, so a payload without rpo gives 0, and equals compares it with ==.
    */
   public final long rpo;
   public final LwdSettings sourceLwdSettings;
   public final @Valid ReplicationPlacement replicationPlacement;
   public final @Valid FailoverPlacement failoverPlacement;
   public final @NotNull LwdConnectionType dataConnectionType;
   /**
    * Stored as the caller's list, so equals and hashCode depend on element order: the same UUIDs
    * in another order make two settings unequal.
    */
   public final List<UUID> excludedDiskUuids;
   public final @Valid RetentionPolicy retentionPolicy;
   public final boolean autopinInstances;
   public final TargetDiskType targetDiskType;
   public final ArchiveSettings archiveSettings;
   public final boolean paused;
   @Since("4.6")
   public final String shadowVmId;

   @JsonCreator
   public DestinationSettings(
         @JsonProperty("gid") String gid,
         @JsonProperty("vm") VmInfo vm,
         @JsonProperty("rpo") long rpo,
         @JsonProperty("sourceLwdSettings") LwdSettings sourceLwdSettings,
         @JsonProperty("replicationPlacement") ReplicationPlacement replicationPlacement,
         @JsonProperty("failoverPlacement") FailoverPlacement failoverPlacement,
         @JsonProperty("dataConnectionType") LwdConnectionType dataConnectionType,
         @JsonProperty("excludedDiskUuids") List<UUID> excludedDiskUuids,
         @JsonProperty("retentionPolicy") RetentionPolicy retentionPolicy,
         @JsonProperty("autopinInstances") boolean autopinInstances,
         @JsonProperty("targetDiskType") TargetDiskType targetDiskType,
         @JsonProperty("archiveSettings") ArchiveSettings archiveSettings,
         @JsonProperty("paused") boolean paused,
         @JsonProperty("shadowVmId") String shadowVmId) {
      this.gid = gid;
      this.vm = vm;
      this.rpo = rpo;
      this.sourceLwdSettings = sourceLwdSettings;
      this.replicationPlacement = replicationPlacement;
      this.failoverPlacement = failoverPlacement;
      this.dataConnectionType = dataConnectionType;
      this.excludedDiskUuids = excludedDiskUuids;
      this.retentionPolicy = retentionPolicy;
      this.autopinInstances = autopinInstances;
      this.targetDiskType = targetDiskType;
      this.archiveSettings = archiveSettings;
      this.paused = paused;
      this.shadowVmId = shadowVmId;
   }

   @JsonIgnore
   public Boolean isCompressed() {
      // Returns null, not false, when no connection type is set, so unboxing the result directly,
      // as in if (s.isCompressed()), throws NullPointerException.
      return dataConnectionType == null ? null : dataConnectionType.isCompressed();
   }

   @JsonIgnore
   public Boolean isEncrypted() {
      return dataConnectionType == null ? null : dataConnectionType.isEncrypted();
   }

   @Override
   public String toString() {
      return "DestinationSettings{"
            + "gid='" + gid + '\'' +
            ", vm=" + vm +
            ", rpo=" + rpo +
            ", sourceLwdSettings=" + sourceLwdSettings +
            ", replicationPlacement=" + replicationPlacement +
            ", failoverPlacement=" + failoverPlacement +
            ", dataConnectionType=" + dataConnectionType +
            ", excludedDiskUuids=" + excludedDiskUuids +
            ", retentionPolicy=" + retentionPolicy +
            ", autopinInstances=" + autopinInstances +
            ", targetDiskType=" + targetDiskType +
            ", archiveSettings=" + archiveSettings +
            ", paused=" + paused +
            ", shadowVmId='" + shadowVmId + '\'' +
            '}';
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      DestinationSettings that = (DestinationSettings) o;

      // Primitive fields are compared first as a cheap early exit. dataConnectionType and
      // targetDiskType are compared by reference with ==, and the rest null-safely through
      // Objects.equals.
      return rpo == that.rpo &&
            autopinInstances == that.autopinInstances &&
            paused == that.paused &&
            Objects.equals(gid, that.gid) &&
            Objects.equals(vm, that.vm) &&
            Objects.equals(sourceLwdSettings, that.sourceLwdSettings) &&
            Objects.equals(replicationPlacement, that.replicationPlacement) &&
            Objects.equals(failoverPlacement, that.failoverPlacement) &&
            dataConnectionType == that.dataConnectionType &&
            Objects.equals(excludedDiskUuids, that.excludedDiskUuids) &&
            Objects.equals(retentionPolicy, that.retentionPolicy) &&
            targetDiskType == that.targetDiskType &&
            Objects.equals(archiveSettings, that.archiveSettings) &&
            Objects.equals(shadowVmId, that.shadowVmId);
   }

   @Override
   public int hashCode() {
      // Hashes exactly the fields equals compares, so equal instances share a hash code;
      // Objects.hash boxes the primitives.
      return Objects.hash(gid, vm, rpo, sourceLwdSettings, replicationPlacement, failoverPlacement, dataConnectionType, excludedDiskUuids,
            retentionPolicy, autopinInstances, targetDiskType, archiveSettings, paused, shadowVmId);
   }
}
