/*
 * Immutable snapshot of one instance's health, built by Jackson through the annotated constructor
 * or by the manager and replicator subclasses, which pass their shared fields up to it. It holds
 * identity and build data plus three connectivity results, each an ApiOptional around an ApiError.
 * All ten fields are final and set once, and equals, hashCode and toString all read the same ten
 * fields.
 */
package com.vmware.h4.common.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.api.versioning.Until;

import java.util.Objects;
import java.util.UUID;

/**
 * The subclasses in ManagerHealthInfoV4 and ReplicatorHealthInfoV4 reuse this constructor for the
 * fields they share.
 */
@Until("4")
public class HealthInfoV4 {

    public final String productName;
    public final String buildVersion;
    public final long buildDate;
    public final UUID instanceId;
    public final UUID runtimeId;
    public final long currentTime;
    public final String address;

    /**
     * The subclasses' converting constructors fill these by wrapping the source object's raw
     * error, such as new ApiOptional<>(healthInfo.lsError).
     */
    public final ApiOptional<ApiError> lsConnectivity;
    public final ApiOptional<ApiError> dbConnectivity;

    @Since("4")
    public final ApiOptional<ApiError> ntpConnectivity;

    /**
     * JSON property names match the field names one for one. Values are stored as given, with no
     * null checks or copying; under Jackson's default settings an absent buildDate or currentTime
     * arrives as 0.
     */
    @JsonCreator
    public HealthInfoV4(
            @JsonProperty("productName") String productName,
            @JsonProperty("buildVersion") String buildVersion,
            @JsonProperty("buildDate") long buildDate,
            @JsonProperty("instanceId") UUID instanceId,
            @JsonProperty("runtimeId") UUID runtimeId,
            @JsonProperty("currentTime") long currentTime,
            @JsonProperty("address") String address,
            @JsonProperty("lsConnectivity") ApiOptional<ApiError> lsConnectivity,
            @JsonProperty("dbConnectivity") ApiOptional<ApiError> dbConnectivity,
            @JsonProperty("ntpConnectivity") ApiOptional<ApiError> ntpConnectivity) {
        this.productName = productName;
        this.buildVersion = buildVersion;
        this.buildDate = buildDate;
        this.currentTime = currentTime;
        this.runtimeId = runtimeId;
        this.instanceId = instanceId;
        this.address = address;
        this.lsConnectivity = lsConnectivity;
        this.dbConnectivity = dbConnectivity;
        this.ntpConnectivity = ntpConnectivity;

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An instanceof test rather than a class comparison, so instances of subclasses also reach
        // the field comparison below.
        if (!(o instanceof HealthInfoV4)) {
            return false;
        }
        HealthInfoV4 that = (HealthInfoV4) o;
        // The two longs are compared with ==, and each reference goes through Objects.equals, so
        // two null fields count as equal.
        return buildDate == that.buildDate &&
               currentTime == that.currentTime &&
               Objects.equals(productName, that.productName) &&
               Objects.equals(buildVersion, that.buildVersion) &&
               Objects.equals(instanceId, that.instanceId) &&
               Objects.equals(runtimeId, that.runtimeId) &&
               Objects.equals(address, that.address) &&
               Objects.equals(lsConnectivity, that.lsConnectivity) &&
               Objects.equals(dbConnectivity, that.dbConnectivity) &&
               Objects.equals(ntpConnectivity, that.ntpConnectivity);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal objects get equal hash codes.
        return Objects.hash(productName, buildVersion, buildDate, instanceId, runtimeId, currentTime, address,
                lsConnectivity, dbConnectivity, ntpConnectivity);
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null name prints as 'null'.
        return "HealthInfoV4{" +
               "productName='" + productName + '\'' +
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
    }
}
