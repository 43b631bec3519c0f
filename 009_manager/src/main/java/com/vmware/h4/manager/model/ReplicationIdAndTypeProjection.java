/*
 * Read-only view of a replication's id and migration flag.
 */
package com.vmware.h4.manager.model;

public interface ReplicationIdAndTypeProjection {
   String getId();
   boolean  getIsMigration();
}
