/*
 * Holds the options for a planned migration of one VM as an immutable value read from JSON. The
 * options are: whether to power on, whether to consolidate point-in-time copies, compute placement
 * and sizing policies, security-tag copying, vApp- and VM-level network settings, and an optional
 * storage profile. The constructor hands the shared failover options to AbstractFailoverSettings
 * and keeps only the migration-specific ones here. equals, hashCode and toString combine both
 * layers, so the superclass's idea of equality is part of this class's.
 */
package com.vmware.h4.cloud.api.model.replication.vm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.cloud.api.model.replication.AbstractFailoverSettings;
import com.vmware.h4.cloud.api.model.replication.VmReplicationPlannedMigrationSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkSettings;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "Setting for planned migration of a VM.")
public class VmPlannedMigrationSettings extends AbstractFailoverSettings
        implements VmReplicationPlannedMigrationSettings {

    /**
     * Primitive, so it can never be null, unlike copySecurityTags, which arrives as a Boolean and
     * may be null.
     */
    @ApiModelProperty(value = "Indicates whether PITs should be consolidated or nothing should happen in the recovered VM. Defaults to false.", example = "false")
    public final boolean consolidate;

    public final VmNetworkSettings vmNetworkSettings;

    /**
     * Carried and compared as a plain string; nothing in this class checks it against the
     * requirements listed above.
     */
    @ApiModelProperty(value = "When set, the given storage profile will be applied after the VM has been registered in VMware Cloud Director. Requirements are: vMotion, all ESXi hosts with access to the datastores which comprise the storage profile that was used to configure the replication need to have access to the datastores which comprise the new storage profile, all ESXi hosts with access to the datastores which comprise the new storage profile need to have access to the datastores which comprise the storage profile that was used to configure the replication.", example = "8f5c7c85-dc5a-4e36-bf01-376df43af4b0")
    @Since("4.7")
    public final String storageProfileId;

    @JsonCreator
    public VmPlannedMigrationSettings(@JsonProperty("powerOn") final boolean powerOn,
                                      @JsonProperty("consolidate") final boolean consolidate,
                                      @JsonProperty("placementPolicy") final String placementPolicy,
                                      @JsonProperty("sizingPolicy") final String sizingPolicy,
                                      @JsonProperty("copySecurityTags") final Boolean copySecurityTags,
                                      @JsonProperty("vAppNetworkSettings") final VAppNetworkSettings vAppNetworkSettings,
                                      @JsonProperty("vmNetworkSettings") final VmNetworkSettings vmNetworkSettings,
                                      @JsonProperty("storageProfileId") final String storageProfileId) {
        // The superclass takes the shared options in a different order from this constructor
        // (powerOn, vApp network settings, placement, sizing, copy-security-tags), so a new shared
        // option must be placed correctly in both lists.
        super(powerOn, vAppNetworkSettings, placementPolicy, sizingPolicy, copySecurityTags);
        this.consolidate = consolidate;
        this.vmNetworkSettings = vmNetworkSettings;
        this.storageProfileId = storageProfileId;
    }

    @Override
    public String toString() {
        // Reads the inherited fields directly, so they must stay visible to this subclass. String
        // fields are wrapped in single quotes, and so is the Boolean copySecurityTags, which
        // prints as 'null' when absent.
        return "VmPlannedMigrationSettings{" +
                "consolidate=" + consolidate +
                ", vmNetworkSettings=" + vmNetworkSettings +
                ", powerOn=" + powerOn +
                ", vAppNetworkSettings=" + vAppNetworkSettings +
                ", placementPolicy='" + placementPolicy + '\'' +
                ", sizingPolicy='" + sizingPolicy + '\'' +
                ", copySecurityTags='" + copySecurityTags + '\'' +
                ", storageProfileId='" + storageProfileId + '\'' +
                '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals an instance of
        // this class even with identical fields, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass())
            return false;
        // The superclass compares the inherited options first; only when they match do the three
        // local fields decide.
        if (!super.equals(o))
            return false;
        final VmPlannedMigrationSettings that = (VmPlannedMigrationSettings) o;
        return consolidate == that.consolidate
                && Objects.equals(vmNetworkSettings, that.vmNetworkSettings)
                && Objects.equals(storageProfileId, that.storageProfileId);
    }

    @Override
    public int hashCode() {
        // Folds the superclass hash in as the first element, so objects that are equal (which also
        // needs super.equals) get the same hash.
        return Objects.hash(super.hashCode(), consolidate, vmNetworkSettings, storageProfileId);
    }

}
