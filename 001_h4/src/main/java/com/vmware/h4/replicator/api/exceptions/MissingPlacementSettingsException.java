/*
 * Reports that placement settings were not supplied, as HTTP 400. It keeps the id of the related
 * manager, given either as text or as a UUID.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

@Fault(httpStatus = HttpServletResponse.SC_BAD_REQUEST,
		errorCode = "MissingPlacementSettings",
		defaultMessage = "Placement settings are not provided.")
public class MissingPlacementSettingsException extends GenericServerException {


    public final String managerId;

    /**
     * Hands the id to the superclass and stores it, although the message has no '%s' for it.
     */
    public MissingPlacementSettingsException(final String managerId) {
        super(managerId);
        this.managerId = managerId;
    }

    /**
     * Delegates to the String constructor through toString, so a null UUID throws
     * NullPointerException before anything is stored.
     */
    public MissingPlacementSettingsException(final UUID managerId) {
        this(managerId.toString());
    }
}
