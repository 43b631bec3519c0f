/*
 * Reports one capability flag of a peer site, whether replication tracking VMs are supported, as a
 * value object built by Jackson.
 */
package com.vmware.h4.common.peer;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@Since("4.7")
@ApiModel(
      description = "Represents information related to the capabilities of a peer site."
)
public class SiteCapabilityInfo {
   @ApiModelProperty(
         value = "Whether replication tracking VMs are supported.",
         example = "true"
   )
   public final boolean rtVmsSupported;

   @JsonCreator
   public SiteCapabilityInfo(@JsonProperty("rtVmsSupported") boolean rtVmsSupported) {
      this.rtVmsSupported = rtVmsSupported;
   }


   @Override
   public String toString() {
      return "SiteCapabilityInfo{" +
            "rtVmsSupported=" + rtVmsSupported +
            '}';
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      SiteCapabilityInfo that = (SiteCapabilityInfo) o;
      return rtVmsSupported == that.rtVmsSupported;
   }

   @Override
   public int hashCode() {
      // Objects.hash over one boolean gives 31 + Boolean.hashCode: 31 + 1231 = 1262 for true and
      // 31 + 1237 = 1268 for false.
      return Objects.hash(rtVmsSupported);
   }
}
