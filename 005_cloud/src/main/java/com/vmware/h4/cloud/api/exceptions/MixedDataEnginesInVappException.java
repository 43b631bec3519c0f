/*
 * Defines the argument-free HTTP 400 error for a vApp whose Virtual Machines would be replicated
 * by more than one data engine.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "MixedDataEnginesInVapp", httpStatus = 400,
        defaultMessage = "Using different data engines to replicate Virtual Machines within the same vApp is not allowed.")
public class MixedDataEnginesInVappException extends GenericServerException { }
