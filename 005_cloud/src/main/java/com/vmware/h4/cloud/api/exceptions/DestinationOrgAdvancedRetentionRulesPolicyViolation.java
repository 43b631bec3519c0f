package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 *  An exception that indicates that the replication settings of a vApp
 *  violate the destination organization replication policy for incoming replications.
 */
@Fault(
   httpStatus = 400,
   errorCode =  "DestinationOrgAdvancedRetentionRulesPolicyViolation",
   defaultMessage = "Replication can not be configured because the destination "
      + "replication policy '%s' configured at site '%s' doesn't allow more than "
      + "one retention rule."
)
public class DestinationOrgAdvancedRetentionRulesPolicyViolation
   extends GenericServerException {
   public final String policyName;
   public final String site;
   public final String policyId;

   public DestinationOrgAdvancedRetentionRulesPolicyViolation(String policyName,
      String site, String policyId) {
      // Same layout as the other policy faults: policyName and site fill the two placeholders in
      // order, and policyId comes last. The message states a limit of one retention rule.
      super(policyName, site, policyId);
      this.policyName = policyName;
      this.site = site;
      this.policyId = policyId;
   }
}
