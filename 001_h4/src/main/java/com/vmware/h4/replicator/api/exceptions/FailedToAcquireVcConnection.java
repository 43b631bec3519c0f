/*
 * Fault declared with HTTP status 400 for a vCenter that could not be connected to; its error code
 * FailedToEstablishVCenterConnection differs from the class name, and the vCenter id fills the
 * message.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
      httpStatus = HttpURLConnection.HTTP_BAD_REQUEST,
      errorCode = "FailedToEstablishVCenterConnection",
      defaultMessage = "Unable to connect to vCenter '%s'."
)
public class FailedToAcquireVcConnection extends GenericServerException {
   public final String vcId;

   public FailedToAcquireVcConnection(String vcId) {
      super(new String[]{vcId});
      this.vcId = vcId;
   }
}
