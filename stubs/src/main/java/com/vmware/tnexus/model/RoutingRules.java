// Stand-in for the tunnel engine's routing model: the rules one site (label) installed in the table.
package com.vmware.tnexus.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

public class RoutingRules {
   /** Server name (TLS SNI) to the destinations it is relayed to. */
   public final Map<String, List<Destination>> forwardDestinations;
   /** Remote tunnels this tunnel keeps reverse transports open to. */
   public final List<ReverseServer> reverseServers;
   /** SHA-512 of a remote tunnel's certificate to the server names reached through its reverse transports. */
   public final Map<String, List<String>> reverseRoutes;

   @JsonCreator
   public RoutingRules(@JsonProperty("forwardDestinations") Map<String, List<Destination>> forwardDestinations,
                       @JsonProperty("reverseServers") List<ReverseServer> reverseServers,
                       @JsonProperty("reverseRoutes") Map<String, List<String>> reverseRoutes) {
      this.forwardDestinations = forwardDestinations;
      this.reverseServers = reverseServers;
      this.reverseRoutes = reverseRoutes;
   }
}
