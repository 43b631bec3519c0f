/*
 * Holds the recovery settings shared by VM and vApp failover or migration requests: power state,
 * vApp network settings, optional placement and sizing policy ids, and whether security tags are
 * copied. The class is abstract and its constructor has no Jackson annotations, so it is filled
 * through subclass constructors that pass these five values up. All fields are final and take part
 * in equals, hashCode and toString.
 */
package com.vmware.h4.cloud.api.model.replication;

import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkSettings;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * Base class representing the settings for failover and/or planned migration of
 * a VM and/or vApp replication.
 */
@ApiModel(description = "Base class representing the settings for failover and/or planned migration of a VM and/or vApp replication.")
public abstract class AbstractFailoverSettings {

   /**
    * A primitive, so it can never be absent here; any default for a missing value has to be
    * applied before this constructor is called.
    */
   @ApiModelProperty(example = "true", value = "Indicates whether the recovered vapp should be powered on. Defaults to true.")
   public final boolean powerOn;

   @ApiModelProperty(value = "Indicates the vApp network settings")
   public final VAppNetworkSettings vAppNetworkSettings;

   /**
    * Null when no placement policy is requested; the value is kept as a string id.
    */
   @ApiModelProperty(example = "55a69531-ee2d-4cef-8df2-c68339e9e5ad", value = "Optional id of a placement policy to apply to recovered vm.")
   @Since("4.5")
   public final String placementPolicy;

   @ApiModelProperty(example = "6d688c22-7736-44d3-8fcd-99d637eaef97", value = "Optional id of a sizing policy to apply to recovered vm.")
   @Since("4.5")
   public final String sizingPolicy;

   /**
    * A Boolean rather than a boolean, so it has three states: true, false, or null when the
    * request leaves it out.
    */
   @ApiModelProperty(example = "true", value = "Indicates whether the source vm's security tags should be copied to the recovered vm.")
   @Since("4.7")
   public final Boolean copySecurityTags;

   /**
    * Stores each argument unchanged; no defaults are filled in at this level.
    */
   public AbstractFailoverSettings(boolean powerOn, VAppNetworkSettings vAppNetworkSettings,
                                   String placementPolicy, String sizingPolicy, Boolean copySecurityTags) {
      this.powerOn = powerOn;
      this.vAppNetworkSettings = vAppNetworkSettings;
      this.placementPolicy = placementPolicy;
      this.sizingPolicy = sizingPolicy;
      this.copySecurityTags = copySecurityTags;
   }

   @Override
   public String toString() {
      return "AbstractFailoverSettings{" +
            "powerOn=" + powerOn +
            ", vAppNetworkSettings=" + vAppNetworkSettings +
            ", placementPolicy='" + placementPolicy + '\'' +
            ", sizingPolicy='" + sizingPolicy + '\'' +
            ", copySecurityTags='" + copySecurityTags + '\'' +
            '}';
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      // The getClass comparison means two instances of different subclasses are unequal even when
      // all five fields match.
      if (o == null || getClass() != o.getClass()) return false;
      AbstractFailoverSettings that = (AbstractFailoverSettings) o;
      return powerOn == that.powerOn &&
            Objects.equals(vAppNetworkSettings, that.vAppNetworkSettings) &&
            Objects.equals(placementPolicy, that.placementPolicy) &&
            Objects.equals(sizingPolicy, that.sizingPolicy) &&
            Objects.equals(copySecurityTags, that.copySecurityTags);
   }

   @Override
   public int hashCode() {
      // Hashes the same five fields that equals compares, keeping the two consistent for
      // subclasses that do not override them.
      return Objects.hash(powerOn, vAppNetworkSettings, placementPolicy, sizingPolicy, copySecurityTags);
   }
}
