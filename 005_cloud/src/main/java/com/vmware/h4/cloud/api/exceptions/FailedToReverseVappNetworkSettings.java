package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Exception thrown when the network settings of a vApp could not be reversed.
 */
@Fault(httpStatus = 500, errorCode = "FailedToReverseVappNetworkSettings", defaultMessage = "Failed to reverse vApp network settings for vApp: %s")
public class FailedToReverseVappNetworkSettings extends GenericServerException {

    /**
     * FailedToReverseVappNetworkSettings exception constructor.
     * @param id - a string representing an id of the VApp.
     */
    public FailedToReverseVappNetworkSettings(final String id) {
        // The vApp id fills the single %s at the end of the message and is kept in vAppId for
        // callers.
        super(new String[] {id});
        this.vAppId = id;
    }

    public final String vAppId;
}
