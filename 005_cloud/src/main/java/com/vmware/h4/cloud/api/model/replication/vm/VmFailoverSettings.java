/*
 * Immutable request body for failing a VM replication over into the cloud.
 * AbstractFailoverSettings holds powerOn, vApp network settings, placement policy, sizing policy
 * and copySecurityTags. This class adds consolidate, instanceId, per-VM network settings and a
 * storage profile id. Jackson builds it through the nine-argument constructor, which forwards five
 * values to the superclass. equals and hashCode extend the superclass result with the four local
 * fields, which are checked nowhere in this class.
 */
package com.vmware.h4.cloud.api.model.replication.vm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.cloud.api.model.replication.AbstractFailoverSettings;
import com.vmware.h4.cloud.api.model.replication.VmReplicationFailoverSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkSettings;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "Failover settings for a VM replication.")
public class VmFailoverSettings extends AbstractFailoverSettings implements VmReplicationFailoverSettings {

   @ApiModelProperty(
                   value = "Optional parameter to specify whether PITs should be consolidated or nothing should happen "
                                   + "in the recovered VM. Defaults to false",
                   example = "false")
   public final boolean consolidate;

   @ApiModelProperty(value = "Optional id of a PIT to recover to. By default the latest instance is used.",
                   example = "8768d9ac-c155-4f82-8619-31197e8f66a8")
   public final String instanceId;

   /**
    * Kept separate from the inherited vAppNetworkSettings. Both are stored, and both take part in
    * equals.
    */
   @ApiModelProperty("Network settings for the VM.")
   public final VmNetworkSettings vmNetworkSettings;

   @ApiModelProperty(value = "When set, the given storage profile will be applied "
         + "after the VM has been registered in VMware Cloud Director. "
         + "Requirements are: vMotion, all ESXi hosts with access to the datastores which comprise the "
         + "storage profile that was used to configure the replication need to have access to the datastores "
         + "which comprise the new storage profile, all ESXi hosts with access to the datastores which "
         + "comprise the new storage profile need to have access to the datastores which comprise the "
         + "storage profile that was used to configure the replication.",
         example = "8f5c7c85-dc5a-4e36-bf01-376df43af4b0")
   @Since("4.7")
   public final String storageProfileId;

   /**
    * copySecurityTags is a boxed Boolean, so an absent property stays null instead of turning into
    * false. powerOn and consolidate are primitives and do become false.
    */
   @JsonCreator
   public VmFailoverSettings(@JsonProperty("powerOn") boolean powerOn,
                   @JsonProperty("consolidate") boolean consolidate,
                   @JsonProperty("instanceId") String instanceId,
                   @JsonProperty("placementPolicy") String placementPolicy,
                   @JsonProperty("sizingPolicy") String sizingPolicy,
                   @JsonProperty("copySecurityTags") Boolean copySecurityTags,
                   @JsonProperty("vAppNetworkSettings") VAppNetworkSettings vAppNetworkSettings,
                   @JsonProperty("vmNetworkSettings") VmNetworkSettings vmNetworkSettings,
                   @JsonProperty("storageProfileId") String storageProfileId) {

      // The super call takes its arguments in a different order from the JSON parameters.
      // placementPolicy and sizingPolicy are both Strings, so swapping them would compile and
      // silently exchange the two policies.
      super(powerOn, vAppNetworkSettings, placementPolicy, sizingPolicy, copySecurityTags);
      this.instanceId = instanceId;
      this.consolidate = consolidate;
      this.vmNetworkSettings = vmNetworkSettings;
      this.storageProfileId = storageProfileId;
   }

   @Override
   public String toString() {
      // Mixes local fields with the inherited powerOn, vAppNetworkSettings, placementPolicy,
      // sizingPolicy and copySecurityTags. String values are quoted, so null prints as 'null'.
      return "VmFailoverSettings{" + "consolidate=" + consolidate + ", instanceId='" + instanceId + '\''
                      + ", vmNetworkSettings=" + vmNetworkSettings + ", powerOn=" + powerOn + ", vAppNetworkSettings="
                      + vAppNetworkSettings + ", placementPolicy='" + placementPolicy + '\'' + ", sizingPolicy='"
                      + sizingPolicy + '\'' + ", copySecurityTags='" + copySecurityTags + '\''
                      + ", storageProfileId='" + storageProfileId + '\''
                      + '}';
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      if (!super.equals(o)) return false;
      VmFailoverSettings that = (VmFailoverSettings) o;
      // Compared only after the superclass agrees. consolidate uses ==, and the three reference
      // fields use Objects.equals, so nulls on both sides match.
      return consolidate == that.consolidate && Objects.equals(instanceId, that.instanceId)
                      && Objects.equals(vmNetworkSettings, that.vmNetworkSettings)
                      && Objects.equals(storageProfileId, that.storageProfileId);
   }

   @Override
   public int hashCode() {
      // Besides the superclass hash, this uses consolidate, instanceId, vmNetworkSettings and
      // storageProfileId, the same fields compared in equals.
      return Objects.hash(super.hashCode(), consolidate, instanceId, vmNetworkSettings, storageProfileId);
   }
}
