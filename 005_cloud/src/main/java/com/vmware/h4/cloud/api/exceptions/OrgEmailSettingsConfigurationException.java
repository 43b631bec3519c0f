/*
 * Defines the error for an organization whose email settings are misconfigured, reported with HTTP
 * status 404 and the organization name.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "OrgEmailSettingsConfiguration", httpStatus=404, defaultMessage = "Organization '%s' has misconfigured email settings.")
public class OrgEmailSettingsConfigurationException extends GenericServerException {

    /**
     * Fixed serial version for Java serialization of this exception.
     */
    private static final long serialVersionUID = 1L;

    public final String org;

    public OrgEmailSettingsConfigurationException(String org) {
        super(org);
        this.org = org;
    }
}
