/*
 * Reports seed disks that could not be found, as HTTP 400. It accepts a comma-joined string or a
 * collection and keeps the paths as an array.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.util.Collection;

import javax.servlet.http.HttpServletResponse;

@Fault(httpStatus = HttpServletResponse.SC_BAD_REQUEST,
        errorCode = "SeedsNotFound",
        defaultMessage = "Couldn't find seed disk(s) at '%s'")
public class SeedsNotFoundException extends GenericServerException {

    public final String[] paths;

    /**
     * The joined string fills the message's '%s' as given, and the paths field is rebuilt by
     * splitting on commas, so "a,b" yields {"a", "b"}.
     */
    public SeedsNotFoundException(String paths) {
        super(paths);
        this.paths = paths.split(",");
    }

    /**
     * Joins the collection with commas and delegates, so ["a", "b"] becomes "a,b". A null
     * collection throws NullPointerException.
     */
    public SeedsNotFoundException(Collection<String> paths) {
        this(String.join(",", paths.toArray(new String[0])));
    }
}
