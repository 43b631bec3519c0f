/*
 * Groups the network settings for one VM replication into a failover-or-migrate side and a
 * failover-test side. Each side is a FailoverNetworkSettings that pairs vApp-level with VM-level
 * settings. Both classes are immutable values built by Jackson through their annotated
 * constructors and compared field by field. Two instances with equal nested settings are therefore
 * equal and hash alike.
 */
package com.vmware.h4.cloud.api.model.replication.vm;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.cloud.api.model.replication.vapp.VAppNetworkSettings;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

@ApiModel(description = "Represents network settings for a VM replication.")
public class VmReplicationNetworkSettings {

    /**
     * Neither side is marked required, unlike in the guest-customization pair. Either may be null,
     * and equals, hashCode and toString accept that.
     */
    @ApiModelProperty(value = "Failover/Migrate settings.")
    public final FailoverNetworkSettings failoverSettings;

    @ApiModelProperty(value = "Failover test settings.")
    public final FailoverNetworkSettings failoverTestSettings;

    /**
     * Stores both arguments as given, with no null checks.
     */
    @JsonCreator
    public VmReplicationNetworkSettings(@JsonProperty("failoverSettings") final FailoverNetworkSettings failoverSettings,
            @JsonProperty("failoverTestSettings") final FailoverNetworkSettings failoverTestSettings) {
        this.failoverSettings = failoverSettings;
        this.failoverTestSettings = failoverTestSettings;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The getClass check makes subclass instances unequal to this class, keeping equals
        // symmetric.
        if (obj == null || getClass() != obj.getClass())
            return false;
        final VmReplicationNetworkSettings that = (VmReplicationNetworkSettings) obj;
        return Objects.equals(failoverSettings, that.failoverSettings) && Objects.equals(failoverTestSettings, that.failoverTestSettings);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal pairs hash alike.
        return Objects.hash(failoverSettings, failoverTestSettings);
    }

    @Override
    public String toString() {
        return "VmReplicationNetworkSettings{" +
                "failoverSettings=" + failoverSettings +
                ", failoverTestSettings=" + failoverTestSettings +
                '}';
    }

    /**
     * Static nested class, so it needs no outer instance and Jackson can build it on its own
     * wherever it appears in JSON.
     */
    @ApiModel(description = "Represents network settings for a VM replication to be used on failover.")
    public static class FailoverNetworkSettings {

        @ApiModelProperty("Indicates the vApp network settings")
        public final VAppNetworkSettings vAppNetworkSettings;

        @ApiModelProperty(value = "Indicates the VM network settings.")
        public final VmNetworkSettings vmNetworkSettings;

        /**
         * Either argument may be null; nothing here checks or copies them.
         */
        @JsonCreator
        public FailoverNetworkSettings(@JsonProperty("vAppNetworkSettings") final VAppNetworkSettings vAppNetworkSettings,
                @JsonProperty("vmNetworkSettings") final VmNetworkSettings vmNetworkSettings) {
            this.vAppNetworkSettings = vAppNetworkSettings;
            this.vmNetworkSettings = vmNetworkSettings;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null || getClass() != obj.getClass())
                return false;
            final FailoverNetworkSettings that = (FailoverNetworkSettings) obj;
            // Objects.equals lets a null side match only another null side, for the vApp and the
            // VM settings alike.
            return Objects.equals(vAppNetworkSettings, that.vAppNetworkSettings) && Objects.equals(vmNetworkSettings, that.vmNetworkSettings);
        }

        @Override
        public int hashCode() {
            return Objects.hash(vAppNetworkSettings, vmNetworkSettings);
        }

        @Override
        public String toString() {
            return "FailoverNetworkSettings{" +
                    "vAppNetworkSettings=" + vAppNetworkSettings +
                    ", vmNetworkSettings=" + vmNetworkSettings +
                    '}';
        }
    }

}
