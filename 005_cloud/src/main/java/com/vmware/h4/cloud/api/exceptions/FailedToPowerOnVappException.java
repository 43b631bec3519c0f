package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Thrown when powering on vApp failed.
 */
@Fault(httpStatus = 500, errorCode = "FailedToPowerOnVapp", defaultMessage = "Failed to power on vapp: %s")
public class FailedToPowerOnVappException extends GenericServerException {

    /**
     * FailedToPowerOnVappException constructor.
     * @param id - the id of the vapp.
     */
    public FailedToPowerOnVappException(String id) {
        // The vApp id fills the single %s in the message.
        super(new String[] {id});
        this.vappId = id;
    }

    public final String vappId;
}
