/*
 * Rejects an IP address that lies in no subnet range of the given network, as a 400 fault. The
 * address and network are kept as final public fields.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.api.versioning.Since;

/**
 * This is the only class among these files tagged with the Since annotation; its value marks the
 * API version at which this fault is introduced.
 */
@Since("4.6")
@Fault(errorCode = "IpAddressNotOnNetwork", httpStatus = 400,
      defaultMessage = "The IP Address '%s' is not in any subnet range of network '%s'")
public class IpAddressNotOnNetworkException extends GenericServerException {
   public final String ipAddress;
   public final String network;

   public IpAddressNotOnNetworkException(final String ipAddress, final String network) {
      // The address comes first and the network second, matching the two %s placeholders in order.
      super(new String[]{ipAddress, network});

      this.ipAddress = ipAddress;
      this.network = network;
   }
}
