/*
 * Reports a failed change of owner on a recovered vApp as a 500 fault, keeping the vApp name and
 * id as public fields.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "FailedToUpdateVappOwner", httpStatus = 500,
      defaultMessage = "Failed to change the owner of the recovered vApp '%s'.")
public class FailedToUpdateVappOwner extends GenericServerException {
   public final String vAppName;
   public final String vAppId;

   public FailedToUpdateVappOwner(String vAppName, String vAppId) {
      // The vApp name fills the template's single %s, so it stays at index 0; the id sits at index
      // 1.
      super(new String[] { vAppName, vAppId });
      this.vAppName = vAppName;
      this.vAppId = vAppId;
   }
}
