package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 *  An exception that indicates that the assigned policy
 *  of source vApp violate the destination organization replication policy
 *  for incoming migrations.
 */
@Fault(
   httpStatus = 400,
   errorCode =  "DestinationOrgDisabledForMigrations",
   defaultMessage = "The destination replication policy '%s' at site '%s' does not "
      + "allow incoming migrations to be configured."
)
public class DestinationOrgDisabledForMigrationsException
   extends GenericServerException {
   public final String policyName;
   public final String site;
   public final String policyId;

   public DestinationOrgDisabledForMigrationsException(String policyName, String site,
      String policyId) {
      // policyName and site fill the two placeholders in that order. policyId is passed after them
      // and kept as a field, so it must stay last.
      super(policyName, site, policyId);
      this.policyName = policyName;
      this.site = site;
      this.policyId = policyId;
   }
}
