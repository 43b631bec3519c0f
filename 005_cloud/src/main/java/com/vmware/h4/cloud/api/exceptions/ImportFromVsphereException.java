/*
 * Reports, as a 500 fault with a fixed message and no arguments, that a recovered VM could not be
 * imported into vCloud Director. The message advises applying a suitable storage profile.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "ImportFromVsphereFailure", httpStatus = 500, defaultMessage =
      "The recovered VM could not be imported into vCloud Director. Apply a suitable "
            + "storage profile to the replication and try again.")
public class ImportFromVsphereException extends GenericServerException {
}
