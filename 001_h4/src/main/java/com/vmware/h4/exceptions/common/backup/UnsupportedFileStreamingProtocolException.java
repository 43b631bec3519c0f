/*
 * Argument-less exception with status 400 for a file streaming protocol other than SFTP, which is
 * the one protocol its message lists as supported.
 */
package com.vmware.h4.exceptions.common.backup;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "UnsupportedFileStreamingProtocol",
        httpStatus = 400,
        defaultMessage = "Unsupported file streaming protocol. Supported protocols are: SFTP.")
public class UnsupportedFileStreamingProtocolException extends GenericServerException {
}
