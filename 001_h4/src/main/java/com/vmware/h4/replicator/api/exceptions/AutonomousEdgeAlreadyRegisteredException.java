/*
 * Conflict fault, declared with HTTP status 409, for registering an NSX Autonomous Edge that is
 * already registered.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
      httpStatus = 409,
      errorCode = "AutonomousEdgeAlreadyRegistered",
      defaultMessage = "The NSX Autonomous Edge from VC '%s' with id '%s' is already registered."
)
public class AutonomousEdgeAlreadyRegisteredException extends GenericServerException {
   public final String vcId;
   public final String moId;

   public AutonomousEdgeAlreadyRegisteredException(final String vcId, final String aeMoId) {
      // The vCenter id fills the first %s and the edge managed-object id the second; the edge id
      // is stored in the field moId.
      super(new String[]{vcId, aeMoId});
      this.vcId = vcId;
      this.moId = aeMoId;
   }
}
