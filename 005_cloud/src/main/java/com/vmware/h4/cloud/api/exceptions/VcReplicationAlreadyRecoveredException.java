/*
 * Rejects with a 400 fault an attempt to recover a replication that has already been recovered.
 * The replication is identified only by its id.
 */
package com.vmware.h4.cloud.api.exceptions;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(httpStatus = 400, errorCode = "VcReplicationAlreadyRecovered", defaultMessage = "Replication with id '%s' has been already recovered.")
public class VcReplicationAlreadyRecoveredException extends GenericServerException {

   public final String replicationId;

   public VcReplicationAlreadyRecoveredException(String replicationId) {
      super(replicationId);
      this.replicationId = replicationId;
   }
}
