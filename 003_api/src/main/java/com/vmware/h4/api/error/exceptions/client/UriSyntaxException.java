/*
 * Signals a malformed URI; the offending text goes to the superclass constructor, matching the one
 * %s in the default message, and stays public.
 */
package com.vmware.h4.api.error.exceptions.client;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode="UriSyntaxException", defaultMessage="Malformed URI: %s", httpStatus=500)
public class UriSyntaxException extends GenericServerException {
    public final String uri;

    public UriSyntaxException(String uri) {
        super(uri);
        this.uri = uri;
    }
}
