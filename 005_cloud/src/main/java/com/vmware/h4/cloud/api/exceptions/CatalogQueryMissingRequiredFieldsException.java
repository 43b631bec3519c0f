package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 *  catalog query is missing required fields orgId and orgName for admins
 */
@Fault(
   httpStatus = 400,
   errorCode = "CatalogQueryMissingRequiredFieldsException",
   defaultMessage = "Catalog query is missing required fields orgId and orgName "
      + "for admins. One of those needs to be provided for admin queries."
)
public class CatalogQueryMissingRequiredFieldsException extends GenericServerException {
}
