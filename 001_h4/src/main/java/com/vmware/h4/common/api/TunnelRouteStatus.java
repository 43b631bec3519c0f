/*
 * State of one tunnel route: the destination kind, the address and port it points to, and an
 * optional error. Jackson sets all four fields through the constructor, and they do not change
 * afterwards. equals covers every field, so a status with an error is never equal to the same
 * route without one. The class carries the version tag 4.3.
 */
package com.vmware.h4.common.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.h4.api.error.ApiError;
import com.vmware.h4.api.versioning.Since;

import java.util.Objects;

@Since("4.3")
public class TunnelRouteStatus {
   public final TunnelDestinationType type;
   public final String address;
   public final int port;
   /**
    * Held as ApiOptional rather than a bare ApiError and compared through ApiOptional's own
    * equals.
    */
   public final ApiOptional<ApiError> error;

   @JsonCreator
   public TunnelRouteStatus(
         @JsonProperty("type") TunnelDestinationType type,
         @JsonProperty("address") String address,
         @JsonProperty("port") int port,
         @JsonProperty("error") ApiOptional<ApiError> error) {
      this.type = type;
      this.address = address;
      this.port = port;
      this.error = error;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      TunnelRouteStatus that = (TunnelRouteStatus) o;
      // type is an enum, so == is enough. address and error go through null-safe Objects.equals.
      return port == that.port && type == that.type && Objects.equals(address, that.address) &&
             Objects.equals(error, that.error);
   }

   @Override
   public int hashCode() {
      return Objects.hash(type, address, port, error);
   }

   @Override
   public String toString() {
      return "TunnelRouteStatus{"
             + "type=" + type
             + ", address='" + address + '\''
             + ", port=" + port
             + ", error=" + error
             + '}';
   }
}
