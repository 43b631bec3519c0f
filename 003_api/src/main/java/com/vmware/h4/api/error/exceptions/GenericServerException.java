package com.vmware.h4.api.error.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.FaultUtils;

import javax.servlet.http.HttpServletResponse;

/**
 * Default behavior on H4 server instances. In case an unhandled server-side
 * exception occurs, this exception is turned into the HTTP response.
 *
 */
@Fault(
        httpStatus = HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
        errorCode = "GeneralServerFailure",
        defaultMessage = "Operation aborted due to an unexpected error.")
public class GenericServerException extends RuntimeException {

    /**
     * Positional arguments applied to the message returned by {@link #getMessage()}.
     */
    public final String[] args;

    /**
     * With no args, a subclass whose default message holds "%s" makes getMessage throw, because
     * String.format lacks the argument.
     */
    public GenericServerException() {
        this(new String[0]);
    }

    public GenericServerException(String... args) {
        this.args = args;
    }


    public GenericServerException(Throwable t) {
        super(t);
        this.args = new String[0];
    }

    public GenericServerException(Throwable t, String... args) {
        super(t);
        this.args = args;
    }

    @Override
    public String getMessage() {
        // The message is rebuilt on each call from the runtime class's @Fault, not from a cause.
        // Extra args beyond the placeholders are ignored.
        return String.format(FaultUtils.getMessage(this.getClass()), (Object[]) args);
    }
}
