// Stand-in for the tunnel engine's REST model: a remote tunnel to keep reverse transports open to, with
// the SHA-512 fingerprints its certificate may have.
package com.vmware.tnexus.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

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
}
