/*
 * Rejects with a 400 fault a vApp replication name that is already in use. The message asks the
 * caller to choose another name, and the name stays readable in a public field.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 400, errorCode = "VappReplicationDuplicateName",
        defaultMessage = "vApp replication with name '%s' already exists. Please choose another name.")
public class VappReplicationDuplicateNameException extends GenericServerException {

   public final String name;

   public VappReplicationDuplicateNameException(String name) {
      super(name);
      this.name = name;
   }
}
