/*
 * Defines a 500 fault with a fixed message and no arguments or fields, used when the cold
 * migrations feature is not configured.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
   httpStatus = 500,
   errorCode =  "ColdMigrationsFeatureNotConfigured",
   defaultMessage = "The cold migrations feature is not configured."
)
public class ColdMigrationsFeatureNotConfiguredException extends GenericServerException {
}
