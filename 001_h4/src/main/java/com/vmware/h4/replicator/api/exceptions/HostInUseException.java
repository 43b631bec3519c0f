/*
 * Reports, as a 500 fault, a host that can't be untrusted while replications are ongoing, keeping
 * both host and vCenter ids.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(errorCode = "HostInUse", httpStatus = 500,
      defaultMessage = "Host '%s' (vCenter = '%s') can't be untrusted, because there are ongoing replications")
public class HostInUseException extends GenericServerException {
   public final String vcId;
   public final String hostId;

   public HostInUseException(String vcId, String hostId) {
      // Arguments are reordered to host then vCenter to match the message, although the
      // constructor takes vcId first.
      super(hostId, vcId);
      this.vcId = vcId;
      this.hostId = hostId;
   }
}
