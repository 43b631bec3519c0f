/*
 * Maps a paired replicator, keyed by a sequence-generated integer. It holds the instance UUID,
 * owner, site, API URL, certificate thumbprint, pairing cookie, maintenance flag, API version and
 * data address. ReplicationEntity and DmReplicationEntity rows point to it as source or
 * destination, and four inverse collections map those links without owning them. Instance id and
 * pairing cookie are each unique across rows.
 */
package com.vmware.h4.manager.model;

import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.manager.h4dm.jpa.DmReplicationEntity;

import java.util.Set;
import java.util.UUID;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Type;

@Entity
@Access(AccessType.FIELD)
@Table(
   name = "replicator",
   uniqueConstraints = {
      @UniqueConstraint(name = "uk_replicator_pairingcookie", columnNames = "pairingCookie"),
      @UniqueConstraint(name = "uk_replicator_instance_id", columnNames = "instanceId")
   }
)
public class ReplicatorEntity
{
   // Zero until the entity is first persisted and receives a sequence value.
   private int id;
   @Column(columnDefinition = "uuid")
   private UUID instanceId;
   private String owner;
   private String site;
   private String description;
   private String apiUrl;
   private String certThumbprint;
   private String pairingCookie;
   private boolean isInMaintenanceMode;
   private String apiVersion;
   private String dataAddress;

   // Inverse sides of the replicator links inside the embedded ReplicationSettingsEntity, reached
   // through the settings path; changes made on this side are not written.
   @OneToMany(mappedBy = "settings.destinationReplicator")
   private Set<ReplicationEntity> destinationHbrReplications;

   @OneToMany(mappedBy = "settings.sourceReplicator")
   private Set<ReplicationEntity> sourceHbrReplications;

   // Inverse sides of DmReplicationEntity's replicator links; not written from this side.
   @OneToMany(mappedBy = "destinationReplicator")
   private Set<DmReplicationEntity> destinationDmReplications;

   @OneToMany(mappedBy = "sourceReplicator")
   private Set<DmReplicationEntity> sourceDmReplications;

   protected ReplicatorEntity()
   {
   }

   public ReplicatorEntity(
      UUID instanceId,
      String owner,
      String site,
      String description,
      String apiUrl,
      String certThumbprint,
      String pairingCookie,
      boolean isInMaintenanceMode,
      String apiVersion,
      String dataAddress)
   {
      this.instanceId = instanceId;
      this.owner = owner;
      this.site = site;
      this.description = description;
      this.apiUrl = apiUrl;
      this.certThumbprint = certThumbprint;
      this.pairingCookie = pairingCookie;
      this.isInMaintenanceMode = isInMaintenanceMode;
      this.apiVersion = apiVersion;
      this.dataAddress = dataAddress;
   }

   // Copies a ReplicatorInfo field by field. Its id becomes the instance id, and the database key
   // is left to the sequence.
   public ReplicatorEntity(ReplicatorInfo replicator)
   {
      this(
         replicator.id,
         replicator.owner,
         replicator.site,
         replicator.description,
         replicator.apiUrl,
         replicator.certThumbprint,
         replicator.pairingCookie,
         replicator.isInMaintenanceMode,
         replicator.apiVersion,
         replicator.dataAddress
      );
   }

   // With allocationSize 1, each insert fetches exactly one value from replicator_id_seq, so no
   // block of ids is reserved in advance.
   @Id
   @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "replicator_seq_gen")
   @SequenceGenerator(name = "replicator_seq_gen", sequenceName = "replicator_id_seq", allocationSize = 1)
   @Access(AccessType.PROPERTY)
   public int getId()
   {
      return id;
   }

   public void setId(int id)
   {
      this.id = id;
   }

   @Type(type = "uuid-char")
   public UUID getInstanceId()
   {
      return instanceId;
   }

   public void setInstanceId(UUID instanceId)
   {
      this.instanceId = instanceId;
   }

   public String getOwner()
   {
      return owner;
   }

   public String getSite()
   {
      return site;
   }

   public String getDescription()
   {
      return description;
   }

   public void setDescription(String description)
   {
      this.description = description;
   }

   public String getApiUrl()
   {
      return apiUrl;
   }

   public String getCertThumbprint()
   {
      return certThumbprint;
   }

   public String getPairingCookie()
   {
      return pairingCookie;
   }

   public String getApiVersion() {
      return apiVersion;
   }

   public void setApiVersion(String apiVersion) {
      this.apiVersion = apiVersion;
   }

   public String getDataAddress() { return dataAddress; }

   public void setDataAddress(String dataAddress) { this.dataAddress = dataAddress; }

   public boolean isInMaintenanceMode()
   {
      return isInMaintenanceMode;
   }
}
