/*
 * A field-less 400 fault for a replication group that still has an associated image.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "GroupHasImage", httpStatus = 400, defaultMessage = "The replication group has an associated image.")
public class GroupHasImageException extends GenericServerException {}
