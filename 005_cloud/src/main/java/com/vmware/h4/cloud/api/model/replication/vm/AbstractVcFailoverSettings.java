/*
 * Holds the power-on flag shared by the failover and migration settings of to-vCenter VM and vApp
 * replications. Subclasses pass the flag up through the constructor, and their equals and hashCode
 * call into this class's versions.
 */
package com.vmware.h4.cloud.api.model.replication.vm;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "Base class for failover settings for a to-vCenter VM or vApp replication.")
public abstract class AbstractVcFailoverSettings {

   @ApiModelProperty(
      value = "Indicates whether the recovered vms should be powered on. Defaults to true.",
      example = "true")
   public final boolean powerOn;

   public AbstractVcFailoverSettings(boolean powerOn) {
      this.powerOn = powerOn;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      // Comparing getClass keeps settings of different subclasses unequal even when powerOn
      // matches.
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      AbstractVcFailoverSettings that = (AbstractVcFailoverSettings) o;
      return powerOn == that.powerOn;
   }

   @Override
   public int hashCode() {
      // Hashes only powerOn, which matches what equals compares.
      return Objects.hash(powerOn);
   }

   @Override
   public String toString() {
      return "AbstractVcFailoverSettings{" +
         "powerOn=" + powerOn +
         '}';
   }
}
