/*
 * Argument-free failure with HTTP status 400 when sites may not pair or start replication,
 * pointing the user at licensing or deployment type.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    httpStatus = 400,
    errorCode = "SitesNotAllowed",
    defaultMessage = "Sites are not allowed to pair or start replication. Check site(s) licensing or deployment type."
)
public class SitesNotAllowedException extends GenericServerException {
}
