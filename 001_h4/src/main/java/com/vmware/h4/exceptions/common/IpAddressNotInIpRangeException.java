/*
 * Rejects an IP address that falls outside the allowed ranges, declaring HTTP status 400.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    httpStatus = 400,
    errorCode = "IpAddressNotInIpRange",
    defaultMessage = "The provided IP Address '%s' is not within the allowed range(s): '%s'."
)
public class IpAddressNotInIpRangeException extends GenericServerException {

    public final String ipAddress;
    public final String range;

    /**
     * The range text may describe several ranges; it is passed as one string, second, after the
     * address.
     */
    public IpAddressNotInIpRangeException(String ipAddress, String range) {
        super(ipAddress, range);
        this.ipAddress = ipAddress;
        this.range = range;
    }
}
