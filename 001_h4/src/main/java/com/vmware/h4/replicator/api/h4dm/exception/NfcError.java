/*
 * Server error with HTTP status 500 for an NFC failure. It carries an error message and code plus
 * a cause message and code, in the order of the four %s slots.
 */
package com.vmware.h4.replicator.api.h4dm.exception;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "NfcError",
      httpStatus = 500,
      defaultMessage =
            "The operation is aborted due to unexpected NFC failure - error code: '%s' (%s), io result: '%s' (%s) "
)
public class NfcError extends GenericServerException {
   public final String errMsg;
   public final int errCode;
   public final String causeMsg;
   public final int causeCode;

   public NfcError(String errMsg, String errCode, String causeMsg, String causeCode) {
      super(errMsg, errCode, causeMsg, causeCode);
      this.errMsg = errMsg;
      // The codes are parsed only after the superclass call. A null or non-numeric code therefore
      // throws NumberFormatException instead of producing this error, while "13" becomes 13.
      this.errCode = Integer.parseInt(errCode);
      this.causeMsg = causeMsg;
      this.causeCode = Integer.parseInt(causeCode);
   }
}
