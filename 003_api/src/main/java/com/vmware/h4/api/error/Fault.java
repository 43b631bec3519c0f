package com.vmware.h4.api.error;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 *  Describes a fault: its error code, default message and HTTP status.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Fault {

    /**
     * Specific error code.
     */
    String errorCode();

    /**
     * Default message describing the error. Use "%s" as a placeholder for positional
     * arguments.
     */
    String defaultMessage();

    /**
     * HTTP status to return to the client.
     */
    int httpStatus();

}
