/*
 * Exception with status 500 reporting the replication limit that was exceeded, stored as a string.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
        errorCode = "TooManyReplications",
        httpStatus = 500,
        defaultMessage = "The number of replications exceeds the limit: %s."
)
public class TooManyReplicationsException extends GenericServerException {
    public final String limit;

    /**
     * Numeric convenience constructor: a limit of 500 becomes the string "500" before delegating,
     * so both constructors fill the field the same way.
     */
    public TooManyReplicationsException(int limit) {
        this(Integer.toString(limit));
    }

    public TooManyReplicationsException(String limit) {
        super(limit);
        this.limit = limit;
    }
}
