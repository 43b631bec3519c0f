/*
 * Rejects with a 400 fault a second recovery of a replication, and reports the vCD VM and vApp it
 * was already recovered as.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 400, errorCode = "VmReplicationAlreadyRecovered",
   defaultMessage = "Replication with id '%s' has been already recovered as vCD VM '%s' in vApp '%s'.")
public class VmReplicationAlreadyRecoveredException extends GenericServerException {

   public final String replicationId;
   public final String recoveredVmId;
   public final String recoveredVappId;

   public VmReplicationAlreadyRecoveredException(String replicationId, String recoveredVmId, String recoveredVappId) {
      // The order follows the message placeholders: replication id, then recovered VM id, then
      // recovered vApp id. Swapping the two recovered ids would mislabel them in the text.
      super(replicationId, recoveredVmId, recoveredVappId);
      this.replicationId = replicationId;
      this.recoveredVmId = recoveredVmId;
      this.recoveredVappId = recoveredVappId;
   }
}
