/*
 * Reports, as a 400 fault, an instance id not valid for the current operation, keeping it in the
 * field id.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(defaultMessage = "Instance with id %s is not valid for the current operation.", errorCode = "InvalidInstance", httpStatus = 400)
public class InvalidInstance extends GenericServerException {

   public final String id;

   public InvalidInstance(String instanceId) {
      super(instanceId);

      id = instanceId;
   }

}
