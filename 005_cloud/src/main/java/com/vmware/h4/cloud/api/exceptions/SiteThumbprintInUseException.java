/*
 * Reports that a peer site's thumbprint already belongs to another site, with HTTP status 401 and
 * code ThumbprintInUse.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "ThumbprintInUse",
        defaultMessage = "The peer site can not be added, because the given thumbprint is already used by another site.",
        httpStatus = 401
)
public class SiteThumbprintInUseException extends GenericServerException {

    public final String thumbprint;

    public SiteThumbprintInUseException(String thumbprint) {
        // The message has no placeholder, but the thumbprint still goes to the superclass and is
        // kept in the field.
        super(thumbprint);
        this.thumbprint = thumbprint;
    }
}
