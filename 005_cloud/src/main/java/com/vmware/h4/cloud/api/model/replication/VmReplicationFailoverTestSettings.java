/*
 * Base type for VM replication test failover settings, resolved by Jackson from the type property,
 * with vcloud giving VmFailoverTestSettings and vcenter giving VcFailoverTestSettings. The is
 * methods identify the implementation and the as methods cast to it, so an as call belongs after
 * the matching is check.
 */
package com.vmware.h4.cloud.api.model.replication;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VcFailoverTestSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmFailoverTestSettings;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        property = "type"
)
@JsonSubTypes({
        @JsonSubTypes.Type(value = VmFailoverTestSettings.class, name = "vcloud"),
        @JsonSubTypes.Type(value = VcFailoverTestSettings.class, name = "vcenter")
})
@Api("${vmtestfailover.settings.example}")
@ApiModel(description = "Test failover settings for a VM replication.")
public interface VmReplicationFailoverTestSettings {

    // JsonIgnore prevents this method from being picked up as a boolean getter during
    // serialization.
    @JsonIgnore
    default boolean isVcVmSettings() {
        return this instanceof VcFailoverTestSettings;
    }

    default VcFailoverTestSettings asVcVmSettings() {
        return (VcFailoverTestSettings) this;
    }

    @JsonIgnore
    default boolean isVcloudVmSettings() {
        return this instanceof VmFailoverTestSettings;
    }

    // Throws ClassCastException if the instance was read with type vcenter.
    default VmFailoverTestSettings asVcloudVmSettings() {
        return (VmFailoverTestSettings) this;
    }
}
