/*
 * Request body for starting a replication: it extends ReplicationSettings with seedVm and
 * shadowVmId. The Jackson constructor binds all twenty-one JSON properties by name and hands the
 * nineteen inherited ones to the superclass. toReplicationSettings copies those nineteen into a
 * plain ReplicationSettings, and withReplicatorIds rebuilds the object with new replicator ids.
 * equals, hashCode and toString extend the superclass versions with the two extra fields.
 */
package com.vmware.h4.manager.api.replication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.common.LwdConnectionType;
import com.vmware.h4.replicator.api.ArchiveSettings;
import com.vmware.h4.replicator.api.ReplicationLocation;
import com.vmware.h4.replicator.api.replication.destination.ReplicationPlacement;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.validation.Valid;

/**
 * Settings used to start a replication: the replication settings plus an optional seed VM and an
 * optional shadow VM id. Neither is kept with the replication; toReplicationSettings drops them.
 */
@ApiModel(description = "Settings used for starting a replication.")
public class StartReplicationSettings extends ReplicationSettings {

    /**
     * Valid makes bean validation descend into SeedVm and check its NotNull ids; a null seedVm
     * passes, so the seed stays optional.
     */
    @ApiModelProperty(value = "Optional VM on the destination site whose disks are used as replication seeds.")
    @Valid
    public final SeedVm seedVm;

    /**
     * hidden = true keeps the field out of the generated Swagger model.
     */
    @Since("4.7")
    @ApiModelProperty(value = "Shadow VM ID.", hidden = true)
    public final String shadowVmId;

    /**
     * Jackson binds by property name, so parameter order here does not affect JSON. The order does
     * matter to the positional call in withReplicatorIds, where seedVm comes before isReversed and
     * shadowVmId is last.
     */
    @JsonCreator
    public StartReplicationSettings(
            @JsonProperty("vcId") final String vcId,
            @JsonProperty("vmId") final String vmId,
            @JsonProperty("description") final String description,
            @JsonProperty("externalKey") final String externalKey,
            @JsonProperty("excludedDiskKeys") final List<Integer> excludedDiskKeys,
            @JsonProperty("rpo") final int rpo,
            @JsonProperty("dataConnectionType") final LwdConnectionType dataConnectionType,
            @JsonProperty("quiesced") final Boolean quiesced,
            @JsonProperty("sourceLocation") final ReplicationLocation sourceLocation,
            @JsonProperty("destinationLocation") final ReplicationLocation destinationLocation,
            @JsonProperty("replicationPlacement") final ReplicationPlacement replicationPlacement,
            @JsonProperty("retentionPolicy") final RetentionPolicy retentionPolicy,
            @JsonProperty("autopinInstances") final Boolean autopinInstances,
            @JsonProperty("targetDiskType") final TargetDiskType targetDiskType,
            @JsonProperty("archiveSettings") final ArchiveSettings archiveSettings,
            @JsonProperty("startPaused") final Boolean startPaused,
            @JsonProperty("initialSyncTime") final Long initialSyncTime,
            @JsonProperty("isMigration") final Boolean isMigration,
            @JsonProperty("seedVm") final SeedVm seedVm,
            @JsonProperty("isReversed") final Boolean isReversed,
            @JsonProperty("shadowVmId") final String shadowVmId) {
        // isReversed moves past seedVm to the end, in the superclass constructor's order. A new
        // inherited field has to be added here, in toReplicationSettings and in withReplicatorIds
        // alike.
        super(vcId, vmId, description, externalKey, excludedDiskKeys, rpo, dataConnectionType, quiesced,
                sourceLocation, destinationLocation, replicationPlacement, retentionPolicy, autopinInstances,
                targetDiskType, archiveSettings, startPaused, initialSyncTime, isMigration, isReversed);
        this.seedVm = seedVm;
        this.shadowVmId = shadowVmId;
    }

    /**
     * The settings kept with the replication.
     */
    public ReplicationSettings toReplicationSettings() {
        // Each argument is read from an inherited field in the superclass constructor order; list
        // references such as excludedDiskKeys are passed on, not copied.
        return new ReplicationSettings(vcId, vmId, description, externalKey, excludedDiskKeys, rpo,
                dataConnectionType, quiesced, sourceLocation, destinationLocation, replicationPlacement,
                retentionPolicy, autopinInstances, targetDiskType, archiveSettings, startPaused, initialSyncTime,
                isMigration, isReversed);
    }

    /**
     * Keeps both sites and replaces only the replicator IDs.
     */
    @Override
    public StartReplicationSettings withReplicatorIds(final UUID sourceReplicatorId, final UUID destinationReplicatorId) {
        // Dereferences sourceLocation and destinationLocation, so both must be non-null or this
        // throws NullPointerException. seedVm and shadowVmId carry over unchanged, and the
        // covariant return keeps the subclass type for callers.
        return new StartReplicationSettings(vcId, vmId, description, externalKey, excludedDiskKeys, rpo,
                dataConnectionType, quiesced, new ReplicationLocation(sourceLocation.site, sourceReplicatorId),
                new ReplicationLocation(destinationLocation.site, destinationReplicatorId), replicationPlacement,
                retentionPolicy, autopinInstances, targetDiskType, archiveSettings, startPaused, initialSyncTime,
                isMigration, seedVm, isReversed, shadowVmId);
    }

    @Override
    public boolean equals(Object o) {
        // The cast runs only after super.equals accepts o; the two extra fields then decide.
        if (!super.equals(o)) return false;
        final StartReplicationSettings that = (StartReplicationSettings) o;
        return Objects.equals(seedVm, that.seedVm) && Objects.equals(shadowVmId, that.shadowVmId);
    }

    @Override
    public int hashCode() {
        // Folding in super.hashCode keeps hashing consistent with equals, which also checks the
        // inherited fields first.
        return Objects.hash(super.hashCode(), seedVm, shadowVmId);
    }

    @Override
    public String toString() {
        // Nests the superclass string under settings=, then the seed VM and the quoted shadow id,
        // which prints 'null' when absent.
        return "StartReplicationSettings{" +
                "settings=" + super.toString() +
                ", seedVm=" + seedVm +
                ", shadowVmId='" + shadowVmId + '\'' +
                '}';
    }
}
