package com.vmware.h4.api.error.exceptions;

import com.vmware.h4.api.error.Fault;

import javax.servlet.http.HttpServletResponse;

/**
 * Input provided by the user is $MOST_LIKELY_BAD, typically because
 * the client tried to use an unsupported value, or it deviates from
 * the spec.
 *
 */
@Fault(
        httpStatus = HttpServletResponse.SC_BAD_REQUEST,
        errorCode = "BadUserInput",
        defaultMessage = "Unable to process the request due to bad parameter '%s' -> '%s'.")
public class BadUserInput extends GenericServerException {
    public final String argumentName;
    public final String argumentValue;

    /**
     * The two arguments fill the message's two %s in order, name then value. This two-String
     * constructor is also what the provider looks up for two args.
     */
    public BadUserInput(String argument, String value) {
        super(argument, value);
        this.argumentName = argument;
        this.argumentValue = value;
    }
}
