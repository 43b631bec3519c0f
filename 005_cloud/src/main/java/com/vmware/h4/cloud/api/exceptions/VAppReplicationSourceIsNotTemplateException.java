/*
 * Reports a 400 error when an operation that needs a vApp template replication is given a
 * replication that is not one.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        httpStatus = 400,
        errorCode = "VAppReplicationSourceIsNotTemplateException",
        defaultMessage = "Replication with id '%s' is not a vApp template replication."
)
public class VAppReplicationSourceIsNotTemplateException extends GenericServerException {
    public final String replicationId;

    public VAppReplicationSourceIsNotTemplateException(String replicationId) {
        // The replication ID fills the one '%s' in the message.
        super(replicationId);
        this.replicationId = replicationId;
    }
}
