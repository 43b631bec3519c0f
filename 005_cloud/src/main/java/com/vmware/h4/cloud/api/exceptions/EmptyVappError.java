/*
 * Defines the 400 fault for a vApp with no virtual machines; the constructor hands name and id to
 * the base class as message arguments and also keeps both as public fields.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Thrown when a vApp has no virtual machines.
 */
@Fault(errorCode = "EmptyVappError",
        httpStatus = 400,
        defaultMessage = "The vApp '%s' has no Virtual Machines. Please select a vApp that contains at least one VM.")
public class EmptyVappError extends GenericServerException {

    public EmptyVappError(final String name, final String id) {
        // The name is placed first so that it fills the template's single '%s'.
        super(new String[]{name, id});
        this.name = name;
        this.id = id;
    }

    public final String name;
    public final String id;
}
