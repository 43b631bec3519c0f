/*
 * Signals a missing lookup service setting with HTTP status 400, built on the not-configured base
 * type rather than the generic server one.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.ServiceNotConfiguredException;

@Fault(errorCode = "LookupServiceNotConfigured", defaultMessage = "Missing Lookup Service setting. Please, set one.",
        httpStatus = 400)
public class LookupServiceNotConfiguredException extends ServiceNotConfiguredException {
}
