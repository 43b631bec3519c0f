/*
 * Exception with status 400 listing replicators whose version is too old, with the ids held as a
 * single string in a public field.
 */
package com.vmware.h4.exceptions.common.backup;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.util.List;

@Fault(errorCode = "ReplicatorVersion",
        httpStatus = 400,
        defaultMessage = "One or more replicators are version older than 4.1. Replicator IDs: %s")
public class ReplicatorVersionException extends GenericServerException {

    public final String replicatorIds;

    public ReplicatorVersionException(String replicatorIds) {
        super(replicatorIds);
        this.replicatorIds = replicatorIds;
    }

    /**
     * The list form joins the ids with a bare comma, so ["a", "b"] yields "a,b", and then
     * delegates to the string constructor; a null list throws NullPointerException.
     */
    public ReplicatorVersionException(List<String> replicatorIds) {
        this(String.join(",", replicatorIds));
    }
}
