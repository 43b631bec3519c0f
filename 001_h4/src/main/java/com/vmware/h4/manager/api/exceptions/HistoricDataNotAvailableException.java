/*
 * Exception for a label that has no historic data, mapped to HTTP 404. The label fills the message
 * placeholder and is kept in a public field.
 */
package com.vmware.h4.manager.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
    httpStatus = 404,
    errorCode = "HistoricDataNotAvailable",
    defaultMessage = "Historic data not available for '%s'."
)
public class HistoricDataNotAvailableException extends GenericServerException {

    public final String label;

    public HistoricDataNotAvailableException(String label) {
        super(label);
        this.label = label;
    }
}
