package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

/**
 * vApp is already locked when other vApp replication needs to be failed over.
 */
@Fault(errorCode = "VappLocked", httpStatus = 500,
       defaultMessage = "Could not obtain exclusive access to the vApp for replication '%s' because another failover for a vm from the same vApp has locked it.")
public class VappLockedException extends GenericServerException {

   public final String vappReplicationId;

   public VappLockedException(String vappReplicationId) {
      // The replication id fills the %s in the message; the field keeps it readable without
      // parsing the text.
      super(vappReplicationId);
      this.vappReplicationId = vappReplicationId;
   }

}
