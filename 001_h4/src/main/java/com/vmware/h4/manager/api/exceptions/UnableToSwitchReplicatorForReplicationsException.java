/*
 * Exception for replications whose replicator could not be switched, mapped to HTTP 500 with a
 * fixed message.
 */
package com.vmware.h4.manager.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.util.List;

@Fault(
    httpStatus = 500,
    errorCode = "UnableToSwitchReplicatorForReplications",
    defaultMessage = "Unable to switch replicator for one or more replications."
)
public class UnableToSwitchReplicatorForReplicationsException extends GenericServerException {
    public final String[] replicationIds;

    public UnableToSwitchReplicatorForReplicationsException(String replicationIds) {
        super(replicationIds);
        // Expects a non-null, comma-separated string. For example, ["r1", "r2"] from the List
        // constructor becomes "r1,r2" and splits back into the same two ids.
        this.replicationIds = replicationIds.split(",");
    }

    public UnableToSwitchReplicatorForReplicationsException(List<String> replicationIds) {
        this(String.join(",", replicationIds));
    }
}
