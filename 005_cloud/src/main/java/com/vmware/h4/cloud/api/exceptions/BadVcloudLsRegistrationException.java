/*
 * Reports, as a 400 fault, that automatic discovery found more than one vCloud Director in a
 * lookup service; the endpoint fills the message placeholder and is kept as a field.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
   errorCode = "BadVcloudLsRegistration",
   httpStatus = 400,
   defaultMessage = "Auto discovery can not be used because there are "
   + "multiple vCloud Directors registered in Lookup Service '%s'. "
   + "Use explicit configuration or make sure there is only one "
   + "vCloud Director registered."
)
public class BadVcloudLsRegistrationException extends GenericServerException {
   public final String lookupServiceEndpoint;

   /**
    * The endpoint is the only format argument, matching the message's single '%s'.
    */
   public BadVcloudLsRegistrationException(String lookupServiceEndpoint) {
      super(lookupServiceEndpoint);
      this.lookupServiceEndpoint = lookupServiceEndpoint;
   }
}
