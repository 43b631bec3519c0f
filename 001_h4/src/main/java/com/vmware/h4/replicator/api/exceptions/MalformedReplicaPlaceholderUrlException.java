/*
 * Rejects a replica placeholder URL that cannot be used, as HTTP 400. It keeps the offending URL.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import javax.servlet.http.HttpServletResponse;

@Fault(httpStatus = HttpServletResponse.SC_BAD_REQUEST,
        errorCode = "MalformedReplicaPlaceholderUrl",
        defaultMessage = "Replica placeholder URL '%s' is invalid.")
public class MalformedReplicaPlaceholderUrlException extends GenericServerException {
    public final String url;

    /**
     * The URL fills the message's single '%s' and is stored in url. Handlers can therefore show or
     * log the exact input.
     */
    public MalformedReplicaPlaceholderUrlException(String url) {
        super(url);
        this.url = url;
    }
}
