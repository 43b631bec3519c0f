/*
 * Manager form of the V4 health snapshot. It adds the offline and online replicator lists, a V4
 * health entry for each local replicator, and a local-replicator LS mismatch error. It is built
 * either by Jackson from fourteen named properties or by converting a ManagerHealthInfo, and the
 * ten shared values always go to the HealthInfoV4 constructor first. equals and hashCode run the
 * superclass logic before the four fields added here.
 */
package com.vmware.h4.manager;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.api.versioning.Until;
import com.vmware.h4.common.api.ApiOptional;
import com.vmware.h4.common.api.HealthInfoV4;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.replicator.api.ReplicatorHealthInfoV4;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

@Until("4")
public class ManagerHealthInfoV4 extends HealthInfoV4 {

    /**
     * These lists are kept by reference; the fields are final, but the lists they point to are not
     * copied or wrapped.
     */
    public final List<ReplicatorInfo> offlineReplicators;
    public final List<ReplicatorInfo> onlineReplicators;
    public final List<ReplicatorHealthInfoV4> localReplicatorsHealth;

    @Since("4")
    public final ApiOptional<ApiError> localReplicatorsLsMismatch;

    /**
     * Java parameter order differs from the superclass, with the replicator lists placed between
     * address and the connectivity values. Jackson binds by property name, so the order only
     * matters to direct Java callers.
     */
    @JsonCreator
    public ManagerHealthInfoV4(
            @JsonProperty("productName") String productName,
            @JsonProperty("buildVersion") String buildVersion,
            @JsonProperty("buildDate") long buildDate,
            @JsonProperty("instanceId") UUID instanceId,
            @JsonProperty("runtimeId") UUID runtimeId,
            @JsonProperty("currentTime") long currentTime,
            @JsonProperty("address") String address,
            @JsonProperty("offlineReplicators") List<ReplicatorInfo> offlineReplicators,
            @JsonProperty("onlineReplicators") List<ReplicatorInfo> onlineReplicators,
            @JsonProperty("localReplicatorsHealth") List<ReplicatorHealthInfoV4> localReplicatorsHealth,
            @JsonProperty("lsConnectivity") ApiOptional<ApiError> lsConnectivity,
            @JsonProperty("dbConnectivity") ApiOptional<ApiError> dbConnectivity,
            @JsonProperty("ntpConnectivity") ApiOptional<ApiError> ntpConnectivity,
            @JsonProperty("localReplicatorsLsMismatch") ApiOptional<ApiError> localReplicatorsLsMismatch) {

        // Passes only the ten shared values; the four manager-only values are assigned after super
        // returns.
        super(productName,
                buildVersion,
                buildDate,
                instanceId,
                runtimeId,
                currentTime,
                address,
                lsConnectivity,
                dbConnectivity,
                ntpConnectivity);

        this.offlineReplicators = offlineReplicators;
        this.onlineReplicators = onlineReplicators;
        this.localReplicatorsHealth = localReplicatorsHealth;

        this.localReplicatorsLsMismatch = localReplicatorsLsMismatch;
    }

    /**
     * Converts a ManagerHealthInfo by reading its public fields. healthInfo and its
     * localReplicatorsHealth list must be non-null, because stream() is called on that list.
     */
    public ManagerHealthInfoV4(ManagerHealthInfo healthInfo) {
        // Each local replicator health entry becomes a ReplicatorHealthInfoV4 in the same order,
        // so two entries give a new two-element list. The replicator lists are passed through as
        // they are, and lsError, dbError, ntpError and localReplicatorsLsMismatch are each wrapped
        // in a fresh ApiOptional.
        this(healthInfo.productName,
                healthInfo.buildVersion,
                healthInfo.buildDate,
                healthInfo.instanceId,
                healthInfo.runtimeId,
                healthInfo.currentTime,
                healthInfo.address,
                healthInfo.offlineReplicators,
                healthInfo.onlineReplicators,
             healthInfo.localReplicatorsHealth.stream()
                        .map((h) -> new ReplicatorHealthInfoV4(h))
                        .collect(Collectors.toList()),
                new ApiOptional<>(healthInfo.lsError),
                new ApiOptional<>(healthInfo.dbError),
                new ApiOptional<>(healthInfo.ntpError),
                new ApiOptional<>(healthInfo.localReplicatorsLsMismatch));
    }

    @Override
    public boolean equals(Object o) {
        //@formatter:off
        if (this == o) { return true; }
        // Requires the exact class, so a HealthInfoV4 or another subclass is never equal to this
        // object. super.equals then checks the ten shared fields before the four added ones.
        if (o == null || getClass() != o.getClass()) { return false; }
        if (!super.equals(o)) { return false; }
        ManagerHealthInfoV4 that = (ManagerHealthInfoV4) o;
        return Objects.equals( offlineReplicators, that.offlineReplicators ) &&
                Objects.equals( onlineReplicators, that.onlineReplicators ) &&
                Objects.equals( localReplicatorsHealth, that.localReplicatorsHealth ) &&
                Objects.equals( localReplicatorsLsMismatch, that.localReplicatorsLsMismatch );
        //@formatter:on
    }
    @Override
    public int hashCode() {
        // The superclass hash is folded in as the first element, so the hash covers all fourteen
        // fields.
        return Objects.hash( super.hashCode(),
                offlineReplicators,
                onlineReplicators,
                localReplicatorsHealth,
                localReplicatorsLsMismatch );
    }

    /**
     * Prints the manager-only fields first, then the inherited ones.
     */
    @Override
    public String toString() {
        //@formatter:off
        return "ManagerHealthInfoV4{" +
                "offlineReplicators=" + offlineReplicators +
                ", onlineReplicators=" + onlineReplicators +
                ", localReplicatorsHealth=" + localReplicatorsHealth +
                ", localReplicatorsLsMismatch=" + localReplicatorsLsMismatch +
                ", productName='" + productName + '\'' +
                ", buildVersion='" + buildVersion + '\'' +
                ", buildDate=" + buildDate +
                ", instanceId=" + instanceId +
                ", runtimeId=" + runtimeId +
                ", currentTime=" + currentTime +
                ", address='" + address + '\'' +
                ", lsConnectivity=" + lsConnectivity +
                ", dbConnectivity=" + dbConnectivity +
                ", ntpConnectivity=" + ntpConnectivity +
                '}';
        //@formatter:on
    }
}
