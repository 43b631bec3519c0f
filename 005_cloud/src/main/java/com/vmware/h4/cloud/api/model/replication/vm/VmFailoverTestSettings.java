/*
 * Immutable request body for a test failover of a VM replication into the cloud. It shares the
 * AbstractFailoverSettings base with the regular failover: powerOn, vApp network settings,
 * placement and sizing policies, and copySecurityTags. It adds a pre-test sync flag, an optional
 * point-in-time id and per-VM network settings. Jackson builds it through the eight-argument
 * constructor. equals and hashCode build on the superclass result.
 */
package com.vmware.h4.cloud.api.model.replication.vm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.cloud.api.model.replication.AbstractFailoverSettings;
import com.vmware.h4.cloud.api.model.replication.VmReplicationFailoverTestSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkSettings;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "Test failover settings for VM replication.")
public class VmFailoverTestSettings extends AbstractFailoverSettings implements VmReplicationFailoverTestSettings {

   @ApiModelProperty(value = "Whether automatic synchronization should be performed before the failover test. "
                   + "Cannot be set to 'true' if the 'instanceId' parameter is populated.",
                   example = "false")
   public final boolean sync;

   @ApiModelProperty(value = "Optional id of a PIT to recover to. By default the latest instance is used. "
                   + "Cannot be used together with the 'sync' parameter set to true.",
                   example = "258bfd20-89d6-4254-a5e3-9c3eb23c3922")
   public final String instanceId;

   @ApiModelProperty("Network settings for the VM.")
   public final VmNetworkSettings vmNetworkSettings;

   /**
    * Unlike VmFailoverSettings, this takes no consolidate or storageProfileId. copySecurityTags
    * stays boxed, so an omitted value reaches the superclass as null.
    */
   @JsonCreator
   public VmFailoverTestSettings(@JsonProperty("powerOn") boolean powerOn,
                   @JsonProperty("sync") boolean sync,
                   @JsonProperty("instanceId") String instanceId,
                   @JsonProperty("placementPolicy") String placementPolicy,
                   @JsonProperty("sizingPolicy") String sizingPolicy,
                   @JsonProperty("copySecurityTags") Boolean copySecurityTags,
                   @JsonProperty("vAppNetworkSettings") VAppNetworkSettings vAppNetworkSettings,
                   @JsonProperty("vmNetworkSettings") VmNetworkSettings vmNetworkSettings) {

      // Same positional order as the regular failover's super call. The two String policies must
      // not trade places, since the compiler cannot catch that.
      super(powerOn, vAppNetworkSettings, placementPolicy, sizingPolicy, copySecurityTags);
      this.sync = sync;
      this.instanceId = instanceId;
      this.vmNetworkSettings = vmNetworkSettings;
   }

   @Override
   public String toString() {
      // Unlike VmFailoverSettings.toString, this prints the policy strings and copySecurityTags
      // without quotes.
      return "VmFailoverTestSettings{" + "sync=" + sync + ", instanceId='" + instanceId + '\''
                      + ", vmNetworkSettings=" + vmNetworkSettings + ", powerOn=" + powerOn + ", vAppNetworkSettings="
                      + vAppNetworkSettings + ", placementPolicy=" + placementPolicy + ", sizingPolicy=" + sizingPolicy
                      + ", copySecurityTags=" + copySecurityTags + '}';
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      if (!super.equals(o)) return false;
      VmFailoverTestSettings that = (VmFailoverTestSettings) o;
      // Runs after the class and superclass checks. sync is compared with ==, and instanceId and
      // vmNetworkSettings with the null-tolerant Objects.equals.
      return sync == that.sync && Objects.equals(instanceId, that.instanceId)
                      && Objects.equals(vmNetworkSettings, that.vmNetworkSettings);
   }

   @Override
   public int hashCode() {
      // Hashes sync, instanceId and vmNetworkSettings over the superclass hash, matching the
      // fields used in equals.
      return Objects.hash(super.hashCode(), sync, instanceId, vmNetworkSettings);
   }
}
