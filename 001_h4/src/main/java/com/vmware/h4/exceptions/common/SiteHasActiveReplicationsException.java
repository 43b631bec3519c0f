/*
 * Blocks removal of a site that still has active replications, declaring HTTP status 400; the site
 * value fills the message and a public field.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    httpStatus = 400,
    errorCode = "SiteHasActiveReplications",
    defaultMessage = "Site '%s' has active replications and can not be removed. Stop them and try again."
)
public class SiteHasActiveReplicationsException extends GenericServerException {

   public final String site;

   public SiteHasActiveReplicationsException(String site) {
      super(site);
      this.site = site;
   }
}
