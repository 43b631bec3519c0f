/*
 * Holds the Cloud service's diagnostics snapshot as an immutable, JSON-bound value. Jackson maps
 * each named property onto the constructor. The constructor passes the thirteen shared fields to
 * HealthInfo and keeps five cloud-specific ones here: the tunnel error, per-tunnel connectivity,
 * the VCD and manager errors, and the manager's own health. Equality, hashing and the string form
 * combine the inherited state with these five fields, so two snapshots match only when both layers
 * match.
 */
package com.vmware.h4.cloud;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.versioning.Since;
import com.vmware.h4.api.versioning.Until;
import com.vmware.h4.common.api.DiskUsage;
import com.vmware.h4.common.api.HealthInfo;
import com.vmware.h4.common.api.config.TunnelConnectivity;
import com.vmware.h4.manager.ManagerHealthInfo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * The versioning annotations mark the type as present from API 4.1. On the fields, tunnelError is
 * marked until 4.5 and hidden from the generated model, while tunnelConnectivity is marked since
 * 4.6.
 */
@Api("${health.info.example}")
@Since("4.1")
@ApiModel(description = "Contains diagnostics information of the Cloud service.")
public class CloudHealthInfo extends HealthInfo {
   /**
    * @deprecated Since 4.6. Use {@link #tunnelConnectivity} for all the available local
    * tunnels.
    */
   @Until("4.5") @ApiModelProperty(hidden = true)
   public final ApiError tunnelError;
   /**
    * Error of application talking to each local tunnel or traffic tunnel endpoint.
    */
   @Since("4.6") @ApiModelProperty(
      "Indicates whether this service can talk to each local tunnel."
   )
   public final List<TunnelConnectivity> tunnelConnectivity;
   /**
    * Error of application talking to local VMware Cloud Director. May be null.
    */
   @ApiModelProperty(
      "Indicates whether the service can talk to the local VMware Cloud Director. "
         + "If the value is null, there is connectivity. If there is an error, "
         + "this value will represent it."
   )
   public final ApiError vcdError;
   /**
    * Error of application talking to hybrid manager. May be null.
    */
   @ApiModelProperty(
      "Indicates whether the service can talk to the local h4 manager. "
         + "If the value is null, there is connectivity. If there is an error, "
         + "this value will represent it."
   )
   public final ApiError managerError;
   /**
    * The diagnostics information about the local replication manager. May be null.
    */
   @ApiModelProperty(
      "Diagnostics information about the local replication manager."
   )
   public final ManagerHealthInfo managerHealth;

   /**
    * Jackson builds instances through this constructor, binding each parameter by its JSON
    * property name, so renaming a property breaks reading existing payloads. Absent object
    * properties arrive as null. By Jackson's default handling, the primitive buildDate and
    * currentTime become 0 when absent, while the boxed boot timestamps stay null.
    */
   @SuppressWarnings("checkstyle:ParameterNumber")
   @JsonCreator
   public CloudHealthInfo(
      @JsonProperty("productName") String productName,
      @JsonProperty("buildVersion") String buildVersion,
      @JsonProperty("buildDate") long buildDate,
      @JsonProperty("instanceId") UUID instanceId,
      @JsonProperty("runtimeId") UUID runtimeId,
      @JsonProperty("currentTime") long currentTime,
      @JsonProperty("address") String address,
      @JsonProperty("tunnelError") ApiError tunnelError,
      @JsonProperty("tunnelConnectivity") List<TunnelConnectivity> tunnelConnectivity,
      @JsonProperty("vcdError") ApiError vcdError,
      @JsonProperty("managerError") ApiError managerError,
      @JsonProperty("managerHealth") ManagerHealthInfo managerHealth,
      @JsonProperty("lsError") ApiError lsError,
      @JsonProperty("dbError") ApiError dbError,
      @JsonProperty("ntpError") ApiError ntpError,
      @JsonProperty("diskUsage") DiskUsage diskUsage,
      @JsonProperty("serviceBootTimestamp") Long serviceBootTimestamp,
      @JsonProperty("applianceBootTimestamp") Long applianceBootTimestamp) {
      // The superclass takes the shared fields in its own order, and lsError, dbError and ntpError
      // sit after the cloud fields in this constructor, so the arguments must stay aligned by
      // position.
      super(productName, buildVersion, buildDate,
         instanceId, runtimeId, currentTime, address, lsError,
         dbError, ntpError, diskUsage, serviceBootTimestamp,
         applianceBootTimestamp);
      this.vcdError = vcdError;
      this.managerError = managerError;
      this.managerHealth = managerHealth;
      // Both tunnel fields are stored as given, and either may be null; the connectivity list is
      // held by reference, not copied.
      this.tunnelError = tunnelError;
      this.tunnelConnectivity = tunnelConnectivity;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }

      // Comparing getClass rather than using instanceof means an instance of a subclass never
      // equals a CloudHealthInfo, which keeps equals symmetric.
      if (o == null || this.getClass() != o.getClass()) {
         return false;
      }

      // Inherited fields are compared first, so a mismatch in the shared diagnostics returns false
      // before any cloud field is examined.
      if (!super.equals(o)) {
         return false;
      }

      CloudHealthInfo that = (CloudHealthInfo) o;
      // Objects.equals treats two nulls as equal, so an error that is absent on both sides counts
      // as a match; the connectivity lists compare element by element in order.
      return Objects.equals(tunnelError, that.tunnelError)
         && Objects.equals(tunnelConnectivity, that.tunnelConnectivity)
         && Objects.equals(vcdError, that.vcdError)
         && Objects.equals(managerError, that.managerError)
         && Objects.equals(managerHealth, that.managerHealth);
   }

   @Override
   public int hashCode() {
      // The superclass hash is folded in as the first element, so objects that are equal here also
      // hash alike, provided HealthInfo's hashCode agrees with its equals.
      return Objects.hash(super.hashCode(), tunnelError, tunnelConnectivity,
         vcdError, managerError, managerHealth);
   }

   @Override
   public String toString() {
      // Prints the cloud fields first and then the inherited ones read directly from the
      // superclass fields; no value is masked here.
      return "CloudHealthInfo{"
         + "tunnelError=" + tunnelError
         + ", tunnelConnectivity=" + tunnelConnectivity
         + ", vcdError=" + vcdError
         + ", managerError=" + managerError
         + ", managerHealth=" + managerHealth
         + ", productName='" + productName + '\''
         + ", buildVersion='" + buildVersion + '\''
         + ", buildDate=" + buildDate
         + ", instanceId=" + instanceId
         + ", runtimeId=" + runtimeId
         + ", currentTime=" + currentTime
         + ", address='" + address + '\''
         + ", lsError=" + lsError
         + ", dbError=" + dbError
         + ", ntpError=" + ntpError
         + ", diskUsage=" + diskUsage
         + ", serviceBootTimestamp=" + serviceBootTimestamp
         + ", applianceBootTimestamp=" + applianceBootTimestamp
         + '}';
   }
}
