/*
 * Base holder for a replication's id, managing UUID and owner, each assigned once through a
 * subclass constructor.
 */
package com.vmware.h4.replicator.api.replication;

import java.util.UUID;

abstract public class AbstractReplication {

   public final String id;
   public final UUID managerId;
   public final String owner;

   public AbstractReplication(String id, UUID managerId, String owner) {
      this.id = id;
      this.managerId = managerId;
      this.owner = owner;
   }
}
