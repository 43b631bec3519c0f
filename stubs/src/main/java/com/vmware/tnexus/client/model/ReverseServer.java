// Stand-in for the tunnel engine's REST model: a remote tunnel to keep reverse transports open to, with
// the SHA-512 fingerprints its certificate may have. It holds what the routing model's ReverseServer holds.
package com.vmware.tnexus.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class ReverseServer extends com.vmware.tnexus.model.ReverseServer {

   @JsonCreator
   public ReverseServer(@JsonProperty("address") String address,
                        @JsonProperty("port") int port,
                        @JsonProperty("shas") List<String> shas) {
      super(address, port, shas);
   }
}
