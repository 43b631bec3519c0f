/*
 * JPA entity for an autonomous edge, stored in table edge with at most one row per (vcUuid, moId)
 * pair and linked many-to-one to its manager. Fields are mapped directly except the id, which is
 * read and written through its getter and stored as text. toAutonomousEdge turns a row into the
 * API info object, and toString masks the password.
 */
package com.vmware.h4.replicator.model;

import com.vmware.h4.replicator.api.autoedge.AutonomousEdgeInfo;
import com.vmware.h4.replicator.api.autoedge.AutonomousEdgeState;

import java.util.UUID;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Type;

@Entity
@Access(AccessType.FIELD)
@Table(name = "edge",
       uniqueConstraints = {
          @UniqueConstraint(name = "uk_edge_vm_id",
                            columnNames = {"vcUuid", "moId"})
       })
public class AutonomousEdgeEntity {
   // Name of the foreign key constraint from edge to its manager, used by the join column below.
   public static final String AE_MANAGER_FK_NAME = "ae_manager_id";

   private UUID instanceId;

   // Many edges can share one manager; no nullable=false is set, so the join column allows null.
   @ManyToOne
   @JoinColumn(foreignKey = @ForeignKey(name = AE_MANAGER_FK_NAME))
   private ManagerEntity manager;

   // Together with moId this pair must be unique, as enforced by uk_edge_vm_id.
   @Column(nullable = false)
   private UUID vcUuid;

   @Column(nullable = false)
   private String moId;

   @Column(nullable = false)
   private String apiUrl;

   // thumbprint and description are the only string columns that may be null.
   private String thumbprint;

   @Column(nullable = false)
   private String username;

   // Kept as given and returned by getPassword and toAutonomousEdge; only toString replaces it
   // with a placeholder.
   @Column(nullable = false)
   private String password;

   @Column(nullable = false)
   private String name;

   private String description;

   public AutonomousEdgeEntity() {}

   public AutonomousEdgeEntity(
         UUID instanceId,
         ManagerEntity manager,
         UUID vcUuid,
         String moId,
         String apiUrl,
         String thumbprint,
         String username,
         String password,
         String name,
         String description) {
      this.instanceId = instanceId;
      this.manager = manager;
      this.vcUuid = vcUuid;
      this.moId = moId;
      this.apiUrl = apiUrl;
      this.thumbprint = thumbprint;
      this.username = username;
      this.password = password;
      this.name = name;
      this.description = description;
   }

   // PROPERTY access makes JPA use this getter and setInstanceId for the id while other fields use
   // FIELD access; uuid-char is the Hibernate type that stores the UUID as a character string.
   @Id
   @Access(AccessType.PROPERTY)
   @Type(type = "uuid-char")
   public UUID getInstanceId() {
      return instanceId;
   }

   public void setInstanceId(UUID instanceId) {
      this.instanceId = instanceId;
   }

   public ManagerEntity getManager() {
      return manager;
   }

   public void setManager(ManagerEntity manager) {
      this.manager = manager;
   }

   public String getApiUrl() {
      return apiUrl;
   }

   public void setApiUrl(String apiUrl) {
      this.apiUrl = apiUrl;
   }

   public String getThumbprint() {
      return thumbprint;
   }

   public void setThumbprint(String thumbprint) {
      this.thumbprint = thumbprint;
   }

   public UUID getVcUuid() {
      return vcUuid;
   }

   public void setVcUuid(UUID vcUuid) {
      this.vcUuid = vcUuid;
   }

   public String getMoId() {
      return moId;
   }

   public void setMoId(String moId) {
      this.moId = moId;
   }

   public String getUsername() {
      return username;
   }

   public void setUsername(String username) {
      this.username = username;
   }

   public String getPassword() {
      return password;
   }

   public void setPassword(String password) {
      this.password = password;
   }

   public String getDescription() {
      return description;
   }

   public void setName(String name) {
      this.name = name;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   // Reads manager.getInstanceId(), so the manager must be set or this throws
   // NullPointerException. Two positions are filled with null and the state starts as a new
   // AutonomousEdgeState, since this entity holds none of them.
   public AutonomousEdgeInfo toAutonomousEdge() {
      return new AutonomousEdgeInfo(
         instanceId,
         manager.getInstanceId(),
         vcUuid,
         null,
         moId,
         null,
         apiUrl,
         thumbprint,
         username,
         password,
         name,
         description,
         new AutonomousEdgeState());
   }

   // The manager is printed through its own toString.
   @Override
   public String toString() {
      return "AutonomousEdgeEntity{" +
             "instanceId=" + instanceId +
             ", manager=" + manager +
             ", vcUuid=" + vcUuid +
             ", moId='" + moId + '\'' +
             ", apiUrl='" + apiUrl + '\'' +
             ", thumbprint='" + thumbprint + '\'' +
             ", username='" + username + '\'' +
             ", password='<censored>'" +
             ", name='" + name + '\'' +
             ", description='" + description + '\'' +
             '}';
   }
}
