/*
 * Base type for VM replication planned migration settings; when reading JSON, Jackson maps type
 * vcloud to VmPlannedMigrationSettings and vcenter to VcPlannedMigrationSettings. Each
 * implementation pairs an is test with an as cast, and callers should run the test before the
 * cast.
 */
package com.vmware.h4.cloud.api.model.replication;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.vmware.h4.cloud.api.model.replication.vm.VcPlannedMigrationSettings;
import com.vmware.h4.cloud.api.model.replication.vm.VmPlannedMigrationSettings;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;

/**
 * The type property is written on serialization and read on deserialization to choose the
 * implementation.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        property = "type"
)
@JsonSubTypes({
        @JsonSubTypes.Type(value = VmPlannedMigrationSettings.class, name = "vcloud"),
        @JsonSubTypes.Type(value = VcPlannedMigrationSettings.class, name = "vcenter")
})
@Api("${vmmigrate.settings.example}")
@ApiModel(description = "Settings for planned migration of a VM replication.")
public interface VmReplicationPlannedMigrationSettings {

    @JsonIgnore
    default boolean isVcVmSettings() {
        return this instanceof VcPlannedMigrationSettings;
    }

    // Casts without a check, so a VmPlannedMigrationSettings instance makes it throw
    // ClassCastException.
    default VcPlannedMigrationSettings asVcVmSettings() {
        return (VcPlannedMigrationSettings) this;
    }

    // JsonIgnore keeps this boolean out of the serialized JSON.
    @JsonIgnore
    default boolean isVcloudVmSettings() {
        return this instanceof VmPlannedMigrationSettings;
    }

    default VmPlannedMigrationSettings asVcloudVmSettings() {
        return (VmPlannedMigrationSettings) this;
    }
}
