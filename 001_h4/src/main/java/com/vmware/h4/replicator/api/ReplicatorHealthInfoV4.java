/*
 * Replicator form of the V4 health snapshot. It adds the offline and online manager lists, a
 * per-VC connectivity table, and two further connectivity results. It is built either by Jackson
 * or by converting a ReplicatorHealthInfo, whose nested error map is rebuilt into wrapped values
 * by the private helper. The shared fields go through the HealthInfoV4 constructor, and equals and
 * hashCode extend the superclass versions.
 */
package com.vmware.h4.replicator.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.versioning.Until;
import com.vmware.h4.common.api.ApiOptional;
import com.vmware.h4.common.api.HealthInfoV4;
import com.vmware.h4.replicator.api.model.ManagerPeer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

@Until("4")
public class ReplicatorHealthInfoV4 extends HealthInfoV4 {

    /**
     * Both manager lists are stored by reference, without copying.
     */
    public final List<ManagerPeer> offlineManagers;
    public final List<ManagerPeer> onlineManagers;

    /**
     * Two-level table: each outer key, a manager id in the converter, maps to an inner table from
     * VC id to that VC's wrapped connectivity error.
     */
    public final Map<String, Map<String,  ApiOptional<ApiError> >> vcConnectivity;
    public final ApiOptional<ApiError> lwdConnectivity;
    public final ApiOptional<ApiError> hbrConnectivity;

    /**
     * The JSON property lwdProxyConnectivity binds to the lwdConnectivity field, so the JSON name
     * and the field name differ. Every other property matches its field name.
     */
    @JsonCreator
    public ReplicatorHealthInfoV4(
            @JsonProperty("productName") String productName,
            @JsonProperty("buildVersion") String buildVersion,
            @JsonProperty("buildDate") long buildDate,
            @JsonProperty("instanceId") UUID instanceId,
            @JsonProperty("runtimeId") UUID runtimeId,
            @JsonProperty("currentTime") long currentTime,
            @JsonProperty("address") String address,
            @JsonProperty("offlineManagers") List<ManagerPeer> offlineManagers,
            @JsonProperty("onlineManagers") List<ManagerPeer> onlineManagers,
            @JsonProperty("lsConnectivity") ApiOptional<ApiError> lsConnectivity,
            @JsonProperty("dbConnectivity") ApiOptional<ApiError> dbConnectivity,
            @JsonProperty("vcConnectivity") Map<String, Map<String, ApiOptional<ApiError> >> vcConnectivity,
            @JsonProperty("lwdProxyConnectivity") ApiOptional<ApiError> lwdConnectivity,
            @JsonProperty("hbrConnectivity") ApiOptional<ApiError> hbrConnectivity,
            @JsonProperty("ntpConnectivity") ApiOptional<ApiError> ntpConnectivity) {

        // Only the ten shared values go to the superclass; the five replicator-only values are set
        // afterwards.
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

        this.offlineManagers = offlineManagers;
        this.onlineManagers = onlineManagers;
        this.vcConnectivity = vcConnectivity;
        this.lwdConnectivity = lwdConnectivity;
        this.hbrConnectivity = hbrConnectivity;

    }

    /**
     * Converts the nested 'vcError' map into the V4 vcConnectivity form: for each outer key, a map
     * from the VC identifier to its connectivity error wrapped in an ApiOptional.
     */
    private static Map<String, Map<String, ApiOptional<ApiError> >> toV4VcConnectivityV4(Map<String, Map<String, ApiError>> vcError) {
        // A new HashMap is built, so the input map is only read and never changed. An empty
        // vcError gives an empty result, and a null vcError, or a null inner map, fails with a
        // NullPointerException at keySet().
        Map<String, Map<String, ApiOptional<ApiError> >> vcConnectivity = new HashMap<>();
        // Example: {"m1": {"vc1": e1, "vc2": e2}, "m2": {}} becomes {"m1": {"vc1":
        // ApiOptional(e1), "vc2": ApiOptional(e2)}, "m2": {}}.
        for ( String managerId : vcError.keySet() ) {

            // The inner map is created before the inner loop, so a manager with no VC entries
            // still appears with an empty map.
            vcConnectivity.put(managerId, new HashMap<String, ApiOptional<ApiError> >());
            Map<String, ApiError> vcErrorsForManager = vcError.get(managerId);

            for ( String vcId : vcErrorsForManager.keySet() ) {
                ApiError apiError = vcErrorsForManager.get(vcId);
                // Looks up the same inner map that was just put under managerId, and adds one
                // wrapped entry per VC id.
                Map<String, ApiOptional<ApiError> > vcConnectivityErrors = vcConnectivity.get(managerId);
                vcConnectivityErrors.put(vcId, new ApiOptional<ApiError> (apiError));
            }

        }

        return vcConnectivity;
    }

    /**
     * Converts a ReplicatorHealthInfo by reading its public fields. healthInfo and its vcError map
     * must be non-null, since the helper walks that map.
     */
    public ReplicatorHealthInfoV4(ReplicatorHealthInfo healthInfo) {

        // lsError, dbError, lwdError, hbrError and ntpError are each wrapped in a fresh
        // ApiOptional, and vcError is rebuilt by the helper. The manager lists are passed through
        // unchanged.
        this(healthInfo.productName,
             healthInfo.buildVersion,
             healthInfo.buildDate,
             healthInfo.instanceId,
             healthInfo.runtimeId,
             healthInfo.currentTime,
             healthInfo.address,
             healthInfo.offlineManagers,
             healthInfo.onlineManagers,
             new ApiOptional<>(healthInfo.lsError),
             new ApiOptional<>(healthInfo.dbError),
             toV4VcConnectivityV4(healthInfo.vcError),
             new ApiOptional<>(healthInfo.lwdError),
             new ApiOptional<>(healthInfo.hbrError),
             new ApiOptional<>(healthInfo.ntpError));


    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof, like HealthInfoV4, and not the exact-class check that
        // ManagerHealthInfoV4 uses. super.equals then compares the shared fields before the five
        // added ones.
        if (!(o instanceof ReplicatorHealthInfoV4)) return false;
        if (!super.equals(o)) return false;
        ReplicatorHealthInfoV4 that = (ReplicatorHealthInfoV4) o;
        return Objects.equals(offlineManagers, that.offlineManagers) &&
               Objects.equals(onlineManagers, that.onlineManagers) &&
               Objects.equals(vcConnectivity, that.vcConnectivity) &&
               Objects.equals(lwdConnectivity, that.lwdConnectivity) &&
               Objects.equals(hbrConnectivity, that.hbrConnectivity);
    }

    @Override
    public int hashCode() {
        // The superclass hash comes first, so all fifteen fields feed the result, matching the
        // fields that equals compares.
        return Objects.hash(super.hashCode(), offlineManagers, onlineManagers, vcConnectivity, lwdConnectivity, hbrConnectivity);
    }

    /**
     * Prints the replicator-only fields first, then the inherited ones.
     */
    @Override
    public String toString() {
        //@formatter:off
        return "ReplicatorHealthInfoV4{" +
                "offlineManagers=" + offlineManagers +
                ", onlineManagers=" + onlineManagers +
                ", vcConnectivity=" + vcConnectivity +
                ", lwdConnectivity=" + lwdConnectivity +
                ", hbrConnectivity=" + hbrConnectivity +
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
