/*
 * Tells the caller, with HTTP status 401, that pairing must be finished at the remote site; the
 * given URL goes into the message as the place to do it.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    errorCode = "RemotePairRequired",
    defaultMessage = "You need to complete the pairing operation at the remote site. Visit '%s' to do that.",
    httpStatus = 401
)
public class RemotePairRequiredException extends GenericServerException {

   public final String url;

   public RemotePairRequiredException(String url) {
      super(url);
      this.url = url;
   }
}
