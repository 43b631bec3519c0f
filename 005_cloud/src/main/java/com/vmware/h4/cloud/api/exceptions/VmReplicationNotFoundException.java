/*
 * Signals a 404 fault for a replication id that does not exist. The id is given to the superclass
 * and kept in the field named id.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 404, errorCode = "VmReplicationNotFound", defaultMessage = "Replication with id '%s' was not found.")
public class VmReplicationNotFoundException extends GenericServerException {

   public final String id;

   public VmReplicationNotFoundException(String id) {
      super(id);
      this.id = id;
   }

}
