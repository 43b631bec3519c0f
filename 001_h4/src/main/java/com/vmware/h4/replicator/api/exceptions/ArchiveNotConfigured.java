/*
 * Fault with no fields or arguments, declared with HTTP status 400, for an operation that needs an
 * archive to be configured first.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
      httpStatus = 400,
      errorCode = "ArchiveNotConfigured",
      defaultMessage = "Archive is not configured."
)
public class ArchiveNotConfigured extends GenericServerException {

}
