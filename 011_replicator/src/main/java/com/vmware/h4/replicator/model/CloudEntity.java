/*
 * JPA entity for the cloud connection of a manager, sharing its primary key with that manager
 * through @MapsId. Besides plain columns it packs two lists into flat storage: up to two tunnel
 * certificates in two columns, and replicator ids in one comma-separated string that
 * parseReplicatorIds splits into UUIDs. toCloudDetails turns a row, plus a tunnel address and port
 * from the caller, into the API CloudDetails.
 */
package com.vmware.h4.replicator.model;

import com.vmware.h4.replicator.api.vcloud.CloudDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.MapsId;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.Type;

@Entity
@Access(AccessType.FIELD)
@Table(name = "cloud")
public class CloudEntity {
   private UUID instanceId;

   /**
    * At most one cloud row per manager; the foreign key constraint is named cloud_manager_id.
    */
   @OneToOne
   @JoinColumn(foreignKey = @ForeignKey(name = "cloud_manager_id"))
   @MapsId
   private ManagerEntity manager;

   @Column(nullable = false)
   private String apiUrl;

   private String thumbprint;

   @Column(nullable = false)
   private String cloudId;

   @Column(nullable = false)
   private String cloudSite;

   private String cloudSiteDescription;

   @Column(nullable = false)
   private String cloudOrg;

   /**
    * Primitive long, so it is always present and is 0 in an object built by the no-argument
    * constructor.
    */
   @Column(nullable = false)
   private long onpremDataCap;

   /**
    * Read and written through isAllowUnsupervisedManagement and setAllowUnsupervisedManagement; no
    * accessor uses this field's own name.
    */
   private boolean requireOnpremAuth;

   private boolean allowLogCollectionFromCloud;

   @Column(nullable = false)
   private String vcenterSite;

   private String vcenterSiteDescription;

   @Column(nullable = false)
   private String remoteTunnelAddress;

   /**
    * Primitive int, so it is 0 when never set.
    */
   private int remoteTunnelPort;

   /**
    * First tunnel certificate, required and up to 16384 characters.
    */
   @Column(nullable = false, length = 16384)
   private String remoteTunnelCertificate;

   /**
    * Optional second certificate; a list with more than two entries keeps only the first two.
    */
   @Column(nullable = true, length = 16384)
   private String remoteTunnelCertificate2;

   /**
    * Comma-separated UUIDs, up to 4000 characters, parsed on demand by parseReplicatorIds.
    */
   @Column(nullable = false, length = 4000)
   private String replicatorIds;

   /**
    * No-argument constructor required by JPA.
    */
   public CloudEntity() {}

   public CloudEntity(
         UUID instanceId,
         ManagerEntity manager,
         String apiUrl,
         String thumbprint,
         String cloudId,
         String cloudSite,
         String cloudSiteDescription,
         String cloudOrg,
         long onpremDataCap,
         boolean requireOnpremAuth,
         boolean allowLogCollectionFromCloud,
         String vcenterSite,
         String vcenterSiteDescription,
         String remoteTunnelAddress,
         int remoteTunnelPort,
         List<String> remoteTunnelCertificates,
         String replicatorIds) {
      this.instanceId = instanceId;
      this.manager = manager;
      this.apiUrl = apiUrl;
      this.thumbprint = thumbprint;
      this.cloudId = cloudId;
      this.cloudSite = cloudSite;
      this.cloudSiteDescription = cloudSiteDescription;
      this.cloudOrg = cloudOrg;
      this.onpremDataCap = onpremDataCap;
      this.requireOnpremAuth = requireOnpremAuth;
      this.allowLogCollectionFromCloud = allowLogCollectionFromCloud;
      this.vcenterSite = vcenterSite;
      this.vcenterSiteDescription = vcenterSiteDescription;
      this.remoteTunnelAddress = remoteTunnelAddress;
      this.remoteTunnelPort = remoteTunnelPort;
      // remoteTunnelCertificates must hold at least one entry, or get(0) throws
      // IndexOutOfBoundsException. A list [a, b, c] stores a and b and drops c.
      this.remoteTunnelCertificate = remoteTunnelCertificates.get(0);
      if (remoteTunnelCertificates.size() > 1) {
         this.remoteTunnelCertificate2 = remoteTunnelCertificates.get(1);
      }
      this.replicatorIds = replicatorIds;
   }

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

   public String getCloudId() {
      return cloudId;
   }

   public void setCloudId(String cloudId) {
      this.cloudId = cloudId;
   }

   public String getCloudSite() {
      return cloudSite;
   }

   public void setCloudSite(String cloudSite) {
      this.cloudSite = cloudSite;
   }

   public String getCloudSiteDescription() {
      return cloudSiteDescription;
   }

   public void setCloudSiteDescription(String cloudSiteDescription) {
      this.cloudSiteDescription = cloudSiteDescription;
   }

   public String getCloudOrg() {
      return cloudOrg;
   }

   public void setCloudOrg(String cloudOrg) {
      this.cloudOrg = cloudOrg;
   }

   public long getOnpremDataCap() {
      return onpremDataCap;
   }

   public void setOnpremDataCap(long onpremDataCap) {
      this.onpremDataCap = onpremDataCap;
   }

   public boolean isAllowUnsupervisedManagement() {
      return requireOnpremAuth;
   }

   public void setAllowUnsupervisedManagement(boolean requireOnpremAuth) {
      this.requireOnpremAuth = requireOnpremAuth;
   }

   public boolean isAllowLogCollectionFromCloud() {
      return allowLogCollectionFromCloud;
   }

   public void setAllowLogCollectionFromCloud(boolean allowLogCollectionFromCloud) {
      this.allowLogCollectionFromCloud = allowLogCollectionFromCloud;
   }

   public String getVcenterSite() {
      return vcenterSite;
   }

   public void setVcenterSite(String vcenterSite) {
      this.vcenterSite = vcenterSite;
   }

   public String getVcenterSiteDescription() {
      return vcenterSiteDescription;
   }

   public void setVcenterSiteDescription(String vcenterSiteDescription) {
      this.vcenterSiteDescription = vcenterSiteDescription;
   }

   public String getRemoteTunnelAddress() {
      return remoteTunnelAddress;
   }

   public void setRemoteTunnelAddress(String remoteTunnelAddress) {
      this.remoteTunnelAddress = remoteTunnelAddress;
   }

   public int getRemoteTunnelPort() {
      return remoteTunnelPort;
   }

   public void setRemoteTunnelPort(int remoteTunnelPort) {
      this.remoteTunnelPort = remoteTunnelPort;
   }

   /**
    * Builds a fresh list on each call: the first certificate is always included, even if null, and
    * the second only when it is not null, empty or whitespace. Example: columns "A" and " " give
    * [A].
    */
   public List<String> getRemoteTunnelCertificates() {
      List<String> result = new ArrayList<>();
      result.add(remoteTunnelCertificate);
      if (!StringUtils.isBlank(remoteTunnelCertificate2)) {
         result.add(remoteTunnelCertificate2);
      }
      return result;
   }

   /**
    * Clears the second column when given one certificate, so setting [A] after [A, B] leaves only
    * A. An empty list throws before any field changes.
    */
   public void setRemoteTunnelCertificates(List<String> remoteTunnelCertificates) {
      this.remoteTunnelCertificate = remoteTunnelCertificates.get(0);
      if (remoteTunnelCertificates.size() > 1) {
         this.remoteTunnelCertificate2 = remoteTunnelCertificates.get(1);
      } else {
         this.remoteTunnelCertificate2 = null;
      }
   }

   public String getReplicatorIds() {
      return replicatorIds;
   }

   /**
    * Trims the whole string, splits on commas and parses each piece as a UUID, so "u1,u2" gives
    * [u1, u2]. A trailing comma is dropped by split, but an empty string or spaces next to inner
    * commas make UUID.fromString throw IllegalArgumentException.
    */
   public List<UUID> parseReplicatorIds() {
      return Arrays.stream(replicatorIds.trim().split(",")).map(
            (String id) -> UUID.fromString(id)).collect(Collectors.toList());
   }

   public void setReplicatorIds(String replicatorIds) {
      this.replicatorIds = replicatorIds;
   }

   /**
    * cloudId must be a UUID string or UUID.fromString throws. The first certificate is passed
    * alone and again as the head of the full list, and the stored remote tunnel address and port
    * go alongside the caller's tunnelAddress and tunnelPort.
    */
   public CloudDetails toCloudDetails(String tunnelAddress, int tunnelPort) {
      return new CloudDetails(
            instanceId,
            apiUrl,
            thumbprint,
            UUID.fromString(cloudId),
            cloudSite,
            cloudSiteDescription,
            cloudOrg,
            onpremDataCap,
            requireOnpremAuth,
            allowLogCollectionFromCloud,
            vcenterSite,
            vcenterSiteDescription,
            remoteTunnelAddress,
            remoteTunnelPort,
            remoteTunnelCertificate,
            getRemoteTunnelCertificates(),
            tunnelAddress,
            tunnelPort);
   }

   /**
    * Includes the manager's own toString and only the first tunnel certificate.
    */
   @Override
   public String toString() {
      return "CloudEntity{" +
             "instanceId=" + instanceId +
             ", manager=" + manager +
             ", apiUrl='" + apiUrl + '\'' +
             ", thumbprint='" + thumbprint + '\'' +
             ", cloudId='" + cloudId + '\'' +
             ", cloudSite='" + cloudSite + '\'' +
             ", cloudSiteDescription='" + cloudSiteDescription + '\'' +
             ", cloudOrg='" + cloudOrg + '\'' +
             ", onpremDataCap=" + onpremDataCap +
             ", requireOnpremAuth=" + requireOnpremAuth +
             ", allowLogCollectionFromCloud=" + allowLogCollectionFromCloud +
             ", vcenterSite='" + vcenterSite + '\'' +
             ", vcenterSiteDescription='" + vcenterSiteDescription + '\'' +
             ", remoteTunnelAddress='" + remoteTunnelAddress + '\'' +
             ", remoteTunnelPort=" + remoteTunnelPort +
             ", remoteTunnelCertificate='" + remoteTunnelCertificate + '\'' +
             ", replicatorIds='" + replicatorIds + '\'' +
             '}';
   }
}
