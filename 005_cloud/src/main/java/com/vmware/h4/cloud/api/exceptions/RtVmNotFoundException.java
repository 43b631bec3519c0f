/*
 * Defines an HTTP 500 error for a replication tracking VM whose id cannot be found, keeping that
 * id in a public field.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 500, errorCode = "ReplicationTrackingVmNotFound", defaultMessage = "Replication tracking VM with id '%s' was not found.")
public class RtVmNotFoundException extends GenericServerException {
    public final String rtVmId;
    public RtVmNotFoundException(String rtVmId) {
        super(rtVmId);
        this.rtVmId = rtVmId;
    }
}
