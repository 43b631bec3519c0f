/*
 * JPA entity for the banned_hosts table, one row per host identified by its vCenter id and host id
 * together. It uses the nested HostId class as its composite key, and toHost turns a row into the
 * API TrustedHost.
 */
package com.vmware.h4.replicator.model;

import com.vmware.h4.replicator.api.model.TrustedHost;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

@Entity
@Access(AccessType.FIELD)
@Table(name = "banned_hosts")
@IdClass(HostEntity.HostId.class)
public class HostEntity {

   private String vcId;

   private String hostId;


   public HostEntity(String vcId, String hostId) {
      this.vcId = vcId;
      this.hostId = hostId;
   }


   /**
    * No-argument constructor needed by JPA.
    */
   public HostEntity() {
   }


   /**
    * Both key parts use property access through their getters, while the class defaults to field
    * access.
    */
   @Id
   @Access(AccessType.PROPERTY)
   public String getVcId() {
      return vcId;
   }


   public void setVcId(String vcId) {
      this.vcId = vcId;
   }


   @Id
   @Access(AccessType.PROPERTY)
   public String getHostId() {
      return hostId;
   }


   public void setHostId(String hostId) {
      this.hostId = hostId;
   }


   /**
    * Composite key class. It must be Serializable and have value-based equals and hashCode so the
    * persistence context and HostRepository.findById can match rows by both parts.
    */
   public static final class HostId implements Serializable {

      private String vcId;

      private String hostId;


      public HostId(String vcId, String hostId) {
         this.vcId = vcId;
         this.hostId = hostId;
      }


      /**
       * No-argument constructor needed for the provider to build key instances.
       */
      public HostId() {
      }


      public String getVcId() {
         return vcId;
      }


      public void setVcId(String vcId) {
         this.vcId = vcId;
      }


      public String getHostId() {
         return hostId;
      }


      public void setHostId(String hostId) {
         this.hostId = hostId;
      }


      @Override
      public boolean equals(Object o) {
         if (this == o) return true;
         if (o == null || getClass() != o.getClass()) return false;
         HostId that = (HostId) o;
         return Objects.equals(vcId, that.vcId) &&
             Objects.equals(hostId, that.hostId);
      }


      @Override
      public int hashCode() {
         return Objects.hash(vcId, hostId);
      }

   }

   public TrustedHost toHost() {
      return new TrustedHost(vcId, hostId);
   }

   @Override
   public String toString() {
      return "HostEntity{" +
          "vcId='" + vcId + '\'' +
          ", hostId='" + hostId + '\'' +
          '}';
   }

}
