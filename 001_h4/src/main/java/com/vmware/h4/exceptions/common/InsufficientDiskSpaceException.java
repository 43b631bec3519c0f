/*
 * Argument-free failure for a full disk, declared with HTTP status 500 and error code
 * InsufficientDiskSpace.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "InsufficientDiskSpace", defaultMessage = "There is not enough free space on the disk.", httpStatus = 500)
public class InsufficientDiskSpaceException extends GenericServerException {}
