/*
 * Wraps an unexpected vCloud Director error as a 500 fault. It keeps the cloud's message and its
 * major and minor error codes as separate public fields.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(defaultMessage = "Unexpected vCloud Director error.\n%s", httpStatus = 500, errorCode = "VcloudError")
public class VcloudError extends GenericServerException {

   public final String cloudErrorMessage;
   public final String cloudMajorErrorCode;
   public final String cloudMinorErrorCode;

   /**
    * Parameters arrive as message, minor code, major code, the same order they are passed to the
    * superclass, so callers must not swap the two codes.
    */
   public VcloudError(String cloudErrorMessage, String minorErrorCode, String majorErrorCode) {
      super(cloudErrorMessage, minorErrorCode, majorErrorCode);
      this.cloudErrorMessage = cloudErrorMessage;
      this.cloudMajorErrorCode = majorErrorCode;
      this.cloudMinorErrorCode = minorErrorCode;
   }
}
