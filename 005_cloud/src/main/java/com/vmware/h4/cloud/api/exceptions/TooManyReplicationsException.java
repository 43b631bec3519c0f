/*
 * Reports that the replication count exceeds a limit, as an HTTP 500 fault.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "TooManyReplications", httpStatus = 500,
        defaultMessage = "The number of replications exceeds the limit: %s.")
public class TooManyReplicationsException extends GenericServerException {

    public final String limit;

    public TooManyReplicationsException(int limit) {
        // An int limit becomes its decimal string, so 100 becomes "100" and the message ends with
        // "limit: 100."
        this(Integer.toString(limit));
    }

    public TooManyReplicationsException(String limit) {
        super(new String[] { limit });
        this.limit = limit;
    }

}
