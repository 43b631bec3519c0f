/*
 * Reports a disk whose backing type is not supported, as HTTP 500. The disk key can be given as a
 * number or as text and is always stored as text.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import javax.servlet.http.HttpServletResponse;

@Fault(httpStatus = HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
        errorCode = "NotSupportedDiskBacking",
        defaultMessage = "Not supported backing for disk '%s'.")
public class NotSupportedDiskBackingException extends GenericServerException {

    public final String diskKey;

    /**
     * Converts the numeric key with Integer.toString and delegates to the String constructor, so
     * key 2000 is stored and reported as "2000".
     */
    public NotSupportedDiskBackingException(final int diskKey) {
        this(Integer.toString(diskKey));
    }

    /**
     * The key fills the message's single '%s' and is kept in diskKey.
     */
    public NotSupportedDiskBackingException(final String diskKey) {
        super(diskKey);
        this.diskKey = diskKey;
    }
}
