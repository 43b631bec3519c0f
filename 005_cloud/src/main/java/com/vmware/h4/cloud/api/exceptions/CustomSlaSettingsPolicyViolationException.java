package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 *  An exception that indicates that the replication settings of a vApp
 *  violate the replication policy for vApps at replication target site.
 */
@Fault(
   httpStatus = 400,
   errorCode =  "CustomSlaSettingsPolicyViolation",
   defaultMessage = "Replication with custom SLA settings can not be configured "
      + "because it violates policy '%s' configured at site '%s'."
)
public class CustomSlaSettingsPolicyViolationException extends GenericServerException {
   public final String policyName;
   public final String site;
   public final String policyId;

   public CustomSlaSettingsPolicyViolationException(String policyName, String site,
      String policyId) {
      // The message has two placeholders, filled by policyName and then site. policyId comes after
      // them and is carried as a field, so those two must stay first.
      super(policyName, site, policyId);
      this.policyName = policyName;
      this.site = site;
      this.policyId = policyId;
   }
}
