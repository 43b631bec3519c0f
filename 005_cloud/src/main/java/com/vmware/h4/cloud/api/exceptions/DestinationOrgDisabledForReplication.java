package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 *  An exception that indicates that the assigned policy
 *  of source vApp violate the destination organization replication policy
 *  for incoming replications.
 */
@Fault(
   httpStatus = 400,
   errorCode =  "DestinationOrgDisabledForReplication",
   defaultMessage = "The destination replication policy '%s' at site '%s' does not "
      + "allow incoming replications to be configured."
)
public class DestinationOrgDisabledForReplication
   extends GenericServerException {
   public final String policyName;
   public final String site;
   public final String policyId;

   public DestinationOrgDisabledForReplication(String policyName, String site,
      String policyId) {
      // policyName and then site fill the message's two placeholders. policyId is passed last and
      // stored alongside them.
      super(policyName, site, policyId);
      this.policyName = policyName;
      this.site = site;
      this.policyId = policyId;
   }
}
