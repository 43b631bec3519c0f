/*
 * Fault with no fields or arguments for a request that finds an archive already configured; it
 * declares HTTP status 500.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
      httpStatus = 500,
      errorCode = "ArchiveAlreadyConfigured",
      defaultMessage = "Archive is already configured."
)
public class ArchiveAlreadyConfigured extends GenericServerException {
}
