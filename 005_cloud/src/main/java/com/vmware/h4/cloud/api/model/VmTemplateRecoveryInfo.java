/*
 * Records where a replicated template VM ended up on the destination: the intermediate vApp and
 * VM, the resulting vApp template and template VM, and a catalog id and name. These sit alongside
 * the parent's type, recovery state and optimizeUntil. As in VmRecoveryInfo, code builds it
 * through a public constructor that fixes the type discriminator, while Jackson uses a private
 * creator that reads type from input. The Swagger text says some ids stay empty until capture
 * succeeds, but nothing in this class enforces that.
 */
package com.vmware.h4.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.common.api.RecoveryState;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@Since("4.3")
@ApiModel(description = "Represents recovery information of a template VM.")
public class VmTemplateRecoveryInfo extends AbstractRecoveryInfo {
   /**
    * Differs from VmRecoveryInfo.VCD_RECOVERY_INFO_TYPE, so the two classes carry distinct type
    * values when built in code.
    */
   public static final String VM_TEMPLATE_RECOVERY_INFO_TYPE = "vcdTemplate";

   /**
    * The arguments follow the creator's order, with type inserted between catalogName and
    * recoveryState; six of them are Strings, so a misordered call still compiles.
    */
   public VmTemplateRecoveryInfo(
      final String vAppId,
      final String vAppTemplateId,
      final String vcdVmId,
      final String vcdVmTemplateId,
      final String catalogId,
      final String catalogName,
      final RecoveryState recoveryState,
      final Long optimizeUntil) {
      this(vAppId, vAppTemplateId, vcdVmId, vcdVmTemplateId, catalogId, catalogName, VM_TEMPLATE_RECOVERY_INFO_TYPE, recoveryState, optimizeUntil);
   }

   /**
    * Jackson-only entry point: the type key is accepted on read and written on output, and its
    * value goes to the parent unchanged.
    */
   @JsonCreator
   private VmTemplateRecoveryInfo(
      @JsonProperty("vAppId") String vAppId,
      @JsonProperty("vAppTemplateId") String vAppTemplateId,
      @JsonProperty("vcdVmId") String vcdVmId,
      @JsonProperty("vcdVmTemplateId") String vcdVmTemplateId,
      @JsonProperty("catalogId") String catalogId,
      @JsonProperty("catalogName") String catalogName,
      @JsonProperty(value = "type", access = JsonProperty.Access.READ_WRITE) String type,
      @JsonProperty("recoveryState") RecoveryState recoveryState,
      @JsonProperty("optimizeUntil") Long optimizeUntil) {
      // The parent receives only type, recoveryState and optimizeUntil; the six identifiers are
      // held by this class alone.
      super(type, recoveryState, optimizeUntil);
      this.vAppId = vAppId;
      this.vAppTemplateId = vAppTemplateId;
      this.vcdVmId = vcdVmId;
      this.vcdVmTemplateId = vcdVmTemplateId;
      this.catalogId = catalogId;
      this.catalogName = catalogName;
   }

   @ApiModelProperty(
      example = "b9335a64-8af1-4d21-8fd8-0a7f671f0f96",
      value =
         "The VMware Cloud Director vApp on the destination site that was created as an intermediate step " +
         "and is captured as the destination vApp Template (this vApp is deleted after a successful capture to a vApp Template in the selected destination catalog)."
   )
   public final String vAppId;

   @ApiModelProperty(
      example = "cf35f596-283c-46d4-9967-5a1177ccbd58",
      value = "The VMware Cloud Director vApp Template on the destination site that holds the recovered VM " +
                 "(only populated if the vApp created on the destination site was successfully capture to a vApp Template in the destination catalog.)"
   )
   public final String vAppTemplateId;

   @ApiModelProperty(
      example = "f73ab658-a79d-473f-853a-485fe613727c",
      value = "The recovered VMware Cloud Director VM in the vApp created as an intermediate step on the destination site."
   )
   public final String vcdVmId;

   @ApiModelProperty(
      example = "016e579f-a0a3-4613-9200-2c923f291db4",
      value = "The recovered VMware Cloud Director VM as part of the recovered vApp Template on the destination site."
   )
   public final String vcdVmTemplateId;

   @ApiModelProperty(
      example = "e19d1c88-7362-4b4d-b004-44180b51ad27",
      value = "The ID of the VMware Cloud Director Catalog on the destination site, selected as the " +
                 "destination catalog during migration (only populated if the vApp created on the destination " +
                 "site was successfully captured to a vApp Template in the destination catalog.)"
   )
   public final String catalogId;

   @ApiModelProperty(
      example = "Catalog1",
      value = "The Name of the VMware Cloud Director Catalog on the destination site, selected as the " +
         "destination catalog during migration (only populated if the vApp created on the destination " +
         "site was successfully captured to a vApp Template in the destination catalog.)"
   )
   public final String catalogName;

   @Override public String toString() {
      // Prints type first, then the six own ids, then the parent's recoveryState and
      // optimizeUntil.
      return "VmTemplateRecoveryInfo{" +
         "type='" + type + '\'' +
         ", vAppId='" + vAppId + '\'' +
         ", vAppTemplateId='" + vAppTemplateId + '\'' +
         ", vcdVmId='" + vcdVmId + '\'' +
         ", vcdVmTemplateId='" + vcdVmTemplateId + '\'' +
         ", catalogId='" + catalogId + '\'' +
         ", catalogName='" + catalogName + '\'' +
         ", recoveryState=" + recoveryState +
         ", optimizeUntil=" + optimizeUntil +
         '}';
   }

   @Override public boolean equals(final Object o) {
      if (this == o) return true;
      // The exact-class check rules out subclasses, so even a VmRecoveryInfo with matching parent
      // fields never equals this object.
      if (o == null || getClass() != o.getClass()) return false;
      if (!super.equals(o)) return false;
      final VmTemplateRecoveryInfo that = (VmTemplateRecoveryInfo) o;
      return Objects.equals(vAppId, that.vAppId) &&
         Objects.equals(vAppTemplateId, that.vAppTemplateId) &&
         Objects.equals(vcdVmId, that.vcdVmId) &&
         Objects.equals(vcdVmTemplateId, that.vcdVmTemplateId) &&
         Objects.equals(catalogId, that.catalogId) &&
         Objects.equals(catalogName, that.catalogName);
   }

   @Override public int hashCode() {
      // Includes the parent's hash first, so objects that equals accepts always hash alike.
      return Objects.hash(super.hashCode(), vAppId, vAppTemplateId, vcdVmId, vcdVmTemplateId, catalogId, catalogName);
   }
}
