/*
 * Base type for VM replication failover settings; the JSON type property selects
 * VmFailoverSettings for vcloud and VcFailoverSettings for vcenter. Callers use isVcVmSettings or
 * isVcloudVmSettings to find the kind, then the matching as method to cast.
 */
package com.vmware.h4.cloud.api.model.replication;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VcFailoverSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmFailoverSettings;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        property = "type"
)
@JsonSubTypes({
        @JsonSubTypes.Type(value = VmFailoverSettings.class, name = "vcloud"),
        @JsonSubTypes.Type(value = VcFailoverSettings.class, name = "vcenter")
})
@Api("${vmfailover.settings.example}")
@ApiModel(description = "Failover settings for a VM replication.")
public interface VmReplicationFailoverSettings {

    // Ignored by Jackson so that the is-prefixed name is not written as a boolean property.
    @JsonIgnore
    default boolean isVcVmSettings() {
        return this instanceof VcFailoverSettings;
    }

    // Unchecked cast: a vcloud instance makes it throw ClassCastException.
    default VcFailoverSettings asVcVmSettings() {
        return (VcFailoverSettings) this;
    }

    @JsonIgnore
    default boolean isVcloudVmSettings() {
        return this instanceof VmFailoverSettings;
    }

    default VmFailoverSettings asVcloudVmSettings() {
        return (VmFailoverSettings) this;
    }
}
