/*
 * Holds an immutable diagnostics snapshot of a running service. It covers identity and build data,
 * the current clock, the address, the connectivity results for three dependencies, root disk usage
 * and two boot timestamps. It is filled once through the constructor and then read through public
 * final fields. equals and hashCode compare all thirteen fields, so two snapshots taken at
 * different currentTime values are never equal even when nothing else changed. The Swagger
 * annotations only describe the model for generated API documentation.
 */
package com.vmware.h4.common.api;

import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.versioning.Since;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;
import java.util.UUID;

@ApiModel(description = "Contains diagnostics information of the VCDA service.")
public class HealthInfo {
    @ApiModelProperty("The name of the product.")
    public final String productName;
    @ApiModelProperty("Product version along with the build ID.")
    public final String buildVersion;
    @ApiModelProperty("Build time of the product.")
    public final long buildDate;
    @ApiModelProperty("Unique identifier of the service, which never changes.")
    public final UUID instanceId;
    @ApiModelProperty("Value that remains constant while the service is running. The value changes when the service restarts.")
    public final UUID runtimeId;
    @ApiModelProperty("Current time of the appliance operating system.")
    public final long currentTime;
    @ApiModelProperty("The IP address or hostname of the appliance.")
    public final String address;
    @ApiModelProperty("Indicates whether the service can talk to the lookup service or not. " +
            "If the value is null, there is connectivity. If there is an error, this value will represent it.")
    public final ApiError lsError;
    @ApiModelProperty("Indicates whether the service can talk to it's database. " +
            "If the value is null, there is connectivity. If there is an error, this value will represent it.")
    public final ApiError dbError;
    @ApiModelProperty("Indicates whether the appliance can connect to the NTP server." +
            "If the value is null, there is connectivity. If there is an error, this value will represent it.")
    public final ApiError ntpError;
    @ApiModelProperty("The root file system disk usage.")
    public final DiskUsage diskUsage;
    @ApiModelProperty("Unix timestamp in milliseconds of the last time the service booted.")
    @Since(value = "4.5")
    public final Long serviceBootTimestamp;
    @ApiModelProperty("Unix timestamp in milliseconds of the last time the appliance booted.")
    @Since(value = "4.5")
    public final Long applianceBootTimestamp;

    /**
     * Stores every argument exactly as given, with no null checks or copying. instanceId and
     * runtimeId are both UUIDs placed next to each other, so swapping them at a call site still
     * compiles and silently mixes up the fixed identifier and the per-restart one.
     */
    public HealthInfo(String productName,
                      String buildVersion,
                      long buildDate,
                      UUID instanceId,
                      UUID runtimeId,
                      long currentTime,
                      String address,
                      ApiError lsError,
                      ApiError dbError,
                      ApiError ntpError,
                      DiskUsage diskUsage,
                      Long serviceBootTimestamp,
                      Long applianceBootTimestamp) {
        this.productName = productName;
        this.buildVersion = buildVersion;
        this.buildDate = buildDate;
        this.currentTime = currentTime;
        // runtimeId is assigned before instanceId, unlike the parameter order; the fields are
        // independent, so the order of assignment has no effect.
        this.runtimeId = runtimeId;
        this.instanceId = instanceId;
        this.address = address;
        this.lsError = lsError;
        this.dbError = dbError;
        this.ntpError = ntpError;
        this.diskUsage = diskUsage;
        this.serviceBootTimestamp = serviceBootTimestamp;
        this.applianceBootTimestamp = applianceBootTimestamp;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HealthInfo that = (HealthInfo) o;
        // The primitives are compared with == first, then every reference field through
        // Objects.equals, which treats two nulls as equal and one null as unequal.
        return buildDate == that.buildDate &&
                currentTime == that.currentTime &&
                Objects.equals(productName, that.productName) &&
                Objects.equals(buildVersion, that.buildVersion) &&
                Objects.equals(instanceId, that.instanceId) &&
                Objects.equals(runtimeId, that.runtimeId) &&
                Objects.equals(address, that.address) &&
                Objects.equals(lsError, that.lsError) &&
                Objects.equals(dbError, that.dbError) &&
                Objects.equals(ntpError, that.ntpError) &&
                Objects.equals(diskUsage, that.diskUsage) &&
                Objects.equals(serviceBootTimestamp, that.serviceBootTimestamp) &&
                Objects.equals(applianceBootTimestamp, that.applianceBootTimestamp);
    }


    @Override
    public int hashCode() {

        // Hashes exactly the fields equals compares, boxing the two primitive longs, so equal
        // snapshots always produce equal hash codes.
        return Objects.hash(productName, buildVersion, buildDate, instanceId, runtimeId, currentTime, address, lsError, dbError, ntpError, diskUsage, serviceBootTimestamp, applianceBootTimestamp);
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, and nested objects print through their own
        // toString; a null field prints as null.
        return "HealthInfo{" +
                "productName='" + productName + '\'' +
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
