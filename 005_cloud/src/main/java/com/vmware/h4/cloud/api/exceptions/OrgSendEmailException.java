/*
 * Defines the error raised when email for an organization cannot be sent, reported with HTTP
 * status 404.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "OrgSendEmail", httpStatus=404, defaultMessage = "Unable to send email for Organization '%s' " +
        "and following destination addresses '%s'.")
public class OrgSendEmailException extends GenericServerException {

    private static final long serialVersionUID = 1L;

    public final String org;
    /**
     * Destination addresses are held as one string, so the caller must join several recipients
     * before constructing this error.
     */
    public final String emailTo;

    public OrgSendEmailException(String org, String emailTo) {
        super(org, emailTo);
        this.org = org;
        this.emailTo = emailTo;
    }
}
