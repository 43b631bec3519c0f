/*
 * Exception naming a property and its illegal state, mapped to HTTP 500. Code in this package that
 * uses the simple name without an import gets this class, not java.lang.IllegalStateException.
 */
package com.vmware.h4.manager.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    httpStatus = 500,
    errorCode = "IllegalState",
    defaultMessage = "Illegal state of property '%s': %s"
)
public class IllegalStateException extends GenericServerException {

    public final String property;
    public final String state;

    public IllegalStateException(String property, String state) {
        // The property fills the first placeholder and the state fills the second.
        super(property, state);
        this.property = property;
        this.state = state;
    }
}
