/*
 * Defines the 404 fault for an unknown catalog id; the id is both the message argument and a
 * public field.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * Catalog wasn't found.
 */
@Fault(
   httpStatus = 404,
   errorCode = "CatalogNotFoundException",
   defaultMessage = "Catalog with id '%s' was not found."
)
public class CatalogNotFoundException extends GenericServerException {
   public final String catalogId;

   public CatalogNotFoundException(String catalogId) {
      super(catalogId);
      this.catalogId = catalogId;
   }
}
