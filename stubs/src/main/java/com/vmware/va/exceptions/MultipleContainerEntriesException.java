// Stand-in for the appliance management library's fault: the uploaded keystore holds more than one entry.
package com.vmware.va.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "MultipleContainerEntries", defaultMessage = "The certificate container holds more than one entry.", httpStatus = 400)
public class MultipleContainerEntriesException extends GenericServerException {
    public MultipleContainerEntriesException() {
        super();
    }
}
