/*
 * Carries the options for a test failover at vApp level: the common options go to
 * AbstractFailoverSettings, and this type adds a sync flag, a replication-to-instance map and
 * per-VM network settings. It is immutable once built, and Jackson creates it through the
 * annotated constructor. equals and hashCode join the inherited comparison with the three local
 * fields.
 */
package com.vmware.h4.cloud.api.model.replication.vapp;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.cloud.api.model.replication.AbstractFailoverSettings;
import com.vmware.h4.cloud.api.model.replication.VappReplicationFailoverTestSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmNetworkSettings;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/** Settings used when performing test failover on a vApp level. */
@ApiModel(description = "Settings used when performing test failover on a vApp level.")
public class VappFailoverTestSettings extends AbstractFailoverSettings implements VappReplicationFailoverTestSettings {

  /**
   * The constructor stores sync and instanceMap as given and does not compare them with each
   * other.
   */
  @ApiModelProperty(value = "Indicates whether synchronization should be performed before test VM is recovered. Defaults to false. Cannot be set to 'true' if the 'instanceMap' parameter is populated.", example = "false")
  public final boolean sync;

  @ApiModelProperty(value = "A 'vm_replication_id' -> 'instance_id' map. Cannot be used together with the 'sync' parameter set to true.", example = "{ \"rep1\": \"inst1\", \"rep2\": \"inst2\" }")
  public final Map<String, String> instanceMap;

  /**
   * Never null after construction: null becomes an empty read-only map.
   */
  @ApiModelProperty(value = "Network settings for each VM organized as map by VM ID")
  public final Map<String, VmNetworkSettings> vmNetworkSettings;

  /** Constructor for this class with all parameters explicitly set. */
  @JsonCreator
  public VappFailoverTestSettings(@JsonProperty("powerOn") boolean powerOn,
          @JsonProperty("sync") boolean sync,
          @JsonProperty("instanceMap") Map<String, String> instanceMap,
          @JsonProperty("placementPolicy") String placementPolicy,
          @JsonProperty("sizingPolicy") String sizingPolicy,
          @JsonProperty("copySecurityTags") Boolean copySecurityTags,
          @JsonProperty("vAppNetworkSettings") VAppNetworkSettings vAppNetworkSettings,
          @JsonProperty("vmNetworkSettings") Map<String, VmNetworkSettings> vmNetworkSettings) {
    super(powerOn, vAppNetworkSettings, placementPolicy, sizingPolicy, copySecurityTags);
    this.sync = sync;
    // A null map becomes the immutable Collections.emptyMap; otherwise a read-only view of the
    // caller's map is kept, not a copy.
    this.instanceMap = instanceMap == null ? Collections.emptyMap() : Collections.unmodifiableMap(instanceMap);
    this.vmNetworkSettings = Collections.unmodifiableMap(
        vmNetworkSettings == null ? Collections.emptyMap() : vmNetworkSettings);
  }

  @Override
  public String toString() {
    return "VappFailoverTestSettings{"
        + "sync=" + sync
        + ", instanceMap=" + instanceMap
        + ", vmNetworkSettings=" + vmNetworkSettings
        + ", powerOn=" + powerOn
        + ", vAppNetworkSettings=" + vAppNetworkSettings
        + ", placementPolicy=" + placementPolicy
        + ", sizingPolicy=" + sizingPolicy
        + ", copySecurityTags=" + copySecurityTags
        + '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // An exact class match is needed before the inherited comparison runs, so a
    // VappFailoverSettings never equals this type, even when all shared fields match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    VappFailoverTestSettings that = (VappFailoverTestSettings) o;
    return sync == that.sync
        && Objects.equals(instanceMap, that.instanceMap)
        && Objects.equals(vmNetworkSettings, that.vmNetworkSettings);
  }

  @Override
  public int hashCode() {
    // Includes super.hashCode, so the hash covers the same inherited and local fields that equals
    // compares.
    return Objects.hash(super.hashCode(), sync, instanceMap, vmNetworkSettings);
  }
}
