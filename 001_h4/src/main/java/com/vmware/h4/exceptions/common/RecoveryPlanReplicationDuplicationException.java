/*
 * Rejects a recovery plan that uses the same replication more than once, declaring HTTP status
 * 400.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    errorCode = "RecoveryPlanReplicationDuplication",
    defaultMessage = "Replication '%s' can be used at most once within plan '%s'.",
    httpStatus = 400
)
public class RecoveryPlanReplicationDuplicationException extends GenericServerException {

   public final String replicationId;
   public final String recoveryPlanId;

   public RecoveryPlanReplicationDuplicationException(String replicationId,
                                                      String recoveryPlanId) {
      // Replication id comes first and plan id second, matching the message placeholders; swapping
      // them would misname both in the text.
      super(replicationId, recoveryPlanId);
      this.replicationId = replicationId;
      this.recoveryPlanId = recoveryPlanId;
   }
}
