/*
 * Signals a 404 fault with code VCenterUuidNotFound when no vCenter Server matches a given
 * instance UUID, and keeps that UUID in a public final field for callers.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 404, errorCode = "VCenterUuidNotFound",
defaultMessage = "Unable to locate vCenter Server by instance UUID: '%s' ")
public class VCenterUuidNotFoundException extends GenericServerException   {
   public final String vcUuid;

   public VCenterUuidNotFoundException(String vcUuid) {
      super(vcUuid);
      this.vcUuid = vcUuid;
   }
}
