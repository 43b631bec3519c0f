/*
 * Reports a recovery step with no replications attached, declaring HTTP status 500; the step is
 * given by name, which is kept in a public field.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    errorCode = "RecoveryStepNoReplications",
    defaultMessage = "Recovery step '%s' has no replications attached.",
    httpStatus = 500
)
public class RecoveryStepNoReplicationsException extends GenericServerException {

   public final String stepName;

   public RecoveryStepNoReplicationsException(String stepName) {
      super(stepName);
      this.stepName = stepName;
   }
}
