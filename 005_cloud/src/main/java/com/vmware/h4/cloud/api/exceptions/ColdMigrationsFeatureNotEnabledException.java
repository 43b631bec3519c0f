/*
 * Defines a 500 fault with a fixed message and no arguments or fields, for the cold migrations
 * feature being disabled.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
   httpStatus = 500,
   errorCode =  "ColdMigrationsFeatureNotEnabled",
   defaultMessage = "The cold migrations feature is not enabled."
)
public class ColdMigrationsFeatureNotEnabledException extends GenericServerException {
}
