/*
 * Signals a 404 fault with code VCenterVcdIdNotFound for a vCenter Server that cannot be found by
 * its vCloud Director id, as opposed to by its instance UUID.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 404, errorCode = "VCenterVcdIdNotFound",
defaultMessage = "Unable to locate vCenter Server by vCloudDirector id: '%s' ")
public class VcloudVCenterIdNotFoundException extends GenericServerException   {
   public final String vcId;

   public VcloudVCenterIdNotFoundException(String vcId) {
      super(vcId);
      this.vcId = vcId;
   }
}
