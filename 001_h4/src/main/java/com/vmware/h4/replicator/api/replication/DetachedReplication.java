/*
 * Immutable, JSON-deserializable snapshot of a destination-side replication that stands apart from
 * its source. It carries placement, failover placement, replica disks, archive settings, crypto
 * key, recovery info and shadow VM details. Jackson builds it through the annotated constructor,
 * which is the one place the disk collection is normalized. equals, hashCode and toString all
 * cover the same nine fields, so a new field must be added to each of them.
 */
package com.vmware.h4.replicator.api.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.replicator.api.ArchiveSettings;
import com.vmware.h4.replicator.api.ReplicaDiskInfo;
import com.vmware.h4.replicator.api.inventory.CryptoKey;
import com.vmware.h4.replicator.api.replication.destination.FailoverPlacement;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import javax.validation.Valid;

/**
 * Represents detached destination replication.
 *
 * It represents the state in which replication is "detached" from the current source replication.
 */
public class DetachedReplication {
   public final String id;

   @Valid
   public final ReplicationPlacement placement;

   /**
    * Cascades validation into the failover placement in the same way as the placement above.
    */
   @Valid
   public final FailoverPlacement failoverPlacement;

   /**
    * Never null after construction, and callers cannot add or remove elements through this field.
    */
   public final Collection<ReplicaDiskInfo> disks;

   public final ArchiveSettings archiveSettings;

   @Since("4.1")
   public final CryptoKey cryptoKey;

   @Since("4.2")
   public final RecoveryInfo recoveryInfo;

   @Since("4.6")
   public final String shadowVmId;

   @Since("4.6")
   public final String shadowVmVmxLocation;

   @JsonCreator
   public DetachedReplication(@JsonProperty("id") String id,
                              @JsonProperty("placement") ReplicationPlacement placement,
                              @JsonProperty("failoverPlacement") FailoverPlacement failoverPlacement,
                              @JsonProperty("disks") Collection<ReplicaDiskInfo> disks,
                              @JsonProperty("archiveSettings") ArchiveSettings archiveSettings,
                              @JsonProperty("cryptoKey") CryptoKey cryptoKey,
                              @JsonProperty("recoveryInfo") RecoveryInfo recoveryInfo,
                              @JsonProperty("shadowVmId") String shadowVmId,
                              @JsonProperty("shadowVmVmxLocation") String shadowVmVmxLocation) {
      this.id = id;
      this.placement = placement;
      this.failoverPlacement = failoverPlacement;
      // A null or missing "disks" becomes an immutable empty list, so readers can iterate without
      // a null check. Otherwise the caller's collection is wrapped in a read-only view rather than
      // copied, so later changes made by the caller through its own reference still show through.
      this.disks = disks == null ? Collections.emptyList() : Collections.unmodifiableCollection(disks);
      this.archiveSettings = archiveSettings;
      this.cryptoKey = cryptoKey;
      this.recoveryInfo = recoveryInfo;
      this.shadowVmId = shadowVmId;
      this.shadowVmVmxLocation = shadowVmVmxLocation;
   }

   @Override
   public String toString() {
      return "DetachedReplication{" +
         "id='" + id + '\'' +
         ", placement=" + placement +
         ", failoverPlacement=" + failoverPlacement +
         ", disks=" + disks +
         ", archiveSettings=" + archiveSettings +
         ", cryptoKey=" + cryptoKey +
         ", recoveryInfo=" + recoveryInfo +
         ", shadowVmId='" + shadowVmId + '\'' +
         ", shadowVmVmxLocation='" + shadowVmVmxLocation + '\'' +
         '}';
   }

   /**
    * Null-safe field-by-field comparison through Objects.equals.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      // getClass() comparison means a subclass instance is never equal to a DetachedReplication.
      if (o == null || getClass() != o.getClass()) return false;
      DetachedReplication that = (DetachedReplication) o;
      return Objects.equals(id, that.id) &&
         Objects.equals(placement, that.placement) &&
         Objects.equals(failoverPlacement, that.failoverPlacement) &&
         Objects.equals(disks, that.disks) &&
         Objects.equals(archiveSettings, that.archiveSettings) &&
         Objects.equals(cryptoKey, that.cryptoKey) &&
         Objects.equals(recoveryInfo, that.recoveryInfo) &&
         Objects.equals(shadowVmId, that.shadowVmId) &&
         Objects.equals(shadowVmVmxLocation, that.shadowVmVmxLocation);
   }

   /**
    * Hashes the same fields that equals compares, keeping the equals/hashCode contract.
    */
   @Override
   public int hashCode() {
      return Objects.hash(id, placement, failoverPlacement, disks, archiveSettings, cryptoKey, recoveryInfo, shadowVmId, shadowVmVmxLocation);
   }
}
