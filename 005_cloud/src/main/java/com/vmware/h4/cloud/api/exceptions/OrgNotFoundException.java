/*
 * Defines the HTTP 404 error for an organization that cannot be found, keeping the organization
 * value in a public field.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "OrgNotFound", httpStatus=404, defaultMessage = "Organization '%s' was not found.")
public class OrgNotFoundException extends GenericServerException {
    public final String org;

    public OrgNotFoundException(String org) {
        super(org);
        this.org = org;
    }
}
