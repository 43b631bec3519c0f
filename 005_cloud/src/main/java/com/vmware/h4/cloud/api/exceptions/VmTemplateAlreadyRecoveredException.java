/*
 * Rejects with a 400 fault a recovery of a replication that was already recovered as a VM of a vCD
 * vApp template. It keeps both the replication id and the recovered template VM id.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * vCD VApp VM template already recovered from vApp replication.
 */
@Fault(httpStatus = 400, errorCode = "VmTemplateAlreadyRecoveredException",
   defaultMessage = "Replication with id '%s' has been already recovered as vCD VApp Template VM '%s'.")
public class VmTemplateAlreadyRecoveredException extends GenericServerException {

   public final String replicationId;
   public final String recoveredVmTemplateId;

   public VmTemplateAlreadyRecoveredException(String replicationId, String recoveredVmTemplateId) {
      // The replication id goes first and the template VM id second, matching the two placeholders
      // of the message.
      super(replicationId, recoveredVmTemplateId);
      this.replicationId = replicationId;
      this.recoveredVmTemplateId = recoveredVmTemplateId;
   }
}
