/*
 * A field-less 500 fault, coded FileNotFound, for a target path that does not exist.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "FileNotFound", httpStatus = 500,
      defaultMessage = "Target path is not found.")
public class FileNotFound extends GenericServerException {
}
