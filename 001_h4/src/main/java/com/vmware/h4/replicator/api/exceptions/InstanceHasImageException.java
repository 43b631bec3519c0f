/*
 * A field-less 400 fault for an instance that already has an image.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "InstanceHasImage", httpStatus = 400, defaultMessage = "The instance already has an image.")
public class InstanceHasImageException extends GenericServerException {
}
