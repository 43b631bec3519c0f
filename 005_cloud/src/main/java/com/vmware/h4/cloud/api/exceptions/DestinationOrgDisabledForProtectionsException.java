package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 *  An exception that indicates that the assigned policy of source vApp
 *  violate the destination organization replication policy for incoming protections.
 */
@Fault(
   httpStatus = 400,
   errorCode =  "DestinationOrgDisabledForProtections",
   defaultMessage = "The destination replication policy '%s' at site '%s' does not "
      + "allow incoming protections to be configured."
)
public class DestinationOrgDisabledForProtectionsException
   extends GenericServerException {
   public final String policyName;
   public final String site;
   public final String policyId;

   public DestinationOrgDisabledForProtectionsException(String policyName, String site,
      String policyId) {
      // Order matters as in the other policy faults: policyName fills the first placeholder and
      // site the second, and policyId follows as an extra field.
      super(policyName, site, policyId);
      this.policyName = policyName;
      this.site = site;
      this.policyId = policyId;
   }
}
