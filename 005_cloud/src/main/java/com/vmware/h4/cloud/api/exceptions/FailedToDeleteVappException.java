package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Thrown when some error occurs during vApp deletion.
 */
@Fault(
        httpStatus = 500,
        errorCode = "FailedToDeleteVappException",
        defaultMessage = "Failed to delete vApp with id '%s' after capturing it as a template")
public class FailedToDeleteVappException extends GenericServerException {

    /**
     * FailedToDeleteVappException constructor.
     * @param vAppId - the vapp id.
     */
    public FailedToDeleteVappException(String vAppId) {
        // The vApp id fills the single %s in the message and is stored as vappId.
        super(new String[] {vAppId});
        this.vappId = vAppId;
    }

    public final String vappId;
}
