/*
 * Signals a 404 fault when no replications match a query by slaProfileId, organization and a set
 * of replication ids.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 404, errorCode = "VmReplicationsBySlaProfileNotFound",
       defaultMessage = "No replications found for given criteria: slaProfileId=%s, org=%s, replicationIds=%s")
public class VmReplicationsBySlaProfileNotFoundException extends GenericServerException {

   public final String slaProfileId;
   public final String org;
   /**
    * The replication ids arrive from the caller already joined into one string, so together they
    * fill a single placeholder.
    */
   public final String replicationIdsAsString;

   public VmReplicationsBySlaProfileNotFoundException(String slaProfileId, String org,
                                                      String replicationIdsAsString) {
      // The arguments follow the placeholder order: profile id, then org, then the joined id
      // string.
      super(slaProfileId, org, replicationIdsAsString);

      this.slaProfileId = slaProfileId;
      this.org = org;
      this.replicationIdsAsString = replicationIdsAsString;
   }
}
