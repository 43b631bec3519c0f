/*
 * Maps one row of the recovered_disk table, keyed by a disk UUID together with the owning
 * replication and holding a source content id. The composite key is declared through the nested
 * RecoveredDiskId class, whose two fields mirror the two @Id properties by name. Rows are created
 * and deleted through the owning ReplicationEntity's recoveredDiskEntity set, which cascades all
 * operations and removes orphans.
 */
package com.vmware.h4.manager.model;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "recovered_disk")
@Access(AccessType.FIELD)
@IdClass(RecoveredDiskEntity.RecoveredDiskId.class)
public class RecoveredDiskEntity {
   private UUID uuid;
   private ReplicationEntity replication; // Manager.ReplicationEntity

   private String sourceContentId;

   public RecoveredDiskEntity() {

   }

   public RecoveredDiskEntity(UUID uuid, ReplicationEntity replication, String sourceContentId) {
      this.uuid = uuid;
      this.replication = replication;
      this.sourceContentId = sourceContentId;
   }

   /**
    * First key part, stored through Hibernate's uuid-char type as a character column.
    */
   @Id
   @Access(AccessType.PROPERTY)
   @Type(type = "uuid-char")
   public UUID getUuid() { return uuid; }
   public void setUuid(UUID uuid) { this.uuid = uuid; }

   /**
    * Second key part: a required foreign key to the replication, loaded lazily.
    */
   @Id
   @Access(AccessType.PROPERTY)
   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(foreignKey = @ForeignKey(name = "fk_replication"), nullable = false)
   public ReplicationEntity getReplication() { return replication; }
   public void setReplication(ReplicationEntity replication) { this.replication = replication; }

   public String getSourceContentId() { return sourceContentId; }
   public void setSourceContentId(String sourceContentId) { this.sourceContentId = sourceContentId; }

   public static final class RecoveredDiskId implements Serializable
   {
      private UUID uuid;
      private ReplicationEntity replication;

      public UUID getUuid() { return uuid; }
      public void setUuid(UUID uuid) { this.uuid = uuid; }

      public ReplicationEntity getReplication() { return replication; }
      public void setReplication(ReplicationEntity replication) { this.replication = replication; }

      @Override
      public boolean equals(Object o) {
         if (this == o) {
            return true;
         }
         if (o == null || getClass() != o.getClass()) {
            return false;
         }
         RecoveredDiskId that = (RecoveredDiskId) o;
         return Objects.equals(uuid, that.uuid) && Objects.equals(replication, that.replication);
      }

      @Override
      public int hashCode() {

         return Objects.hash(uuid, replication);
      }
   }
}
