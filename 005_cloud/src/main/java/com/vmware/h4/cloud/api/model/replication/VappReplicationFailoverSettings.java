/*
 * Base type for vApp-level failover settings that Jackson resolves from the JSON type property:
 * vcloud gives VappFailoverSettings and vcenter gives VcVappFailoverSettings. Callers test the
 * concrete kind with an is method and then cast with the matching as method.
 */
package com.vmware.h4.cloud.api.model.replication;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.vmware.h4.cloud.api.model.replication.vapp.VappFailoverSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VcVappFailoverSettings;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        property = "type"
)
@JsonSubTypes({
        @JsonSubTypes.Type(value = VappFailoverSettings.class, name = "vcloud"),
        @JsonSubTypes.Type(value = VcVappFailoverSettings.class, name = "vcenter")
})
@Api("${failover.settings.example}")
@ApiModel(description = "Settings used when performing failover on a vApp level.")
public interface VappReplicationFailoverSettings {

    // JsonIgnore keeps this is-prefixed method from being serialized as a boolean property next to
    // type.
    @JsonIgnore
    default boolean isVcloudVappSettings() {
        return this instanceof VappFailoverSettings;
    }

    // Throws ClassCastException unless isVcloudVappSettings is true, so check first.
    default VappFailoverSettings asVcloudVappSettings() {
        return (VappFailoverSettings) this;
    }

    @JsonIgnore
    default boolean isVcVappSettings() {
        return this instanceof VcVappFailoverSettings;
    }

    default VcVappFailoverSettings asVcVappSettings() {
        return (VcVappFailoverSettings) this;
    }

}
