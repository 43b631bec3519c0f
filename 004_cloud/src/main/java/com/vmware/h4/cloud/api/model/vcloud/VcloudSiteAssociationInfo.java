/*
 * Pairs a site id with a site name, read from the "siteId" and "siteName" JSON properties through
 * the annotated constructor. Equality and the hash code use both strings, with nulls equal to each
 * other. toString wraps each value in single quotes, so a null prints as 'null'.
 */
package com.vmware.h4.cloud.api.model.vcloud;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * The vCD site association of a cloud site: the vCD site id (URN) and its name.
 */
public class VcloudSiteAssociationInfo {

   public final String siteId;

   public final String siteName;

   @JsonCreator
   public VcloudSiteAssociationInfo(@JsonProperty("siteId") String siteId,
                                    @JsonProperty("siteName") String siteName) {
      this.siteId = siteId;
      this.siteName = siteName;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      VcloudSiteAssociationInfo that = (VcloudSiteAssociationInfo) o;
      // Both fields must match, so the same id with a different name is unequal.
      return Objects.equals(siteId, that.siteId) && Objects.equals(siteName, that.siteName);
   }

   @Override
   public int hashCode() {
      return Objects.hash(siteId, siteName);
   }

   @Override
   public String toString() {
      return "VcloudSiteAssociationInfo{" +
            "siteId='" + siteId + '\'' +
            ", siteName='" + siteName + '\'' +
            '}';
   }
}
