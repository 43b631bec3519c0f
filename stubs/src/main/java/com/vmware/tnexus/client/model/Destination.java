// Stand-in for the tunnel engine's REST model: a destination as the services send it in TunnelRoutes.
package com.vmware.tnexus.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class Destination {
   public final String address;
   public final int port;
   /** The services put the destination type here. */
   public final String userData;

   @JsonCreator
   public Destination(@JsonProperty("address") String address,
                      @JsonProperty("port") int port,
                      @JsonProperty("userData") String userData) {
      this.address = address;
      this.port = port;
      this.userData = userData;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      Destination that = (Destination) o;
      return port == that.port && Objects.equals(address, that.address) && Objects.equals(userData, that.userData);
   }

   @Override
   public int hashCode() {
      return Objects.hash(address, port, userData);
   }

   @Override
   public String toString() {
      return address + ":" + port + (userData == null ? "" : " (" + userData + ")");
   }
}
