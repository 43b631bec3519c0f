/*
 * Immutable response model that Jackson fills through the annotated constructor, with one JSON
 * property per field. It carries the cloud-side endpoint details: API URL, certificate, site and
 * organisation, cloud and manager IDs, tunnel address and port, tunnel certificates and replicator
 * IDs. Some fields carry @Since or @Until version markers from the project's versioning
 * annotations. Equality and hashing cover all fourteen fields. The string form masks the pairing
 * cookie.
 */
package com.vmware.h4.cloud.api.model.peer.vcenter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.api.versioning.Until;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Pair response model. Provides the on-premises side with information about the pairing and the cloud manager it
 * got paired with.
 */
public class VcenterPairResponse {
   /**
    * The pairing cookie is never printed by toString, which writes a fixed placeholder in its
    * place.
    */
   public final String pairingCookie;
   public final String apiUrl;
   public final String certificate;
   public final String site;
   public final String description;
   public final String org;

   /**
    * This is a boxed Long so that a missing value stays null instead of becoming zero.
    */
   @Since("4")
   public final Long onpremDataCap;

   public final UUID cloudId;
   public final UUID managerId;
   public final String tunnelAddress;
   /**
    * This is a primitive int, so it cannot be null; under Jackson's default settings an absent
    * tunnelPort property arrives as 0.
    */
   public final int tunnelPort;

   @Until("4.5")
   public final String tunnelCertificate;

   @Since("4.6")
   public final List<String> tunnelCertificates;

   /**
    * This list is stored as given, with no copy and no null check.
    */
   public final List<UUID> replicatorIds;

   /**
    * Parameter order must match the field order expected by callers that build the response
    * directly, because every argument is positional.
    */
   @JsonCreator
   public VcenterPairResponse(@JsonProperty("pairingCookie") String pairingCookie,
                              @JsonProperty("apiUrl") String apiUrl,
                              @JsonProperty("certificate") String certificate,
                              @JsonProperty("site") String site,
                              @JsonProperty("description") String description,
                              @JsonProperty("org") String org,
                              @JsonProperty("onpremDataCap") Long onpremDataCap,
                              @JsonProperty("cloudId") UUID cloudId,
                              @JsonProperty("managerId") UUID managerId,
                              @JsonProperty("tunnelAddress") String tunnelAddress,
                              @JsonProperty("tunnelPort") int tunnelPort,
                              @JsonProperty("tunnelCertificate") String tunnelCertificate,
                              @JsonProperty("tunnelCertificates") List<String> tunnelCertificates,
                              @JsonProperty("replicatorIds") List<UUID> replicatorIds) {
      this.pairingCookie = pairingCookie;
      this.apiUrl = apiUrl;
      this.certificate = certificate;
      this.site = site;
      this.description = description;
      this.org = org;
      this.onpremDataCap = onpremDataCap;
      this.cloudId = cloudId;
      this.managerId = managerId;
      this.tunnelAddress = tunnelAddress;
      this.tunnelPort = tunnelPort;
      this.tunnelCertificate = tunnelCertificate;
      this.tunnelCertificates = tunnelCertificates;
      this.replicatorIds = replicatorIds;
   }

   @SuppressWarnings("SimplifiableIfStatement")
   @Override
   public boolean equals(Object o) {
      if (this == o) return true;

      if (o == null || getClass() != o.getClass()) return false;

      VcenterPairResponse that = (VcenterPairResponse) o;

      // The primitive port is compared first with ==, and every remaining field is compared
      // null-safely with Objects.equals. The lists are compared by element and in order, through
      // List.equals.
      return tunnelPort == that.tunnelPort &&
             Objects.equals(pairingCookie, that.pairingCookie) &&
             Objects.equals(apiUrl, that.apiUrl) &&
             Objects.equals(certificate, that.certificate) &&
             Objects.equals(site, that.site) &&
             Objects.equals(description, that.description) &&
             Objects.equals(org, that.org) &&
             Objects.equals(onpremDataCap, that.onpremDataCap) &&
             Objects.equals(cloudId, that.cloudId) &&
             Objects.equals(managerId, that.managerId) &&
             Objects.equals(tunnelAddress, that.tunnelAddress) &&
             Objects.equals(tunnelCertificate, that.tunnelCertificate) &&
             Objects.equals(tunnelCertificates, that.tunnelCertificates) &&
             Objects.equals(replicatorIds, that.replicatorIds);
   }

   @Override
   public int hashCode() {
      // Objects.hash boxes tunnelPort and combines the same fields that equals compares, so equal
      // responses produce equal hash codes.
      return Objects.hash(pairingCookie,
                          apiUrl,
                          certificate,
                          site,
                          description,
                          org,
                          onpremDataCap,
                          cloudId,
                          managerId,
                          tunnelAddress,
                          tunnelPort,
                          tunnelCertificate,
                          tunnelCertificates,
                          replicatorIds);
   }

   @Override
   public String toString() {
      // The pairing cookie is replaced by literal text so that logging a response does not expose
      // it. The certificates and the other values are printed as they are.
      return "VcenterPairResponse{" +
             "pairingCookie='(censored)'" +
             ", apiUrl='" + apiUrl + '\'' +
             ", certificate='" + certificate + '\'' +
             ", site='" + site + '\'' +
             ", description='" + description + '\'' +
             ", org='" + org + '\'' +
             ", onpremDataCap=" + onpremDataCap +
             ", cloudId=" + cloudId +
             ", managerId=" + managerId +
             ", tunnelAddress='" + tunnelAddress + '\'' +
             ", tunnelPort=" + tunnelPort +
             ", tunnelCertificate='" + tunnelCertificate + '\'' +
             ", replicatorIds=" + replicatorIds +
             '}';
   }
}
