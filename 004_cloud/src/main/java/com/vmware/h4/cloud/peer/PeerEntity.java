/*
 * JPA entity for one peer site, stored in the AbstractSiteEntity hierarchy and marked by the
 * "vcloud" discriminator value. It holds the peer's management and public API URLs, the
 * certificate thumbprint used to recognise it, a local flag and an API version. It also owns the
 * set of orgs that are denied access to the peer.
 */
package com.vmware.h4.cloud.peer;

import com.vmware.h4.cloud.model.PeerDeniedOrgEntity;

import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;

import org.hibernate.annotations.LazyCollection;
import org.hibernate.annotations.LazyCollectionOption;

@Entity
@DiscriminatorValue(PeerEntity.VCLOUD)
public class PeerEntity extends AbstractSiteEntity {

   public static final String VCLOUD = "vcloud";

   private String apiUrl;
   private String apiPublicUrl;

   private String certThumbprint;

   private boolean isLocal;

   private String apiVersion;

   /**
    * The denied orgs are owned by this side. Saving or deleting a peer cascades to them, and an
    * entry removed from the set is deleted as an orphan. EXTRA laziness lets size and contains
    * checks run without loading the whole set.
    */
   @OneToMany(mappedBy = "peer", fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
   @LazyCollection(LazyCollectionOption.EXTRA)
   private Set<PeerDeniedOrgEntity> deniedOrgs;

   public PeerEntity() {
   }

   /**
    * apiPublicUrl and deniedOrgs are not set here, so they stay null on a new entity until a
    * setter is called.
    */
   public PeerEntity(String site, String description, String apiUrl, String certThumbprint,
                     boolean isLocal, String apiVersion) {
      super(site, description);
      this.apiUrl = apiUrl;
      this.certThumbprint = certThumbprint;
      this.isLocal = isLocal;
      this.apiVersion = apiVersion;
   }

   public String getApiUrl() {
      return apiUrl;
   }

   public void setApiUrl(String apiUrl) {
      this.apiUrl = apiUrl;
   }

   public String getApiPublicUrl() {
      return apiPublicUrl;
   }

   public void setApiPublicUrl(String apiPublicUrl) {
      this.apiPublicUrl = apiPublicUrl;
   }

   public String getCertThumbprint() {
      return certThumbprint;
   }

   public void setCertThumbprint(String certThumbprint) {
      this.certThumbprint = certThumbprint;
   }

   /**
    * There is no setter, so the local flag is set only through the constructor or when JPA loads
    * the row.
    */
   public boolean isLocal() {
      return isLocal;
   }

   public String getApiVersion() {
      return apiVersion;
   }

   public void setApiVersion(String apiVersion) {
      this.apiVersion = apiVersion;
   }

   public Set<PeerDeniedOrgEntity> getDeniedOrgs() {
      return deniedOrgs;
   }

   public void setDeniedOrgs(Set<PeerDeniedOrgEntity> deniedOrgs) {
      this.deniedOrgs = deniedOrgs;
   }
}
