/*
 * Server error with HTTP status 500 for a corrupted replica disk hierarchy. The replication id is
 * passed to the superclass, matching the message's single %s, and is also kept as a public field.
 */
package com.vmware.h4.replicator.api.h4dm.exception;

import com.vmware.h4.api.error.Fault;
import com.vmware.h4.api.error.exceptions.GenericServerException;

@Fault(
      errorCode = "CorruptedReplicaDiskHierarchy",
      httpStatus = 500,
      defaultMessage = "Replica disk hierarchy for replication '%s' is corrupted."
)
public class CorruptedReplicaDiskHierarchyException extends GenericServerException {
   public final String replicationId;

   public CorruptedReplicaDiskHierarchyException(String replicationId) {
      super(replicationId);
      this.replicationId = replicationId;
   }
}
