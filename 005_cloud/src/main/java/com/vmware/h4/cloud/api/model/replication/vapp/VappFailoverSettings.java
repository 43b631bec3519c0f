/*
 * Carries the options for a failover at vApp level. It passes power-on, vApp network settings,
 * placement, sizing and security-tag copying to AbstractFailoverSettings, and adds consolidation,
 * a replication-to-instance map, per-VM network settings and a storage profile id. The object is
 * immutable once built, and Jackson creates it through the annotated constructor under the given
 * property names. equals and hashCode join the inherited comparison with the four fields declared
 * here, and toString prints both sets.
 */
package com.vmware.h4.cloud.api.model.replication.vapp;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.cloud.api.model.replication.AbstractFailoverSettings;
import com.vmware.h4.cloud.api.model.replication.VappReplicationFailoverSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmNetworkSettings;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/** Settings used when performing failover on a vApp level. */
@ApiModel(description = "Settings used when performing failover on a vApp level.")
public class VappFailoverSettings extends AbstractFailoverSettings implements VappReplicationFailoverSettings {

  /**
   * Primitive, so it cannot be null.
   */
  @ApiModelProperty(value = "Indicates whether PITs should be consolidated or nothing should happen in the recovered VM. Defaults to false.", example = "false")
  public final boolean consolidate;

  /**
   * Never null after construction: a null argument yields an empty map, and any other map is
   * wrapped as read-only.
   */
  @ApiModelProperty(value = "A 'vm_replication_id' -> 'instance_id' map.", example = "{ \"rep1\": \"inst1\", \"rep2\": \"inst2\" }")
  public final Map<String, String> instanceMap;

  @ApiModelProperty(value = "Network settings for each VM organized as map by VM ID")
  public final Map<String, VmNetworkSettings> vmNetworkSettings;

  /**
   * Stored as given with no format check; null is kept and compared as null.
   */
  @ApiModelProperty(value = "When set, the given storage profile will be applied after the VM has been registered in VMware Cloud Director. Requirements are: vMotion, all ESXi hosts with access to the datastores which comprise the storage profile that was used to configure the replication need to have access to the datastores which comprise the new storage profile, all ESXi hosts with access to the datastores which comprise the new storage profile need to have access to the datastores which comprise the storage profile that was used to configure the replication.", example = "8f5c7c85-dc5a-4e36-bf01-376df43af4b0")
  @Since("4.7")
  public final String storageProfileId;

  /** Constructor for this class with all parameters explicitly specified. */
  @JsonCreator
  public VappFailoverSettings(
          @JsonProperty("powerOn") boolean powerOn,
          @JsonProperty("consolidate") boolean consolidate,
          @JsonProperty("instanceMap") Map<String, String> instanceMap,
          @JsonProperty("placementPolicy") String placementPolicy,
          @JsonProperty("sizingPolicy") String sizingPolicy,
          @JsonProperty("copySecurityTags") Boolean copySecurityTags,
          @JsonProperty("vAppNetworkSettings") VAppNetworkSettings vAppNetworkSettings,
          @JsonProperty("vmNetworkSettings") Map<String, VmNetworkSettings> vmNetworkSettings,
          @JsonProperty("storageProfileId") String storageProfileId) {
    // The shared options go to the superclass, and toString reads them back as powerOn,
    // vAppNetworkSettings, placementPolicy, sizingPolicy and copySecurityTags.
    super(powerOn, vAppNetworkSettings, placementPolicy, sizingPolicy, copySecurityTags);
    this.consolidate = consolidate;
    // A null map becomes Collections.emptyMap, which is itself immutable; a non-null map is
    // wrapped as a read-only view, so changes the caller makes later still show through.
    this.instanceMap = instanceMap == null ? Collections.emptyMap() : Collections.unmodifiableMap(instanceMap);
    // Same null-to-empty rule as instanceMap, with the wrap placed outside the null test; either
    // way the result is a non-null, read-only map.
    this.vmNetworkSettings = Collections.unmodifiableMap(
        vmNetworkSettings == null ? Collections.emptyMap() : vmNetworkSettings);
    this.storageProfileId = storageProfileId;
  }

  @Override
  public String toString() {
    return "VappFailoverSettings{"
        + "consolidate="
        + consolidate
        + ", instanceMap="
        + instanceMap
        + ", vmNetworkSettings="
        + vmNetworkSettings
        + ", powerOn="
        + powerOn
        + ", vAppNetworkSettings="
        + vAppNetworkSettings
        + ", placementPolicy='"
        + placementPolicy
        + '\''
        + ", sizingPolicy='"
        + sizingPolicy
        + '\''
        + ", copySecurityTags='"
        + copySecurityTags
        + '\''
        + ", storageProfileId='"
        + storageProfileId + '\''
        + '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The getClass check runs before super.equals, so a VappFailoverTestSettings with identical
    // inherited fields is never equal to this type.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    if (!super.equals(o)) {
      return false;
    }
    VappFailoverSettings that = (VappFailoverSettings) o;
    return consolidate == that.consolidate
        && Objects.equals(instanceMap, that.instanceMap)
        && Objects.equals(vmNetworkSettings, that.vmNetworkSettings)
        && Objects.equals(storageProfileId, that.storageProfileId);
  }

  @Override
  public int hashCode() {
    // Folds super.hashCode in with the four local fields, so the hash follows the same fields as
    // equals.
    return Objects.hash(super.hashCode(), consolidate, instanceMap, vmNetworkSettings, storageProfileId);
  }
}
