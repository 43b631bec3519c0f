/*
 * Defines an argument-free HTTP 500 error for when no resource pool fits a replication, and points
 * the user at its storage profile.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 500, errorCode="NoSuitableResourcePool", defaultMessage = "No suitable resource pool found. Please make sure the correct " +
        "storage profile is applied to this replication.")
public class NoSuitableResourcePoolException extends GenericServerException { }
