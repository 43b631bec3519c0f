package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * This exception is thrown when the VMware Cloud Director Availability plugin cannot be published
 * to one or more tenants for which it should be visible.
 */
@Fault(errorCode = "FailedToPublishPlugin",
        httpStatus = 500,
        defaultMessage = "Unable to publish the VMware Cloud Director Availability "
                + "plugin to the eligible tenants.")
public class FailedToPublishPluginException extends GenericServerException {
}
