/*
 * Carries the destination-side vApp and VM ids of a recovered VM plus a storage profile id and
 * name. It also holds the type, recovery state and optimizeUntil kept by AbstractRecoveryInfo.
 * Code builds it through the public constructor, which fixes type to VCD_RECOVERY_INFO_TYPE, while
 * Jackson uses the private creator, which reads type from the JSON. Swagger annotations document
 * the model, and equality requires the exact class and chains to the parent.
 */
package com.vmware.h4.cloud.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.common.api.RecoveryState;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "Recovery information of a VM replication.")
public class VmRecoveryInfo extends AbstractRecoveryInfo {
   /**
    * Discriminator that the public constructor writes into type; VmTemplateRecoveryInfo uses a
    * different value of its own.
    */
   public static final String VCD_RECOVERY_INFO_TYPE = "vcd";

   /**
    * Always passes VCD_RECOVERY_INFO_TYPE as type, so objects built in code cannot carry any other
    * discriminator.
    */
   public VmRecoveryInfo(String vAppId, String vcdVmId, RecoveryState recoveryState, String storageProfileId, String storageProfileName, Long optimizeUntil) {
      this(vAppId, vcdVmId, VCD_RECOVERY_INFO_TYPE, recoveryState, storageProfileId, storageProfileName, optimizeUntil);
   }

   /**
    * Private, so in practice only Jackson reaches it. READ_WRITE access on type lets the property
    * be both serialized and accepted on input, and the string that arrives is handed to the parent
    * unchanged.
    */
   @JsonCreator
   private VmRecoveryInfo(@JsonProperty("vAppId") String vAppId, @JsonProperty("vcdVmId") String vcdVmId, @JsonProperty(value = "type", access = JsonProperty.Access.READ_WRITE) String type,
                          @JsonProperty("recoveryState") RecoveryState recoveryState, @JsonProperty("storageProfileId") String storageProfileId,
                          @JsonProperty("storageProfileName") String storageProfileName, @JsonProperty("optimizeUntil") Long optimizeUntil) {
      super(type, recoveryState, optimizeUntil);
      this.vAppId = vAppId;
      this.vcdVmId = vcdVmId;
      this.storageProfileId = storageProfileId;
      this.storageProfileName = storageProfileName;
   }

   @ApiModelProperty(
      example = "b9335a64-8af1-4d21-8fd8-0a7f671f0f96",
      value = "The VMware Cloud Director vApp on the destination site that holds the recovered VM (only populated if one or more VMs " +
              "belonging to the same source vApp are recovered on the destination site.)")
   public final String vAppId;

   @ApiModelProperty(
      example = "f73ab658-a79d-473f-853a-485fe613727c",
      value = "The recovered VMware Cloud Director VM on the destination site."
   )
   public final String vcdVmId;

   @Since("4.7")
   @ApiModelProperty(
           example = "56c20c68-2c3f-44a6-88fe-1fe7218289d1",
           value = "The ID of the storage profile where the recovered VMware Cloud Director VM on the destination site was placed during failover. " +
                   "This could differ from the storage profile that was used when replicating the VM."
   )
   public final String storageProfileId;

   @Since("4.7")
   @ApiModelProperty(
           example = "Gold Storage Policy",
           value = "The name of the storage profile where the recovered VMware Cloud Director VM on the destination site was placed during failover. " +
                   "This could differ from the storage profile that was used when replicating the VM."
   )
   public final String storageProfileName;

   @Override
   public String toString() {
      // Reads type, recoveryState and optimizeUntil directly from the parent class after the four
      // own fields.
      return "VmRecoveryInfo{" +
              "vAppId='" + vAppId + '\'' +
              ", vcdVmId='" + vcdVmId + '\'' +
              ", storageProfileId='" + storageProfileId + '\'' +
              ", storageProfileName='" + storageProfileName + '\'' +
              ", type='" + type + '\'' +
              ", recoveryState=" + recoveryState +
              ", optimizeUntil=" + optimizeUntil +
              '}';
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      // The getClass comparison means no subclass instance ever equals a VmRecoveryInfo; the
      // parent check runs before the four own fields are compared.
      if (o == null || getClass() != o.getClass()) return false;
      if (!super.equals(o)) return false;
      VmRecoveryInfo that = (VmRecoveryInfo) o;
      return Objects.equals(vAppId, that.vAppId) &&
              Objects.equals(vcdVmId, that.vcdVmId) &&
              Objects.equals(storageProfileId, that.storageProfileId) &&
              Objects.equals(storageProfileName, that.storageProfileName);
   }

   @Override
   public int hashCode() {
      // Seeds the hash with the parent's hash so it stays consistent with the chained equals.
      return Objects.hash(super.hashCode(), vAppId, vcdVmId, storageProfileId, storageProfileName);
   }
}
