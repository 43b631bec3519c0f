/*
 * Reports, as a 400 fault, a host id absent from the trusted hosts, keeping that id.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(defaultMessage = "The host '%s' was not found in the trusted hosts.",
      errorCode = "HostNotFound",
      httpStatus = 400)
public class HostNotFoundException extends GenericServerException {

   /**
    * Pins the serialization version instead of letting the runtime derive one from the class
    * shape.
    */
   private static final long serialVersionUID = 1L;

   public final String hostId;

   public HostNotFoundException(String hostId) {
      super(hostId);
      this.hostId = hostId;
   }
}
