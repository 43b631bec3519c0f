/*
 * Rejects with a 400 fault a request that needs more than one network stretch when the running
 * VMware Cloud Director version supports only one. The version string is kept for the message.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 400, errorCode = "VcloudMaxNumberL2Networks",
      defaultMessage = "The current version '%s' of VMware Cloud Director supports only a single network stretch.")
public class VcloudMaxNumberL2NetworksException extends GenericServerException {
   public final String vcdVersion;

   public VcloudMaxNumberL2NetworksException(String vcdVersion) {
      super(vcdVersion);
      this.vcdVersion = vcdVersion;
   }
}
