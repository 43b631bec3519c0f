/*
 * Carries the cloud component's health report for API version 4: the inherited build, identity,
 * time, address and ls/db/ntp connectivity data, plus the latest tunnel, VCD client and manager
 * connectivity errors and the manager's own health record. Instances come either from JSON through
 * the Jackson creator constructor or from a CloudHealthInfo through the converting constructor,
 * which funnels into the creator. All fields are final and set once. equals, hashCode and toString
 * each cover the four fields declared here and defer to the base class for the rest.
 */
package com.vmware.h4.cloud;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.versioning.Until;
import com.vmware.h4.common.api.ApiOptional;
import com.vmware.h4.common.api.HealthInfoV4;
import com.vmware.h4.manager.ManagerHealthInfoV4;

import java.util.Objects;
import java.util.UUID;

@Until("4")
public class CloudHealthInfoV4 extends HealthInfoV4 {

    /** Latest error that caused the tunnel to go down, if applicable. */
    public final ApiOptional<ApiError> tunnelConnectivity;

    /** Latest error that caused the VCD Client to go down, if applicable. */
    public final ApiOptional<ApiError> vcdConnectivity;

    /** Latest error that caused the manager to go down, if applicable. */
    public final ApiOptional<ApiError> managerConnectivity;

    /** Data from the Manager's HealthInfo call. */
    public final ManagerHealthInfoV4 managerHealth;

    @JsonCreator
    public CloudHealthInfoV4(@JsonProperty("productName") String productName,
                             @JsonProperty("buildVersion") String buildVersion,
                             @JsonProperty("buildDate") long buildDate,
                             @JsonProperty("instanceId") UUID instanceId,
                             @JsonProperty("runtimeId") UUID runtimeId,
                             @JsonProperty("currentTime") long currentTime,
                             @JsonProperty("address") String address,
                             @JsonProperty("tunnelConnectivity") ApiOptional<ApiError> tunnelConnectivity,
                             @JsonProperty("vcdConnectivity") ApiOptional<ApiError> vcdConnectivity,
                             @JsonProperty("managerConnectivity") ApiOptional<ApiError> managerConnectivity,
                             @JsonProperty("managerHealth") ManagerHealthInfoV4 managerHealth,
                             @JsonProperty("lsConnectivity") ApiOptional<ApiError> lsConnectivity,
                             @JsonProperty("dbConnectivity") ApiOptional<ApiError> dbConnectivity,
                             @JsonProperty("ntpConnectivity") ApiOptional<ApiError> ntpConnectivity) {
        // Ten of the fourteen arguments belong to HealthInfoV4 and must go to super first; the
        // four stored below are independent final fields, so their order does not matter.
        super(productName, buildVersion, buildDate, instanceId, runtimeId, currentTime, address, lsConnectivity, dbConnectivity, ntpConnectivity);
        this.vcdConnectivity = vcdConnectivity;
        this.managerConnectivity = managerConnectivity;
        this.managerHealth = managerHealth;
        this.tunnelConnectivity = tunnelConnectivity;
    }

    /**
     * Each raw error field is wrapped in a new ApiOptional and the manager health is converted
     * through ManagerHealthInfoV4's own constructor; delegating to the creator constructor makes
     * both construction paths set fields the same way.
     */
    public CloudHealthInfoV4(CloudHealthInfo healthInfo) {
        this(healthInfo.productName,
                healthInfo.buildVersion,
                healthInfo.buildDate,
                healthInfo.instanceId,
                healthInfo.runtimeId,
                healthInfo.currentTime,
                healthInfo.address,
                new ApiOptional<>(healthInfo.tunnelError), 
                new ApiOptional<>(healthInfo.vcdError),
                new ApiOptional<>(healthInfo.managerError),
                new ManagerHealthInfoV4(healthInfo.managerHealth),
                new ApiOptional<>(healthInfo.lsError),
                new ApiOptional<>(healthInfo.dbError),
                new ApiOptional<>(healthInfo.ntpError));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof CloudHealthInfoV4)) { return false; }
        // The base class compares the inherited fields; only if they match are the four fields
        // declared here compared.
        if (!super.equals(o)) { return false; }
        CloudHealthInfoV4 that = (CloudHealthInfoV4) o;
        return Objects.equals(tunnelConnectivity, that.tunnelConnectivity) &&
               Objects.equals(vcdConnectivity, that.vcdConnectivity) &&
               Objects.equals(managerConnectivity, that.managerConnectivity) &&
               Objects.equals(managerHealth, that.managerHealth);
    }

    @Override
    public int hashCode() {
        // Hashes the base hash together with exactly the fields equals compares, so objects that
        // are equal get equal hash codes.
        return Objects.hash(super.hashCode(), tunnelConnectivity, vcdConnectivity, managerConnectivity, managerHealth);
    }

    @Override
    public String toString() {
        // Fields declared here print first, then the inherited ones; string-valued fields are
        // wrapped in single quotes.
        return "CloudHealthInfoV4{" +
                "tunnelConnectivity=" + tunnelConnectivity +
                ", vcdConnectivity=" + vcdConnectivity +
                ", managerConnectivity=" + managerConnectivity +
                ", managerHealth=" + managerHealth +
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
    }
}
