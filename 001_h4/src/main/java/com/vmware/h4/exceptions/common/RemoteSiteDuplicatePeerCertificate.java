/*
 * Rejects with HTTP status 400 when the peer site already has a site registered under this side's
 * certificate.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    httpStatus = 400,
    errorCode = "RemoteSiteDuplicatePeerCertificate",
    defaultMessage = "A site with the same certificate as ours '%s' is already registered in the peer site."
)
public class RemoteSiteDuplicatePeerCertificate extends GenericServerException {
   public final String thumbprint;

   /**
    * The value is this side's certificate thumbprint, placed into the message's quoted
    * placeholder.
    */
   public RemoteSiteDuplicatePeerCertificate(String thumbprint) {
      super(thumbprint);
      this.thumbprint = thumbprint;
   }
}
