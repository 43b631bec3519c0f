/*
 * Defines the HTTP 404 error for an NSX-V Manager id that matches no known manager; the id is kept
 * as a public field.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 404, errorCode = "NsxvManagerNotFound", defaultMessage = "NSX-V Manager with id '%s' was not found.")
public class NsxvManagerNotFound extends GenericServerException {
    public final String id;
    public NsxvManagerNotFound(String id) {
        super(id);
        this.id = id;
    }
}
