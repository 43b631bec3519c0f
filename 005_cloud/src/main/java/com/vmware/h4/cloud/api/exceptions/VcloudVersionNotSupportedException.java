/*
 * Rejects with a 400 fault a VMware Cloud Director version that is not supported. The version
 * string is passed to the superclass and exposed as a public field.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 400, errorCode = "VcloudVersionNotSupported", defaultMessage = "Unsupported version '%s' by VMware Cloud Director.")
public class VcloudVersionNotSupportedException extends GenericServerException {

   public final String vcdVersion;

   public VcloudVersionNotSupportedException(String vcdVersion) {
      super(vcdVersion);
      this.vcdVersion = vcdVersion;
   }
}
