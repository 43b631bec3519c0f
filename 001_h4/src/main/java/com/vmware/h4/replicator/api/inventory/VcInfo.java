/*
 * Immutable JSON record grouping a list of VmInfo entries under an id and a site name, compared on
 * all three.
 */
package com.vmware.h4.replicator.api.inventory;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

public class VcInfo {
   public final String vcId;
   public final String siteName;
   public final List<VmInfo> vms;

   @JsonCreator
   public VcInfo(
         @JsonProperty("vcId") String vcId,
         @JsonProperty("siteName") String siteName,
         @JsonProperty("vms") List<VmInfo> vms) {
      this.vcId = vcId;
      this.siteName = siteName;
      // Stored by reference; equality compares the list in order, using each element's equals.
      this.vms = vms;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      VcInfo that = (VcInfo) o;
      return Objects.equals(vcId, that.vcId) &&
            Objects.equals(siteName, that.siteName) &&
            Objects.equals(vms, that.vms);
   }

   @Override
   public int hashCode() {
      // Hashes the same three fields that equals compares, so equal records hash alike.
      return Objects.hash(vcId, siteName, vms);
   }

   @Override
   public String toString() {
      return "VcInfo2{" +
            "vcId='" + vcId + '\'' +
            ", siteName='" + siteName + '\'' +
            ", vms=" + vms +
            '}';
   }
}
