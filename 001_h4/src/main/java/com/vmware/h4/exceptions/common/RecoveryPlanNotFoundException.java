/*
 * Reports that no recovery plan exists for an id, declaring HTTP status 404.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    errorCode = "RecoveryPlanNotFound",
    defaultMessage = "Recovery plan with id '%s' was not found.",
    httpStatus = 404
)
public class RecoveryPlanNotFoundException extends GenericServerException {

   public final String recoveryPlanId;

   /**
    * The id is echoed into the quoted placeholder and exposed as a public field for callers.
    */
   public RecoveryPlanNotFoundException(String recoveryPlanId) {
      super(recoveryPlanId);
      this.recoveryPlanId = recoveryPlanId;
   }
}
