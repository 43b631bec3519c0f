/*
 * Reports with HTTP 500 that email could not be sent, carrying all the destination addresses
 * together as one string.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.net.HttpURLConnection;

@Fault(
        errorCode = "EmailSend",
        httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR,
        defaultMessage = "Unable to send email to following destination addresses '%s'."
)
public class EmailSendException extends GenericServerException {

    /**
     * Fixed serialization version for this exception, which is Serializable through Throwable.
     */
    private static final long serialVersionUID = 1L;

    public final String emailTo;

    public EmailSendException(String emailTo) {
        super(emailTo);
        this.emailTo = emailTo;
    }
}
