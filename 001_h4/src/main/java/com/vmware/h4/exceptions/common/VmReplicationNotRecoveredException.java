/*
 * Exception with status 400 rejecting the reversal of a replication that has not been recovered
 * yet; the message asks the user to migrate or fail over first. The replication id goes to the
 * superclass and into a public field.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        httpStatus = 400,
        errorCode = "VmReplicationNotRecovered",
        defaultMessage = "Replication '%s' can not be reversed, because it is not yet recovered. " +
                "Please migrate or failover and try again."
)
public class VmReplicationNotRecoveredException extends GenericServerException {

    public final String replicationId;

    public VmReplicationNotRecoveredException(String replicationId) {
        super(replicationId);
        this.replicationId = replicationId;
    }
}
