/*
 * Holds the network settings a vApp replication uses in two situations, failover or migration and
 * failover test, each as a FailoverNetworkSettings that pairs one VAppNetworkSettings with per-VM
 * settings keyed by string. asVm turns this vApp-level view into a VmReplicationNetworkSettings
 * for one VM: it reuses the vApp settings and picks that VM's entry from each map. Instances are
 * immutable value objects that Jackson builds through the annotated constructors.
 */
package com.vmware.h4.cloud.api.model.replication.vapp;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.cloud.api.model.replication.vm.VmNetworkSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmReplicationNetworkSettings;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/** Represents vApp replication network settings. */
@ApiModel(description = "Represents vApp replication network settings.")
public class VAppReplicationNetworkSettings {

  @ApiModel(description = "Represents vApp replication network settings to be used during failover.")
  public static class FailoverNetworkSettings {
    @ApiModelProperty(value = "Indicates the vApp network settings")
    public final VAppNetworkSettings vAppNetworkSettings;

    /**
     * Never null after construction; a null argument becomes an empty read-only map, which lets
     * asVm call get without a null check.
     */
    @ApiModelProperty(value = "Network settings for each VM organized as map by VM ID")
    public final Map<String, VmNetworkSettings> vmNetworkSettings;

    /** Constructor for this class */
    @JsonCreator
    public FailoverNetworkSettings(
        @JsonProperty("vAppNetworkSettings") VAppNetworkSettings vAppNetworkSettings,
        @JsonProperty("vmNetworkSettings") Map<String, VmNetworkSettings> vmNetworkSettings) {
      this.vAppNetworkSettings = vAppNetworkSettings;
      // unmodifiableMap gives a read-only view of the caller's map, not a copy.
      this.vmNetworkSettings = Collections.unmodifiableMap(
          vmNetworkSettings == null ? Collections.emptyMap() : vmNetworkSettings);
    }

    /**
     * Returns a new instance with a new per-VM map and keeps the same VAppNetworkSettings object.
     */
    public FailoverNetworkSettings withVmNetworkSettingsMap(Map<String, VmNetworkSettings> vmNetworkSettings) {
        return new FailoverNetworkSettings(vAppNetworkSettings, vmNetworkSettings);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null || getClass() != obj.getClass()) {
        return false;
      }
      FailoverNetworkSettings that = (FailoverNetworkSettings) obj;
      return Objects.equals(vAppNetworkSettings, that.vAppNetworkSettings)
          && Objects.equals(vmNetworkSettings, that.vmNetworkSettings);
    }

    @Override
    public int hashCode() {
      return Objects.hash(vAppNetworkSettings, vmNetworkSettings);
    }

    @Override
    public String toString() {
      return "FailoverNetworkSettings{"
          + "vAppNetworkSettings="
          + vAppNetworkSettings
          + ", vmNetworkSettings="
          + vmNetworkSettings
          + '}';
    }
  }

  /**
   * Either of these two fields may be null; asVm then leaves the matching part of its result null.
   */
  @ApiModelProperty(value = "Failover/Migrate settings.")
  public final FailoverNetworkSettings failoverSettings;

  @ApiModelProperty(value = "Failover test settings.")
  public final FailoverNetworkSettings failoverTestSettings;

  /** Constructor for this class. */
  @JsonCreator
  public VAppReplicationNetworkSettings(
      @JsonProperty("failoverSettings") FailoverNetworkSettings failoverSettings,
      @JsonProperty("failoverTestSettings") FailoverNetworkSettings failoverTestSettings) {
    this.failoverSettings = failoverSettings;
    this.failoverTestSettings = failoverTestSettings;
  }

  /**
   * Builds VM settings for one id. Example: failoverSettings maps "rep1" to X and
   * failoverTestSettings is null; asVm("rep1") gives failover settings of (vApp settings, X) and a
   * null test part, while asVm("rep2") gives (vApp settings, null), because Map.get returns null
   * for a key that is absent.
   */
  public VmReplicationNetworkSettings asVm(String vmReplicationId) {
    VmReplicationNetworkSettings.FailoverNetworkSettings vmFailoverNetworkSettings = null;
    VmReplicationNetworkSettings.FailoverNetworkSettings vmFailoverTestNetworkSettings = null;

    if (failoverSettings != null) {
      // The vApp-level settings object is passed on as the same reference, so the VM result shares
      // it.
      vmFailoverNetworkSettings = new VmReplicationNetworkSettings.FailoverNetworkSettings(
          failoverSettings.vAppNetworkSettings, failoverSettings.vmNetworkSettings.get(vmReplicationId));
    }
    if (failoverTestSettings != null) {
      vmFailoverTestNetworkSettings = new VmReplicationNetworkSettings.FailoverNetworkSettings(
          failoverTestSettings.vAppNetworkSettings, failoverTestSettings.vmNetworkSettings.get(vmReplicationId));

    }
    return new VmReplicationNetworkSettings(vmFailoverNetworkSettings, vmFailoverTestNetworkSettings);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    VAppReplicationNetworkSettings that = (VAppReplicationNetworkSettings) obj;
    // Compares both nested settings with FailoverNetworkSettings.equals, which covers the vApp
    // settings and the whole per-VM map.
    return Objects.equals(failoverSettings, that.failoverSettings)
        && Objects.equals(failoverTestSettings, that.failoverTestSettings);
  }

  @Override
  public int hashCode() {
    return Objects.hash(failoverSettings, failoverTestSettings);
  }

  @Override
  public String toString() {
    return "VAppReplicationNetworkSettings{"
        + "failoverSettings="
        + failoverSettings
        + ", failoverTestSettings="
        + failoverTestSettings
        + '}';
  }
}
