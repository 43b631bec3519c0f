/*
 * Signals a malformed URL; the offending text goes to the superclass constructor, matching the one
 * %s in the default message, and stays public.
 */
package com.vmware.h4.api.error.exceptions.client;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode="UrlSyntaxException", defaultMessage="Malformed URL: %s", httpStatus=500)
public class UrlSyntaxException extends GenericServerException {
    public final String url;

    public UrlSyntaxException(String url) {
        super(url);
        this.url = url;
    }
}
