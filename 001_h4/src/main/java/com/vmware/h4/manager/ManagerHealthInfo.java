/*
 * Holds the Manager service's health snapshot in final fields, and Jackson builds it through the
 * annotated constructor. The constructor passes the shared values to HealthInfo: build data, IDs,
 * current time, address, the lookup-service, DB and NTP errors, disk usage and boot timestamps. It
 * keeps the manager-only values itself: online and offline replicator lists, local replicator
 * health, the lookup-service mismatch, the tunnel and SSO admin errors, and tunnel connectivity.
 * equals, hashCode and toString combine the HealthInfo state with these seven fields. @Since and
 * @Until tag individual fields with API version strings.
 */
package com.vmware.h4.manager;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.api.versioning.Until;
import com.vmware.h4.common.api.DiskUsage;
import com.vmware.h4.common.api.HealthInfo;
import com.vmware.h4.common.api.config.TunnelConnectivity;
import com.vmware.h4.manager.api.model.ReplicatorInfo;
import com.vmware.h4.replicator.api.ReplicatorHealthInfo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

@Api("${health.info.example}")
@Since("4.1")
@ApiModel(description = "Contains diagnostics information of the Manager service.")
public class ManagerHealthInfo extends HealthInfo {

    @ApiModelProperty("List of replicators to which the manager can't talk to.")
    public final List<ReplicatorInfo> offlineReplicators;

    @ApiModelProperty("List of replicators to which the manager can talk to.")
    public final List<ReplicatorInfo> onlineReplicators;

    @ApiModelProperty("Health info for each online local replicator. If the 'local site' " +
            "property is not set for this manager, this list will always be empty.")
    public final List<ReplicatorHealthInfo> localReplicatorsHealth;

    @ApiModelProperty("Indicates whether one or more of the paired Replicators' lookup " +
            "service URLs differ from each other.")
    public final ApiError localReplicatorsLsMismatch;

    @Since("4.4")
    @Until("4.5")
    @ApiModelProperty(hidden = true)
    public final ApiError tunnelError;

    @Since("4.4")
    public final ApiError ssoAdminError;

    /**
     * This is the last constructor parameter. Jackson binds by property name, so parameter order
     * matters only to Java callers who invoke the constructor directly.
     */
    @Since("4.6")
    @ApiModelProperty("Indicates whether this service can talk to each local tunnel.")
    public final List<TunnelConnectivity> tunnelConnectivity;

    @JsonCreator
    public ManagerHealthInfo(@JsonProperty("productName") String productName,
                             @JsonProperty("buildVersion") String buildVersion,
                             @JsonProperty("buildDate") long buildDate,
                             @JsonProperty("instanceId") UUID instanceId,
                             @JsonProperty("runtimeId") UUID runtimeId,
                             @JsonProperty("currentTime") long currentTime,
                             @JsonProperty("address") String address,
                             @JsonProperty("offlineReplicators") List<ReplicatorInfo> offlineReplicators,
                             @JsonProperty("onlineReplicators") List<ReplicatorInfo> onlineReplicators,
                             @JsonProperty("localReplicatorsHealth") List<ReplicatorHealthInfo> localReplicatorsHealth,
                             @JsonProperty("lsError") ApiError lsError,
                             @JsonProperty("dbError") ApiError dbError,
                             @JsonProperty("ntpError") ApiError ntpError,
                             @JsonProperty("localReplicatorsLsMismatch") ApiError localReplicatorsLsMismatch,
                             @JsonProperty("diskUsage") DiskUsage diskUsage,
                             @JsonProperty("tunnelError") ApiError tunnelError,
                             @JsonProperty("ssoAdminError") ApiError ssoAdminError,
                             @JsonProperty("serviceBootTimestamp")Long serviceBootTimestamp,
                             @JsonProperty("applianceBootTimestamp") Long applianceBootTimestamp,
                             @JsonProperty("tunnelConnectivity") List<TunnelConnectivity> tunnelConnectivity) {
        // Passes the thirteen shared values positionally, in a different order from this
        // constructor's own parameters: the three ApiErrors and disk usage come before the two
        // Long timestamps. Reordering here can silently swap arguments of the same type, such as
        // lsError and ntpError.
        super(productName, buildVersion, buildDate, instanceId, runtimeId, currentTime,
                address, lsError, dbError, ntpError, diskUsage, serviceBootTimestamp, applianceBootTimestamp);
        // Stores the list references as given, with no copy and no null check, so later changes to
        // a caller's list show through this object and alter its hash.
        this.offlineReplicators = offlineReplicators;
        this.onlineReplicators = onlineReplicators;
        this.localReplicatorsHealth = localReplicatorsHealth;
        this.localReplicatorsLsMismatch = localReplicatorsLsMismatch;
        this.tunnelError = tunnelError;
        this.ssoAdminError = ssoAdminError;
        this.tunnelConnectivity = tunnelConnectivity;
    }

    @Override
    public boolean equals(Object o) {
        // The getClass comparison means a subclass instance never equals a plain
        // ManagerHealthInfo. The inherited state is then delegated to HealthInfo.equals before any
        // local field is checked.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        ManagerHealthInfo that = (ManagerHealthInfo) o;
        // Objects.equals treats two null fields as equal. List fields compare element by element
        // in order, so the same replicators listed in a different order make two snapshots
        // unequal.
        return Objects.equals(offlineReplicators, that.offlineReplicators) &&
                Objects.equals(onlineReplicators, that.onlineReplicators) &&
                Objects.equals(localReplicatorsHealth, that.localReplicatorsHealth) &&
                Objects.equals(localReplicatorsLsMismatch, that.localReplicatorsLsMismatch) &&
                Objects.equals(tunnelError, that.tunnelError) &&
                Objects.equals(ssoAdminError, that.ssoAdminError) &&
                Objects.equals(tunnelConnectivity, that.tunnelConnectivity);
    }

    @Override
    public int hashCode() {
        // Folds super.hashCode() into the hash so that it stays consistent with equals, which also
        // consults the superclass.
        return Objects.hash(super.hashCode(),
                            offlineReplicators,
                            onlineReplicators,
                            localReplicatorsHealth,
                            localReplicatorsLsMismatch,
                            tunnelError,
                            ssoAdminError,
                            tunnelConnectivity);
    }

    @Override
    public String toString() {
        // Prints the seven manager fields first and then the inherited fields read directly from
        // HealthInfo; nested ApiError and list values use their own toString.
        return "ManagerHealthInfo{" +
               "offlineReplicators=" + offlineReplicators +
               ", onlineReplicators=" + onlineReplicators +
               ", localReplicatorsHealth=" + localReplicatorsHealth +
               ", localReplicatorsLsMismatch=" + localReplicatorsLsMismatch +
               ", tunnelError=" + tunnelError +
               ", ssoAdminError=" + ssoAdminError +
               ", tunnelConnectivity=" + tunnelConnectivity +
               ", productName='" + productName + '\'' +
               ", buildVersion='" + buildVersion + '\'' +
               ", buildDate=" + buildDate +
               ", instanceId=" + instanceId +
               ", runtimeId=" + runtimeId +
               ", currentTime=" + currentTime +
               ", address='" + address + '\'' +
               ", lsError=" + lsError +
               ", dbError=" + dbError +
               ", ntpError=" + ntpError +
               ", diskUsage=" + diskUsage +
               ", serviceBootTimestamp=" + serviceBootTimestamp +
               ", applianceBootTimestamp=" + applianceBootTimestamp +
               '}';
    }
}
