package com.vmware.h4.replicator.api.exceptions.vim;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * VIM Task Resource Policy Violation Exception.
 */
@Fault(httpStatus = 500, errorCode = "ResourcePolicyViolation", defaultMessage = "The operation was aborted due to a resource policy violation.")
public class ResourcePolicyViolationException extends GenericServerException {
}
