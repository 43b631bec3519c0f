/*
 * Signals that a replication was already recovered. The replication id, recovery state, vCenter
 * id, VM id and VM name are kept both as public fields and as message arguments. recoveryInfo
 * rebuilds a RecoveryInfo from the stored fields, and toString lists them before the superclass
 * text.
 */
package com.vmware.h4.replicator.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;
import com.vmware.h4.common.api.RecoveryInfo;
import com.vmware.h4.common.api.RecoveryState;

import java.net.HttpURLConnection;

@Fault(
      httpStatus = HttpURLConnection.HTTP_BAD_REQUEST,
      errorCode = "AlreadyRecovered",
      defaultMessage = "The replication '%s' has already been recovered (status '%s') to vCenter Server '%s', virtual machine: '%s', virtual machine name: '%s'."
)
public class AlreadyRecoveredException extends GenericServerException {
   public final String replicationId;
   public final String recoveryState;
   public final String vcId;
   public final String vmId;
   public final String vmName;

   public AlreadyRecoveredException(String replicationId, String recoveryState, String vcId, String vmId, String vmName) {
      // The array order matches the five %s placeholders in defaultMessage.
      super(new String[]{replicationId, recoveryState, vcId, vmId, vmName});
      this.replicationId = replicationId;
      this.recoveryState = recoveryState;
      this.vcId = vcId;
      this.vmId = vmId;
      this.vmName = vmName;
   }

   public RecoveryInfo recoveryInfo() {
      // The recovery state is kept as a String and converted back with RecoveryState.valueOf, so
      // it must match a constant name exactly; the two trailing RecoveryInfo arguments are left
      // null.
      return new RecoveryInfo(RecoveryState.valueOf(this.recoveryState), this.vcId, this.vmId, this.vmName, null, null);
   }

   @Override
   public String toString() {
      return "AlreadyRecoveredException{replicationId='" + this.replicationId + '\'' + ", recoveryState='" + this.recoveryState + '\'' + ", vcId='" + this.vcId + '\'' + ", vmId='" + this.vmId + '\'' + ", vmName='" + this.vmName + '\'' + "} " + super.toString();
   }
}
