/*
 * Reports that a vApp's network services could not be updated, keeping the vApp id as a field and
 * as the single message argument.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Unlike the sibling update failures here, which use 500, this fault is declared with HTTP status
 * 400.
 */
@Fault(errorCode = "FailedToUpdateVappNetworkServices", httpStatus = 400,
      defaultMessage = "Failed to update vApp network services for vApp: %s")
public class FailedToUpdateVAppNetworkServicesException extends GenericServerException {

   public final String vAppId;

   public FailedToUpdateVAppNetworkServicesException(String vAppId) {
      super(new String[] { vAppId });
      this.vAppId = vAppId;
   }

}
