/*
 * Reports a 500 fault when the metadata of a recovered vApp cannot be restored. It carries both
 * the recovered vApp id and the replication id.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 500, errorCode = "CouldNotRestoreVappMetadata",
       defaultMessage = "Failed to restore vApp metadata for recovered vApp: %s, for replication: %s")
public class VappMetadataRestorationException extends GenericServerException {

   public final String recoveredVappId;
   public final String replicationId;

   public VappMetadataRestorationException(String recoveredVappId, String replicationId) {
      // The arguments go to the superclass in the same order as the message's two placeholders,
      // vApp first and then replication, so they must not be swapped.
      super(recoveredVappId, replicationId);

      this.recoveredVappId = recoveredVappId;
      this.replicationId = replicationId;
   }
}
