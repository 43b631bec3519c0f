/*
 * Models the polymorphic body for reconfiguring an on-premises replication source, with Jackson
 * choosing the VM or vApp variant from the "type" property. Both variants set the name of the vApp
 * to import into, plus VM startup settings: a single value for one VM, or a map keyed per VM.
 * Unlike ReplicationSource, neither variant carries site or vCenter identity, so equality covers
 * only these settings. Callers test the kind with an is-method before downcasting.
 */
package com.vmware.h4.cloud.api.model.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.vmware.h4.cloud.api.model.replication.vapp.VmStartupInfo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * For example, {"type":"vcVmReconfigure","vappName":"vApp01"} yields a VcSourceVmReconfigure whose
 * vmStartupInfo is null.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = ReplicationSourceReconfigure.VcSourceVappReconfigure.class, name = "vcVappReconfigure"),
        @JsonSubTypes.Type(value = ReplicationSourceReconfigure.VcSourceVmReconfigure.class, name = "vcVmReconfigure")
})
@ApiModel(description = "Reconfiguration settings for a replicated source.")
public abstract class ReplicationSourceReconfigure {
    // Ignored so Jackson does not add boolean properties for these checks when serializing.
    @JsonIgnore
    public boolean isVcVmSource() {
        return this instanceof VcSourceVmReconfigure;
    }

    @JsonIgnore
    public boolean isVcVappSource() {
        return this instanceof VcSourceVappReconfigure;
    }

    // Both as-methods cast without checking and throw ClassCastException on the wrong variant.
    public VcSourceVappReconfigure asVcVapp() {
        return (VcSourceVappReconfigure) this;
    }

    public VcSourceVmReconfigure asVcVm() {
        return (VcSourceVmReconfigure) this;
    }

    @ApiModel(description = "Reconfiguration settings for a replicated source VM.")
    public static class VcSourceVmReconfigure extends ReplicationSourceReconfigure {

        @ApiModelProperty(value = "The name of the vApp into which the replicated VMs will be imported.", example = "vApp01")
        public final String vappName;

        @ApiModelProperty("VMware Cloud Director startupInfo for the VM.")
        public final VmStartupInfo vmStartupInfo;

        /**
         * Constructor
         *
         * @param vappName The name of the vApp into which the replicated VM will be imported
         * @param vmStartupInfo The new startupInfo of the VM
         */
        @JsonCreator
        public VcSourceVmReconfigure(@JsonProperty("vappName") String vappName,
                                     @JsonProperty("vmStartupInfo") VmStartupInfo vmStartupInfo) {
            // Both values are stored as received, so a null vappName or startup value passes
            // through unchanged.
            this.vappName = vappName;
            this.vmStartupInfo = vmStartupInfo;
        }

        @Override
        public String toString() {
            return "VcSourceVmReconfigure{" +
                    "vappName='" + vappName + '\'' +
                    ", vmStartupInfo=" + vmStartupInfo +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // The base class holds no state, so there is no parent equality to chain; the class
            // check alone keeps the VM and vApp variants apart.
            if (o == null || getClass() != o.getClass()) return false;
            VcSourceVmReconfigure that = (VcSourceVmReconfigure) o;
            return Objects.equals(vappName, that.vappName) && Objects.equals(vmStartupInfo, that.vmStartupInfo);
        }

        @Override
        public int hashCode() {
            return Objects.hash(vappName, vmStartupInfo);
        }
    }

    @ApiModel(description = "Reconfiguration settings for a replicated source vApp.")
    public static class VcSourceVappReconfigure extends ReplicationSourceReconfigure {

        @ApiModelProperty(value = "The name of the vApp into which the replicated VMs will be imported.", example = "vApp01")
        public final String vappName;

        @ApiModelProperty("Optional boot order/delay for V2C case.")
        public final Map<String, VmStartupInfo> vmStartupInfoMap;

        /**
         * Constructor
         *
         * @param vappName The name of the vApp into which the replicated VMs will be imported
         * @param vmStartupInfoMap The new startupInfo per VM
         */
        @JsonCreator
        public VcSourceVappReconfigure(@JsonProperty("vappName") String vappName,
                                       @JsonProperty("vmStartupInfoMap") Map<String, VmStartupInfo> vmStartupInfoMap) {
            this.vappName = vappName;
            // An omitted map becomes empty. A request without vmStartupInfoMap therefore equals
            // one that sends {}, and readers can iterate the field without a null check.
            this.vmStartupInfoMap = vmStartupInfoMap != null ? vmStartupInfoMap : Collections.emptyMap();
        }

        @Override
        public String toString() {
            return "VcSourceVappReconfigure{" +
                    "vappName='" + vappName + '\'' +
                    ", vmStartupInfoMap=" + vmStartupInfoMap +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            VcSourceVappReconfigure that = (VcSourceVappReconfigure) o;
            return Objects.equals(vappName, that.vappName) && Objects.equals(vmStartupInfoMap, that.vmStartupInfoMap);
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares.
            return Objects.hash(vappName, vmStartupInfoMap);
        }
    }
}
