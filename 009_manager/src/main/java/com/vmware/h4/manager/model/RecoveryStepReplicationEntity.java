/*
 * Maps a link row tying one recovery step to one replication, with a random UUID key and an
 * optimistic-lock version. ReplicationEntity cascades removal to these rows, so deleting a
 * replication also deletes its links.
 */
package com.vmware.h4.manager.model;

import java.util.UUID;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

@Entity
@Table(name = "recoverystep_replication")
@Access(AccessType.FIELD)
public class RecoveryStepReplicationEntity
{
   /**
    * JPA increments this on each update, and a write carrying a stale version is rejected.
    */
   @Version
   private Long version;

   @Id
   private UUID id;

   /**
    * Both links are required foreign key columns.
    */
   @ManyToOne
   @JoinColumn(foreignKey = @ForeignKey(name = "fk_recoverystep"), nullable = false)
   private ManagerRecoveryStepEntity recoveryStep;

   @ManyToOne
   @JoinColumn(foreignKey = @ForeignKey(name = "fk_replication"), nullable = false)
   private ReplicationEntity replication;

   public RecoveryStepReplicationEntity()
   {
   }

   /**
    * Assigns a fresh random id here; the key has no generator, so rows built with the no-argument
    * constructor need setId before they are persisted.
    */
   public RecoveryStepReplicationEntity(ManagerRecoveryStepEntity recoveryStep, ReplicationEntity replication)
   {
      this.id = UUID.randomUUID();
      this.recoveryStep = recoveryStep;
      this.replication = replication;
   }

   public ManagerRecoveryStepEntity getRecoveryStep()
   {
      return recoveryStep;
   }

   public void setRecoveryStep(ManagerRecoveryStepEntity recoveryStep)
   {
      this.recoveryStep = recoveryStep;
   }

   public ReplicationEntity getReplication()
   {
      return replication;
   }

   public void setReplication(ReplicationEntity replication)
   {
      this.replication = replication;
   }

   public UUID getId()
   {
      return id;
   }

   public void setId(UUID id)
   {
      this.id = id;
   }
}
