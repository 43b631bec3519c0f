/*
 * Declares an HTTP 500 fault with error code BadRepoConfig for a missing or invalid upgrade
 * repository configuration.
 */
package com.vmware.h4.exceptions.common.upgrade;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 500,
       errorCode = "BadRepoConfig",
       defaultMessage = "The upgrade repository configuration is missing or invalid.")
public class BadRepoConfigException extends GenericServerException {
}
