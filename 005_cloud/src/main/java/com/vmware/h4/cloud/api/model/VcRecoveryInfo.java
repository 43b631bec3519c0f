/*
 * Records where a VM was recovered in vCenter, as a vCenter id and a VM id. This sits on top of
 * the type, recovery state and optimize deadline kept by the parent class. Code builds it with the
 * public constructor, which fixes the type to "vc". Jackson uses the private creator, which takes
 * the type from the JSON.
 */
package com.vmware.h4.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.common.api.RecoveryState;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "Represents information of a recovered VM in vCenter.")
public class VcRecoveryInfo extends AbstractRecoveryInfo {

   /**
    * The type tag that the public constructor always hands to the parent.
    */
   public static final String VC_RECOVERY_INFO_TYPE = "vc";

   @ApiModelProperty(value = "The recovery vCenter id", example = "b0e4587c-1084-4545-8d22-ffd271c11cc3")
   @Since("4")
   public final String vcId;
   @ApiModelProperty(value = "The recovered vCenter VM on the destination site.", example = "vm-11")
   @Since("4")
   public final String vmId;

   /**
    * Delegates to the private constructor with the type set to VC_RECOVERY_INFO_TYPE, so code
    * callers cannot choose another type.
    */
   public VcRecoveryInfo(String vcId, String vmId, RecoveryState recoveryState, Long optimzeUntil) {
      this(vcId, vmId, VC_RECOVERY_INFO_TYPE, recoveryState, optimzeUntil);
   }

   /**
    * READ_WRITE access on type makes Jackson bind it on input and also include it on output. A
    * JSON value other than "vc" is accepted here as given.
    */
   @JsonCreator
   private VcRecoveryInfo(@JsonProperty("vcId") String vcId,
                          @JsonProperty("vmId") String vmId,
                          @JsonProperty(value = "type", access = JsonProperty.Access.READ_WRITE) String type,
                          @JsonProperty("recoveryState") RecoveryState recoveryState,
                          @JsonProperty("optimizeUntil") Long optimizeUntil) {
      super(type, recoveryState, optimizeUntil);
      this.vcId = vcId;
      this.vmId = vmId;
   }

   @Override
   public String toString() {
      return "VcRecoveryInfo{" +
             "vcId='" + vcId + '\'' +
             ", vmId='" + vmId + '\'' +
             ", type='" + type + '\'' +
             ", recoveryState=" + recoveryState +
             ", optimizeUntil=" + optimizeUntil +
             '}';
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      // Requires an exact class match, so other recovery-info types never equal this one.
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      // The parent's fields are checked by the parent's equals first, then vcId and vmId here.
      if (!super.equals(o)) {
         return false;
      }
      VcRecoveryInfo that = (VcRecoveryInfo) o;
      return Objects.equals(vcId, that.vcId) && Objects.equals(vmId, that.vmId);
   }

   @Override
   public int hashCode() {
      // Combines the parent's hash with vcId and vmId, mirroring the fields that equals compares.
      return Objects.hash(super.hashCode(), vcId, vmId);
   }
}
