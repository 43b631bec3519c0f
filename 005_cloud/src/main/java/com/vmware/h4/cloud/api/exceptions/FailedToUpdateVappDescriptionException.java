/*
 * Reports that the description of a recovered vApp could not be updated, as a 500 fault carrying
 * the vApp name and id as public fields.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "FailedToUpdateVappDescription", httpStatus = 500,
      defaultMessage = "Failed to update the description of the recovered vApp '%s'.")
public class FailedToUpdateVappDescriptionException extends GenericServerException {
   public final String vappName;
   public final String vappId;

   public FailedToUpdateVappDescriptionException(String vappName, String vappId) {
      // The name must come first because it fills the template's one %s; the id follows as an
      // extra element.
      super(new String[]{vappName, vappId});
      this.vappName = vappName;
      this.vappId = vappId;
   }
}
