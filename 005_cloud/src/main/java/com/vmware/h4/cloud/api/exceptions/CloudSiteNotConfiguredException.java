/*
 * Defines a 500 fault stating that a named cloud site is not ready to pair with on-prem sites; the
 * site name fills the message placeholder and is kept as a field.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
   httpStatus = 500,
   errorCode = "CloudSiteNotConfigured",
   defaultMessage = "The cloud site '%s' is not ready to pair with on-prem sites. "
      + "Please contact your cloud provider."
)
public class CloudSiteNotConfiguredException extends GenericServerException {
   public final String cloudSite;

   public CloudSiteNotConfiguredException(String cloudSite) {
      super(cloudSite);
      this.cloudSite = cloudSite;
   }
}
