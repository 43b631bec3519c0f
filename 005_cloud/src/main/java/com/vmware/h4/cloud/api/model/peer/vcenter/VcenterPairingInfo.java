/*
 * Immutable pairing-information model that Jackson builds from the five JSON properties named in
 * its constructor. The tunnel certificate exists both as a single string marked @Until and as a
 * list marked @Since, so it can be carried in either form. Equality, hashing and the string form
 * cover every field.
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
 * Pairing information: manager certificate, tunnel certificates, replicator IDs and on-premises data cap.
 */
public class VcenterPairingInfo {
   public final String managerCertificate;

   /**
    * This may be null when the sender supplies only the list form below.
    */
   @Until("4.5")
   public final String tunnelCertificate;

   /**
    * The list is stored by reference. Its order matters for equality, because List.equals compares
    * elements by position.
    */
   @Since("4.6")
   public final List<String> tunnelCertificates;

   public final List<UUID> replicatorIds;

   /**
    * The boxed Long keeps an absent cap distinct from a cap of zero, since an absent one stays
    * null.
    */
   @Since("4.2")
   public final Long onpremDataCap;

   /**
    * No validation constraints are declared on this model, so any of the five arguments may be
    * null.
    */
   @JsonCreator
   public VcenterPairingInfo(@JsonProperty("managerCertificate") String managerCertificate,
                             @JsonProperty("tunnelCertificate") String tunnelCertificate,
                             @JsonProperty("tunnelCertificates") List<String> tunnelCertificates,
                             @JsonProperty("replicatorIds") List<UUID> replicatorIds,
                             @JsonProperty("onpremDataCap") Long onpremDataCap) {
      this.managerCertificate = managerCertificate;
      this.tunnelCertificate = tunnelCertificate;
      this.tunnelCertificates = tunnelCertificates;
      this.replicatorIds = replicatorIds;
      this.onpremDataCap = onpremDataCap;
   }

   @SuppressWarnings("SimplifiableIfStatement")
   @Override
   public boolean equals(Object o) {
      if (this == o) return true;

      if (o == null || getClass() != o.getClass()) return false;

      VcenterPairingInfo that = (VcenterPairingInfo) o;

      // Null-safe comparison of all five fields; hashCode uses the same set of fields.
      return Objects.equals(managerCertificate, that.managerCertificate) &&
             Objects.equals(tunnelCertificate, that.tunnelCertificate) &&
             Objects.equals(tunnelCertificates, that.tunnelCertificates) &&
             Objects.equals(replicatorIds, that.replicatorIds) &&
             Objects.equals(onpremDataCap, that.onpremDataCap);
   }

   @Override
   public int hashCode() {
      return Objects.hash(managerCertificate, tunnelCertificate, tunnelCertificates, replicatorIds, onpremDataCap);
   }

   @Override
   public String toString() {
      // Unlike the pair response, nothing is masked here, and every field, certificates included,
      // is printed in full.
      return "VcenterPairingInfo{" +
             "managerCertificate='" + managerCertificate + '\'' +
             ", tunnelCertificate='" + tunnelCertificate + '\'' +
             ", tunnelCertificates=" + tunnelCertificates +
             ", replicatorIds=" + replicatorIds +
             ", onpremDataCap=" + onpremDataCap +
             '}';
   }
}
