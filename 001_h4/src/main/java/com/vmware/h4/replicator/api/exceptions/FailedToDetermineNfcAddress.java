/*
 * Fault declared with HTTP status 500 when no NFC address can be determined for a host; the host
 * is stored publicly and passed as the sole message argument.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
      errorCode = "FailedToDetermineNfcAddress",
      httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
      defaultMessage = "Could not determine NFC address(es) for host '%s'."
)
public class FailedToDetermineNfcAddress extends GenericServerException {
   public final String host;

   public FailedToDetermineNfcAddress(String host) {
      super(new String[]{host});
      this.host = host;
   }
}
