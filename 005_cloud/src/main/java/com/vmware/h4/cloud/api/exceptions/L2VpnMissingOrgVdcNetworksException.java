/*
 * Reports, as a 404 fault, that one or more networks could not be found for an organization and
 * VDC. It keeps the network ids, org and VDC as fields.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "L2VpnMissingOrgVdcNetworks", httpStatus = 404,
      defaultMessage = "Networks with ids '%s' cannot be found for Organization '%s' and VDC '%s'.")
public class L2VpnMissingOrgVdcNetworksException extends GenericServerException {
   /**
    * All the missing network ids arrive as one String and are inserted whole into the first %s; no
    * joining or splitting happens here.
    */
   public final String orgVdcNetworkIds;
   public final String org;
   public final String vdc;

   public L2VpnMissingOrgVdcNetworksException(String orgVdcNetworkIds, String org, String vdc) {
      // The order is ids, organization, VDC, matching the three placeholders from left to right.
      super(new String[]{orgVdcNetworkIds, org, vdc});
      this.orgVdcNetworkIds = orgVdcNetworkIds;
      this.org = org;
      this.vdc = vdc;
   }
}
