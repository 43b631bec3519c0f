/*
 * Reports a 400 error when vApp template protections involve a cloud site older than 4.6; it takes
 * no arguments.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    httpStatus = 400,
    errorCode = "VAppTemplateProtectionsNotAllowedException",
    defaultMessage = "vApp Template protections are not supported to and from cloud sites with version older than 4.6."
)
public class VAppTemplateProtectionsNotAllowedException extends GenericServerException {
}
