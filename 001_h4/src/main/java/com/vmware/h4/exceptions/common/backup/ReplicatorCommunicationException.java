/*
 * Exception with status 500 for replicators with communication problems, holding all their ids as
 * one string in a public field.
 */
package com.vmware.h4.exceptions.common.backup;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.util.List;

@Fault(errorCode = "ReplicatorCommunication",
        httpStatus = 500,
        defaultMessage = "There are communication problems with replicators %s.")
public class ReplicatorCommunicationException extends GenericServerException {

    public final String replicatorIds;

    public ReplicatorCommunicationException(String replicatorIds) {
        super(replicatorIds);
        this.replicatorIds = replicatorIds;
    }

    /**
     * Joins the ids with commas and no spaces, so ["r1", "r2"] becomes "r1,r2"; a null list throws
     * NullPointerException, and a null element is written as the text null.
     */
    public ReplicatorCommunicationException(List<String> replicatorIds) {
        this(String.join(",", replicatorIds));
    }
}
