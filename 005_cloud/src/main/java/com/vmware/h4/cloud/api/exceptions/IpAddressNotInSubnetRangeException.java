package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Thrown when a given ip address is not a valid address (i.e out of subnet range)
 */
@Fault(
      httpStatus = 400,
      errorCode = "IpAddressNotInSubnetRange",
      defaultMessage = "The following IP Address is not in the subnet range: '%s'")
public class IpAddressNotInSubnetRangeException extends GenericServerException {

   /**
    * Public and final so callers can read the rejected address directly instead of parsing the
    * formatted message.
    */
   public final String ipAddress;

   public IpAddressNotInSubnetRangeException(final String ipAddress) {
      super(ipAddress);
      this.ipAddress = ipAddress;
   }
}
