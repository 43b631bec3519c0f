package com.vmware.h4.cloud.model;

import com.vmware.h4.cloud.api.model.replication.VappDescriptor;
import com.vmware.h4.cloud.api.model.replication.vapp.VappReplicationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.DestinationInfo;
import com.vmware.h4.cloud.api.model.replication.vm.SourceInfo;

import java.util.Objects;

/**
 * Internal model to store full vApp replication.
 */
public class VappReplication {
   /**
    * Identifier that uniquely specifies vApp replication.
    */
   public final String id;

   /**
    * The user who created the replica.
    */
   public final String owner;

   /**
    * The full information of source vim auth.
    */
   public final SourceInfo source;

   /**
    * The full information of destination vcloud auth.
    */
   public final DestinationInfo destination;

   /**
    * The full information of each vm in vApp including vApp it self and vApp prop.
    */
   public final VappDescriptor descriptor;

   /**
    * Timestamp when replica's settings were last updated.
    */
   public final long lastUpdated;

   /**
    * True if replication is part of migration, false otherwise.
    */
   public final boolean isMigration;

   /**
    * Data engine.
    */
   public DataEngine dataEngine;

   /**
    * RT vapp id.
    */
   public String rtVappId;

   /**
    * Constructor from relevant fields.
    *
    * @param id            Identifier that uniquely specifies vApp replication.
    * @param owner         The user who created the replica.
    * @param source        The full information of source vim auth.
    * @param destination   The full information of destination vcloud auth.
    * @param descriptor    The full information of each vm in vApp including vApp it self and vApp prop.
    * @param lastUpdated   Timestamp when replica's settings were last updated.
    * @param isMigration   True if replication is part of migration, false otherwise.
    * @param dataEngine  Data engine
    */
   public VappReplication(String id,
                          String owner,
                          SourceInfo source,
                          DestinationInfo destination,
                          VappDescriptor descriptor,
                          long lastUpdated,
                          boolean isMigration,
                          DataEngine dataEngine,
                          String rtVappId) {
      // References are stored as given and not copied, so later changes the caller makes to
      // source, destination or descriptor show through here.
      this.id = id;
      this.owner = owner;
      this.source = source;
      this.destination = destination;
      this.descriptor = descriptor;
      this.lastUpdated = lastUpdated;
      this.isMigration = isMigration;
      this.dataEngine = dataEngine;
      this.rtVappId = rtVappId;
   }

   /**
    * Exports replica information.
    *
    * @return replica information
    */
   public VappReplicationInfo toInfo() {
      // Status is passed as null, so the exported overall health is whatever getOverallHealth
      // returns for null. dataEngine and rtVappId are not exported.
      return new VappReplicationInfo(
            id,
            owner,
            source,
            destination,
            descriptor,
            null,
            lastUpdated,
            isMigration,
            VappReplicationInfo.getOverallHealth(null));
   }

   @Override
   public String toString() {
      return "VappReplication{" +
            "id='" + id + '\'' +
            ", owner=" + owner +
            ", source=" + source +
            ", destination=" + destination +
            ", descriptor=" + descriptor +
            ", lastUpdated=" + lastUpdated +
            ", isMigration=" + isMigration +
            ", dataEngine=" + dataEngine +
            ", rtVappId=" + rtVappId +
            '}';
   }

   /**
    * Equality covers every field, including lastUpdated. Two snapshots of the same replication
    * taken at different update times are therefore not equal.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      VappReplication that = (VappReplication) o;
      // dataEngine and rtVappId are mutable but take part in equals and hashCode. Reassigning them
      // changes the hash of an instance already held in a hash-based collection.
      return lastUpdated == that.lastUpdated &&
            isMigration == that.isMigration &&
            Objects.equals(id, that.id) &&
            Objects.equals(owner, that.owner) &&
            Objects.equals(source, that.source) &&
            Objects.equals(destination, that.destination) &&
            Objects.equals(descriptor, that.descriptor) &&
            dataEngine == that.dataEngine &&
            Objects.equals(rtVappId, that.rtVappId);
   }

   /**
    * Must use the same fields as equals; add or remove fields in both places together.
    */
   @Override
   public int hashCode() {
      return Objects.hash(id, owner, source, destination, descriptor, lastUpdated, isMigration, dataEngine, rtVappId);
   }
}
