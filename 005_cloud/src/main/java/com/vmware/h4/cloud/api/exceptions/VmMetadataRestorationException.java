/*
 * Reports a 500 fault when the metadata of a recovered VM cannot be restored. The VM is identified
 * by its recovered vApp, the recovered VM itself and the replication.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 500, errorCode = "CouldNotRestoreVmMetadata",
       defaultMessage = "Failed to restore Virtual Machine metadata for recovered vApp: %s, recovered VM: %s, for replication: %s")
public class VmMetadataRestorationException extends GenericServerException {

   public final String recoveredVappId;
   public final String recoveredVmId;
   public final String replicationId;

   public VmMetadataRestorationException(String recoveredVappId, String recoveredVmId, String replicationId) {
      // The three ids go to the superclass in the same order as the message's three placeholders:
      // vApp, then VM, then replication.
      super(recoveredVappId, recoveredVmId, replicationId);

      this.recoveredVappId = recoveredVappId;
      this.recoveredVmId = recoveredVmId;
      this.replicationId = replicationId;
   }
}
