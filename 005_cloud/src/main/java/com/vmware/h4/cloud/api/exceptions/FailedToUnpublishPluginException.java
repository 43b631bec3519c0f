package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * This exception is thrown when the VMware Cloud Director Availability plugin cannot be unpublished
 * from one or more tenants for which it should be no longer visible.
 */
@Fault(errorCode = "FailedToUnpublishPlugin",
       httpStatus = 500,
       defaultMessage = "Could not unpublish the VMware Cloud Director Availability "
               + "plugin for one or more tenants.")
public class FailedToUnpublishPluginException extends GenericServerException {
}
