/*
 * Defines a 400 fault for a catalog that cannot be written to.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
   httpStatus = 400,
   errorCode = "CatalogNotWritableException",
   defaultMessage = "Cannot write to catalog '%s'."
)
public class CatalogNotWritableException extends GenericServerException {
   public final String catalogName;
   public final String catalogId;

   /**
    * Two arguments are passed while the default message has a single placeholder; the catalog name
    * is passed first.
    */
   public CatalogNotWritableException(String catalogName, String catalogId) {
      super(catalogName, catalogId);
      this.catalogName = catalogName;
      this.catalogId = catalogId;
   }
}
