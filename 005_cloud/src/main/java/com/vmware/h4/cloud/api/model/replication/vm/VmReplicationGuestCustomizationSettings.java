/*
 * Pairs two guest-customization settings for one VM replication as an immutable value read from
 * JSON: one for real failover or migration and one for failover tests. Changes produce new
 * instances. The with-methods swap one side and keep the other, and sanitize rebuilds both sides
 * through VmGuestCustomizationSettings.sanitize.
 */
package com.vmware.h4.cloud.api.model.replication.vm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "Guest customization settings for a VM replication.")
public class VmReplicationGuestCustomizationSettings {

    /**
     * A single shared default with both sides set to VmGuestCustomizationSettings.EMPTY; being
     * static and final, it is the same instance for every caller.
     */
    public static final VmReplicationGuestCustomizationSettings DEFAULT_VM_REPLICATION_GC_SETTINGS = new VmReplicationGuestCustomizationSettings(VmGuestCustomizationSettings.EMPTY, VmGuestCustomizationSettings.EMPTY);

    @ApiModelProperty(value = "Failover/Migrate settings.", required = true)
    public final VmGuestCustomizationSettings failoverSettings;

    @ApiModelProperty(value = "Failover test settings.", required = true)
    public final VmGuestCustomizationSettings failoverTestSettings;

    @JsonCreator
    public VmReplicationGuestCustomizationSettings(@JsonProperty("failoverSettings") final VmGuestCustomizationSettings failoverSettings,
                                                   @JsonProperty("failoverTestSettings") final VmGuestCustomizationSettings failoverTestSettings) {
        this.failoverSettings = failoverSettings;
        this.failoverTestSettings = failoverTestSettings;
    }

    /**
     * Needs both fields non-null, since each is dereferenced. This instance is left as it is and a
     * new pair is returned.
     */
    public VmReplicationGuestCustomizationSettings sanitize() {
        return new VmReplicationGuestCustomizationSettings(
                failoverSettings.sanitize(),
                failoverTestSettings.sanitize()
        );
    }

    /**
     * Compares both sides with Objects.equals, so two pairs whose sides are both null are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        VmReplicationGuestCustomizationSettings that = (VmReplicationGuestCustomizationSettings) obj;
        return Objects.equals(failoverSettings, that.failoverSettings) && Objects.equals(failoverTestSettings, that.failoverTestSettings);
    }

    /**
     * The parameter shadows the field, so the new failover side comes from the argument while the
     * test side is read from this instance.
     */
    public VmReplicationGuestCustomizationSettings withFailoverSettings(final VmGuestCustomizationSettings failoverSettings) {
        return new VmReplicationGuestCustomizationSettings(failoverSettings, failoverTestSettings);
    }

    /**
     * Here the argument supplies the test side, and failoverSettings is the field of this
     * instance.
     */
    public VmReplicationGuestCustomizationSettings withTestSettings(final VmGuestCustomizationSettings failoverTestSettings) {
        return new VmReplicationGuestCustomizationSettings(failoverSettings, failoverTestSettings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(failoverSettings, failoverTestSettings);
    }

    @Override
    public String toString() {
        return "VmReplicationGuestCustomizationSettings{" +
                "failoverSettings=" + failoverSettings +
                ", failoverTestSettings=" + failoverTestSettings +
                '}';
    }
}
