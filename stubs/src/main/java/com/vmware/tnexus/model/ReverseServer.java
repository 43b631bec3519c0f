// Stand-in for the tunnel engine's routing model: a remote tunnel this tunnel opens reverse transports to,
// with the SHA-512 fingerprints its certificate may have.
package com.vmware.tnexus.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

public class ReverseServer {
   public final String address;
   public final int port;
   public final List<String> shas;

   @JsonCreator
   public ReverseServer(@JsonProperty("address") String address,
                        @JsonProperty("port") int port,
                        @JsonProperty("shas") List<String> shas) {
      this.address = address;
      this.port = port;
      this.shas = shas;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ReverseServer that = (ReverseServer) o;
      return port == that.port && Objects.equals(address, that.address) && Objects.equals(shas, that.shas);
   }

   @Override
   public int hashCode() {
      return Objects.hash(address, port, shas);
   }

   @Override
   public String toString() {
      return address + ":" + port;
   }
}
