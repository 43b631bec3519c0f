/*
 * Base type for vApp-level planned migration settings with three JSON type values: vcloud for
 * VappPlannedMigrationSettings, vcloudTemplate for VappTemplatePlannedMigrationSettings and
 * vcenter for VcVappPlannedMigrationSettings. Each implementation has an is method to test for it
 * and an as method to cast to it, so callers branch on the is checks before casting.
 */
package com.vmware.h4.cloud.api.model.replication;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.vmware.h4.cloud.api.model.replication.vapp.VappPlannedMigrationSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VappTemplatePlannedMigrationSettings;
import com.vmware.h4.cloud.api.model.replication.vapp.VcVappPlannedMigrationSettings;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        property = "type"
)
@JsonSubTypes({
        // Names are matched exactly against the type value; a type value that is not in this list
        // makes deserialization fail.
        @JsonSubTypes.Type(value = VappPlannedMigrationSettings.class, name = "vcloud"),
        @JsonSubTypes.Type(value = VappTemplatePlannedMigrationSettings.class, name = "vcloudTemplate"),
        @JsonSubTypes.Type(value = VcVappPlannedMigrationSettings.class, name = "vcenter")
})
@Api("${migrate.settings.example}")
@ApiModel(description = "Settings used when performing planned migration on a vApp level.")
public interface VappReplicationPlannedMigrationSettings {

    @JsonIgnore
    default boolean isVcloudVappSettings() {
        return this instanceof VappPlannedMigrationSettings;
    }

    // Casts without checking; call only after isVcloudVappSettings returns true, or a
    // ClassCastException is thrown.
    default VappPlannedMigrationSettings asVcloudVappSettings() {
        return (VappPlannedMigrationSettings) this;
    }

    @JsonIgnore
    default boolean isVcVappSettings() {
        return this instanceof VcVappPlannedMigrationSettings;
    }

    default VcVappPlannedMigrationSettings asVcVappSettings() {
        return (VcVappPlannedMigrationSettings) this;
    }

    // JsonIgnore on each is method stops Jackson from writing it as a boolean property.
    @JsonIgnore
    default boolean isVappTemplateSettings() {
        return this instanceof VappTemplatePlannedMigrationSettings;
    }

    default VappTemplatePlannedMigrationSettings asVappTemplateSettings() {
        return (VappTemplatePlannedMigrationSettings) this;
    }

}
