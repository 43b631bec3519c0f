/*
 * Defines the HTTP 403 error raised when an organization's administrator lacks L2 VPN View or
 * Configure rights; the organization name is the only detail it carries.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 403, errorCode = "L2VpnPermissionDenied", defaultMessage = "L2 VPN View and/or Configure rights are not enabled for the " +
        "administrator of Organization '%s' in Cloud Director.")
public class L2VpnPermissionDeniedException extends GenericServerException {
    public final String org;

    public L2VpnPermissionDeniedException(String org) {
        super(org);
        this.org = org;
    }
}
