/*
 * Adds the vApp display name to SourceInfo. The other eight JSON properties go to the parent
 * constructor, and only vappName is kept here. equals and hashCode first defer to SourceInfo and
 * then add vappName, so two instances match only when both the inherited state and the name match.
 */
package com.vmware.h4.cloud.api.model.replication.vm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;
import java.util.UUID;

@ApiModel(description = "Represents information related to VM source.")
public class VmSourceInfo extends SourceInfo {
   @ApiModelProperty(value = "The display name of the source vApp.", example = "vApp1")
   public final String vappName;

   @JsonCreator
   public VmSourceInfo(
         @JsonProperty("site") String site,
         @JsonProperty("org") String org,
         @JsonProperty("vdcId") UUID vdcId,
         @JsonProperty("vdcName") String vdcName,
         @JsonProperty("vappId") String vappId,
         @JsonProperty("vappName") String vappName,
         @JsonProperty("isTemplate") Boolean isTemplate,
         @JsonProperty("sourceCatalogId") String sourceCatalogId,
         @JsonProperty("sourceCatalogName") String sourceCatalogName) {
      super(site, org, vdcId, vdcName, vappId, isTemplate, sourceCatalogId, sourceCatalogName);
      this.vappName = vappName;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      // The parent comparison runs only after the class check above has passed, so SourceInfo
      // always compares two objects of the same concrete class.
      if (!super.equals(o)) {
         return false;
      }
      VmSourceInfo that = (VmSourceInfo) o;
      return Objects.equals(vappName, that.vappName);
   }

   @Override
   public int hashCode() {
      // Mixes the parent hash with vappName, matching the two-step comparison in equals.
      return Objects.hash(super.hashCode(), vappName);
   }

   /**
    * Prints the inherited site, org, vdc and vApp fields directly and then appends the parent's
    * own toString, so those values can appear twice in the output.
    */
   @Override
   public String toString() {
      return "VmSourceInfo{" +
            "vappName='" + vappName + '\'' +
            ", site='" + site + '\'' +
            ", org='" + org + '\'' +
            ", vdcId=" + vdcId +
            ", vdcName='" + vdcName + '\'' +
            ", vappId='" + vappId + '\'' +
            "} " + super.toString();
   }
}
