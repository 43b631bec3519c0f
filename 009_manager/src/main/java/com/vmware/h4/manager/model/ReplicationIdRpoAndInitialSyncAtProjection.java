/*
 * Read-only view of a replication's id, RPO and initial sync start.
 */
package com.vmware.h4.manager.model;

import java.util.Date;

public interface ReplicationIdRpoAndInitialSyncAtProjection {
   String getId();
   int getRpo();
   Date getInitialSyncStartedAt();
}
