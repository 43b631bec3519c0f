/*
 * Bundles private and public REST API base URLs and a public tenant portal URL with a set of API
 * version strings, built by Jackson through the constructor into public final fields. equals,
 * hashCode and toString all cover the four fields.
 */
package com.vmware.h4.cloud.api.model.vcloud;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Set;

public class VcloudEndpointConfiguration {

   public final String privateBaseRestApiUrl;

   public final String publicBaseRestApiUrl;

   public final String publicBaseTenantPortalUrl;

   /**
    * Because this is a Set, equality ignores order: versions {x, y} and {y, x} give equal
    * configurations, and a repeated entry counts once.
    */
   public final Set<String> apiVersions;

   @JsonCreator
   public VcloudEndpointConfiguration(
         @JsonProperty("privateBaseRestApiUrl") String privateBaseRestApiUrl,
         @JsonProperty("publicBaseRestApiUrl") String publicBaseRestApiUrl,
         @JsonProperty("publicBaseTenantPortalUrl") String publicBaseTenantPortalUrl,
         @JsonProperty("apiVersions") Set<String> apiVersions) {
      // The strings and the set are stored as passed, with no null checks and no URL parsing.
      this.privateBaseRestApiUrl = privateBaseRestApiUrl;
      this.publicBaseRestApiUrl = publicBaseRestApiUrl;
      this.publicBaseTenantPortalUrl = publicBaseTenantPortalUrl;
      this.apiVersions = apiVersions;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      VcloudEndpointConfiguration that = (VcloudEndpointConfiguration) o;
      return Objects.equals(privateBaseRestApiUrl, that.privateBaseRestApiUrl) &&
            Objects.equals(publicBaseRestApiUrl, that.publicBaseRestApiUrl) &&
            Objects.equals(publicBaseTenantPortalUrl, that.publicBaseTenantPortalUrl) &&
            Objects.equals(apiVersions, that.apiVersions);
   }

   @Override
   public int hashCode() {
      // Hashes the same four fields that equals compares, so equal configurations share a hash
      // code.
      return Objects.hash(privateBaseRestApiUrl, publicBaseRestApiUrl, publicBaseTenantPortalUrl, apiVersions);
   }

   @Override
   public String toString() {
      // URLs appear in single quotes; the version set prints through Set.toString in the set's own
      // iteration order.
      return "VcloudEndpointConfiguration{" +
            "privateBaseRestApiUrl='" + privateBaseRestApiUrl + '\'' +
            ", publicBaseRestApiUrl='" + publicBaseRestApiUrl + '\'' +
            ", publicBaseTenantPortalUrl='" + publicBaseTenantPortalUrl + '\'' +
            ", apiVersions=" + apiVersions +
            '}';
   }
}
