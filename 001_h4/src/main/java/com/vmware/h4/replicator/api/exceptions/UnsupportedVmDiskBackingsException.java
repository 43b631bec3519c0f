/*
 * Reports that a VM has disk backings other than files, which are not supported, as HTTP 500. It
 * has a fixed message and no fields.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

import static javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR;

@Fault(errorCode = "UnsupportedVmDiskBackings", httpStatus = SC_INTERNAL_SERVER_ERROR,
        defaultMessage = "Unsupported VM disk backing. Only VMs with file-backed disks are supported.")
public class UnsupportedVmDiskBackingsException extends GenericServerException {
}
