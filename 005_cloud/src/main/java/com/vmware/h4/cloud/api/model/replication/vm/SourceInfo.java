/*
 * Identifies where a source vApp lives and what it is: site, organisation, virtual datacenter id
 * and name, vApp id, whether it is a template, and the catalog id and name. All fields are final
 * and set once through the Jackson constructor. equals and hashCode are written out by hand,
 * checking each of the eight fields null-safely, so two instances match only when every field
 * matches, with null equal only to null. toString renders the same eight fields for logs.
 */
package com.vmware.h4.cloud.api.model.replication.vm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.UUID;

@ApiModel(
      description = "Represents information related a source vApp."
)
public class SourceInfo {

   @ApiModelProperty(
         value = "The shortname of the site that holds the source vApp.",
         example = "site1"
   )
   public final String site;

   @ApiModelProperty(
         value = "The shortname of the org the source vApp belongs to.",
         example = "org1"
   )
   public final String org;

   @ApiModelProperty(
         value = "The VMware Cloud Director Virtual Datacenter Id where the source vApp resides.",
         example = "f61d60d2-698a-46dc-a266-88df27644956"
   )
   public final UUID vdcId;

   @ApiModelProperty(
         value = "The VMware Cloud Director Virtual Datacenter Name where the source vApp "
            + "resides.",
         example = "Virtual DC 1"
   )
   public final String vdcName;

   @ApiModelProperty(
         value = "Source vApp VMware Cloud Director ID.",
         example = "d6977f40-4d90-46b2-a34e-5077e8648eda"
   )
   public final String vappId;


   /**
    * Boxed Boolean, so null (not stated) is distinct from false and compares unequal to it in
    * equals.
    */
   @ApiModelProperty(value = "True if vApp is a VCD vApp Template.")
   @Since("4.3")
   public final Boolean isTemplate;

   @Since("4.6")
   @ApiModelProperty(
         value = "Source vApp Template's catalog ID.",
         example = "0221b98b-b91c-4524-a491-f744f67bffbe"
   )
   public final String sourceCatalogId;

   @Since("4.6")
   @ApiModelProperty(
         value = "Source vApp Template's catalog name.",
         example = "Catalog1"
   )
   public final String sourceCatalogName;

   /**
    * Stores each argument as given, with no checks, so any of the eight fields may be null.
    */
   @JsonCreator
   public SourceInfo(
         @JsonProperty("site") String site,
         @JsonProperty("org") String org,
         @JsonProperty("vdcId") UUID vdcId,
         @JsonProperty("vdcName") String vdcName,
         @JsonProperty("vappId") String vappId,
         @JsonProperty("isTemplate") Boolean isTemplate,
         @JsonProperty("sourceCatalogId") String sourceCatalogId,
         @JsonProperty("sourceCatalogName") String sourceCatalogName)
   {
      this.site = site;
      this.org = org;
      this.vdcId = vdcId;
      this.vdcName = vdcName;
      this.vappId = vappId;
      this.isTemplate = isTemplate;
      this.sourceCatalogId = sourceCatalogId;
      this.sourceCatalogName = sourceCatalogName;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      // The instanceof test also rejects null, and it lets an instance of a subclass compare equal
      // when all eight fields match.
      if (!(o instanceof SourceInfo)) return false;

      SourceInfo that = (SourceInfo) o;

      // Each line uses the same null-safe pattern. When this field is non-null it must equal the
      // other's value; when it is null, the other's value must also be null. The first mismatch
      // returns false immediately.
      if (site != null ? !site.equals(that.site) : that.site != null) return false;
      if (org != null ? !org.equals(that.org) : that.org != null) return false;
      if (vdcId != null ? !vdcId.equals(that.vdcId) : that.vdcId != null) return false;
      if (vdcName != null ? !vdcName.equals(that.vdcName) : that.vdcName != null) return false;
      if (vappId != null ? !vappId.equals(that.vappId) : that.vappId != null) return false;
      if (sourceCatalogId != null ? !sourceCatalogId.equals(that.sourceCatalogId)
            : that.sourceCatalogId != null)
         return false;
      if (sourceCatalogName != null ? !sourceCatalogName.equals(that.sourceCatalogName)
            : that.sourceCatalogName != null)
         return false;
      // isTemplate is checked last. Its result decides equality once the other seven fields have
      // matched.
      return isTemplate != null ? isTemplate.equals(that.isTemplate) : that.isTemplate == null;
   }

   @Override
   public int hashCode() {
      // Standard 31-multiplier hash over the eight fields in declaration order, with null counted
      // as 0. With every field null the result is 0. If only org is "a", the result starts at 97
      // and is multiplied by 31 for each of the six later fields, wrapping on int overflow.
      int result = site != null ? site.hashCode() : 0;
      result = 31 * result + (org != null ? org.hashCode() : 0);
      result = 31 * result + (vdcId != null ? vdcId.hashCode() : 0);
      result = 31 * result + (vdcName != null ? vdcName.hashCode() : 0);
      result = 31 * result + (vappId != null ? vappId.hashCode() : 0);
      result = 31 * result + (isTemplate != null ? isTemplate.hashCode() : 0);
      result = 31 * result + (sourceCatalogId != null ? sourceCatalogId.hashCode() : 0);
      result = 31 * result + (sourceCatalogName != null ? sourceCatalogName.hashCode() : 0);
      return result;
   }

   @Override
   public String toString() {
      return "SourceInfo{" +
            "site='" + site + '\'' +
            ", org='" + org + '\'' +
            ", vdcId='" + vdcId + '\'' +
            ", vdcName='" + vdcName + '\'' +
            ", vappId='" + vappId + '\'' +
            ", isTemplate=" + isTemplate + '\'' +
            ", sourceCatalogId=" + sourceCatalogId + '\'' +
            ", sourceCatalogName=" + sourceCatalogName + '\'' +
            '}';
   }
}
