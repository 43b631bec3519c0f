/*
 * Reports that a named datastore lacks free space, declaring HTTP status 500; the datastore name
 * fills the message placeholder and stays readable in a public field.
 */
package com.vmware.h4.exceptions.common;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "InsufficientDatastoreSpace", defaultMessage = "There is not enough free space on datastore '%s'.", httpStatus = 500)
public class InsufficientDatastoreSpaceException extends GenericServerException {

   public final String datastore;

   public InsufficientDatastoreSpaceException(String datastore) {
      super(datastore);
      this.datastore = datastore;
   }
}
