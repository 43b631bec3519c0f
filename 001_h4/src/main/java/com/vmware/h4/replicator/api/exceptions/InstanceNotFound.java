/*
 * Reports, as a 404 fault, an instance id that was not found, storing it in the field id.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(defaultMessage = "An instance with id '%s' was not found.",
      errorCode = "InstanceNotFound",
      httpStatus = 404)
public class InstanceNotFound extends GenericServerException {

   public final String id;
   public InstanceNotFound(String instanceId) {
      super(instanceId);
      this.id = instanceId;
   }
}
