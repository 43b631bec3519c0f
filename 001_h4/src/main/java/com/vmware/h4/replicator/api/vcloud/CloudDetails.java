/*
 * Immutable record of a cloud connection's settings as exchanged in JSON: identifiers, API URL and
 * thumbprint, site and org names, policy flags, and the addresses and ports of the remote and
 * local tunnel ends. Jackson fills it through the constructor. equals, hashCode and toString each
 * cover all eighteen fields.
 */
package com.vmware.h4.replicator.api.vcloud;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.api.versioning.Until;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class CloudDetails {
   public final UUID id;
   public final String apiUrl;
   public final String thumbprint;
   public final UUID cloudId;
   public final String cloudSite;
   public final String cloudSiteDescription;
   public final String cloudOrg;
   /**
    * onpremDataCap is a boxed Long so that an absent value stays null instead of becoming 0, and
    * equals compares it with Objects.equals for the same reason.
    */
   @Since("4")
   public final Long onpremDataCap;
   /**
    * requireOnpremAuth is a primitive, so by Jackson's default a JSON body without it deserializes
    * as false.
    */
   public final boolean requireOnpremAuth;
   /**
    * This boxed Boolean has three distinct states: null, true and false. In equals, a null value
    * does not equal false.
    */
   @Since("4.4")
   public final Boolean allowLogCollectionFromCloud;
   public final String vcenterSite;
   public final String vcenterSiteDescription;
   public final String remoteTunnelAddress;
   /**
    * Tunnel ports are primitive ints. By Jackson's default a missing port becomes 0, and any int,
    * including 0 or a negative value, is stored as given.
    */
   public final int remoteTunnelPort;
   /**
    * The single-certificate field and the certificate list are independent: the constructor
    * derives neither from the other, and both take part in equality.
    */
   @Until("4.5")
   public final String remoteTunnelCertificate;
   /**
    * The list reference is stored as given, so equality follows List.equals and needs the same
    * elements in the same order. A null list and an empty list are not equal.
    */
   @Since("4.6")
   public final List<String> remoteTunnelCertificates;
   public final String localTunnelAddress;
   public final int localTunnelPort;

   @JsonCreator
   public CloudDetails(@JsonProperty("id") UUID id,
                       @JsonProperty("apiUrl") String apiUrl,
                       @JsonProperty("thumbprint") String thumbprint,
                       @JsonProperty("cloudId") UUID cloudId,
                       @JsonProperty("cloudSite") String cloudSite,
                       @JsonProperty("cloudSiteDescription") String cloudSiteDescription,
                       @JsonProperty("cloudOrg") String cloudOrg,
                       @JsonProperty("onpremDataCap") Long onpremDataCap,
                       @JsonProperty("requireOnpremAuth") boolean requireOnpremAuth,
                       @JsonProperty("allowLogCollectionFromCloud") Boolean allowLogCollectionFromCloud,
                       @JsonProperty("vcenterSite") String vcenterSite,
                       @JsonProperty("vcenterSiteDescription") String vcenterSiteDescription,
                       @JsonProperty("remoteTunnelAddress") String remoteTunnelAddress,
                       @JsonProperty("remoteTunnelPort") int remoteTunnelPort,
                       @JsonProperty("remoteTunnelCertificate") String remoteTunnelCertificate,
                       @JsonProperty("remoteTunnelCertificates") List<String> remoteTunnelCertificates,
                       @JsonProperty("localTunnelAddress") String localTunnelAddress,
                       @JsonProperty("localTunnelPort") int localTunnelPort) {
      this.id = id;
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
      this.remoteTunnelCertificate = remoteTunnelCertificate;
      this.remoteTunnelCertificates = remoteTunnelCertificates;
      this.localTunnelAddress = localTunnelAddress;
      this.localTunnelPort = localTunnelPort;
   }

   /**
    * getClass rather than instanceof makes a subclass instance unequal to a CloudDetails.
    * Primitives compare with ==, and every reference field compares with Objects.equals, so nulls
    * on both sides match.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o)
         return true;
      if (o == null || getClass() != o.getClass())
         return false;
      CloudDetails that = (CloudDetails)o;
      return Objects.equals(onpremDataCap, that.onpremDataCap) &&
            requireOnpremAuth == that.requireOnpremAuth &&
            remoteTunnelPort == that.remoteTunnelPort &&
            localTunnelPort == that.localTunnelPort &&
            Objects.equals(id, that.id) &&
            Objects.equals(apiUrl, that.apiUrl) &&
            Objects.equals(thumbprint, that.thumbprint) &&
            Objects.equals(cloudId, that.cloudId) &&
            Objects.equals(cloudSite, that.cloudSite) &&
            Objects.equals(cloudSiteDescription, that.cloudSiteDescription) &&
            Objects.equals(cloudOrg, that.cloudOrg) &&
            Objects.equals(allowLogCollectionFromCloud, that.allowLogCollectionFromCloud) &&
            Objects.equals(vcenterSite, that.vcenterSite) &&
            Objects.equals(vcenterSiteDescription, that.vcenterSiteDescription) &&
            Objects.equals(remoteTunnelAddress, that.remoteTunnelAddress) &&
            Objects.equals(remoteTunnelCertificate, that.remoteTunnelCertificate) &&
            Objects.equals(remoteTunnelCertificates, that.remoteTunnelCertificates) &&
            Objects.equals(localTunnelAddress, that.localTunnelAddress);
   }

   @Override
   public int hashCode() {
      // Objects.hash boxes the primitives, and the field set matches equals, so equal objects
      // always hash equal.
      return Objects.hash(id, apiUrl, thumbprint, cloudId, cloudSite, cloudSiteDescription, cloudOrg, onpremDataCap,
                          requireOnpremAuth, allowLogCollectionFromCloud, vcenterSite, vcenterSiteDescription,
                          remoteTunnelAddress, remoteTunnelPort, remoteTunnelCertificate, remoteTunnelCertificates,
                          localTunnelAddress, localTunnelPort);
   }

   @Override
   public String toString() {
      // Strings are quoted, while UUIDs, numbers, booleans and the list print through their own
      // toString; a null field prints as null.
      return "CloudDetails{" +
            "id=" + id +
            ", apiUrl='" + apiUrl + '\'' +
            ", thumbprint='" + thumbprint + '\'' +
            ", cloudId=" + cloudId +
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
            ", remoteTunnelCertificates=" + remoteTunnelCertificates +
            ", localTunnelAddress='" + localTunnelAddress + '\'' +
            ", localTunnelPort=" + localTunnelPort +
            '}';
   }
}
