/*
 * Base type for vApp-level test failover settings; Jackson picks the implementation from the type
 * property, with vcloud mapping to VappFailoverTestSettings and vcenter to
 * VcVappFailoverTestSettings. An is method reports which implementation an instance is, and the
 * matching as method casts to it.
 */
package com.vmware.h4.cloud.api.model.replication;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.vmware.h4.cloud.api.model.replication.vapp.VappFailoverTestSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VcVappFailoverTestSettings;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        property = "type"
)
@JsonSubTypes({
        @JsonSubTypes.Type(value = VappFailoverTestSettings.class, name = "vcloud"),
        @JsonSubTypes.Type(value = VcVappFailoverTestSettings.class, name = "vcenter")
})
@Api("${testfailover.settings.example}")
@ApiModel(description = "Settings used when performing test failover on a vApp level.")
public interface VappReplicationFailoverTestSettings {

    // Without JsonIgnore, Jackson would treat this is-prefixed method as a getter and write an
    // extra boolean field.
    @JsonIgnore
    default boolean isVcloudVappSettings() {
        return this instanceof VappFailoverTestSettings;
    }

    default VappFailoverTestSettings asVcloudVappSettings() {
        return (VappFailoverTestSettings) this;
    }

    @JsonIgnore
    default boolean isVcVappSettings() {
        return this instanceof VcVappFailoverTestSettings;
    }

    // Throws ClassCastException for any instance that is not a VcVappFailoverTestSettings,
    // including a vcloud one.
    default VcVappFailoverTestSettings asVcVappSettings() {
        return (VcVappFailoverTestSettings) this;
    }

}
