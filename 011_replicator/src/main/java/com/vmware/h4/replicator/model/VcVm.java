/*
 * Read-only snapshot of a replicated VM, built by SourceReplicationEntity.getReplicatedVm. It
 * carries the VM and vCenter ids, the owning manager's instance id and the two replication state
 * flags. All fields are public and final.
 */
package com.vmware.h4.replicator.model;

import java.util.UUID;

public class VcVm {
   public final String vmId;
   public final String vcId;
   public final UUID managerUuid;
   public final boolean offlineSyncOngoing;
   public final boolean filterConfigured;

   public VcVm(final String vmId,
               final String vcId,
               final UUID managerUuid,
               final boolean offlineSyncOngoing,
               final boolean filterConfigured) {
      this.vmId = vmId;
      this.vcId = vcId;
      this.managerUuid = managerUuid;
      this.offlineSyncOngoing = offlineSyncOngoing;
      this.filterConfigured = filterConfigured;
   }
}
