/*
 * Argument-free failure with HTTP status 400 when configuring a site that has already been
 * configured.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    httpStatus = 400,
    errorCode = "SiteAlreadyConfigured",
    defaultMessage = "Site has already been configured."
)
public class SiteAlreadyConfiguredException extends GenericServerException {
}
