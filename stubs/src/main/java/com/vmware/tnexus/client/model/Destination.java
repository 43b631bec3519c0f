// Stand-in for the tunnel engine's REST model: a destination as the services send it in TunnelRoutes. It holds
// what the routing model's Destination holds (address, port, userData with the destination type), so it shares
// its fields, equality and text.
package com.vmware.tnexus.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Destination extends com.vmware.tnexus.model.Destination {

   @JsonCreator
   public Destination(@JsonProperty("address") String address,
                      @JsonProperty("port") int port,
                      @JsonProperty("userData") String userData) {
      super(address, port, userData);
   }
}
