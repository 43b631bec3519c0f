package com.vmware.h4.cloud.model;

import com.vmware.h4.replicator.api.replication.destination.DiskPlacement;

import java.util.List;
import java.util.Objects;

/**
 * Internal representation of seed VM that was created on vCloud for caching purposes.
 */
public class VcloudSeedVm {
   public final String vmId;

   public final String vmMoId;

   public final String vcId;

   public final String vcUuid;

   /**
    * The list is kept as passed in, so this object is only as unchanging as the caller's list.
    * equals and hashCode read its current contents.
    */
   public final List<DiskPlacement> seedDisks;

   public final String storageProfileId;

   public final String datastoreId;

   public final String datastoreMoId;

   public final String vmxFolder;

   /**
    * Boxed, so null is a third state distinct from false. Objects.equals treats null as equal only
    * to null.
    */
   public final Boolean encrypted;

   /**
    * Constructor from relevant fields.
    *
    * @param vmId             identifier of seed VM in vCloud
    * @param vmMoId           VM MOID on vCenter Server
    * @param vcId             vCenter Server identifier in vCloud
    * @param vcUuid           vCenter Server UUID
    * @param seedDisks        placement of disks relative to datastore
    * @param storageProfileId identifier of storage profile on vCloud
    * @param datastoreId      identifier of datastore in vCloud
    * @param datastoreMoId    datastore MOID on vCenter Server
    * @param vmxFolder        path to VM directory on datastore
    * @param encrypted        true if seed VM is encrypted, false otherwise
    */
   public VcloudSeedVm(String vmId,
                       String vmMoId,
                       String vcId,
                       String vcUuid,
                       List<DiskPlacement> seedDisks,
                       String storageProfileId,
                       String datastoreId,
                       String datastoreMoId,
                       String vmxFolder,
                       Boolean encrypted) {
      // No field is checked, so any of them may be null.
      this.vmId = vmId;
      this.vmMoId = vmMoId;
      this.vcId = vcId;
      this.vcUuid = vcUuid;
      this.seedDisks = seedDisks;
      this.storageProfileId = storageProfileId;
      this.datastoreId = datastoreId;
      this.datastoreMoId = datastoreMoId;
      this.vmxFolder = vmxFolder;
      this.encrypted = encrypted;
   }

   /**
    * Creates a new instance of {@link VcloudSeedVm} with the same parameters except disk placement list.
    *
    * @param seedDisks new disk placement list
    * @return copy of this object with the new disk placement list
    */
   public VcloudSeedVm withSeedDisks(List<DiskPlacement> seedDisks) {
      // All other fields are shared with this instance. The original keeps its old disk list, and
      // callers must use the returned copy.
      return new VcloudSeedVm(
            vmId,
            vmMoId,
            vcId,
            vcUuid,
            seedDisks,
            storageProfileId,
            datastoreId,
            datastoreMoId,
            vmxFolder,
            encrypted);
   }

   @Override
   public String toString() {
      return "VcloudSeedVm{" +
            "vmId='" + vmId + '\'' +
            ", vmMoId='" + vmMoId + '\'' +
            ", vcId='" + vcId + '\'' +
            ", vcUuid='" + vcUuid + '\'' +
            ", seedDisks=" + seedDisks +
            ", storageProfileId='" + storageProfileId + '\'' +
            ", datastoreId='" + datastoreId + '\'' +
            ", datastoreMoId='" + datastoreMoId + '\'' +
            ", vmxFolder='" + vmxFolder + '\'' +
            ", encrypted=" + encrypted +
            '}';
   }

   /**
    * seedDisks is compared with List equality, which is order-sensitive. The same disks listed in
    * a different order make two seed VMs unequal.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      VcloudSeedVm that = (VcloudSeedVm) o;
      return Objects.equals(vmId, that.vmId) &&
            Objects.equals(vmMoId, that.vmMoId) &&
            Objects.equals(vcId, that.vcId) &&
            Objects.equals(vcUuid, that.vcUuid) &&
            Objects.equals(seedDisks, that.seedDisks) &&
            Objects.equals(storageProfileId, that.storageProfileId) &&
            Objects.equals(datastoreId, that.datastoreId) &&
            Objects.equals(datastoreMoId, that.datastoreMoId) &&
            Objects.equals(vmxFolder, that.vmxFolder) &&
            Objects.equals(encrypted, that.encrypted);
   }

   /**
    * Kept in step with equals; both must name the same fields.
    */
   @Override
   public int hashCode() {
      return Objects.hash(vmId, vmMoId, vcId, vcUuid, seedDisks, storageProfileId, datastoreId, datastoreMoId,
            vmxFolder, encrypted);
   }
}
