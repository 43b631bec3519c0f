/*
 * Immutable pair of a VMware Cloud Director API URL and its certificate thumbprint, bound from
 * JSON. Equality and hashing use both fields and tolerate nulls.
 */
package com.vmware.h4.cloud.api.model.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Represents the vCloud Director endpoint information.
 */
public class VcloudEndpoint {

   public final String vcdUrl;
   public final String vcdThumbprint;

   @JsonCreator
   public VcloudEndpoint(@JsonProperty("vcdUrl") String vcdUrl,
                            @JsonProperty("vcdThumbprint") String vcdThumbprint) {
      this.vcdUrl = vcdUrl;
      this.vcdThumbprint = vcdThumbprint;
   }

   @Override
   public String toString() {
      return "DiscoverVcloudResponse{"
              + "vcdUrl='" + vcdUrl
              + "', vcdThumbprint='" + vcdThumbprint
              + "'}";
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      // The getClass check rejects both null and subclasses, which keeps equals symmetric.
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      VcloudEndpoint that = (VcloudEndpoint) o;
      return Objects.equals(vcdUrl, that.vcdUrl)
              && Objects.equals(vcdThumbprint, that.vcdThumbprint);
   }

   @Override
   public int hashCode() {
      // Hashes the same two fields that equals compares, so equal endpoints hash alike; a null
      // field contributes 0.
      return Objects.hash(vcdUrl, vcdThumbprint);
   }
}
