/*
 * Reports an unavailable remote site by its identifier, declaring HTTP status 500, and keeps that
 * value in a public field.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "RemoteSiteNotAvailable",
       defaultMessage = "Remote site '%s' is not available.",
       httpStatus = 500)
public class RemoteSiteNotAvailableException extends GenericServerException {

   public final String site;

   public RemoteSiteNotAvailableException(String site) {
      super(site);
      this.site = site;
   }
}
